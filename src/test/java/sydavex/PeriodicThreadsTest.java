/*
 * Tests the timed services, each with its own thread, by building and starting them directly. Each
 * test then watches the thread's state. A thread sitting in TIMED_WAITING means it finished a pass
 * and is sleeping until its next one. Each thread is stopped by clearing m_keepRunning and then
 * interrupting its sleep. The last test instead runs the whole program through ItsRun, with the
 * purge and agent-exit times set to the next wall-clock minute.
 */
package sydavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The timed services ITMasterController starts: the cached-history purge
 * (ThreadPeriodicallyCachedHistoryCleanup), the agent-exit window (ThreadPeriodicallyAgentExit) and
 * the worker pools' polls (ThreadManageThreadPools).
 */
public class PeriodicThreadsTest
{
  /**
   * Kept as a long so that hours * HOUR is computed in long arithmetic; 800 * 3600000 =
   * 2,880,000,000 would overflow an int.
   */
  private static final long HOUR = 3600000L;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Lines loaded by the archive path and purged in one pass; adjacent old entries all go. */
  @Test
  public void onePurgePassRemovesEveryEntryOlderThanTheCutoff() throws Exception
  {
    File db = tmp.newFolder("chatmana.nsf");
    // Only the design file and the "000…" document files are copied, so the test writes into a
    // private copy of the sample database.
    for (File f : new File("chatmana.nsf").listFiles((d, n) -> n.equals("design.properties") || n.startsWith("000")))
    {
      Files.copy(f.toPath(), new File(db, f.getName()).toPath());
    }
    File props = tmp.newFile();
    // Backslashes become forward slashes, so the setting holds the same form of path on every
    // platform.
    Files.write(props.toPath(), ("NOTES_DBNAME=" + db.getAbsolutePath().replace('\\', '/')
        + "\nSAMETIME_SERVERNAME=localhost\nITPLACEWATCHERNAME=PlaceLogger1\n").getBytes(StandardCharsets.UTF_8));
    Log4JWrapper logger = new Log4JWrapper(tmp.getRoot().getPath());
    ITAppParameters params = new ITAppParameters(logger);
    assertTrue(params.loadFromFile(props.getPath()));
    ITDominoSession session = new ITDominoSession(logger);
    assertTrue(session.connectDominoSession(params, params.getNotesServerName(), params.getNotesDBName(),
        params.getNotesUserName(), params.getNotesPassword()));

    long now = System.currentTimeMillis();
    // Three of the four entries (80, 79 and 75 hours) are past the 72-hour cutoff and lie next to
    // each other, so one pass must remove several neighbouring entries.
    for (int hours : new int[] { 80, 79, 75, 1 })
    {
      assertTrue(session.saveChatEntry(new ITChatEntry("Bob", "bob", hours + "h", "SamplePlace01", "", "TRUE",
          now - hours * HOUR, 0, 0, -1, "PlaceLogger1", logger), null));
    }
    ManageCacheArray cache = new ManageCacheArray();
    // Reads up to 100 history lines of the place into the cache; the count of 4 confirms every
    // saved entry was loaded.
    assertTrue(session.writePlaceHistoryToCache("SamplePlace01", cache, 100));
    assertEquals(4, cache.GetSize());

    // The cache holds Date.toString() times, which are English whatever the default locale.
    Locale saved = Locale.getDefault();
    // A German default locale makes the purge parse the cache's English time texts while the
    // locale differs.
    Locale.setDefault(Locale.GERMANY);
    try
    {
      new ThreadPeriodicallyCachedHistoryCleanup(999, new ITPlaceCollection(logger), new ITQueue("a", logger), 1,
          logger, null, 72).cleanupCachedPlaceHistory(cache, new Date(now - 72 * HOUR));
    }
    finally
    {
      Locale.setDefault(saved);
    }
    // Only the 1-hour entry is newer than now - 72 h.
    assertEquals(1, cache.GetSize());
    assertTrue(((ITCacheArrayEntry) cache.GetAt(0)).getChatText().toString().contains("<imtext>1h</imtext>"));
  }

