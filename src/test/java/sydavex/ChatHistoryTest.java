/*
 * Checks chat capture, history replies and archive handling. The integration tests start the
 * program through ItsRun, have raw-socket users enter a place, say lines or send numbered DATA
 * requests, and then inspect either the saved documents or the decoded replies. Other tests build
 * the program's classes directly, such as a community session with a place watcher, cache arrays,
 * chat entries and both retrieve monitors, and call their methods without the running program.
 * Saved documents are read through ItsRun's chats and docs methods, and the wait helpers poll
 * these until the database writer has caught up.
 */
package sydavex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lotus.sametime.core.constants.EncLevel;
import com.lotus.sametime.places.Place;
import com.lotus.sametime.places.PlaceAdapter;
import com.lotus.sametime.places.PlaceEvent;
import com.lotus.sametime.places.PlacesService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.zip.Inflater;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Chat capture (J6), history replies (J7) and archive load (J8): the program started as the
 * README does, against the stand-ins, with chat users on raw sockets.
 */
public class ChatHistoryTest
{
  private static final String PLACE = "SamplePlace01";
  private static final String WATCHER = "PlaceLogger1";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void linesArrivalsAndDeparturesAreSaved() throws Exception
  {
    try (ItsRun run = new ItsRun(tmp.getRoot()))
    {
      run.startAndEnter("DEVELOPMENT", WATCHER, PLACE);
      // Taken before the lines are said, so each CREATEDDATETIME must fall between this time and
      // the moment of the assertion.
      long before = System.currentTimeMillis();
      ItsRun.ChatUser alice = run.user("alice");
      alice.enter(PLACE);
      alice.send("SAY " + PLACE + " first line");
      alice.send("SAY " + PLACE + " second line");
      ItsRun.waitFor("both lines saved", 30000, () -> saved(run, "first line", "alice") && saved(run, "second line", "alice"));
      for (String text : new String[] {"first line", "second line"})
      {
        assertEquals(1, run.chats(text).size());
        Map<String, String> d = run.chats(text).get(0);
        assertEquals("alice", d.get("POSTER"));
        assertEquals("alice", d.get("POSTERID"));
        assertEquals(PLACE, d.get("UNIQUECHATPLACEID"));
        assertEquals(PLACE, d.get("PLACENAME"));
        // Chat lines carry record type "0"; markers counts the loading markers, which are type
        // "1".
        assertEquals("0", d.get("RECORDTYPE"));
        assertEquals(WATCHER, d.get("PLACELOGGERNAME"));
        long created = Long.parseLong(d.get("CREATEDDATETIME"));
        assertTrue(created >= before && created <= System.currentTimeMillis());
      }
      // Entering a place also saves an arrival line under the user's name.
      assertTrue(saved(run, "=== Entered Place ===", "alice"));
      // With the watcher and alice both present, one count document holds 2 participants.
      ItsRun.waitFor("an ITSLog count of 2", 30000, () -> count(run, "2") == 1);

      alice.send("LEAVE " + PLACE);
      ItsRun.waitFor("Left Place saved", 30000, () -> saved(run, "=== Left Place ===", "alice"));
      // After alice leaves, count-1 documents reach two: one from before she entered and one from
      // after she left.
      ItsRun.waitFor("an ITSLog count of 1 again", 30000, () -> count(run, "1") == 2);
    }
  }

  @Test
  public void historyRequestsAreAnsweredByTheRetrievePool() throws Exception
  {
    // The same scenario as the in-line test, but answered by the retrieve pool setting.
    replies("USEINLINERETRIEVEMONITOR=false");
  }

  @Test
  public void historyRequestsAreAnsweredInLine() throws Exception
  {
    replies("USEINLINERETRIEVEMONITOR=true");
  }

