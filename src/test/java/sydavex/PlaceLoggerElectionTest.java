package sydavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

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

    @Test
    public void anotherPlaceLoggersHistoryRequestArchiveAndPriorityKeyAreServed() throws Exception
    {
        try (ItsRun run = new ItsRun(tmp.getRoot()))
        {
            run.startAndEnter("DEVELOPMENT", "PlaceLogger1", "SamplePlace01");
            ItsRun.ChatUser peer = run.user("PlaceLogger9");
            peer.enter("SamplePlace01");

            // 1110 asks for the place's logged history; it goes to the other place loggers as 1205.
            peer.data("SamplePlace01", "PlaceLogger1", 1110, "PlaceLogger9,srv,SamplePlace01,PlaceLogger9,1");
            peer.expect("DATA SamplePlace01 PlaceLogger1 1205 ");

            // 1200 brings an archive, which is merged into the cached history.
            peer.data("SamplePlace01", "PlaceLogger1", 1200, "PlaceLogger9,srv,SamplePlace01,PlaceLogger9,1," + archive("merged line"));
            ItsRun.waitFor("the merged line in the cached history", 30000, () -> peer.history("SamplePlace01", "PlaceLogger1").contains("merged line"));

            // 1205 brings a compressed archive without a place name, merged into this place's history.
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(zipped))
            {
                out.write(archive("unnamed line").getBytes(StandardCharsets.UTF_8));
            }
            peer.send("DATA SamplePlace01 PlaceLogger1 1205 " + Base64.getEncoder().encodeToString(zipped.toByteArray()));
            ItsRun.waitFor("the unnamed line in the cached history", 30000, () -> peer.history("SamplePlace01", "PlaceLogger1").contains("unnamed line"));

            // A newer 1305 priority record for bob removes the attribute key bob sent before.
            peer.send("ATTR SamplePlace01 1234567890 x");
            peer.data("SamplePlace01", "PlaceLogger1", 1305, "1234567890,PlaceLogger_bob_2_srv_1000");
            peer.data("SamplePlace01", "PlaceLogger1", 1305, "1234567891,PlaceLogger_bob_2_srv_2000");
            assertEquals("ATTRREMOVED SamplePlace01 PlaceLogger1 1234567890", peer.expect("ATTRREMOVED "));
        }
    }

    @Test
    public void chatCachedWhileAnotherLoggedIsSavedWhenThisServerIsMadePlaceLogger() throws Exception
    {
        try (ItsRun run = new ItsRun(tmp.getRoot()))
        {
            run.startAndEnter("DEVELOPMENT", "PlaceLogger2", "SamplePlace01", "ITS_SAMETIME_USER=PlaceLogger2");
            ItsRun.ChatUser first = run.user("PlaceLogger1");
            first.enter("SamplePlace01");
            ItsRun.ChatUser alice = run.user("alice");
            alice.enter("SamplePlace01");
            alice.send("SAY SamplePlace01 cached line");
            alice.data("SamplePlace01", "PlaceLogger2", 400, null);
            alice.expect("DATA SamplePlace01 PlaceLogger2 500 ");

            // 1106 makes PlaceLogger2 the place logger; it saves the line it cached meanwhile.
            first.data("SamplePlace01", "PlaceLogger2", 1106, "<taskIdentifiers><identifiers>PlaceLogger1_1</identifiers></taskIdentifiers>"
                    + ",srv,SamplePlace01,PlaceLogger2," + System.currentTimeMillis());
            ItsRun.waitFor("the cached line saved", 30000, () -> saved(run, "cached line").size() > 0);
        }
    }

    private static String[] place(String id, int monitorType)
    {
        return new String[] { "Form=ChatPlace", "UniqueChatPlaceID=" + id, "txtChatPlaceDisplayName=" + id,
                "placeDescription=added while running", "placeType=0", "placeMonitorType=" + monitorType,
                "placeDefaultHoursToReturn=72" };
    }

    /** An archive as place loggers send it, holding one line of bob's. */
    private static String archive(String text)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>< archive><archivesize>1</archivesize><chatheader><createtime>"
                + System.currentTimeMillis() + "</createtime><postername>bob</postername><placename>SamplePlace01</placename>"
                + "<servername>srv</servername><islogged>TRUE</islogged><recordtype>0</recordtype><problemtype>0</problemtype>"
                + "<notesuniqueid>-1</notesuniqueid><placeloggername>PlaceLogger9</placeloggername></chatheader>"
                + "<chatrec><time>now</time><username>bob</username><imtext>" + text + "</imtext></chatrec>< /archive>";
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
