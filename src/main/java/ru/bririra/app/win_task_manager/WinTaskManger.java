/*
 * Lists Windows processes by running wmic in list format and parsing its key=value lines into
 * WinProcessInfo records, and ends a process by id through taskkill. getProcessList buffers lines
 * into per-process blocks and hands each block to getValue to extract fields.
 */
package ru.bririra.app.win_task_manager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WinTaskManger
{

  private static final Logger LOG = Logger.getLogger(WinTaskManger.class.getName());

  private WinTaskManger()
  {
  }

  public static List<WinProcessInfo> getProcessList()
  {
    List<WinProcessInfo> processInfos = new ArrayList<>();
    Process p;
    try {
      p = Runtime.getRuntime().exec("wmic PROCESS get Processid,Caption,Commandline /format:list");
      StringBuilder processInfoSB = new StringBuilder();
      // The first key seen marks the start of each process block in the list output
      String blockStart = null;
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
        String line;
        while ((line = reader.readLine()) != null) {
          if (line.isEmpty()) continue;
          if (blockStart == null) blockStart = line.substring(0, line.indexOf("=")) + "=";
          // Meeting the marker key again means a new block begins, so the buffered previous block
          // becomes a record and the buffer is cleared; on the first line the buffer is still
          // empty, so nothing is emitted.
          if (line.startsWith(blockStart)) {
            String processInfoString = processInfoSB.toString();
            if (!processInfoString.isEmpty()) {
              WinProcessInfo processInfo = new WinProcessInfo();
              processInfo.setId(Integer.valueOf(getValue("ProcessId", processInfoString)));
              processInfo.setName(getValue("Caption", processInfoString));
              processInfo.setCommand(getValue("CommandLine", processInfoString));
              processInfos.add(processInfo);
              processInfoSB.setLength(0);
            }
          }
          // Every line, marker included, is buffered with a trailing separator so getValue can
          // find keys framed by separators.
          processInfoSB.append(line).append(System.lineSeparator());
        }
        // The last block has no following marker, so it is flushed here.
        String lastInfoString = processInfoSB.toString();
        if (!lastInfoString.isEmpty()) {
          WinProcessInfo processInfo = new WinProcessInfo();
          processInfo.setId(Integer.valueOf(getValue("ProcessId", lastInfoString)));
          processInfo.setName(getValue("Caption", lastInfoString));
          processInfo.setCommand(getValue("CommandLine", lastInfoString));
          processInfos.add(processInfo);
        }
      }
    }
    catch (IOException e) {
      LOG.log(Level.SEVERE, null, e);
      throw new RuntimeException("Can't get the process list.", e);
    }
    return processInfos;
  }

  public static boolean killProcess(int id)
  {
    try {
      // waitFor blocks until taskkill exits; only exit code 0 counts as success.
      return Runtime.getRuntime().exec("taskkill /f /pid " + id).waitFor() == 0;
    }
    catch (IOException | InterruptedException ex) {
      LOG.log(Level.SEVERE, null, ex);
      return false;
    }
  }

  private static String getValue(String paramName, String string)
  {
    // The leading separator lets the first key match the same pattern, e.g. "Caption=a" + sep +
    // "ProcessId=5" + sep with "ProcessId" yields "5".
    string = System.lineSeparator() + string;
    paramName = System.lineSeparator() + paramName + "=";
    int start = string.indexOf(paramName) + paramName.length();
    int stop = string.indexOf(System.lineSeparator(), start);
    return string.substring(start, stop);
  }
}
