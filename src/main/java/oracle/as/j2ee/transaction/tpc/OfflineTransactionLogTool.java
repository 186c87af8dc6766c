/*
 * Parses the switches of the analyze and update JTA log commands, then reads or rewrites the
 * transaction records in either a directory of property files or two database tables. The
 * constructor leaves the parsed switches in fields that the analyze and update entry points read,
 * and each entry point picks the file or database path by logType. Both paths load records into
 * LoggedTransaction objects. The file path rewrites only the records it changed, while the
 * database path runs its UPDATE statements in one transaction. Update counts come back as a
 * three-slot array: instance ids, branch locations, branch arguments.
 */
package oracle.as.j2ee.transaction.tpc;

import com.dorbevel.client.orion.AdminCommandException;
import com.dorbevel.client.orion.AdminCommandUsage;
import com.dorbevel.client.orion.AdminCommandUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Reads and updates the transaction logs while no server runs.
 * <p>
 * File store: a directory holding one file per logged transaction, named *.txlog, with the lines
 * <pre>
 * id=[transaction id]
 * state=[state]
 * branch.1.location=[location of the first branch]
 * branch.1.arg=[argument of the first branch]
 * branch.2.location=...
 * </pre>
 * Database store: the tables TX_LOG_TRANSACTION (TX_ID, INSTANCE_ID, STATE) and TX_LOG_BRANCH
 * (TX_ID, BRANCH_NO, LOCATION, ARG) of config/txlog-schema.sql.
 */
public class OfflineTransactionLogTool
{
  /**
   * The two values -logType accepts; the constructor rejects any other.
   */
  public static final String FILE_STORE = "file";
  public static final String DATABASE_STORE = "database";
  /**
   * Only regular files whose names end with this suffix are read as records; other entries in the
   * directory are skipped.
   */
  public static final String FILE_SUFFIX = ".txlog";

  /**
   * The first argument, either the analyze or the update command; it decides whether the
   * instance-id and branch switches are accepted.
   */
  private String command;
  private String logType;
  /**
   * A directory for the file store, or the JDBC URL handed to DriverManager for the database
   * store.
   */
  private String location;
  private String username;
  private String password;
  // each an array {old, new}, or null when not given
  private String[] instanceId;
  private String[] branchLocation;
  private String[] branchArg;

  /**
   * The arguments start with the command's own switch, followed by its sub-switches.
   */
  public OfflineTransactionLogTool(List arguments) throws AdminCommandException
  {
    // The loop below ends only when the list is empty, so the command, each switch and its values
    // are taken from the list in order.
    command = AdminCommandUtils.getNextArgument(arguments, "<" + AdminCommandUsage.ANALYZE_JTA_LOGS_COMMAND + " | " + AdminCommandUsage.UPDATE_JTA_LOGS_COMMAND + ">");
    // For the analyze command the three update switches fall through to the unknown-switch error.
    boolean update = command.equals(AdminCommandUsage.UPDATE_JTA_LOGS_COMMAND);
    while (!arguments.isEmpty())
    {
      String option = AdminCommandUtils.getNextArgument(arguments, "switch");
      if (option.equals(AdminCommandUsage.ANALYZE_JTA_LOGS_COMMAND_LOG_TYPE))
        logType = AdminCommandUtils.getNextArgument(arguments, "argument following " + option);
      else if (option.equals(AdminCommandUsage.ANALYZE_JTA_LOGS_COMMAND_LOCATION))
        location = AdminCommandUtils.getNextArgument(arguments, "argument following " + option);
      else if (option.equals(AdminCommandUsage.ANALYZE_JTA_LOGS_COMMAND_USERNAME))
        username = AdminCommandUtils.getNextArgument(arguments, "argument following " + option);
      else if (option.equals(AdminCommandUsage.ANALYZE_JTA_LOGS_COMMAND_PASSWORD))
        password = AdminCommandUtils.getNextArgument(arguments, "argument following " + option);
      else if (update && option.equals(AdminCommandUsage.UPDATE_JTA_LOGS_COMMAND_INSTANCEID))
        instanceId = getOldAndNew(arguments, option);
      else if (update && option.equals(AdminCommandUsage.UPDATE_JTA_LOGS_COMMAND_BRANCH_LOCATION))
        branchLocation = getOldAndNew(arguments, option);
      else if (update && option.equals(AdminCommandUsage.UPDATE_JTA_LOGS_COMMAND_BRANCH_ARG))
        branchArg = getOldAndNew(arguments, option);
      else
        throw new AdminCommandException("Unknown switch for " + command + ": " + option, 10);
    }
    // These checks run after every switch is read, so switch order does not matter, and a switch
    // given twice keeps its last value.
    if (logType == null)
      throw new AdminCommandException("miss argument: " + AdminCommandUsage.ANALYZE_JTA_LOGS_COMMAND_LOG_TYPE, 11);
    if (location == null)
      throw new AdminCommandException("miss argument: " + AdminCommandUsage.ANALYZE_JTA_LOGS_COMMAND_LOCATION, 11);
    if (!logType.equals(FILE_STORE) && !logType.equals(DATABASE_STORE))
      throw new AdminCommandException("Invalid -logType " + logType + ": use \"file\" or \"database\"");
    // The file store must already be a directory, which getLogFiles relies on when it lists it.
    if (logType.equals(FILE_STORE) && !new File(location).isDirectory())
      throw new AdminCommandException("The file store location " + location + " is not a directory");
    // File records carry no instance id, so this switch is refused for them before any file is
    // touched.
    if (logType.equals(FILE_STORE) && instanceId != null)
      throw new AdminCommandException(AdminCommandUsage.UPDATE_JTA_LOGS_COMMAND_INSTANCEID + " applies only to database logging");
  }

