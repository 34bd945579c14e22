/*
 * Kills every process whose command line contains the directory's absolute path plus a separator,
 * then lists processes again and throws if any still match.
 */
package ru.bririra.app.installer.utility;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import ru.bririra.app.win_task_manager.WinProcessInfo;
import ru.bririra.app.win_task_manager.WinTaskManger;

public class ProcessUtilities {
    public static void stopAllProcessesInDir(File dir) {
        for (WinProcessInfo processInfo : getAllProcessesInDir(dir)) {
            if (!processInfo.getCommand().contains(dir.getAbsolutePath() + File.separator)) {
                continue;
            }
            // A failed kill throws at once, leaving later matching processes running.
            if (!WinTaskManger.killProcess(processInfo.getId())) {
                throw new RuntimeException(String.format("Can't kill process id %s.", processInfo.getId()));
            }
        }

        // A fresh snapshot confirms the kills took effect, rather than trusting their return
        // values.
        if (!getAllProcessesInDir(dir).isEmpty()) {
            throw new RuntimeException(String.format("Can't stop all processes in dir %s.", dir));
        }
    }

    /**
     * A substring match with the trailing separator: for C:\facetimer it matches
     * C:\facetimer\bin\a.exe but not C:\facetimer.old\a.exe.
     */
    private static List<WinProcessInfo> getAllProcessesInDir(File dir) {
        return WinTaskManger.getProcessList().stream()
                .filter(winProcessInfo -> winProcessInfo.getCommand().contains(dir.getAbsolutePath() + File.separator))
                .collect(Collectors.toList());
    }
}
