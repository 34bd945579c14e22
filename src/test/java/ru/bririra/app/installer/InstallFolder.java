/*
 * Resets the test's working folder and starts an update server for the installer tests.
 */
package ru.bririra.app.installer;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.stream.Stream;

import ru.bririra.app.UpdateServer;

/**
 * The installer's working folder, the test run's own: bririra/, with a scheduler task that marks that it
 * ran, and the update server, serving version 1, that update.url points at.
 */
class InstallFolder {
    /**
     * Java treats the backslash as a separator only on Windows, so elsewhere this is one relative
     * folder named C:\facetimer in the working directory.
     */
    static final File APP_DIR = new File("C:\\facetimer");

    static UpdateServer prepare(boolean withSchedulerTask) throws Exception {
        try (Stream<Path> paths = Files.walk(Path.of("."))) {
            // The reverse order puts children before their parents, so each folder is already
            // empty when delete() reaches it; "." itself is kept.
            paths.sorted(Comparator.reverseOrder()).filter(path -> !path.equals(Path.of("."))).forEach(path -> path.toFile().delete());
        }
        File sourceDir = new File("bririra");
        sourceDir.mkdir();
        if (withSchedulerTask) {
            Files.writeString(new File(sourceDir, "scheduler.xml").toPath(), "<Task><Actions><Exec><Command>sh</Command>"
                    + "<Arguments>-c 'echo ran > ran.txt'</Arguments><WorkingDirectory>C:\\facetimer</WorkingDirectory>"
                    + "</Exec></Actions></Task>");
        }
        UpdateServer server = new UpdateServer(new File("update"), 1);
        // The installer reads this system property in the same JVM.
        System.setProperty("update.url", server.url);
        return server;
    }

    static void runInstaller() {
        // Runs main on another thread and abandons it after one minute.
        assertTimeoutPreemptively(Duration.ofMinutes(1), () -> Installer.main(new String[0]));
    }
}
