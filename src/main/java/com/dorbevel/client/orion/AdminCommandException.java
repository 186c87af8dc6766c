package com.dorbevel.client.orion;

/**
 * A console command failure. The return code becomes the exit code of Oc4jAdminConsole.main; a
 * parser result with code 0 is printed as success.
 */
public class AdminCommandException extends Exception
{
  private int returnCode = 1;

  public AdminCommandException(String message)
  {
    super(message);
  }

  public AdminCommandException(String message, int returnCode)
  {
    super(message);
    this.returnCode = returnCode;
  }

  public AdminCommandException(Throwable cause)
  {
    super(cause.getMessage(), cause);
  }

  public AdminCommandException(Throwable cause, String message)
  {
    super(message, cause);
  }

  public AdminCommandException(Throwable cause, String message, int returnCode)
  {
    super(message, cause);
    this.returnCode = returnCode;
  }

  public int getReturnCode()
  {
    return returnCode;
  }

  public void setReturnCode(int returnCode)
  {
    this.returnCode = returnCode;
  }
}