  /**
   * Takes two values in order, the value to look for and then its replacement; for example, the
   * switch followed by A and B gives {A, B}.
   */
  private static String[] getOldAndNew(List arguments, String option) throws AdminCommandException
  {
    String oldValue = AdminCommandUtils.getNextArgument(arguments, "old value following " + option);
    String newValue = AdminCommandUtils.getNextArgument(arguments, "new value following " + option);
    return new String[] {oldValue, newValue};
  }

  /**
   * Prints each logged transaction with its state and branches, then their count.
   */
  public void analyzeTransactionLogs() throws AdminCommandException
  {
    // File records come sorted by file name and database ones by TX_ID, so the printed order is
    // the same between runs.
    List transactions = logType.equals(FILE_STORE) ? readFileStore() : readDatabaseStore();
    if (transactions.isEmpty())
    {
      System.out.println("The " + logType + " store at " + location + " holds no transactions.");
      return;
    }
    for (Iterator i = transactions.iterator(); i.hasNext(); )
    {
      LoggedTransaction tx = (LoggedTransaction) i.next();
      // The instance id is printed only when present, and for file records it is always null
      // because readLogFile never sets it.
      System.out.println("Transaction " + tx.id + " state: " + tx.state
                         + (tx.instanceId == null ? "" : " instance id: " + tx.instanceId));
      for (int b = 0; b < tx.branches.size(); b++)
      {
        String[] branch = (String[]) tx.branches.get(b);
        // Branches are numbered from 1, matching the branch.N keys of the file store.
        System.out.println("   branch " + (b + 1) + " location: " + branch[0] + " argument: " + branch[1]);
      }
    }
    System.out.println(transactions.size() + " transaction(s) found.");
  }

  /**
   * Gives every instance id, branch location or branch argument equal to an old value its new
   * value, and prints how many it changed.
   */
  public void updateTransactionLogs() throws AdminCommandException
  {
    // At least one replacement pair is required; with none there would be nothing to update.
    if (instanceId == null && branchLocation == null && branchArg == null)
      throw new AdminCommandException("miss argument: " + AdminCommandUsage.UPDATE_JTA_LOGS_COMMAND_INSTANCEID + ", "
                                      + AdminCommandUsage.UPDATE_JTA_LOGS_COMMAND_BRANCH_LOCATION + " or "
                                      + AdminCommandUsage.UPDATE_JTA_LOGS_COMMAND_BRANCH_ARG, 11);
    // Slot 0 counts instance ids, slot 1 branch locations and slot 2 branch arguments; each
    // message prints only when its switch was given.
    int[] changed = logType.equals(FILE_STORE) ? updateFileStore() : updateDatabaseStore();
    if (instanceId != null)
      System.out.println("Changed the instance id of " + changed[0] + " transaction(s) from " + instanceId[0] + " to " + instanceId[1] + ".");
    if (branchLocation != null)
      System.out.println("Changed the location of " + changed[1] + " branch(es) from " + branchLocation[0] + " to " + branchLocation[1] + ".");
    if (branchArg != null)
      System.out.println("Changed the argument of " + changed[2] + " branch(es) from " + branchArg[0] + " to " + branchArg[1] + ".");
  }

  // ---- file store