  @Test
  public void historyIsLoadedAgainAfterARestart() throws Exception
  {
    try (ItsRun run = new ItsRun(tmp.getRoot()))
    {
      Process first = run.startAndEnter("DEVELOPMENT", WATCHER, PLACE);
      ItsRun.ChatUser alice = run.user("alice");
      alice.enter(PLACE);
      alice.send("SAY " + PLACE + " said before the restart");
      ItsRun.waitFor("line saved", 30000, () -> saved(run, "said before the restart", "alice"));
      // The first process is stopped, and the test waits until the server drops the watcher, so
      // the second start enters the place anew.
      first.destroy();
      first.waitFor();
      ItsRun.waitFor("watcher gone", 30000, () -> !alice.members(PLACE).contains(" " + WATCHER));

      // The second process never heard the line, so it can answer only from history loaded out of
      // the database at startup.
      run.startAndEnter("DEVELOPMENT", WATCHER, PLACE);
      // A type 200 request is answered with type 1200, carrying the archive XML.
      alice.data(PLACE, WATCHER, 200, null);
      assertTrue(new String(alice.reply(PLACE, WATCHER, 1200), UTF_8).contains("<imtext>said before the restart</imtext>"));
      // Each start saves one record-type-1 LOADINGPLACESFORLOGGING marker, so two starts give 2.
      ItsRun.waitFor("a marker per start", 30000, () -> markers(run) == 2);
    }
  }

  /** 720 hours in milliseconds does not fit an int; the archive must still hold the lines. */
  @Test
  public void a720HourLimitReturnsTheLines() throws Exception
  {
    try (ItsRun run = new ItsRun(tmp.getRoot()))
    {
      // 720 hours is 2,592,000,000 ms, above Integer.MAX_VALUE (2,147,483,647); this place
      // document sets 720 as the default window, and the 210 request below sets it explicitly.
      run.addDocument("0000000000000000000000000000720A", "Form=ChatPlace", "UniqueChatPlaceID=MonthPlace",
              "txtChatPlaceDisplayName=Month Place", "placeType=0", "placeMonitorType=1", "placeDefaultHoursToReturn=720");
      run.startAndEnter("DEVELOPMENT", WATCHER, "MonthPlace");
      ItsRun.ChatUser alice = run.user("alice");
      alice.enter("MonthPlace");
      alice.send("SAY MonthPlace a line this month");
      ItsRun.waitFor("line saved", 30000, () -> saved(run, "a line this month", "alice"));
      alice.data("MonthPlace", WATCHER, 200, null);
      assertTrue(new String(alice.reply("MonthPlace", WATCHER, 1200), UTF_8).contains("a line this month"));
      alice.data("MonthPlace", WATCHER, 210, "<isArchiveAgeLimit>720</isArchiveAgeLimit>");
      assertTrue(new String(alice.reply("MonthPlace", WATCHER, 1200), UTF_8).contains("a line this month"));
    }
  }

