package oracle.oc4j.util;

import com.dorbevel.naming.archive.ArchiveContext;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.ServerProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import oracle.oc4j.admin.internal.Notifier;

public class FileUtils
{    
  private static Logger m_logger = Logger.getLogger(FileUtils.class.getName());
    
    /**
     * Return files, and only files, of the given directory. Will return
     * an empty array if given a file as argument, or if directory is empty.
     * @param directory the directory to list
     * @see File#listFiles(FilenameFilter)
     */
    public static File[] listFilesOnly(File directory)
    {
        return listOnly(directory, true);
    }

    /**
     * Return directorys, and only directorys, of the given directory. Will return
     * an empty array if given a file as argument, or if directory is empty.
     * @param directory the directory to list
     * @see File#listFiles(FilenameFilter)
     */
    public static File[] listDirectoriesOnly(File directory)
    {
        return listOnly(directory, false);
    }
    
    
    private static File[] listOnly(File directory, boolean files)
    {
        if (directory.isFile()) return new File[0];
            
        File[] allFiles = directory.listFiles();
        if (allFiles == null) return new File[0];
        ArrayList list  = new ArrayList(allFiles.length);
        for (int i = 0; i < allFiles.length; i++) 
        {
            File file  = allFiles[i];
            // With files true only regular files are kept, otherwise only directories. Entries
            // that are neither are dropped in both modes.
            if (files)
            {
                if (file.isFile())
                    list.add(file);
            }
            else
            {
                if (file.isDirectory())
                    list.add(file);
            }
        }
        File[] result = new File[list.size()];
        list.toArray(result);
        return result;
    }

    /**
     * Create newly destFile. All necessary directories leading up to this file will be created if necessary.
     * @param destFile File to be created
     */
     public static void createNewFileRecursive(File destFile) 
        throws IOException
     {
        createNewFileRecursive(destFile, null);
     }

    /**
     * Create newly destFile. All necessary directories leading up to this file will be created if necessary.
     * @param destFile File to be created
     * @param dirKeys a HashMap object to store the already existed directories, or null
     */
    public static void createNewFileRecursive(File destFile, HashMap dirKeys) 
        throws IOException
    {
        String fileName = destFile.getPath();
        StringBuffer partialPath = new StringBuffer("");
        ArrayList pathList = new ArrayList();
        
        // StringTokenizer drops separators, so a leading one is kept here to keep absolute paths
        // absolute. An empty path throws StringIndexOutOfBoundsException.
        if ((fileName.charAt(0) == '/') || (fileName.charAt(0) == '\\'))
            partialPath.append(fileName.charAt(0));

        // For "/a/b/c.txt" there are three tokens, and pathList gets "/a" and "/a/b", joined with
        // File.separator. The file name itself is excluded.
        StringTokenizer st = new StringTokenizer(fileName , "/\\");
        int totalToken = st.countTokens();
        int num = 1;
        while (st.hasMoreTokens())
        {
            partialPath.append(st.nextToken());
            // don't let the destFile into path list
            if (totalToken > num)
                pathList.add(partialPath.toString());

            partialPath.append(File.separator);
            num ++;
        }
        recursiveCreateDirs(pathList, dirKeys);
        // createNewFile returns false when the file already exists, so an existing file is an
        // error here.
        if (!destFile.createNewFile())
            throw new IOException("Cannot create file " + destFile.toString());
    }

    /**
     * The directory list is assumed to be listed like "/a/b/c"
     * @param pathList a ArrayList of directory list leading up to a file
     * @param dirKeys a HashMap object to store the already existed directories, or null
     */
    private static void recursiveCreateDirs(ArrayList pathList, HashMap dirKeys) 
        throws IOException
    {
        // Walks from the deepest path upward, collecting missing directories until the first one
        // found on disk. Cached entries are skipped rather than taken as a stop.
        ArrayList neededmkdirList = new ArrayList();
        for (int i = pathList.size(); i > 0; i--)
        {
            String dir = (String) pathList.get(i-1);
            if ((dirKeys != null) && (dirKeys.get(dir) != null)) // already processed
                continue;

            File file = new File(dir);
            if (!file.isDirectory())
                neededmkdirList.add(dir);
            else
            {
                if (dirKeys != null)
                    dirKeys.put(dir, dir);
                break;
            }
        }
        if (!neededmkdirList.isEmpty())
        {
            // Directories are created in reverse of collection order, shallowest first, because
            // mkdir needs its parent to exist.
            for (int j = neededmkdirList.size(); j > 0; j--)
            {
                String neededDir = (String) neededmkdirList.get(j-1);
                File file = new File(neededDir);
                if (!file.mkdir())
                    throw new IOException("Cannot create directory " + file);
                else
                    if (dirKeys != null)
                        dirKeys.put(neededDir, neededDir);
            }
        }
        else if (!pathList.isEmpty() && ((dirKeys == null) || (dirKeys.isEmpty())))
        {
            File file = new File((String) pathList.get(pathList.size() - 1));
            // mkdirs returns false for an existing directory; the isDirectory check keeps that
            // case from failing.
            if (!file.mkdirs() && !file.isDirectory())
                throw new IOException("Cannot create directory " + file);
            else if (dirKeys != null)
            {
                for (int j = 0; j < pathList.size(); j++)
                {
                    String createdDir = (String)pathList.get(j);
                    dirKeys.put(createdDir, createdDir);
                }
            }
        }
    }