  private File[] getLogFiles()
  {
    File[] files = new File(location).listFiles();
    List logFiles = new ArrayList();
    for (int i = 0; i < files.length; i++)
      if (files[i].isFile() && files[i].getName().endsWith(FILE_SUFFIX))
        logFiles.add(files[i]);
    File[] result = (File[]) logFiles.toArray(new File[logFiles.size()]);
    // Sorting by path gives one fixed order for both reading and updating.
    Arrays.sort(result);
    return result;
  }

  private List readFileStore() throws AdminCommandException
  {
    File[] files = getLogFiles();
    List transactions = new ArrayList();
    for (int i = 0; i < files.length; i++)
      transactions.add(readLogFile(files[i]));
    return transactions;
  }

  /**
   * Loads one record with Properties; id and state are required, and any failure to read a file
   * ends the whole command.
   */
  private static LoggedTransaction readLogFile(File file) throws AdminCommandException
  {
    Properties record = new Properties();
    InputStream in = null;
    try
    {
      in = new FileInputStream(file);
      record.load(in);
    }
    catch (IOException e)
    {
      // The IOException is kept as the cause, and its message is added to the text shown to the
      // user.
      throw new AdminCommandException(e, "Cannot read the transaction log " + file.getPath() + ": " + e.getMessage());
    }
    finally
    {
      try
      {
        if (in != null) in.close();
      }
      catch (IOException e)
      {
      }
    }
    LoggedTransaction tx = new LoggedTransaction();
    tx.id = record.getProperty("id");
    tx.state = record.getProperty("state");
    if (tx.id == null || tx.state == null)
      throw new AdminCommandException("The transaction log " + file.getPath() + " has no id or no state");
    // Branches are read from branch.1 upward and stop at the first number with no location, so
    // with branch.1 and branch.3 only branch.1 is read; a missing arg becomes the empty string.
    for (int b = 1; record.getProperty("branch." + b + ".location") != null; b++)
      tx.branches.add(new String[] {record.getProperty("branch." + b + ".location"),
                                    record.getProperty("branch." + b + ".arg", "")});
    return tx;
  }

