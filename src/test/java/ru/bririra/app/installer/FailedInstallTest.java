/*
 * Runs the installer on its own thread in a folder prepared without scheduler.xml, then polls for
 * its error dialog and checks the dialog's text. It then presses OK on the JavaFX thread and
 * expects the installer thread to finish.
 */
package ru.bririra.app.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import ru.bririra.app.UpdateServer;

class FailedInstallTest {
    @Test
    void showsTheErrorAndEndsWhenItIsClosed() throws Exception {
        try (UpdateServer server = InstallFolder.prepare(false)) {
            Thread installer = new Thread(() -> Installer.main(new String[0]));
            installer.start();
            DialogPane[] dialog = new DialogPane[1];
            // The one-element array lets the polling lambda keep the dialog it found, so the
            // assertions after the wait can use it.
            UpdateServer.await("the error dialog", () -> (dialog[0] = errorDialog()) != null);

            assertEquals("Не удалось создать задачу планировщика Windows.", dialog[0].getContentText());
            // The button is fired through Platform.runLater because JavaFX controls may only be
            // touched on the JavaFX application thread.
            Platform.runLater(() -> ((Button) dialog[0].lookupButton(ButtonType.OK)).fire());
            installer.join(30_000);
            // The thread being dead after the 30-second join shows that closing the dialog made
            // Installer.main return.
            assertFalse(installer.isAlive());
        }
    }

    /**
     * Looks for the window titled for installation errors on the JavaFX thread, and returns null
     * while no such window exists.
     */
    private static DialogPane errorDialog() throws Exception {
        FutureTask<DialogPane> find = new FutureTask<>(() -> Window.getWindows().stream()
                .filter(window -> "Ошибка установки".equals(((Stage) window).getTitle()))
                .map(window -> (DialogPane) window.getScene().getRoot())
                .findFirst().orElse(null));
        try {
            // runLater throws IllegalStateException until the installer has started the JavaFX
            // toolkit, so that case counts as no dialog yet.
            Platform.runLater(find);
        } catch (IllegalStateException notStartedYet) {
            return null;
        }
        // Blocks until the JavaFX thread has run the lookup.
        return find.get();
    }
}