    /**
     * Create a temp directory
     * @return temp directory that is constructed
     */
    public static File createTempDir()
        throws IOException
    {
        try
        {
            // createTempFile reserves a unique name; the file is deleted and a directory is made
            // under the same name.
            File   tmpFile = File.createTempFile("dir", "tmp");
            File   tmpDir  = new File(tmpFile.getAbsolutePath());
            tmpFile.delete();
            if (!tmpDir.mkdir())
                throw new IOException("Cannot create temp directory " + tmpDir.getAbsolutePath());
            return tmpDir;
        }
        catch (Exception e)
        {
            // This also catches the IOException thrown just above, so every failure arrives
            // rewrapped with only the message kept.
            throw new IOException("Cannot create temp directory: "+e.getMessage());
        }
    }

    /**
     * recursively deletes a directory and everything in it
     *
     * @param file the directory (or file) to delete
     */
    public static void recursiveRemove(File file) 
        throws IOException
    {
        // sanity check
        if (file == null)
        {
            if (ServerProperties.getApplicationServerDebug())
                System.err.println("FileUtils.recursiveRemove(): file is null");
            return;
        }
        // A missing file counts as already removed, and no exception is thrown.
        if (!file.exists())
        {
            if (ServerProperties.getApplicationServerDebug())
                System.err.println("FileUtils.recursiveRemove(): file "+file.getAbsolutePath()+" does not exist");
            return;
        }
        if (ServerProperties.getApplicationServerDebug())
            System.err.println("FileUtils.recursiveRemove("+file.getAbsolutePath()+")");
        
        // Lets check to see if there are any problems deleting the directory/file
        boolean success = true;
        
        // Children go first because a directory can only be deleted once empty. A failing child
        // does not stop the loop; a single IOException is thrown at the end.
        if (file.isDirectory())
        {
            File xfiles[] = file.listFiles();
            
            for (int i=0 ; i<xfiles.length ; i++)
            {
                if (xfiles[i].isDirectory())
                {
                    try
                    {
                        FileUtils.recursiveRemove(xfiles[i]);
                    } catch (IOException e) {
                        success = false;
                    }
                }
                else
                {
                    boolean deleted = attemptDelete(xfiles[i]);
                    if (!deleted) success = false;
                }
            }
        }
        boolean deleted = attemptDelete(file);
        if (!deleted) success = false;
        if (!success)
        {
            throw new IOException("Unable to remove " + file.getAbsolutePath());
        }
    }
    /**
     * Unjar an archive in a fast manner.
     * The archive will check if the destination directory exist 
     * and if it's writable before unjar'ing it!
     * @param archive Jar archive
     * @param dirName destination for the content of the archive
     * @throws IllegalArgumentException when dirName exist but is not a directory
     * @throws IOException when the archive does not exist, or when we can not write to dirName
     * @throws FileNotFoundException when archive does not exist
     * @throws SecurityException when we can not create the directory or write to it
     */
    public static void unjar(File archive, String dirName) 
        throws IllegalArgumentException, IOException, FileNotFoundException, SecurityException
    {
        if (m_logger.isLoggable(Level.INFO))
            m_logger.log(Level.INFO,"Unjar " + archive.getAbsolutePath() + " in " + dirName);
           
        File directory = new File(dirName);
        if (directory.exists())
        {
            if (!directory.isDirectory()) 
                throw new IllegalArgumentException(dirName+ " already exist, but is not a directory");
        }
        else 
            if (!directory.mkdir()) 
                throw new IOException("Cannot create directory "+dirName);
        
        if (!directory.canWrite()) 
            throw new IOException("Cannot write to directory "+dirName);
            
        // A trailing separator lets entry names be appended directly.
        if (dirName.charAt(dirName.length() - 1) != File.separatorChar)
            dirName = dirName+File.separatorChar;
            
        if (!archive.exists())
            throw new FileNotFoundException("Archive file "+archive+" does not exist");

        // entries must stay inside the destination directory
        String canonicalDir = directory.getCanonicalPath();
        if (!canonicalDir.endsWith(File.separator))
            canonicalDir = canonicalDir + File.separator;
        
        JarFile jarFile = null;
        try
        {
            jarFile = new JarFile(archive);
            // One buffer is reused for every entry.
            byte[]  buf = new byte[4096];
            // cache of directories already known to exist, shared across entries
            HashMap dirKeys = new HashMap();
            
            // Extract every entry of the archive
            Enumeration e = jarFile.entries();
            while (e.hasMoreElements()) 
            {
                JarEntry entry = new JarEntry((ZipEntry) e.nextElement());
                String   entryName = dirName + entry.getName();
                // An entry such as "../x" that resolves outside the destination aborts the whole
                // extraction; entries already written stay on disk.
                if (!new File(entryName).getCanonicalPath().startsWith(canonicalDir))
                    throw new IOException("Archive entry " + entry.getName() + " is outside of " + dirName);
                // Create on-disk directory if necessary
                if (entry.isDirectory()) 
                {
                    // The mkdir result is ignored. A file entry whose parents are missing creates
                    // them through createNewFileRecursive.
                    new File(entryName).mkdir();
                }
                else
                {
                    File entryFile = new File(entryName);
                    // Existing files are not recreated; FileOutputStream truncates and overwrites
                    // them.
                    if (!entryFile.exists())
                        FileUtils.createNewFileRecursive(entryFile, dirKeys);
                    InputStream    entryStream = null;
                    FileOutputStream fileStream = null;
                    try 
                    {
                        // Copy entry to destination
                        entryStream = jarFile.getInputStream(entry);
                        fileStream = new FileOutputStream(entryFile);
                        int bytes;
                        while ((bytes = entryStream.read(buf)) != -1) 
                            fileStream.write(buf, 0, bytes);
                    }
                    finally
                    {
                        if (fileStream  != null) fileStream.close();
                        if (entryStream != null) entryStream.close();
                    }
                }
            }
        }
        finally
        {
            if (jarFile != null) jarFile.close();
        }    
    }
    
