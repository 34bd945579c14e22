/*
 * Runs the installer to completion with a scheduler task prepared and version 1 on the update
 * server. It then checks the copied scheduler.xml, the unpacked update, the task file and the
 * task's own run.
 */
package ru.bririra.app.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.bririra.app.installer.InstallFolder.APP_DIR;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import ru.bririra.app.UpdateServer;

class FreshInstallTest {
    @Test
    void copiesTheClientFetchesTheUpdateAndRunsTheSchedulerTask() throws Exception {
        try (UpdateServer server = InstallFolder.prepare(true)) {
            InstallFolder.runInstaller();
        }
        assertTrue(new File(APP_DIR, "scheduler.xml").isFile());
        assertEquals("1", Files.readString(new File(APP_DIR, "new_app/version.txt").toPath()));
        assertTrue(new File(System.getenv("SCHTASKS_DIR"), "BririRa.xml").isFile());
        // The task runs on its own after the installer returns, so its ran.txt is awaited rather
        // than checked at once.
        UpdateServer.await("the scheduler task to run", () -> new File(APP_DIR, "ran.txt").isFile());
    }
}
