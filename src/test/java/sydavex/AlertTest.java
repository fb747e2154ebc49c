package sydavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Keyword alerts (J10): the program started as the README does with ENABLEALERTS=true against the
 * sample database (system alert "fire,smoke", user alert "server down"); a JDK HttpServer on this
 * machine stands in for the alert agent.
 */
public class AlertTest
{
    private static final String TAIL = "&PlaceID=SamplePlace01&requestType=INTEGRATED&separator=,";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    private HttpServer agent;

    @Before
    public void startAgent() throws IOException
    {
        agent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        agent.createContext("/agent", exchange -> {
            posts.add(exchange.getRequestMethod() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        agent.start();
    }

    @After
    public void stopAgent()
    {
        agent.stop(0);
    }

    private ItsRun run() throws IOException
    {
        return new ItsRun(tmp.newFolder(), "ENABLEALERTS=true",
                "ALERTAGENTURL=http://127.0.0.1:" + agent.getAddress().getPort() + "/agent");
    }

    @Test
    public void savedLinesHoldingAKeywordArePostedToTheAgent() throws Exception
    {
        try (ItsRun run = run())
        {
            run.startAndEnter("DEVELOPMENT", "PlaceLogger1", "SamplePlace01");
            ItsRun.ChatUser alice = run.user("alice");
            alice.enter("SamplePlace01");
            // No keyword; a system keyword after "alert :"; the user alert's phrase; one of the
            // two system keywords.
            alice.send("SAY SamplePlace01 hello");
            alice.send("SAY SamplePlace01 alert : smoke in the hall");
            alice.send("SAY SamplePlace01 the server down again");
            alice.send("SAY SamplePlace01 there is smoke in the hall");

            // The database writer saves and posts line by line, in order: once the last line's
            // post is in, the earlier lines have all been handled.
            assertEquals("POST Keywords=server+down%2C" + TAIL, posts.poll(60, TimeUnit.SECONDS));
            // "fire,smoke" is split on ALERTKEYWORDDELIM: only the keyword found is posted.
            assertEquals("POST Keywords=smoke%2C" + TAIL, posts.poll(60, TimeUnit.SECONDS));
            assertNull(posts.poll(1, TimeUnit.SECONDS));
            for (String line : new String[] { "hello", "alert : smoke in the hall", "there is smoke in the hall" })
            {
                assertEquals(line, 1, run.chats(line).size());
            }
        }
    }

    @Test
    public void startupFailsWhenTheDatabaseLacksTheAlertViews() throws Exception
    {
        try (ItsRun run = run())
        {
            File design = new File(run.db, "design.properties");
            List<String> views = Files.readAllLines(design.toPath(), StandardCharsets.UTF_8);
            views.removeIf(v -> v.startsWith("ITS_View_TriggerAlerts=") || v.startsWith("MyAlerts="));
            Files.write(design.toPath(), views, StandardCharsets.UTF_8);

            Process program = run.start("DEVELOPMENT");
            assertTrue("the program did not end", program.waitFor(120, TimeUnit.SECONDS));
            assertEquals(1, program.exitValue());
            String errors = run.log("its-error.log");
            assertTrue(errors, errors.contains("ERROR - Could not bind to alert view"));
            assertTrue(errors, errors.contains("Could not create a valid connection to the Domino system"));
        }
    }
}