  /**
   * A watcher answers only senders in its own place. With the stand-in each watcher hears only its
   * place, so the watcher is also made to listen in a second place its session is in.
   */
  @Test
  public void aRequestFromAnotherPlaceIsIgnored() throws Exception
  {
    try (ItsRun run = new ItsRun(tmp.getRoot()))
    {
      // A second, in-process session is built from the run's own properties file, so it logs in
      // with the same watcher name and password.
      Log4JWrapper logger = new Log4JWrapper(tmp.getRoot().getPath());
      ITAppParameters p = new ITAppParameters(logger);
      assertTrue(p.loadFromFile(new File(run.dir, "its.properties").getPath()));
      ITSametimeServerSession session = new ITSametimeServerSession(new ITQueue("monitor", logger), p, logger);
      try
      {
        session.logIntoCommunity(p.getSametimeServerName(), WATCHER, p.getPlaceWatcherPassword(), "");
        ItsRun.waitFor("login", 30000, session::getLoginStatus);
        Vector<Object> watched = new Vector<>();
        ITPlaceWatcher watcher = new ITPlaceWatcher(p, watched, session, PLACE, 0, 1, logger);
        watched.add(watcher);
        ITQueue retrieve = new ITQueue("retrieve", logger);
        // Every queue is fresh and no thread reads the retrieve queue, so its length counts each
        // history request the watcher accepts.
        watcher.enableStorageLogging(new ITQueue("archive", logger), retrieve, new ManageCacheArray(),
                new ITQueue("db", 100, logger), new Vector<>(), new ITQueue("pool", logger));
        watcher.enterPlace();
        // The watcher reports entry only through m_placeStatus, so the test polls it.
        ItsRun.waitFor("entered", 30000, () -> "ENTERED".equals(watcher.m_placeStatus));

        PlacesService places = (PlacesService) session.getSametimeSession().getCompApi("com.lotus.sametime.places.PlacesComp");
        Place other = places.createPlace("OtherPlace", "OtherPlace", EncLevel.ENC_LEVEL_DONT_CARE, 0);
        // Once the session is in OtherPlace, the watcher is added as a listener for messages
        // there, so it receives requests from a place it does not watch.
        other.addPlaceListener(new PlaceAdapter()
        {
          @Override
          public void entered(PlaceEvent e)
          {
            other.getMyselfInPlace().addMyMsgListener(watcher);
          }
        });
        other.enter("", (short) 2, true);
        ItsRun.ChatUser bob = run.user("bob");
        ItsRun.waitFor("watcher in OtherPlace", 30000, () -> bob.members("OtherPlace").contains(" " + WATCHER));
        bob.enter("OtherPlace");
        // Bob's 200 and 400 come from OtherPlace; neither may bring a DATA reply.
        bob.data("OtherPlace", WATCHER, 200, null);
        bob.data("OtherPlace", WATCHER, 400, null);
        noDataBeforePong(bob);

        ItsRun.ChatUser alice = run.user("alice");
        alice.enter(PLACE);
        alice.data(PLACE, WATCHER, 200, null);
        alice.data(PLACE, WATCHER, 400, null);
        // Waiting for the 500 reply to alice's later 400 gives her 200 time to be queued; a queue
        // length of 1 then shows that bob's 200 was dropped.
        alice.reply(PLACE, WATCHER, 500);
        assertEquals("only alice's 200 is queued", 1, retrieve.length());
        noDataBeforePong(bob);
      }
      finally
      {
        // Logging out in finally ends the in-process session even when an assertion fails.
        session.logoutOfCommunity();
      }
    }
  }

  // ------------------------------------------------------------ history data

  @Test(timeout = 30000)
  public void archiveDataCutShortDecompressesToNull()
  {
    ITArchiveRetrieveRoutinues routines = new ITArchiveRetrieveRoutinues();
    // Compresses and decompresses a round trip, then feeds half of the compressed bytes, which
    // must yield null; the timeout fails the test if that call does not return.
    byte[] zlib = routines.compressArchiveData("<imtext>a line</imtext>".getBytes(UTF_8));
    assertEquals("<imtext>a line</imtext>", new String(routines.decompressArchive(zlib), UTF_8));
    assertNull(routines.decompressArchive(Arrays.copyOf(zlib, zlib.length / 2)));
  }

  @Test
  public void chatEntriesSortByCreatedTime()
  {
    Log4JWrapper logger = new Log4JWrapper(tmp.getRoot().getPath());
    // The two entries differ only in text and created time (2000 and 1000), so sorting must put
    // "earlier" first.
    ITChatEntry later = new ITChatEntry("bob", "bob", "later", PLACE, "", "TRUE", 2000, 0, 0, -1, WATCHER, logger);
    ITChatEntry earlier = new ITChatEntry("bob", "bob", "earlier", PLACE, "", "TRUE", 1000, 0, 0, -1, WATCHER, logger);
    ITChatEntry[] entries = {later, earlier};
    Arrays.sort(entries, ITChatEntry.dateComparator);
    assertEquals("earlier", entries[0].getChatText());
    // For the same user name, the entry created later compares as greater.
    assertTrue(later.compareByUserNameDate(later, earlier) > 0);
  }

