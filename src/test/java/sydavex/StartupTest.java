/*
 * Starts the program's main class in child JVMs through ItsRun, each test in its own temporary
 * folder, and judges each run by its exit status, its log files and what a second chat user sees.
 * Runs that write to the same folder add to the same logs, so the error checks remember a log's
 * length before a run and search only the text added after it. Waits poll a condition up to a time
 * limit instead of sleeping a fixed time. The last test skips the child JVM and drives the
 * controller and queue in this JVM.
 */
package sydavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starting the program as the README does (jobs J2 to J5): console and service modes, the service
 * lifecycle check, the log files and the startup error paths, each in a child JVM.
 */
public class StartupTest
{
  /**
   * Fully qualified class name handed to each child JVM started with run.java.
   */
  private static final String MAIN = "sydavex.SametimePersistentChatMain";

  /**
   * JUnit gives each test a fresh temporary folder and deletes it afterwards, so the runs of
   * different tests never share logs.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void consoleModeEntersThePlaceAndLogsHealthUnderTheBuildHeader() throws Exception
  {
    try (ItsRun run = new ItsRun(tmp.newFolder()))
    {
      run.startAndEnter("DEVELOPMENT", "PlaceLogger1", "SamplePlace01");
      // Polls for up to 60 seconds; (?s) lets .* cross line ends, while [^\n]* keeps identified=1
      // and entered=1 on the same Rooms line.
      ItsRun.waitFor("health lines", 60000, () -> {
        String info = log(run, "its-information.log");
        return info.contains("Services | sametime=CONNECTED | database=READ_OK | placeService=AVAILABLE")
            && info.matches("(?s).*Rooms \\| identified=1 [^\n]*\\| entered=1 .*");
      });
      Properties build = new Properties();
      // The path is relative to the working directory, so this needs a build that has already
      // written its-build.properties under target/classes.
      try (java.io.Reader r = Files.newBufferedReader(new File("target/classes/sydavex/its-build.properties").toPath()))
      {
        build.load(r);
      }
      String header = "# ITS Server | version=" + build.getProperty("version") + " | build=" + build.getProperty("build.id")
          + " | builtAt=" + build.getProperty("build.utc") + " (UTC)";
      // An unreplaced ${...} placeholder or an UNKNOWN value would make the header useless as a
      // check, even if every log began with it.
      assertFalse(header, header.contains("UNKNOWN") || header.contains("${"));
      for (String name : new String[] {"its-server.log", "its-error.log", "its-exception.log", "its-information.log"})
      {
        // Each of the four logs must begin with the header and the platform's line separator, not
        // just contain it.
        assertTrue(name, log(run, name).startsWith(header + System.lineSeparator()));
      }
    }
  }

  @Test
  public void informationFlagOffKeepsHealthLinesOutOfTheInformationLog() throws Exception
  {
    try (ItsRun run = new ItsRun(tmp.newFolder(), "CREATEINFORMATIONLOG=false", "CONSOLEOUTPUTTURNEDON=true"))
    {
      run.startAndEnter("DEVELOPMENT", "PlaceLogger1", "SamplePlace01");
      // With the console on, information still reaches the class logger and the console.
      ItsRun.waitFor("health line in the server log", 60000,
          () -> log(run, "its-server.log").contains("Rooms | identified=1"));
      // Read straight from the run's folder, because program0.out is not one of the log files that
      // log() reads.
      assertTrue(new String(Files.readAllBytes(new File(run.dir, "program0.out").toPath()), StandardCharsets.UTF_8)
          .contains("Rooms | identified=1"));
      // Checked only after the server log has shown the line, so the information log has already
      // had its chance to get it.
      assertFalse(log(run, "its-information.log").contains("Rooms |"));
    }
  }

  @Test
  public void serviceModeStopLeavesTheRoomAndLogsCleanup() throws Exception
  {
    try (ItsRun run = new ItsRun(tmp.newFolder()))
    {
      // Alice enters before the logger, so she is in the place when it arrives and sees it leave.
      ItsRun.ChatUser alice = run.user("alice");
      alice.enter("SamplePlace01");
      Process p = run.startAndEnter("JAVAWRAPPERSERVICE", "PlaceLogger1", "SamplePlace01");
      p.destroy(); // SIGTERM: the wrapper's shutdown hook calls stop()
      // waitFor returns false on timeout, so a hung stop fails here rather than blocking the test.
      assertTrue("service did not end", p.waitFor(60, TimeUnit.SECONDS));
      assertTrue(log(run, "its-information.log").contains("ITS service cleanup completed."));
      // Left by stop(), not dropped with the connection (8000F004).
      String left = alice.expect("LEFT SamplePlace01 PlaceLogger1 ");
      assertFalse(left, left.endsWith("8000F004"));
      assertFalse(alice.members("SamplePlace01").contains(" PlaceLogger1"));
    }
  }

  @Test
  public void serviceCheckWritesLifecycleEvents() throws Exception
  {
    try (ItsRun run = new ItsRun(tmp.newFolder()))
    {
      File programData = tmp.newFolder("ProgramData");
      File dir = new File(programData, "Instant/ITS-Service-QA/ITSQAService_0123456789abcdef0123456789abcdef");
      assertTrue(dir.mkdirs());
      File events = new File(dir, "events.txt");
      // Without this property the same check ends with status 1, as the last run below shows.
      String[] on = {"-Dits.service.diagnostics=true"};
      String[] env = {"ProgramData=" + programData};

      Process p = run.java(on, env, MAIN, "--service-check", dir.getPath());
      ItsRun.waitFor("READY", 30000, () -> read(events).contains("| READY |"));
      p.destroy();
      assertTrue(p.waitFor(30, TimeUnit.SECONDS));
      assertTrue(read(events).contains("| STOP |"));

      // An empty marker file in the directory picks the failing path; it is deleted afterwards so
      // it cannot affect the next run.
      Files.write(new File(dir, "startup-fail").toPath(), new byte[0]);
      assertEquals(1, exit(run.java(on, env, MAIN, "--service-check", dir.getPath())));
      assertTrue(read(events).contains("| STARTUP_FAIL |"));
      Files.delete(new File(dir, "startup-fail").toPath());

      // With crash-once present the run must end with status 17 and log JVM_CRASH.
      Files.write(new File(dir, "crash-once").toPath(), new byte[0]);
      assertEquals(17, exit(run.java(on, env, MAIN, "--service-check", dir.getPath())));
      assertTrue(read(events).contains("| JVM_CRASH |"));

      assertEquals(1, exit(run.java(new String[0], env, MAIN, "--service-check", dir.getPath())));
    }
  }

  @Test
  public void startupErrorsEndWithStatusOneAndTheirMessage() throws Exception
  {
    // Binding port 0 gets a free port from the system; closing the socket leaves nothing listening
    // there, so login to it cannot succeed.
    int closedPort;
    try (ServerSocket s = new ServerSocket(0))
    {
      closedPort = s.getLocalPort();
    }
    try (ItsRun noServer = new ItsRun(tmp.newFolder(), "SAMETIME_PORT=" + closedPort);
        ItsRun run = new ItsRun(tmp.newFolder()))
    {
      // The 90-second login wait runs while the quick paths are checked.
      Process slow = noServer.start("DEVELOPMENT");

      // No missing.properties is ever written, so this checks the path for a settings file that
      // does not exist.
      assertFails(run, "Invalid ITS configuration; services were not started.", "missing.properties");
      write(run, "port0.properties", "SAMETIME_PORT=0");
      assertFails(run, "Invalid ITS configuration: SAMETIME_PORT must be an integer between 1 and 65535.", "port0.properties");
      write(run, "nopw.properties", "ITPLACEWATCHERPASSWORD=");
      assertFails(run, "Sametime password is required.", "nopw.properties");
      write(run, "nodb.properties", "NOTES_DBNAME=nosuch.nsf");
      assertFails(run, "Could not create a valid connection to the Domino system", "nodb.properties");

      // The level is needed before log4j is configured, so this one goes to the console.
      assertEquals(1, exit(run.java(new String[] {"-Dits.logging.mode=Verbose"}, new String[0], MAIN, "its.properties", "its.log", "DEVELOPMENT")));
      // The index 4 matches this being the fifth child of run, after the four assertFails runs;
      // starting another child before it would change which file holds this output.
      assertTrue(read(new File(run.dir, "program4.out")).contains("Use ErrorsOnly, Important, Normal, Debug or Trace."));

      // In service mode the wrapper's shutdown hook runs stop() while the failing thread exits.
      int before = log(run, "its-error.log").length();
      assertEquals(1, exit(run.java(new String[0], new String[0], MAIN, "nodb.properties", "its.log", "JAVAWRAPPERSERVICE")));
      assertTrue(log(run, "its-error.log").substring(before).contains("ITS services failed; see the preceding error."));

      // 180 seconds leaves room for the 90-second login wait plus startup and shutdown of the
      // child.
      assertTrue("no login timeout", slow.waitFor(180, TimeUnit.SECONDS));
      assertEquals(1, slow.exitValue());
      assertTrue(log(noServer, "its-error.log").contains("Sametime login did not complete within 90 seconds."));
    }
  }

  /**
   * Re-entering asks only to enter each place, the server interface place (flag 999) included, and
   * a consumer waiting on an empty queue leaves pop when interrupted, as at shutdown.
   */
  @Test
  public void reEnterRequestsAndAnInterruptedPop() throws Exception
  {
    Log4JWrapper logger = new Log4JWrapper(tmp.getRoot().getPath());
    ITMasterController controller = new ITMasterController(logger, new ITAppParameters(logger));
    ITQueue queue = new ITQueue("archive", logger);
    // Flag 1 is an ordinary place and 999 the server interface place; each must queue exactly one
    // ENTERPLACE request.
    for (int flag : new int[] {1, 999})
    {
      ITPlaceInfo place = new ITPlaceInfo(logger);
      place.setPlaceUNID("Place" + flag);
      place.setWhoWillMonitorFlag(flag);
      controller.loadArchivedHistory("ENTERPLACE", place, queue, null, null, null);
      assertEquals("Place" + flag, 1, queue.length());
      // Popping the request empties the queue again, so the next flag's count starts from zero and
      // the consumer later finds nothing to take.
      assertEquals("ENTERPLACE", ((ITArchiveRequest) queue.pop("once")).m_requestType);
    }

    // Any exception is swallowed, because only whether the thread ends matters here.
    Thread consumer = new Thread(() -> {
      try
      {
        queue.pop();
      }
      catch (Exception e)
      {
      }
    });
    // As a daemon, a consumer stuck in pop cannot keep the test JVM alive if the assertion below
    // fails.
    consumer.setDaemon(true);
    consumer.start();
    // Interrupting only once the thread is WAITING makes sure the interrupt reaches pop while it
    // is blocked.
    ItsRun.waitFor("the consumer to wait", 10000, () -> consumer.getState() == Thread.State.WAITING);
    consumer.interrupt();
    // Waits up to 5 seconds; isAlive then shows whether pop gave up its wait.
    consumer.join(5000);
    assertFalse(consumer.isAlive());
  }

