/*
 * Tests the program's community session and place watcher directly against the chat server that
 * ItsRun starts for each test. Each test builds parameters with params, logs a session in, waits
 * for getLoginStatus, and then exercises it through raw-socket chat users. Because login records
 * each session, stopAll can log them out before closing the run. The tests cover a login that
 * answers an IM and logs out again, a refused empty password, and a watcher that queues a said
 * line for saving and answers a time request.
 */
package sydavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lotus.sametime.community.LoginEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The program's Sametime session and place watcher against the stand-in community server
 * (stubs/), which ItsRun starts on a free port; chat users are ItsRun's raw-socket ChatUsers.
 */
public class ITSametimeServerSessionTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final Log4JWrapper logger = new Log4JWrapper("unused");
  /**
   * Every session created is recorded here so that stopAll can log it out.
   */
  private final List<ITSametimeServerSession> sessions = new ArrayList<>();
  private ItsRun run;

  @Before
  public void startServer() throws IOException
  {
    // A new folder per test, so each run gets its own server and files.
    run = new ItsRun(tmp.newFolder());
  }

  @After
  public void stopAll() throws IOException
  {
    // Sessions are logged out before the server closes, which also ends any re-login loop still
    // running.
    for (ITSametimeServerSession s : sessions)
    {
      s.logoutOfCommunity();
    }
    run.close();
  }

  @Test
  public void watcherLogsInAnswersAnImAndLogsOut() throws Exception
  {
    ITQueue monitorQueue = new ITQueue("monitor", logger);
    ITSametimeServerSession session = login(params("secret"), monitorQueue);
    ItsRun.waitFor("login", 10000, session::getLoginStatus);

    ItsRun.ChatUser alice = run.user("alice");
    // Before any place is entered, the server lists only the logged-in watcher and alice.
    assertEquals("USERS PlaceLogger1 alice", users(alice));

    alice.send("IM PlaceLogger1 hello");
    alice.expect("IM PlaceLogger1 Welcome to the ITS server administrative interface.");
    alice.expect("IM PlaceLogger1 Unknown request received, no action taken");
    // The hello IM puts a CHECKPLACES request on the monitor queue; nothing reads that queue here,
    // so pop returns it.
    assertEquals("CHECKPLACES", monitorQueue.pop());

    session.logoutOfCommunity();
    ItsRun.waitFor("logout", 10000, () -> !session.getLoginStatus());
    ItsRun.waitFor("server to drop the watcher", 10000, () -> users(alice).equals("USERS alice"));
  }

  @Test
  public void emptyPasswordIsRefused() throws Exception
  {
    BlockingQueue<Integer> reasons = new LinkedBlockingQueue<>();
    ITAppParameters p = params("");
    // Records the reason of each logged-out event and still calls super, so the session's own
    // handling runs unchanged.
    ITSametimeServerSession session = new ITSametimeServerSession(new ITQueue("monitor", logger), p, logger)
    {
      @Override
      protected void processLoggedOut(LoginEvent event)
      {
        reasons.add(event.getReason());
        super.processLoggedOut(event);
      }
    };
    sessions.add(session);
    session.logIntoCommunity(p.getSametimeServerName(), p.getPlaceWatcherName(), p.getPlaceWatcherPassword(), "");

    Integer reason = reasons.poll(10, TimeUnit.SECONDS);
    assertNotNull("no loggedOut event", reason);
    // A reason other than 0 marks a refused login, and the server lists no watcher.
    assertNotEquals(0, reason.intValue());
    assertFalse(session.getLoginStatus());
    assertEquals("USERS alice", users(run.user("alice")));

    // logout ends the program's re-login loop with a reason 0 event
    session.logoutOfCommunity();
    // Reasons from further retries are skipped until the 0 event that the logout produces.
    while (reason != 0)
    {
      reason = reasons.poll(10, TimeUnit.SECONDS);
      assertNotNull("no loggedOut(0) after logout", reason);
    }
  }

  @Test
  public void placeWatcherCapturesTextAndAnswersData() throws Exception
  {
    ITAppParameters p = params("secret");
    ITSametimeServerSession session = login(p, new ITQueue("monitor", logger));
    ItsRun.waitFor("login", 10000, session::getLoginStatus);

    Vector<Object> watched = new Vector<>();
    ITPlaceWatcher watcher = new ITPlaceWatcher(p, watched, session, "SamplePlace", 0, 1, logger);
    watched.add(watcher);
    ITQueue db = new ITQueue("db", 100, logger);
    watcher.enableStorageLogging(new ITQueue("archive", logger), new ITQueue("retrieve", logger), new ManageCacheArray(), db,
            new Vector<>(), new ITQueue("pool", logger));
    watcher.enterPlace();
    // Entry is reported only through m_placeStatus, so the test polls it before alice enters.
    ItsRun.waitFor("entered", 10000, () -> "ENTERED".equals(watcher.m_placeStatus));

    ItsRun.ChatUser alice = run.user("alice");
    alice.send("ENTER SamplePlace");
    alice.expect("ENTERED SamplePlace");
    alice.expect("MEMBERS SamplePlace PlaceLogger1 alice");

    alice.send("SAY SamplePlace hello from alice");
    ITChatEntry saved = null;
    long deadline = System.currentTimeMillis() + 10000;
    // The queue also carries other requests, such as the arrival line, so it is popped until the
    // said line turns up or 10 s pass; a null pop is skipped.
    while (saved == null && System.currentTimeMillis() < deadline)
    {
      ITDatabaseRequest r = (ITDatabaseRequest) db.pop("timeout");
      if (r != null && "hello from alice".equals(r.m_chatEntry.getChatText()))
      {
        saved = r.m_chatEntry;
      }
    }
    assertNotNull("the said line was not queued for saving", saved);
    assertEquals("alice", saved.getUserName());
    assertEquals("alice", saved.getUserId());

    alice.send("DATA SamplePlace PlaceLogger1 400 -");
    // The 500 reply carries its payload as the last space-separated field, Base64-encoded.
    String reply = alice.expect("DATA SamplePlace PlaceLogger1 500 ");
    String time = new String(Base64.getDecoder().decode(reply.substring(reply.lastIndexOf(' ') + 1)), StandardCharsets.UTF_8);
    // The decoded text starts with a day and a month of three letters and ends in a four-digit
    // year, as Date.toString produces.
    assertTrue(time, time.matches("\\w{3} \\w{3} .*\\d{4}"));

    watcher.leavePlace();
    // Leaving the place makes the server send alice a LEFT line for the watcher.
    alice.expect("LEFT SamplePlace PlaceLogger1 00000000");
  }

  // ------------------------------------------------------------------ helpers

  private ITAppParameters params(String password) throws IOException
  {
    File f = tmp.newFile("its.properties");
    // The port comes from the server that ItsRun started, so the session reaches this test's
    // server.
    Files.write(f.toPath(), List.of(
            "NOTES_DBNAME=unused.nsf",
            "SAMETIME_SERVERNAME=localhost",
            "SAMETIME_PORT=" + run.server.getPort(),
            "ITPLACEWATCHERNAME=PlaceLogger1",
            "ITPLACEWATCHERPASSWORD=" + password,
            "ITPLACELOGGERPREFIX=PlaceLogger"));
    ITAppParameters p = new ITAppParameters(logger);
    assertTrue(p.loadFromFile(f.getPath()));
    return p;
  }

  private ITSametimeServerSession login(ITAppParameters p, ITQueue monitorQueue)
  {
    ITSametimeServerSession s = new ITSametimeServerSession(monitorQueue, p, logger);
    sessions.add(s);
    // The session is recorded before login, so stopAll logs it out even if a later step fails.
    s.logIntoCommunity(p.getSametimeServerName(), p.getPlaceWatcherName(), p.getPlaceWatcherPassword(), "");
    return s;
  }

  /** The USERS line the server sends the user. */
  private static String users(ItsRun.ChatUser user)
  {
    try
    {
      // Sends a USERS query and returns the server's USERS reply line.
      user.send("USERS");
      return user.expect("USERS");
    }
    catch (IOException e)
    {
      throw new AssertionError(e);
    }
  }
}