  @Test
  public void updatingAUniqueIdKeepsTheCacheSize()
  {
    ManageCacheArray cache = new ManageCacheArray();
    // The entry has id 7; updating id 7 sets its unique id in place instead of adding a second
    // entry.
    cache.AddSequential(entry(1000, 7, new Log4JWrapper(tmp.getRoot().getPath())));
    cache.updateCachedData("UNID7", 7);
    assertEquals(1, cache.GetSize());
    assertEquals("UNID7", ((ITCacheArrayEntry) cache.GetAt(0)).getNotesUniqueId());
  }

  /** The same user and text as cached lines, but an hour from each: a line of its own. */
  @Test(timeout = 30000)
  public void aMergedLineFarInTimeFromTheCachedOnesIsAdded()
  {
    Log4JWrapper logger = new Log4JWrapper(tmp.getRoot().getPath());
    ITAppParameters p = new ITAppParameters(logger);
    ManageCacheArray cached = new ManageCacheArray();
    // Cached lines sit at 0 h and 2 h, and the incoming one at 1 h, with the same user and text;
    // both monitor classes must add it.
    cached.AddSequential(entry(0, -1, logger));
    cached.AddSequential(entry(2 * 3600000L, -1, logger));
    ManageCacheArray incoming = new ManageCacheArray();
    incoming.AddSequential(entry(3600000L, -1, logger));

    ManageCacheArray added = new ManageCacheArray();
    new ITInLineRetrieveMonitor(p, null, "", logger).determineArchiveDataToMerge(added, new int[] {0}, incoming, new int[] {0, 1}, cached);
    assertEquals(1, added.GetSize());
    added = new ManageCacheArray();
    new ITRetrieveMonitor(p, null, "", logger).determineArchiveDataToMerge(added, new int[] {0}, incoming, new int[] {0, 1}, cached);
    assertEquals(1, added.GetSize());
  }

  private static ITCacheArrayEntry entry(long created, int id, Log4JWrapper logger)
  {
    // Every entry has the same user, place and text, so only the created time and id tell entries
    // apart.
    return new ITCacheArrayEntry(created, "alice", "alice", new StringBuffer("<chatrec><imtext>hello</imtext></chatrec>"), PLACE, "",
            "TRUE", 0, 0, "", id, WATCHER, logger);
  }

  // ------------------------------------------------------------------ helpers

