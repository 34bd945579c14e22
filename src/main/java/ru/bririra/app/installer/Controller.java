/*
 * Runs the installation on a background thread once the view is loaded. It stops processes running
 * from the target directory, then backs up that directory and replaces it with the bundled copy.
 * It carries over the old parameters file, prepares an update package, and re-registers and starts
 * a Windows scheduled task. The JavaFX thread only shows an indeterminate progress bar. Results
 * come back to it through Platform.runLater, which either exits or shows an error alert and then
 * exits. The backup directory is deleted only after every earlier step succeeded.
 */
package ru.bririra.app.installer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;

import ru.bririra.app.installer.helper.RemoteAppHelper;
import ru.bririra.app.installer.utility.FileUtilities;
import ru.bririra.app.installer.utility.ProcessUtilities;

public class Controller {

    @FXML
    private Label label;

    @FXML
    private ProgressBar progressBar;

    /**
     * FXMLLoader calls this after injecting the label and progress bar, so both are non-null here.
     */
    @FXML
    private void initialize() {
        label.setText("Установка клиентской программы BririRa");
        progressBar.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);

        // The blocking file, network and process work runs off the FX thread so the window keeps
        // repainting; UI changes from here must go through Platform.runLater.
        new Thread(() -> {
            try {
                // Relative path, resolved against the working directory the installer was started
                // from.
                File sourceDir = new File("bririra");
                File schedulerTaskFile = new File(sourceDir, "scheduler.xml");

                File appDir = new File("C:\\facetimer");
                // Built from appDir's string form, giving the sibling directory C:\facetimer.old.
                File oldAppDir = new File(appDir + ".old");

                // Done first so that files held open by running programs do not block the copy and
                // delete below.
                ProcessUtilities.stopAllProcessesInDir(appDir);

                // Back up, then delete, so the copy at the next step fills an empty directory
                // instead of merging with old files.
                if (appDir.exists()) {
                    FileUtilities.copyFolder(appDir, oldAppDir);
                    FileUtilities.deleteDir(appDir);
                }

                FileUtilities.copyFolder(sourceDir, appDir);

                String parametersFileRelativePath = "app_data\\parameters.conf";
                File oldParametersFile = new File(oldAppDir, parametersFileRelativePath);
                File parametersFile = new File(appDir, parametersFileRelativePath);
                // Keeps the previous install's settings; Files.copy without REPLACE_EXISTING
                // throws if the bundle already placed a file there, which ends in the error alert.
                if (oldParametersFile.exists()) {
                    // Creates app_data in case the bundled copy has no such directory.
                    parametersFile.getAbsoluteFile().getParentFile().mkdirs();
                    Files.copy(oldParametersFile.toPath(), parametersFile.toPath());
                }

                // The update.url system property overrides the default base, which must end with a
                // slash because file names are appended to it as text.
                RemoteAppHelper remoteAppHelper = new RemoteAppHelper(appDir, new URL(System.getProperty("update.url", "https://www.app-updates.example/client_app/v1/")));
                remoteAppHelper.prepareUpdate();

                String taskName = "\\BririRa";

                // The exit code is ignored so a task that does not exist yet does not stop
                // installation; /f skips the confirmation prompt.
                Runtime.getRuntime().exec(String.format("schtasks /delete /tn \"%s\" /f", taskName)).waitFor();

                if (Runtime.getRuntime().exec(String.format("schtasks /create /xml \"%s\" /tn \"%s\"", schedulerTaskFile, taskName)
                ).waitFor() != 0) {
                    throw new RuntimeException("Не удалось создать задачу планировщика Windows.");
                }

                // Not waited on; the installer exits without checking whether the task started.
                Runtime.getRuntime().exec(String.format("schtasks /run /tn \"%s\"", taskName));

                if (oldAppDir.exists()) {
                    FileUtilities.deleteDir(oldAppDir);
                }

                Platform.runLater(Platform::exit);
            } catch (Exception e) {
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Ошибка установки");
                    alert.setHeaderText("Во время установки возникла ошибка");
                    alert.setContentText(e.getMessage());
                    alert.showAndWait();
                    Platform.exit();
                });
            }
        }).start();
    }

}
