/*
 * Drives the watcher's administrative IM commands end to end: each test starts the program through
 * ItsRun with polling for new places turned off, logs in raw-socket chat users, and sends commands
 * as IMs to the watcher. The im helper sends a command and passes control to await, which reads
 * the watcher's IM lines until every expected fragment has appeared, so each step blocks until its
 * reply is complete. Effects that are not IM replies are checked by polling instead: waitIn
 * watches a probe user's member list, while saved and log read the stored chats and the
 * information log. Steps depend on order, since later commands act on places entered or left by
 * earlier ones.
 */
package sydavex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The admin interface over IM (J9): the program started as the README does, an admin user on a
 * raw socket sends "IM PlaceLogger1 <command>" and reads the watcher's IM replies. Polling for new
 * places is off, so only the commands enter places.
 */
public class AdminImTest
{
  /**
   * Login name of the watcher, used both as the IM recipient and prefix in im and await and as the
   * member name searched for in waitIn.
   */
  private static final String WATCHER = "PlaceLogger1";
  private static final String SAMPLE = "SamplePlace01";
  private static final String TEAM = "TeamRoom02";
  /**
   * Fields for a second place document, so that the watcher manages two places and the menus and
   * counts below list both.
   */
  private static final String[] TEAM_DOC = {"Form=ChatPlace", "UniqueChatPlaceID=" + TEAM, "txtChatPlaceDisplayName=Team Room 02",
    "placeType=0", "placeMonitorType=1", "placeDefaultHoursToReturn=72"};

  /**
   * A fresh folder per test serves as the ItsRun working directory, so the runs share no files.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void openingRefreshWatcherMessagesPlaceInfoClearCacheAndAlerts() throws Exception
  {
    // Alerts are enabled here only so that refreshalerts has alert documents to count.
    try (ItsRun run = new ItsRun(tmp.getRoot(), "POLLFORNEWPLACES=false", "ENABLEALERTS=true"))
    {
      run.startAndEnter("DEVELOPMENT", WATCHER, SAMPLE);
      ItsRun.ChatUser alice = run.user("alice");
      alice.enter(SAMPLE);
      ItsRun.ChatUser probe = run.user("probe");
      ItsRun.ChatUser admin = run.user("admin");

      // With only SamplePlace01 entered, the sanity check that the first IM triggers reports 1
      // room and 0 re-entries.
      im(admin, "hello", "Welcome to the ITS server administrative interface.", "Type 'refresh'",
              "Now perfoming sanity check on watched places...", "Unknown request received, no action taken",
              "Now checking 1 rooms for presence of PlaceLogger", "Check Complete.  PlaceLogger found absent and re-entry attempted for: 0 rooms.");

      // With polling off, the watcher learns of this place only through the refresh command that
      // follows.
      run.addDocument("0000000000000000000000000000A002", TEAM_DOC);
      im(admin, "refresh", "Refresh request received.  Thank you");
      waitIn("refresh", probe, TEAM, true);

      im(admin, "registerPlaceWatcher", "You are now registerd to receive place watcher");
      alice.send("SAY " + SAMPLE + " said while registered");
      // await is called without sending anything, to read the TextReceived event that the watcher
      // forwards once alice's line arrives.
      await(admin, "registerPlaceWatcher", "TextReceived:  " + SAMPLE);
      im(admin, "unregisterPlacewatcher", "You are now no longer registerd to receive place watcher admin messages.");
      alice.send("SAY " + SAMPLE + " said after unregister");
      // Waiting for the save shows that the watcher has handled the line before the next IM is
      // sent.
      ItsRun.waitFor("the line said after unregister saved", 30000, () -> saved(run, "said after unregister"));
      // the watcher sends to the admin before it saves, so an event would come before this reply
      assertFalse("unregisterPlacewatcher: place events still reach the admin",
              String.valueOf(im(admin, "what now", "Unknown request received, no action taken")).contains("TextReceived"));

      // Counts the summary lines already present, so the wait needs two new ones (one per watched
      // place) whatever the log held before.
      int before = count(log(run), "Place Summary Info for: ");
      im(admin, "placeinfo", "place request received.  Thank you.  Requested data will be written to the information log");
      ItsRun.waitFor("placeinfo: Place Summary Info for both places in its-information.log", 30000,
              () -> count(log(run), "Place Summary Info for: ") >= before + 2);

      // Waiting until the line is cached means that the empty archive after clearcache shows the
      // cache was cleared, not that it was never filled.
      ItsRun.waitFor("clearcache: the said line in the cached history before it", 30000, () -> alice.history(SAMPLE, WATCHER).contains("said after unregister"));
      im(admin, "clearcache", "clear Cache request received.");
      ItsRun.waitFor("clearcache: a 200 history request returns an empty archive", 30000,
              () -> alice.history(SAMPLE, WATCHER).contains("<archivesize>0</archivesize>"));

      run.addDocument("0000000000000000000000000000A003", "Form=MyAlert", "ITSAlertNameTX=Outage", "AlertTypeTX=2", "AlertTriggerKeywordTX=outage");
      // The sample database gives 3 alerts, and the document added just before makes 4.
      im(admin, "refreshalerts", "refresh Alerts request received.", "Number of Alerts before refresh: 3", "Number of Alerts after refresh: 4");
      // Nineteen more refreshes must each report 4 before and 4 after, so a refresh replaces the
      // alert list rather than adding to it.
      for (int i = 0; i < 19; i++)
      {
        im(admin, "refreshalerts", "Number of Alerts before refresh: 4", "Number of Alerts after refresh: 4");
      }
    }
  }

  @Test
  public void stopViewReenterForceLoggingAndUnknownText() throws Exception
  {
    try (ItsRun run = new ItsRun(tmp.getRoot(), "POLLFORNEWPLACES=false"))
    {
      // Added before start, so the watcher enters both places at startup, which the wait for TEAM
      // confirms.
      run.addDocument("0000000000000000000000000000A002", TEAM_DOC);
      run.startAndEnter("DEVELOPMENT", WATCHER, SAMPLE);
      ItsRun.ChatUser probe = run.user("probe");
      waitIn("start", probe, TEAM, true);
      ItsRun.ChatUser admin = run.user("admin");
      im(admin, "hello", "Now checking 2 rooms", "Check Complete.");
      Thread.sleep(500); // the check clears the admin reference after its last reply

      // Index 1 is SamplePlace01 in the menu that stopLogging expects.
      stopLogging(admin, probe, "1", SAMPLE);
      im(admin, "viewstatus", "view Status request recieved.",
              "1.Sample Place 01(SamplePlace01)     Logging: false", "2.Team Room 02(TeamRoom02)     Logging: true");

      // The place left through stoplogging is what reenterfailed brings the watcher back into.
      im(admin, "reenterfailed", "Will attempt to enter failed places");
      waitIn("reenterfailed", probe, SAMPLE, true);

      stopLogging(admin, probe, "2", TEAM);
      im(admin, "forcelogging", "force logging request recieved.", "1.Sample Place 01(SamplePlace01)", "2.Team Room 02(TeamRoom02)",
              "Specify place index");
      // The bare index is taken as the answer to the forcelogging menu; afterwards, further text
      // is treated as an unknown command again.
      im(admin, "2", "Request submitted successfully");
      waitIn("forcelogging 2", probe, TEAM, true);

      // last: reenterall also queues a second enter, which races with a later leave
      stopLogging(admin, probe, "2", TEAM);
      im(admin, "reenterall", "Reenter request received.  Thank you");
      waitIn("reenterall", probe, TEAM, true);

      // the index answered the selection, so further text is unknown again
      im(admin, "3", "Unknown request received, no action taken");
    }
  }

  // ------------------------------------------------------------------ helpers

  private static void stopLogging(ItsRun.ChatUser admin, ItsRun.ChatUser probe, String index, String place) throws Exception
  {
    // Shows the menu, answers it with the index, and then waits until the probe no longer sees the
    // watcher in the place.
    im(admin, "stoplogging", "stop logging request recieved.", "1.Sample Place 01(SamplePlace01)", "2.Team Room 02(TeamRoom02)",
            "Specify place index");
    im(admin, index, "Request submitted successfully");
    waitIn("stoplogging " + index, probe, place, false);
  }

  /** Sends the command as an IM to the watcher and waits for replies holding every expected text. */
  private static List<String> im(ItsRun.ChatUser admin, String command, String... expected) throws Exception
  {
    // The watcher sees "IM <recipient> <text>" as an IM carrying the text; its replies arrive with
    // its own name as the prefix that await reads.
    admin.send("IM " + WATCHER + " " + command);
    return await(admin, command, expected);
  }

