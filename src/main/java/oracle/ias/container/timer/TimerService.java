package oracle.ias.container.timer;

import com.dorbevel.server.ApplicationServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the server's timers: in memory by id, and persistently as a folder holding one file per
 * timer, "<id>.timer", with its serialized TimerEntry.
 */
public class TimerService {

  private static TimerService instance = new TimerService();

  private Map timers = new HashMap();

  public static TimerService instance() {
    return instance;
  }

  /**
   * The running server, whose applications run the bean timers.
   */
  public ApplicationServer getAppServer() {
    return ApplicationServer.getInstance();
  }

  /**
   * The running server's setting timers.dir (default persistence/timers under the server's
   * home).
   */
  public File getPersistenceDirectory() {
    ApplicationServer server = getAppServer();
    if (server != null && server.getConfig() != null) {
      return server.getConfig().getFile("timers.dir", "persistence/timers");
    }
    return new File("persistence", "timers");
  }

  /**
   * Adds the timer to the memory and the persistent store.
   */
  public void addTimer(Timer timer) throws IOException {
    synchronized (timers) {
      timers.put(timer.getTimerEntry().getId(), timer);
    }
    writePersistentStore(timer);
  }

  public Timer getTimer(String id) {
    synchronized (timers) {
      return (Timer)timers.get(id);
    }
  }

  public void rmTimer(Timer timer) {
    synchronized (timers) {
      timers.remove(timer.getTimerEntry().getId());
    }
  }

  public void writePersistentStore(Timer timer) throws IOException {
    getPersistenceDirectory().mkdirs();
    ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getStoreFile(timer)));
    try {
      out.writeObject(timer.getTimerEntry());
    } finally {
      out.close();
    }
  }

  public void rmPersistentStore(Timer timer) {
    getStoreFile(timer).delete();
  }

  File getStoreFile(Timer timer) {
    return new File(getPersistenceDirectory(), timer.getTimerEntry().getId() + ".timer");
  }
}
