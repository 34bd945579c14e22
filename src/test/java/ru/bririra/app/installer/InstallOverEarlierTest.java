/*
 * Lays out an earlier install in APP_DIR, with a parameters file and an extra file held open by
 * tail. A second tail holds a file next to APP_DIR. After the installer runs, the test expects the
 * first tail stopped, the parameters kept, the old file and the .old folder gone, and the second
 * tail untouched.
 */
package ru.bririra.app.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.bririra.app.installer.InstallFolder.APP_DIR;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ru.bririra.app.UpdateServer;

class InstallOverEarlierTest {
    @Test
    void stopsTheEarlierInstallsProcessesAndKeepsItsParameters() throws Exception {
        try (UpdateServer server = InstallFolder.prepare(true)) {
            // Outside Windows the backslash stays in the name, so this is one file directly in
            // APP_DIR.
            File parametersFile = new File(APP_DIR, "app_data\\parameters.conf");
            File oldFile = new File(APP_DIR, "old.txt");
            // Files.writeString does not create parent folders, so APP_DIR must exist first.
            APP_DIR.mkdir();
            Files.writeString(parametersFile.toPath(), "kept");
            Files.writeString(oldFile.toPath(), "old");
            Process running = new ProcessBuilder("tail", "-f", oldFile.getAbsolutePath()).start();
            // This path only begins with APP_DIR's text; for example C:\facetimer_notes.txt sits
            // beside the folder, not inside it.
            File besideFile = new File(APP_DIR + "_notes.txt");
            Files.writeString(besideFile.toPath(), "");
            Process besideRunning = new ProcessBuilder("tail", "-f", besideFile.getAbsolutePath()).start();

            InstallFolder.runInstaller();

            // tail -f never exits by itself, so a true result means something ended it.
            assertTrue(running.waitFor(10, TimeUnit.SECONDS));
            assertEquals("kept", Files.readString(parametersFile.toPath()));
            assertFalse(oldFile.exists());
            assertFalse(new File(APP_DIR + ".old").exists());
            assertTrue(new File(APP_DIR, "new_app/version.txt").isFile());
            assertTrue(besideRunning.isAlive());
            besideRunning.destroy();
        }
    }
}
