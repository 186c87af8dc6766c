/*
 * Exercises FileUtils helpers in a temporary folder. It covers creating a file along with missing
 * parent folders, unjarring while refusing an entry whose path leaves the target, removing trees,
 * and listing only files or only folders. It also covers autoUnpack, which extracts an archive
 * into a sibling folder named after it and extracts again only when the archive is newer. Jars are
 * built on the fly, and autoUnpack's messages are captured through the installed Notifier or a
 * Logger passed in.
 */
package oracle.oc4j.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import oracle.oc4j.admin.internal.Notifier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes a jar with one entry per name, each holding the bytes of its own name. It overwrites an
   * existing file and returns the same file so calls can chain.
   */
  private static File jar(File file, String[] names) throws IOException
  {
    JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
    for (int i = 0; i < names.length; i++)
    {
      out.putNextEntry(new ZipEntry(names[i]));
      out.write(names[i].getBytes());
      out.closeEntry();
    }
    out.close();
    return file;
  }

  @Test
  public void createNewFileRecursiveMakesParentsButRefusesAnExistingFile() throws Exception
  {
    // Neither a nor b exists yet, so both parent folders must be created.
    File file = new File(tmp.getRoot(), "a/b/c.txt");
    FileUtils.createNewFileRecursive(file);
    assertTrue(file.isFile());
    try
    {
      // A second call on the now existing file throws IOException instead of returning quietly.
      FileUtils.createNewFileRecursive(file);
      fail("existing file accepted");
    }
    catch (IOException e)
    {
      assertTrue(e.getMessage().startsWith("Cannot create file"));
    }
  }

  @Test
  public void unjarRefusesAnEntryOutsideTheFolder() throws Exception
  {
    // ../outside.txt would resolve to the temporary root, beside target rather than inside it.
    File archive = jar(tmp.newFile("evil.jar"), new String[] {"../outside.txt"});
    File target = new File(tmp.getRoot(), "target");
    try
    {
      FileUtils.unjar(archive, target.getPath());
      fail("entry outside the folder accepted");
    }
    catch (IOException e)
    {
      assertTrue(e.getMessage().contains("is outside of"));
    }
    // The refusal comes before anything is written outside target.
    assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
  }

  @Test
  public void recursiveRemoveAndListingRules() throws Exception
  {
    // Removing a path that doesn't exist returns without error.
    FileUtils.recursiveRemove(new File(tmp.getRoot(), "missing"));

    File dir = tmp.newFolder("d");
    File file = new File(dir, "f.txt");
    file.createNewFile();
    new File(dir, "sub").mkdir();
    // Listing a plain file gives an empty array, not null or an exception.
    assertEquals(0, FileUtils.listFilesOnly(file).length);
    assertEquals(0, FileUtils.listDirectoriesOnly(file).length);
    assertEquals("f.txt", FileUtils.listFilesOnly(dir)[0].getName());
    assertEquals("sub", FileUtils.listDirectoriesOnly(dir)[0].getName());

    FileUtils.recursiveRemove(dir);
    assertFalse(dir.exists());
  }

  @Test
  public void autoUnpackUnpacksAgainOnlyWhenTheArchiveIsNewer() throws Exception
  {
    File archive = jar(tmp.newFile("shop.ear"), new String[] {"META-INF/application.xml", "web/index.html"});
    final List lines = new ArrayList();
    Logger log = new Logger()
    {
      public void log(LogEvent event)
      {
        // Drops a fixed 18-character prefix from each event's text so lines compare against plain
        // messages.
        lines.add(event.toString().substring(18));
      }
    };
    // With no logger passed, autoUnpack reports through the installed Notifier, whose lines start
    // with "Deployment shop: ". It is cleared in finally so later tests don't inherit it.
    Notifier.setNotifier(new Notifier("shop", log));
    URL url;
    try
    {
      url = FileUtils.autoUnpack(archive.toURI().toURL(), true, null);
    }
    finally
    {
      Notifier.setNotifier(null);
    }
    // shop.ear unpacks into the sibling folder shop, whose modified time is set to the archive's;
    // later calls compare against that time.
    File target = new File(tmp.getRoot(), "shop");
    assertEquals(target.toURI().toURL(), url);
    assertTrue(new File(target, "web/index.html").isFile());
    assertEquals(archive.lastModified(), target.lastModified());
    assertTrue(lines.toString(), lines.contains("Deployment shop: Auto-unpacking shop.ear..."));
    assertTrue(lines.toString(), lines.contains("Deployment shop: Done unpacking shop.ear."));

    // The marker survives only if autoUnpack leaves the folder alone.
    File marker = new File(target, "marker");
    marker.createNewFile();
    target.setLastModified(archive.lastModified());
    FileUtils.autoUnpack(archive.toURI().toURL(), true, null);
    assertTrue("unpacked again while not newer", marker.exists());

    // Five seconds newer than the folder, so the folder is deleted and rebuilt. With a logger
    // passed, the message is one line naming the archive's full path.
    archive.setLastModified(target.lastModified() + 5000);
    FileUtils.autoUnpack(archive.toURI().toURL(), true, log);
    assertFalse("stale folder kept", marker.exists());
    assertTrue(new File(target, "META-INF/application.xml").isFile());
    assertTrue(lines.toString(), lines.contains("Auto-unpacking " + archive + "... done."));

    // after a failed extraction the next call unpacks again
    File broken = tmp.newFile("broken.jar");
    URL brokenUrl = broken.toURI().toURL();
    // An empty file is no valid jar, so this extraction fails without the test expecting an
    // exception.
    FileUtils.autoUnpack(brokenUrl, true, null);
    long time = broken.lastModified();
    // The rewritten jar keeps the old modified time, so a check on times alone would skip it;
    // extraction still happens because the earlier one failed.
    jar(broken, new String[] {"a.txt"}).setLastModified(time);
    FileUtils.autoUnpack(brokenUrl, true, null);
    assertTrue(new File(tmp.getRoot(), "broken/a.txt").isFile());
  }
}