    /**
     * Returns an URL and unpack it if needed. 
     * If the URL - its file - ends with .ear, .jar, .rar or .war then check if an unpacked
     * version exist or if the modification time of the archive is past that of the
     * unpacked version.
     * <br>
     * Usage flag
     * If unpack is false then we do not unpack the archive and just return url
     */ 
    public static URL autoUnpack(URL url, boolean unpack, com.dorbevel.util.Logger logger)
    {
        // With unpack false, the URL is returned untouched.
        if (!unpack)
            return url;
            
        // an already unpacked directory is returned as is
        if (url.getProtocol().equals("file") && (new File(url.getFile())).isDirectory())
            return url;
        
        // do we have to unpack?
        Notifier notifier = Notifier.getNotifier();
        // Only these four suffixes are handled; any other URL is returned unchanged.
        if ((url.getFile().endsWith(".ear") || url.getFile().endsWith(".jar")
            || url.getFile().endsWith(".war") || url.getFile().endsWith(".rar")) && unpack)
        {
            // Unjar the archive in a directory with the same name
            String name = url.getFile();
            // Strips the extension: "/apps/shop.ear" becomes "/apps/shop".
            name = name.substring(0,name.lastIndexOf('.'));
            File   target  = new File(name);
            File   archive = new File(url.getFile());
            // From here the flag means "extraction needed". It is true when the directory is
            // missing or older than the archive.
            unpack = false;
            if (!target.exists())
            {
                unpack = true;
            }
            else if (target.lastModified() < archive.lastModified())
            {
                // The open directory is older than the archive ... reset it
                unpack = true;
                try
                {
                    if (notifier != null) 
                    {
                        try
                        {
                            String[]notifierArgs = { target.toString() };
                            notifier.sendNotification("REMOVING_EVERYTHING_UNDER", notifierArgs);
                        }
                        catch (Throwable t) {
                            // ignore notification failures
                        }
                    }
                    // A stale directory that cannot be fully removed only yields a warning;
                    // extraction then writes over what remains.
                    recursiveRemove(target);
                }
                catch (IOException e)
                {
                    if (notifier != null) 
                    {
                        String[]notifierArgs = { target.toString() };
                        notifier.sendNotification("WARNING_APPLICATIONSERVER_AUTOUNPACK", notifierArgs);
                    }
                    System.err.println("WARNING: FileUtils.autoUnpack(): "
                        +e.getMessage());
                }
            }
            // A missing archive skips extraction, but the URL below still switches to the
            // directory path.
            if (unpack && archive.exists())
            {
                if (m_logger.isLoggable(Level.INFO))
                    m_logger.log(Level.INFO,"Auto-unpacking " + archive + "... ");
                if (logger != null)
                    logger.log(new LogEvent("Auto-unpacking " + archive + "... "));
                target.mkdir();
                boolean unpacked = false;
                try
                {
                    if (notifier != null) 
                    {
                        try
                        {
                            String[]notifierArgs = { archive.getName() };
                            notifier.sendNotification("UNPACKING", notifierArgs);
                        }
                        catch (Throwable t) {
                            // ignore notification failures
                        }
                    }
                    unjar(archive, target.getAbsolutePath());
                    unpacked = true;
                    if (notifier != null) 
                    {
                        try
                        {
                            String[]notifierArgs = { archive.getName() };
                            notifier.sendNotification("DONE_UNPACKING", notifierArgs);
                        }
                        catch (Throwable t) {
                            // ignore notification failures
                        }
                    }
                    if (m_logger.isLoggable(Level.INFO))
                        m_logger.log(Level.INFO,"Finished auto-unpacking " + archive);
                    if (logger != null)
                        logger.log(new LogEvent("Auto-unpacking " + archive + "... done."));
                }
                catch (IllegalArgumentException e)
                {
                    if (notifier != null) 
                    {
                        String[]notifierArgs = { archive.getName() };
                        notifier.sendNotification("ERROR_UNPACKING", notifierArgs, e);
                    }
                    System.err.println("Error unpacking: "+e.getMessage());
                }
                catch (FileNotFoundException e)
                {
                    if (notifier != null) 
                    {
                        String[]notifierArgs = { archive.getName() };
                        notifier.sendNotification("ERROR_UNPACKING", notifierArgs, e);
                    }
                    System.err.println("Error unpacking: "+e.getMessage());
                }
                catch (SecurityException e)
                {
                    if (notifier != null) 
                    {
                        String[]notifierArgs = { archive.getName() };
                        notifier.sendNotification("ERROR_UNPACKING", notifierArgs, e);
                    }
                    System.err.println("Error unpacking: "+e.getMessage());
                }
                catch (IOException e)
                {
                    if (notifier != null) 
                    {
                        String[]notifierArgs = { archive.getName() };
                        notifier.sendNotification("ERROR_UNPACKING", notifierArgs, e);
                    }
                    System.err.println("Error unpacking: "+e.getMessage());
                }
                // A failed extraction leaves no directory, so the next call unpacks again, and the
                // archive's own URL is returned.
                if (!unpacked)
                {
                    try
                    {
                        recursiveRemove(target);
                    }
                    catch (IOException e)
                    {
                        System.err.println("WARNING: FileUtils.autoUnpack(): "+e.getMessage());
                    }
                    return url;
                }
                // A complete directory gets the archive's timestamp, so a later call sees equal
                // times and does not unpack again until the archive changes.
                target.setLastModified(archive.lastModified());
            }
            try
            {
                // If conversion fails, the original archive URL is returned.
                url = target.toURL();
            }
            catch (MalformedURLException e)
            {}
        }
        return url;
    }
    
    /**
     * try to delete a file, print out an error if something is wrong
     */
    private static boolean attemptDelete(File xfile)
    {
        // close it if we can
        boolean closed = ArchiveContext.close(xfile);
        
        // see if it will delete
        boolean deleted = xfile.delete();
        // A failed delete is only printed in debug mode, and the ArchiveContext.close result
        // serves only that output. Callers act on the return value.
        if (!deleted)
        {
            if (ServerProperties.getApplicationServerDebug())
            {
                System.err.print("" + xfile.getAbsolutePath()
                    + " could not be deleted ...");
                System.err.print("ArchiveContext.close() returns "
                    + closed);
                System.err.println(" Read: "
                    + xfile.canRead() + " Write: "
                    + xfile.canWrite());
                System.err.flush();
            }
        }
    
        return deleted;
    }
}
