/*
 * Starts sleep 300, finds it by pid in WinTaskManger.getProcessList and checks its name and
 * command. It then kills the process and expects a second kill of the same pid to return false.
 */
package ru.bririra.app.win_task_manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WinTaskMangerTest {
    @Test
    void listsAndKillsARunningProcess() throws Exception {
        Process process = new ProcessBuilder("sleep", "300").start();
        // The cast matches WinProcessInfo's int id.
        int id = (int) process.pid();

        WinProcessInfo info = WinTaskManger.getProcessList().stream()
                .filter(processInfo -> processInfo.getId() == id).findFirst().orElseThrow();
        assertEquals("sleep", info.getName());
        assertEquals("sleep 300", info.getCommand());

        assertTrue(WinTaskManger.killProcess(id));
        assertTrue(process.waitFor(10, TimeUnit.SECONDS));
        // The process has exited by now, so there is nothing left to kill.
        assertFalse(WinTaskManger.killProcess(id));
    }
}
