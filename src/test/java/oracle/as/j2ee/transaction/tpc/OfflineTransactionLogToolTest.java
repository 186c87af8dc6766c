/*
 * Runs the console's offline transaction log commands, -analyzeTransactionLogs and
 * -updateTransactionLogs, with no server. They run against a file store and an in-memory H2
 * database store. run calls the console with System.out redirected and returns the printed text.
 * fileStore writes two .txlog property files, and database builds the schema from
 * config/txlog-schema.sql and inserts one transaction with two branches. The tests check the
 * printed reports and counts, the changed data, and the return codes and messages for refused
 * argument sets.
 */
package oracle.as.j2ee.transaction.tpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.client.orion.AdminCommandException;
import com.dorbevel.client.orion.Oc4jAdminConsole;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OfflineTransactionLogToolTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The finally block restores System.out even when the console throws AdminCommandException.
   */
  private static String run(String[] args) throws AdminCommandException
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try
    {
      Oc4jAdminConsole.executeCommand(args);
    }
    finally
    {
      System.setOut(out);
    }
    return buffer.toString();
  }

  private File fileStore() throws Exception
  {
    File dir = tmp.newFolder("txlogs");
    // tx1 is prepared with two branches, both with argument scott, and branch 2 is at StockDS. tx2
    // is committing with one branch at StockDS and argument tiger. So two branches are at StockDS
    // and two have scott.
    write(new File(dir, "tx1.txlog"), "id=tx1\nstate=prepared\nbranch.1.location=shop/jdbc/OrdersDS\nbranch.1.arg=scott\n"
                                      + "branch.2.location=shop/jdbc/StockDS\nbranch.2.arg=scott\n");
    write(new File(dir, "tx2.txlog"), "id=tx2\nstate=committing\nbranch.1.location=shop/jdbc/StockDS\nbranch.1.arg=tiger\n");
    return dir;
  }

  private static void write(File file, String text) throws Exception
  {
    FileWriter out = new FileWriter(file);
    out.write(text);
    out.close();
  }

  private Connection database(String url) throws Exception
  {
    Connection connection = DriverManager.getConnection(url, "sa", "secret");
    Statement statement = connection.createStatement();
    // The path is relative, so the test must run from the directory that holds config.
    String schema = new String(Files.readAllBytes(Paths.get("config/txlog-schema.sql")), "UTF-8");
    // Line comments starting with -- are removed before splitting on semicolons, so a semicolon
    // inside a comment cannot split a statement. Blank pieces, such as the text after the last
    // semicolon, are skipped.
    String[] parts = schema.replaceAll("--[^\n]*", "").split(";");
    for (int i = 0; i < parts.length; i++)
      if (parts[i].trim().length() > 0)
        statement.execute(parts[i]);
    // One prepared transaction, tx7 on instance node1, with two branches that both have argument
    // scott.
    statement.execute("INSERT INTO TX_LOG_TRANSACTION VALUES ('tx7', 'node1', 'prepared')");
    statement.execute("INSERT INTO TX_LOG_BRANCH VALUES ('tx7', 1, 'shop/jdbc/OrdersDS', 'scott')");
    statement.execute("INSERT INTO TX_LOG_BRANCH VALUES ('tx7', 2, 'shop/jdbc/StockDS', 'scott')");
    return connection;
  }

  @Test
  public void analyzesFileStoreThroughConsole() throws Exception
  {
    File dir = fileStore();
    // No connection arguments here: the command comes first.
    String out = run(new String[] {"-analyzeTransactionLogs", "-logType", "file", "-location", dir.getPath()});
    assertTrue(out, out.contains("Transaction tx1 state: prepared"));
    assertTrue(out, out.contains("branch 2 location: shop/jdbc/StockDS argument: scott"));
    assertTrue(out, out.contains("Transaction tx2 state: committing"));
    assertTrue(out, out.contains("2 transaction(s) found."));

    // connection arguments before the command are dropped
    File empty = tmp.newFolder("empty");
    // The URL, user and password before the command are ignored with a notice, and an empty
    // directory gives a report with no transactions.
    out = run(new String[] {"ormi://localhost:23791", "admin", "pw", "-analyzeTransactionLogs", "-logType", "file", "-location", empty.getPath()});
    assertTrue(out, out.contains("Ignoring connection arguments"));
    assertTrue(out, out.contains("holds no transactions"));
  }

  @Test
  public void updatesFileStore() throws Exception
  {
    File dir = fileStore();
    // -branchLocation and -branchArg each take an old value and then a new one.
    String out = run(new String[] {"-updateTransactionLogs", "-logType", "file", "-location", dir.getPath(),
                                   "-branchLocation", "shop/jdbc/StockDS", "shop/jdbc/InventoryDS",
                                   "-branchArg", "scott", "admin"});
    // Two branches were at StockDS (tx1 branch 2 and tx2 branch 1) and two had scott (both
    // branches of tx1), hence 2 and 2.
    assertTrue(out, out.contains("Changed the location of 2 branch(es)"));
    assertTrue(out, out.contains("Changed the argument of 2 branch(es)"));
    out = run(new String[] {"-analyzeTransactionLogs", "-logType", "file", "-location", dir.getPath()});
    assertTrue(out, out.contains("branch 2 location: shop/jdbc/InventoryDS argument: admin"));
    // tx2's branch keeps tiger, since only scott was replaced.
    assertTrue(out, out.contains("branch 1 location: shop/jdbc/InventoryDS argument: tiger"));
    assertTrue(out, !out.contains("StockDS"));
  }

  @Test
  public void analyzesAndUpdatesDatabaseStore() throws Exception
  {
    // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so the
    // console's own connection sees the rows created here.
    String url = "jdbc:h2:mem:txlogs;DB_CLOSE_DELAY=-1";
    Connection connection = database(url);
    try
    {
      String out = run(new String[] {"-analyzeTransactionLogs", "-logType", "database", "-location", url, "-username", "sa", "-password", "secret"});
      assertTrue(out, out.contains("Transaction tx7 state: prepared instance id: node1"));
      assertTrue(out, out.contains("branch 2 location: shop/jdbc/StockDS argument: scott"));
      assertTrue(out, out.contains("1 transaction(s) found."));

      out = run(new String[] {"-updateTransactionLogs", "-logType", "database", "-location", url, "-username", "sa", "-password", "secret",
                              "-instanceId", "node1", "node2", "-branchLocation", "shop/jdbc/OrdersDS", "shop/jdbc/SalesDS",
                              "-branchArg", "scott", "app"});
      // Only branch 1 was at OrdersDS, while both branches had scott, hence 1 location and 2
      // arguments.
      assertTrue(out, out.contains("Changed the instance id of 1 transaction(s)"));
      assertTrue(out, out.contains("Changed the location of 1 branch(es)"));
      assertTrue(out, out.contains("Changed the argument of 2 branch(es)"));
      // Ordering by branch number makes the first row branch 1, the only branch whose location
      // changed.
      ResultSet rs = connection.createStatement().executeQuery("SELECT T.INSTANCE_ID, B.LOCATION, B.ARG FROM TX_LOG_TRANSACTION T, TX_LOG_BRANCH B WHERE T.TX_ID = B.TX_ID ORDER BY B.BRANCH_NO");
      assertTrue(rs.next());
      assertEquals("node2 shop/jdbc/SalesDS app", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
    }
    finally
    {
      // DROP ALL OBJECTS empties the named in-memory database so that its tables do not outlive
      // the test.
      connection.createStatement().execute("DROP ALL OBJECTS");
      connection.close();
    }
  }

  @Test
  public void refusesBadArguments() throws Exception
  {
    String dir = tmp.newFolder("store").getPath();
    String notDir = tmp.newFile("plain").getPath();
    String url = "jdbc:h2:mem:refused;DB_CLOSE_DELAY=-1";
    // The database is created with password right, so the last case's password wrong cannot
    // connect.
    Connection connection = DriverManager.getConnection(url, "sa", "right");
    try
    {
      // Each row holds the expected return code, a text the message must contain, and then the
      // console arguments. For example, row 0 expects 11 and -logType because -logType has no
      // value. Across the rows, 11 goes with a missing option or value, 10 with an option the
      // command does not take, and 1 with values the command rejects.
      String[][] cases = {
        {"11", "-logType", "-analyzeTransactionLogs", "-location", dir},
        {"11", "-location", "-analyzeTransactionLogs", "-logType", "file"},
        {"11", "-location", "-analyzeTransactionLogs", "-logType", "file", "-location"},
        {"1", "queue", "-analyzeTransactionLogs", "-logType", "queue", "-location", dir},
        {"1", "not a directory", "-analyzeTransactionLogs", "-logType", "file", "-location", notDir},
        {"10", "-verbose", "-analyzeTransactionLogs", "-logType", "file", "-location", dir, "-verbose"},
        {"10", "-branchArg", "-analyzeTransactionLogs", "-logType", "file", "-location", dir, "-branchArg", "a", "b"},
        {"1", "only to database", "-updateTransactionLogs", "-logType", "file", "-location", dir, "-instanceId", "a", "b"},
        {"11", "new value", "-updateTransactionLogs", "-logType", "file", "-location", dir, "-branchArg", "a"},
        {"1", "Cannot connect", "-analyzeTransactionLogs", "-logType", "database", "-location", url, "-username", "sa", "-password", "wrong"},
      };
      for (int i = 0; i < cases.length; i++)
      {
        // A row of 5 entries gives 3 arguments, because copying starts at index 2.
        String[] args = new String[cases[i].length - 2];
        System.arraycopy(cases[i], 2, args, 0, args.length);
        try
        {
          run(args);
          fail("accepted case " + i);
        }
        catch (AdminCommandException e)
        {
          // The case index in the assertion text shows which row failed.
          assertEquals("case " + i + ": " + e.getMessage(), Integer.parseInt(cases[i][0]), e.getReturnCode());
          assertTrue("case " + i + ": " + e.getMessage(), e.getMessage().contains(cases[i][1]));
        }
      }
    }
    finally
    {
      connection.close();
    }
  }
}
