/*
 * Mutable holder for one process's numeric id, name and command line, set through setters and read
 * back through getters, with no checks on the values.
 */
package ru.bririra.app.win_task_manager;

public class WinProcessInfo
{

  private int id;
  private String name;
  private String command;

  public int getId()
  {
    return id;
  }

  public void setId(int id)
  {
    this.id = id;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getCommand()
  {
    return command;
  }

  public void setCommand(String command)
  {
    this.command = command;
  }
}