  /**
   * A non-digit minute means 59 and an hour outside 0-23 or empty means 22, in both threads' time
   * checks, and the threads wait instead of failing their pass again at once.
   */
  @Test
  public void aBadMinuteOrHourFallsBackTo59Or22() throws Exception
  {
    Log4JWrapper logger = new Log4JWrapper(tmp.getRoot().getPath());
    // "14:5x" gives 14:59 (minute not all digits), "25:10" gives 22:10 (hour above 23) and ":30"
    // gives 22:30 (empty hour).
    ThreadPeriodicallyAgentExit exit = new ThreadPeriodicallyAgentExit(new Vector(), 998, logger, "14:5x", "25:10", 5);
    Calendar when = new GregorianCalendar();
    when.setTime(exit.generateDate("14:5x"));
    assertEquals(14, when.get(Calendar.HOUR_OF_DAY));
    assertEquals(59, when.get(Calendar.MINUTE));
    when.setTime(exit.generateDate("25:10"));
    assertEquals(22, when.get(Calendar.HOUR_OF_DAY));
    assertEquals(10, when.get(Calendar.MINUTE));
    when.setTime(exit.generateDate(":30"));
    assertEquals(22, when.get(Calendar.HOUR_OF_DAY));
    assertEquals(30, when.get(Calendar.MINUTE));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream saved = System.out;
    // The threads report their chosen times and waits on System.out, so it is captured and then
    // read back after being restored.
    System.setOut(new PrintStream(out, true, "UTF-8"));
    String[] times = { "14:5x", "25:10", ":30" };
    ThreadPeriodicallyCachedHistoryCleanup[] purges = new ThreadPeriodicallyCachedHistoryCleanup[times.length];
    ThreadPeriodicallyAgentExit badExit = new ThreadPeriodicallyAgentExit(new Vector(), 998, logger, ":30", "23:59", 5);
    badExit.setDaemon(true);
    badExit.start();
    try
    {
      for (int i = 0; i < times.length; i++)
      {
        purges[i] = new ThreadPeriodicallyCachedHistoryCleanup(999, new ITPlaceCollection(logger),
            new ITQueue("a", logger), 1, logger, times[i], 72);
        purges[i].setDaemon(true);
        purges[i].start();
      }
      // Reaching TIMED_WAITING shows each thread went to sleep after its bad time, instead of
      // failing and retrying in a tight loop.
      ItsRun.waitFor("every purge thread and the agent exit to wait", 10000, () -> badExit.getState() == Thread.State.TIMED_WAITING
          && Arrays.stream(purges).allMatch(purge -> purge.getState() == Thread.State.TIMED_WAITING));
    }
    finally
    {
      System.setOut(saved);
      // Clearing the flag before the interrupt makes the woken thread leave its loop rather than
      // start another pass.
      badExit.m_keepRunning = false;
      badExit.interrupt();
      for (ThreadPeriodicallyCachedHistoryCleanup purge : purges)
      {
        if (purge != null)
        {
          purge.m_keepRunning = false;
          purge.interrupt();
        }
      }
    }
    String printed = out.toString("UTF-8");
    // Splitting with limit -1 keeps a trailing empty piece, so pieces minus one counts every
    // occurrence, even one at the very end.
    assertEquals(printed, 3, printed.split("hours to wait", -1).length - 1);
    assertTrue(printed, printed.contains("get whenCalendar minute  [59]") && printed.contains("get whenCalendar hour  [22]")
        && printed.contains("get whenCalendar minute  [30]"));
  }

