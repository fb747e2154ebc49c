package sydavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two ITS servers in one place (place-logger election, J11) and places added while running (J12),
 * with the program started as the README does against one stand-in server and one database.
 */
public class PlaceLoggerElectionTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void onlyTheLowestPlaceLoggerSavesAndTheNextTakesOverWhenItLeaves() throws Exception
    {
        // In-line retrieval answers a 200 on the watcher's own event thread, before the next
        // request, so the 400 after it is a sentinel.
        try (ItsRun run = new ItsRun(tmp.getRoot(), "USEINLINERETRIEVEMONITOR=true"))
        {
            Process first = run.startAndEnter("JAVAWRAPPERSERVICE", "PlaceLogger1", "SamplePlace01");
            run.startAndEnter("JAVAWRAPPERSERVICE", "PlaceLogger2", "SamplePlace01", "ITS_SAMETIME_USER=PlaceLogger2");
            ItsRun.ChatUser alice = run.user("alice");
            alice.enter("SamplePlace01");

            alice.send("SAY SamplePlace01 first line");
            ItsRun.waitFor("the first line saved", 60000, () -> saved(run, "first line").size() > 0);

            // A history request is answered only by the watcher whose capture is on.
            alice.data("SamplePlace01", "PlaceLogger1", 200, null);
            alice.expect("DATA SamplePlace01 PlaceLogger1 1200 ");
            alice.data("SamplePlace01", "PlaceLogger2", 200, null);
            alice.data("SamplePlace01", "PlaceLogger2", 400, null);
            assertTrue(alice.expect("DATA SamplePlace01 PlaceLogger2 ").startsWith("DATA SamplePlace01 PlaceLogger2 500 "));

            // Stopping the service (SIGTERM) leaves the rooms; PlaceLogger2 takes over.
            first.destroy();
            alice.expect("LEFT SamplePlace01 PlaceLogger1 ");
            alice.send("SAY SamplePlace01 second line");
            ItsRun.waitFor("the second line saved", 60000, () -> saved(run, "second line").size() > 0);
            alice.data("SamplePlace01", "PlaceLogger2", 200, null);
            alice.expect("DATA SamplePlace01 PlaceLogger2 1200 ");

            // PlaceLogger2 queued the first line (had it kept it) before the second one.
            assertSavedOnceBy(run, "first line", "PlaceLogger1");
            assertSavedOnceBy(run, "second line", "PlaceLogger2");
        }
    }

    @Test
    public void aPlaceAddedWhileRunningIsEnteredOnlyWhenItRoutesToThisServer() throws Exception
    {
        try (ItsRun run = new ItsRun(tmp.getRoot()))
        {
            run.startAndEnter("DEVELOPMENT", "PlaceLogger1", "SamplePlace01");
            // Written first, so the poll that finds TeamRoom02 finds it too.
            run.addDocument("0000000000000000000000000000B003", place("OtherRoom03", 2));
            run.addDocument("0000000000000000000000000000B002", place("TeamRoom02", 1));

            ItsRun.ChatUser carol = run.user("carol");
            ItsRun.waitFor("PlaceLogger1 in TeamRoom02", 60000, () -> carol.members("TeamRoom02").contains(" PlaceLogger1"));
            Thread.sleep(5000); // five more polls (IT_PLACEMANAGERTHREADINTERVAL=1000)
            String members = carol.members("OtherRoom03");
            assertTrue(members, members.startsWith("ERROR"));
        }
    }

    private static String[] place(String id, int monitorType)
    {
        return new String[] { "Form=ChatPlace", "UniqueChatPlaceID=" + id, "txtChatPlaceDisplayName=" + id,
                "placeDescription=added while running", "placeType=0", "placeMonitorType=" + monitorType,
                "placeDefaultHoursToReturn=72" };
    }

    private static List<Map<String, String>> saved(ItsRun run, String text)
    {
        try
        {
            return run.chats(text);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private static void assertSavedOnceBy(ItsRun run, String text, String placeLogger)
    {
        List<Map<String, String>> docs = saved(run, text);
        assertEquals(text, 1, docs.size());
        assertEquals(text, placeLogger, docs.get(0).get("PLACELOGGERNAME"));
    }
}