  /** Runs the program on the settings file and expects exit 1 with the message newly in its-error.log. */
  private static void assertFails(ItsRun run, String message, String properties) throws Exception
  {
    int before = log(run, "its-error.log").length();
    assertEquals(properties, 1, exit(run.java(new String[0], new String[0], MAIN, properties, "its.log", "DEVELOPMENT")));
    assertTrue(properties, log(run, "its-error.log").substring(before).contains(message));
  }

  /** A copy of the run's settings file with one line appended (a later key replaces the earlier). */
  private static void write(ItsRun run, String name, String line) throws IOException
  {
    // Example: appending "SAMETIME_PORT=0" to the run's its.properties gives port0.properties, in
    // which the last value of that key is the one used.
    Files.write(new File(run.dir, name).toPath(), (read(new File(run.dir, "its.properties")) + "\n" + line + "\n").getBytes(StandardCharsets.UTF_8));
  }

  private static int exit(Process p) throws InterruptedException
  {
    // A child still running after 60 seconds fails the test instead of hanging it.
    assertTrue("still running", p.waitFor(60, TimeUnit.SECONDS));
    return p.exitValue();
  }

  private static String log(ItsRun run, String name)
  {
    try
    {
      return run.log(name);
    }
    catch (IOException e)
    {
      // Turning IOException into an AssertionError lets the waitFor lambdas call this without
      // handling a checked exception.
      throw new AssertionError(e);
    }
  }

  private static String read(File f)
  {
    try
    {
      // A file that does not exist yet reads as "", so polling for events.txt simply sees no match
      // until it appears.
      return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }
    catch (IOException e)
    {
      throw new AssertionError(e);
    }
  }
}