  /** A limit of 720 hours (30 days, past the int range in milliseconds) keeps a line an hour old. */
  @Test
  public void aThirtyDayLimitPurgesOnlyOlderLines() throws Exception
  {
    Log4JWrapper logger = new Log4JWrapper(tmp.getRoot().getPath());
    ITPlaceInfo place = new ITPlaceInfo(logger);
    // The place is put into a collection the purge thread itself walks, unlike the first test,
    // which calls the cleanup method directly.
    place.setWhoWillMonitorFlag(1);
    ManageCacheArray cache = place.getCachedPlaceHistory();
    long now = System.currentTimeMillis();
    for (int hours : new int[] { 800, 1 })
    {
      // The time text is built from Date.toString, the form the purge parses.
      cache.AddSequential(new ITCacheArrayEntry(now - hours * HOUR, "bob", "bob", new StringBuffer("<chatrec><time>"
          + new Date(now - hours * HOUR) + "</time><imtext>" + hours + "h</imtext></chatrec>"), "SamplePlace01", "",
          "TRUE", 0, 0, "-1", -1, "PlaceLogger1", logger));
    }
    ITPlaceCollection places = new ITPlaceCollection(logger);
    places.addPlace(place);
    ThreadPeriodicallyCachedHistoryCleanup purge = new ThreadPeriodicallyCachedHistoryCleanup(999, places,
        new ITQueue("a", logger), 1, logger, null, 720);
    purge.setDaemon(true);
    purge.start();
    try
    {
      ItsRun.waitFor("the purge to wait", 10000, () -> purge.getState() == Thread.State.TIMED_WAITING);
      // Waiting for TIMED_WAITING first makes sure the interrupt lands on the sleep and not before
      // it.
      purge.interrupt(); // ends the wait, so the purge pass runs now
      // The size must drop and the thread must be sleeping again, so the pass has fully finished
      // before the asserts.
      ItsRun.waitFor("the purge pass", 10000, () -> cache.GetSize() < 2 && purge.getState() == Thread.State.TIMED_WAITING);
    }
    finally
    {
      purge.m_keepRunning = false;
      purge.interrupt();
    }
    assertEquals(1, cache.GetSize());
    assertTrue(((ITCacheArrayEntry) cache.GetAt(0)).getChatText().toString().contains("<imtext>1h</imtext>"));
  }

  /** After a burst grew the retrieve pool to its maximum, idle polls retire workers down to the minimum. */
  @Test
  public void idlePollsShrinkTheRetrievePoolToItsMinimum() throws Exception
  {
    Log4JWrapper logger = new Log4JWrapper(tmp.getRoot().getPath());
    File props = tmp.newFile();
    // A minimum of 1 and a maximum of 3 retrieve workers; the archive minimum of 0 keeps that pool
    // out of the count.
    Files.write(props.toPath(), ("NOTES_DBNAME=chatmana.nsf\nSAMETIME_SERVERNAME=localhost\nITPLACEWATCHERNAME=PlaceLogger1\n"
        + "ITSERVER_MINARCHIVETHREADS=0\nITSERVER_MINRETRIEVETHREADS=1\nITSERVER_MAXRETRIEVETHREADS=3\n").getBytes(StandardCharsets.UTF_8));
    ITAppParameters params = new ITAppParameters(logger);
    assertTrue(params.loadFromFile(props.getPath()));
    ITQueue poolQueue = new ITQueue("pool", 100, logger);
    ThreadManageThreadPools pools = new ThreadManageThreadPools(new ITQueue("monitor", logger), poolQueue, 888,
        new ITQueue("archive", logger), new ITQueue("retrieve", logger), params, new Vector(),
        new ITSametimeServerSession(new ITQueue("monitor", logger), params, logger), new ITPlaceCollection(logger), logger);
    // After two more workers are added, three are present.
    pools.createRetrieveMonitorThread(2); // as a burst of requests does
    // The snapshot is taken before any worker is retired, so the check below can see that the
    // removed threads really ended, not only that they left the list.
    Object[] workers = pools.retrieveThreads.toArray();
    assertEquals(3, workers.length);
    pools.setDaemon(true);
    pools.start();
    try
    {
      ItsRun.waitFor("one retrieve worker left", 10000, () -> pools.retrieveThreads.size() == 1
          && Arrays.stream(workers).filter(worker -> ((Thread) worker).isAlive()).count() == 1);
    }
    finally
    {
      // Sent in finally, so the pools thread gets the message even when the wait times out.
      poolQueue.push("SHUTDOWN_NOW");
    }
  }