  /** 200, 205, 210 (1 hour, compressed), 220 and 400, with one saved line two hours old. */
  private void replies(String setting) throws Exception
  {
    try (ItsRun run = new ItsRun(tmp.getRoot(), setting))
    {
      // A line two hours old, stored before start so that the watcher loads it at startup; it lets
      // the one-hour limit below exclude something.
      run.addDocument("0000000000000000000000000000OLD1", "Form=ChatItem", "IMTEXT=two hours ago", "Poster=carol",
              "PosterId=carol", "UniqueChatPlaceID=" + PLACE, "PlaceName=" + PLACE,
              "CreatedDateTime=" + (System.currentTimeMillis() - 2 * 3600000L), "RecordType=0", "PlaceLoggerName=" + WATCHER);
      run.startAndEnter("DEVELOPMENT", WATCHER, PLACE);
      ItsRun.ChatUser alice = run.user("alice");
      alice.enter(PLACE);
      alice.send("SAY " + PLACE + " first line");
      alice.send("SAY " + PLACE + " second line");
      ItsRun.waitFor("both lines saved", 30000, () -> saved(run, "first line", "alice") && saved(run, "second line", "alice"));
      ItsRun.ChatUser bob = run.user("bob");
      bob.enter(PLACE);

      // 200 gets 1200 with plain XML holding the old line and both new ones.
      bob.data(PLACE, WATCHER, 200, null);
      String archive = new String(bob.reply(PLACE, WATCHER, 1200), UTF_8);
      assertTrue(archive, archive.startsWith("<?xml") && archive.contains("<imtext>two hours ago</imtext>")
              && archive.contains("<imtext>first line</imtext>") && archive.contains("<imtext>second line</imtext>"));
      bob.data(PLACE, WATCHER, 205, null);
      // 205 gets 1205 with the zlib form of the same archive, so inflating it must give the
      // identical string.
      assertEquals(archive, inflate(bob.reply(PLACE, WATCHER, 1205)));
      // 210 with a one-hour age limit and compression keeps the new lines and leaves out the one
      // from two hours ago.
      bob.data(PLACE, WATCHER, 210, "<isArchiveAgeLimit>1</isArchiveAgeLimit><compressedArchive>yes</compressedArchive>");
      String lastHour = inflate(bob.reply(PLACE, WATCHER, 1205));
      assertTrue(lastHour, lastHour.contains("<imtext>second line</imtext>") && !lastHour.contains("two hours ago"));

      // 220 gets 1220 listing the posters present, here alice and bob.
      bob.data(PLACE, WATCHER, 220, null);
      String visitors = new String(bob.reply(PLACE, WATCHER, 1220), UTF_8);
      assertTrue(visitors, visitors.contains("<postername>alice</postername>") && visitors.contains("<postername>bob</postername>"));
      bob.data(PLACE, WATCHER, 400, null);
      // 400 gets 500 with the time text in the form of Date.toString, parsed in the US locale and
      // required to be within 60 s of now.
      String time = new String(bob.reply(PLACE, WATCHER, 500), UTF_8);
      long t = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(time).getTime();
      assertTrue(time, Math.abs(System.currentTimeMillis() - t) < 60000);
    }
  }

  private static boolean saved(ItsRun run, String text, String poster)
  {
    try
    {
      // Matches on POSTER, so an arrival or departure line by another user with the same text does
      // not count.
      return run.chats(text).stream().anyMatch(d -> poster.equals(d.get("POSTER")));
    }
    catch (java.io.IOException e)
    {
      throw new AssertionError(e);
    }
  }

  /** The server answers PING after every line it sent before, so no reply came up to now. */
  private static void noDataBeforePong(ItsRun.ChatUser user) throws java.io.IOException
  {
    user.send("PING");
    // Every line up to PONG is read, and any DATA line among them fails the test.
    for (String l = user.expect(""); !l.equals("PONG"); l = user.expect(""))
    {
      assertFalse(l, l.startsWith("DATA"));
    }
  }

  private static long markers(ItsRun run)
  {
    try
    {
      return run.chats("LOADINGPLACESFORLOGGING").stream().filter(d -> "1".equals(d.get("RECORDTYPE"))).count();
    }
    catch (java.io.IOException e)
    {
      throw new AssertionError(e);
    }
  }

  /** ITSLog count documents of the place with this participant count. */
  private static long count(ItsRun run, String participants)
  {
    try
    {
      // Only documents of the place with log type "3" and the given participant count are counted.
      return run.docs("ITSLog").stream().filter(d -> PLACE.equals(d.get("ITSLOG_PLACEID")) && "3".equals(d.get("ITSLOG_LOGTYPE"))
              && participants.equals(d.get("ITSLOG_PARTICIPANTCOUNT"))).count();
    }
    catch (java.io.IOException e)
    {
      throw new AssertionError(e);
    }
  }

  private static String inflate(byte[] zlib) throws Exception
  {
    Inflater inflater = new Inflater();
    inflater.setInput(zlib);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    while (!inflater.finished())
    {
      int n = inflater.inflate(buf);
      // Zero output while more input is needed means the data ended before the stream did; without
      // this check the loop would not end.
      assertTrue("truncated zlib data", n > 0 || !inflater.needsInput());
      out.write(buf, 0, n);
    }
    // Decoded as UTF-8 to match how the archive strings are compared in replies.
    return out.toString(UTF_8);
  }
}