  /** Reads the watcher's IMs until they hold every expected text (30 s per line); returns them. */
  private static List<String> await(ItsRun.ChatUser admin, String command, String... expected) throws Exception
  {
    List<String> replies = new ArrayList<>();
    // A mutable copy of the expected fragments. removeIf drops each fragment as soon as any line
    // contains it, so one line can satisfy several fragments, or several lines can each satisfy
    // one; for "hello", the welcome line clears the first fragment and a later line clears
    // "Unknown request received".
    List<String> missing = new ArrayList<>(Arrays.asList(expected));
    try
    {
      while (!missing.isEmpty())
      {
        String line = admin.expect("IM " + WATCHER + " ");
        replies.add(line);
        missing.removeIf(line::contains);
      }
    }
    catch (SocketTimeoutException e)
    {
      // A read timeout becomes a test failure that names the fragments still missing and every
      // line received.
      fail(command + ": no reply holding " + missing + "; the watcher sent " + replies);
    }
    // All lines read are returned, including unmatched ones, so callers can scan them for unwanted
    // content such as TextReceived.
    return replies;
  }

  private static void waitIn(String command, ItsRun.ChatUser probe, String place, boolean in) throws Exception
  {
    // The leading space makes the name match as a separate entry in the members line; the wait
    // ends when presence equals the in flag, up to 60 s.
    ItsRun.waitFor(command + ": " + WATCHER + (in ? " entering " : " leaving ") + place, 60000,
            () -> probe.members(place).contains(" " + WATCHER) == in);
  }

  private static boolean saved(ItsRun run, String text)
  {
    try
    {
      return !run.chats(text).isEmpty();
    }
    catch (java.io.IOException e)
    {
      // Turns the checked exception into a test failure, so the helper can be used in the waitFor
      // lambdas.
      throw new AssertionError(e);
    }
  }

  private static String log(ItsRun run)
  {
    try
    {
      // Reads the whole log on each call, so polling sees lines appended since the last read.
      return run.log("its-information.log");
    }
    catch (java.io.IOException e)
    {
      throw new AssertionError(e);
    }
  }

  private static int count(String text, String part)
  {
    int n = 0;
    // Searching again from i + 1 counts overlapping matches: "aa" in "aaa" gives 2 (found at 0,
    // then at 1, then not found). Text without the part gives 0.
    for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
    {
      n++;
    }
    return n;
  }
}