  /**
   * One run as the README starts it, with ITSERVER_CACHEPURGETIME and the agent-exit window at the
   * next minute: the purge drops a line that has just passed 72 hours from the 200 reply and then
   * waits for the next day; the watcher leaves SamplePlace01, where it is alone, and stays in
   * TeamRoom, where alice is.
   */
  @Test
  public void purgeAndAgentExitRunAtTheirMinute() throws Exception
  {
    // The old line must be loaded at start (under 72 hours old) and be over 72 hours old at the
    // purge minute, so the run starts at least 35 s before that minute.
    long now = System.currentTimeMillis();
    // Example: starting at 40 s past the minute (40000 > 25000) sleeps 20 s to the boundary, then
    // purgeAt is one minute later, 60 s away. Starting at 25 s leaves the minimum of 35 s.
    if (now % 60000 > 25000)
    {
      Thread.sleep(60000 - now % 60000);
      now = System.currentTimeMillis();
    }
    long purgeAt = now - now % 60000 + 60000;
    SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
    // The agent-exit window opens at the purge minute and lasts three minutes, checked every 5
    // seconds.
    try (ItsRun run = new ItsRun(tmp.getRoot(), "ITSERVER_CACHEPURGETIME=" + hhmm.format(new Date(purgeAt)),
        "AgentExitPlacesStartTime=" + hhmm.format(new Date(purgeAt)),
        "AgentExitPlacesEndTime=" + hhmm.format(new Date(purgeAt + 180000)), "AgentExitPlacesIntervalSeconds=5",
        "IT_PLACEMANAGERTHREADINTERVAL=600000")) // no place poll, which would enter SamplePlace01 again
    {
      // TeamRoom is added as a document before the program starts, so it is read at startup.
      run.addDocument("TEAMROOM", "Form=ChatPlace", "UniqueChatPlaceID=TeamRoom", "txtChatPlaceDisplayName=Team Room",
          "placeType=0", "placeMonitorType=1", "placeDefaultHoursToReturn=720");
      // Placed 2 s past 72 hours at purgeAt. Because purgeAt is at least 35 s after now, the line
      // is still under 72 hours old when loaded at start.
      chat(run, "OLDLINE", "old line", purgeAt - 72 * HOUR - 2000);
      // One hour old, so neither the 72-hour purge nor the 720-hour place limit touches it.
      chat(run, "NEWLINE", "new line", now - HOUR);
      run.startAndEnter("DEVELOPMENT", "PlaceLogger1", "TeamRoom");
      ItsRun.ChatUser probe = run.user("probe");
      ItsRun.waitFor("watcher in SamplePlace01", 60000, () -> probe.members("SamplePlace01").contains(" PlaceLogger1"));
      ItsRun.ChatUser alice = run.user("alice");
      alice.enter("TeamRoom");
      String before = alice.history("TeamRoom", "PlaceLogger1");
      assertTrue(before, before.contains("old line") && before.contains("new line"));

      // Polls the 200 reply until the old line is gone, allowing up to two minutes to cover the
      // wait for the purge minute.
      ItsRun.waitFor("the purge", 120000, () -> !alice.history("TeamRoom", "PlaceLogger1").contains("old line"));
      assertTrue(alice.history("TeamRoom", "PlaceLogger1").contains("new line"));
      ItsRun.waitFor("the wait for the next day's purge", 30000, () -> {
        String out = output(run);
        // Looks for the wait message only after the removal message, so this is the wait that
        // follows this purge.
        return out.indexOf("hours to wait [23]", out.indexOf("removedChats: 1")) > 0;
      });

      // The watcher is alone in SamplePlace01, so the agent exit must make it leave there.
      ItsRun.waitFor("the watcher to leave SamplePlace01", 120000,
          () -> !probe.members("SamplePlace01").contains(" PlaceLogger1"));
      alice.send("SAY TeamRoom still here");
      // Saving alice's new line shows the watcher still captures TeamRoom after the exit window.
      ItsRun.waitFor("alice's line saved in TeamRoom", 30000, () -> saved(run, "still here"));
      String members = probe.members("TeamRoom");
      assertTrue(members, members.contains(" PlaceLogger1"));
    }
  }

  /**
   * CreatedDateTime is written as epoch milliseconds.
   */
  private static void chat(ItsRun run, String unid, String text, long time) throws IOException
  {
    run.addDocument(unid, "Form=ChatItem", "IMTEXT=" + text, "Poster=carol", "PosterId=carol",
        "UniqueChatPlaceID=TeamRoom", "PlaceName=TeamRoom", "ServerLogger=PlaceLogger1", "CreatedDateTime=" + time,
        "RecordType=0", "PlaceLoggerName=PlaceLogger1");
  }

  private static String output(ItsRun run)
  {
    try
    {
      // program0.out is the output of the first child JVM, the program started by startAndEnter.
      return new String(Files.readAllBytes(new File(run.dir, "program0.out").toPath()), StandardCharsets.UTF_8);
    }
    catch (IOException e)
    {
      throw new AssertionError(e);
    }
  }

  private static boolean saved(ItsRun run, String text)
  {
    try
    {
      // Any ChatItem document with this IMTEXT counts as saved.
      return !run.chats(text).isEmpty();
    }
    catch (IOException e)
    {
      throw new AssertionError(e);
    }
  }
}