  /**
   * Overwrites the whole file with the record, numbering its branches again from 1 so readLogFile
   * finds them all.
   */
  private static void writeLogFile(File file, LoggedTransaction tx) throws AdminCommandException
  {
    PrintWriter out = null;
    try
    {
      out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "ISO-8859-1"));
      out.println("id=" + escape(tx.id));
      out.println("state=" + escape(tx.state));
      for (int b = 0; b < tx.branches.size(); b++)
      {
        String[] branch = (String[]) tx.branches.get(b);
        out.println("branch." + (b + 1) + ".location=" + escape(branch[0]));
        out.println("branch." + (b + 1) + ".arg=" + escape(branch[1]));
      }
    }
    catch (IOException e)
    {
      throw new AdminCommandException(e, "Cannot write the transaction log " + file.getPath() + ": " + e.getMessage());
    }
    finally
    {
      if (out != null) out.close();
    }
  }

  /**
   * Escapes a value so that Properties.load reads it back as it is.
   */
  private static String escape(String value)
  {
    StringBuffer escaped = new StringBuffer();
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      // A backslash is doubled because load reads a single one as the start of an escape.
      if (c == '\\')
        escaped.append("\\\\");
      else if (c == ' ' && i == 0)
        escaped.append("\\ ");
      else if (c < 0x20 || c > 0x7e)
        escaped.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
      else
        escaped.append(c);
    }
    return escaped.toString();
  }

  /**
   * Reads every record, replaces exact matches, and rewrites a file only when one of its branches
   * changed; instance ids are not looked at here, since the constructor refuses that switch for
   * files.
   */
  private int[] updateFileStore() throws AdminCommandException
  {
    int[] changed = new int[3];
    File[] files = getLogFiles();
    for (int i = 0; i < files.length; i++)
    {
      LoggedTransaction tx = readLogFile(files[i]);
      boolean recordChanged = false;
      for (int b = 0; b < tx.branches.size(); b++)
      {
        String[] branch = (String[]) tx.branches.get(b);
        // A branch may match both the location pair and the argument pair, and then counts once in
        // each slot.
        if (branchLocation != null && branch[0].equals(branchLocation[0]))
        {
          branch[0] = branchLocation[1];
          changed[1]++;
          recordChanged = true;
        }
        // Comparing with equals is safe here because readLogFile never leaves a branch argument
        // null.
        if (branchArg != null && branch[1].equals(branchArg[0]))
        {
          branch[1] = branchArg[1];
          changed[2]++;
          recordChanged = true;
        }
      }
      if (recordChanged)
        writeLogFile(files[i], tx);
    }
    return changed;
  }

  // ---- database store

  private Connection connect() throws AdminCommandException
  {
    try
    {
      // With neither a user name nor a password the URL alone is used; if only one of them is
      // given, the other is passed as null.
      if (username == null && password == null)
        return DriverManager.getConnection(location);
      return DriverManager.getConnection(location, username, password);
    }
    catch (SQLException e)
    {
      throw new AdminCommandException(e, "Cannot connect to the transaction log database " + location + ": " + e.getMessage());
    }
  }

  private List readDatabaseStore() throws AdminCommandException
  {
    Connection connection = connect();
    try
    {
      List transactions = new ArrayList();
      // The branch query is prepared once and run again for each transaction with its TX_ID bound.
      PreparedStatement txStatement = connection.prepareStatement(
        "SELECT TX_ID, INSTANCE_ID, STATE FROM TX_LOG_TRANSACTION ORDER BY TX_ID");
      PreparedStatement branchStatement = connection.prepareStatement(
        "SELECT LOCATION, ARG FROM TX_LOG_BRANCH WHERE TX_ID = ? ORDER BY BRANCH_NO");
      ResultSet txRows = txStatement.executeQuery();
      while (txRows.next())
      {
        LoggedTransaction tx = new LoggedTransaction();
        tx.id = txRows.getString(1);
        tx.instanceId = txRows.getString(2);
        tx.state = txRows.getString(3);
        // Binding the current transaction's id restricts the branch rows to that transaction,
        // ordered by BRANCH_NO.
        branchStatement.setString(1, tx.id);
        ResultSet branchRows = branchStatement.executeQuery();
        while (branchRows.next())
        {
          String arg = branchRows.getString(2);
          // A NULL ARG is read as an empty string, the same as a missing arg line in a file
          // record.
          tx.branches.add(new String[] {branchRows.getString(1), arg == null ? "" : arg});
        }
        branchRows.close();
        transactions.add(tx);
      }
      txRows.close();
      txStatement.close();
      branchStatement.close();
      return transactions;
    }
    catch (SQLException e)
    {
      throw new AdminCommandException(e, "Cannot read the transaction log database " + location + ": " + e.getMessage());
    }
    finally
    {
      // The connection is closed whether reading succeeded or threw.
      close(connection);
    }
  }

  private int[] updateDatabaseStore() throws AdminCommandException
  {
    Connection connection = connect();
    try
    {
      // Auto-commit is off so that up to three UPDATEs commit together or roll back together.
      connection.setAutoCommit(false);
      int[] changed = new int[3];
      if (instanceId != null)
        changed[0] = update(connection, "UPDATE TX_LOG_TRANSACTION SET INSTANCE_ID = ? WHERE INSTANCE_ID = ?", instanceId);
      if (branchLocation != null)
        changed[1] = update(connection, "UPDATE TX_LOG_BRANCH SET LOCATION = ? WHERE LOCATION = ?", branchLocation);
      if (branchArg != null)
        changed[2] = update(connection, "UPDATE TX_LOG_BRANCH SET ARG = ? WHERE ARG = ?", branchArg);
      // Reached only after every requested update has run without an SQLException.
      connection.commit();
      return changed;
    }
    catch (SQLException e)
    {
      // A failed rollback is ignored so that the first SQLException is the one reported.
      try
      {
        connection.rollback();
      }
      catch (SQLException e2)
      {
      }
      throw new AdminCommandException(e, "Cannot update the transaction log database " + location + ": " + e.getMessage());
    }
    finally
    {
      close(connection);
    }
  }

  /**
   * Binds the new value to SET and the old one to WHERE, and returns the number of rows changed;
   * for example, {A, B} turns every A into B.
   */
  private static int update(Connection connection, String sql, String[] oldAndNew) throws SQLException
  {
    PreparedStatement statement = connection.prepareStatement(sql);
    try
    {
      statement.setString(1, oldAndNew[1]);
      statement.setString(2, oldAndNew[0]);
      return statement.executeUpdate();
    }
    finally
    {
      statement.close();
    }
  }

  /**
   * Errors on close are dropped so they neither replace the result nor hide a failure already
   * being thrown.
   */
  private static void close(Connection connection)
  {
    try
    {
      connection.close();
    }
    catch (SQLException e)
    {
    }
  }

  /**
   * One logged transaction: its id, state, instance id (database store only) and branches, each
   * a {location, argument} pair.
   */
  static class LoggedTransaction
  {
    String id;
    String state;
    String instanceId;
    /**
     * Each entry is a String[2] holding the location and then the argument; loaders turn a missing
     * argument into the empty string.
     */
    List branches = new ArrayList();
  }
}
