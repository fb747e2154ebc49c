/*
 * Tests ITDominoSession against a fresh copy of the chatmana.nsf folder for each test, so one
 * test's writes cannot reach another. setUp copies the folder's visible files and builds
 * parameters that name the copy; connected opens a session with them and asserts that it
 * succeeded. The tests save lines and read them back through a second session, load the place
 * list, and check that a folder that does not exist makes the connection fail.
 */
package sydavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ITDominoSession against a temporary copy of the sample database chatmana.nsf, through the
 * Lotus Domino stand-in in stubs/.
 */
public class ITDominoSessionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Log4JWrapper logger;
    private ITAppParameters params;

    @Before
    public void setUp() throws IOException {
        File db = tmp.newFolder("chatmana.nsf");
        for (File f : new File("chatmana.nsf").listFiles()) {
            // Subfolders and hidden files are skipped; only the plain files of the database folder
            // are copied.
            if (f.isFile() && !f.getName().startsWith(".")) {
                Files.copy(f.toPath(), new File(db, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        logger = new Log4JWrapper(tmp.getRoot().getPath());
        params = paramsFor(db);
    }

    private ITAppParameters paramsFor(File db) throws IOException {
        File props = tmp.newFile();
        // The properties name the copied folder, so sessions open the copy and not the sample
        // database itself.
        String text = "NOTES_DBNAME=" + db.getAbsolutePath().replace('\\', '/') + "\n"
                + "SAMETIME_SERVERNAME=localhost\n"
                + "ITPLACEWATCHERNAME=PlaceLogger1\n";
        Files.write(props.toPath(), text.getBytes(StandardCharsets.UTF_8));
        ITAppParameters p = new ITAppParameters(logger);
        assertTrue(p.loadFromFile(props.getPath()));
        return p;
    }

    private boolean connect(ITDominoSession session) {
        return session.connectDominoSession(params, params.getNotesServerName(), params.getNotesDBName(),
                params.getNotesUserName(), params.getNotesPassword());
    }

    private ITDominoSession connected() {
        ITDominoSession session = new ITDominoSession(logger);
        assertTrue(connect(session));
        return session;
    }

    @Test
    public void savedChatLinesAreLoadedBackOldestFirstByAnotherSession() {
        ITDominoSession writer = connected();
        long now = System.currentTimeMillis();
        // Bob's line is saved first but carries the later time; Alice's is saved second and is 60
        // 000 ms older, so the order of the loaded lines must come from created time, not from
        // save order.
        assertTrue(writer.saveChatEntry(new ITChatEntry("Bob", "bob", "second line", "SamplePlace01", "",
                "TRUE", now, 0, 0, -1, "PlaceLogger1", logger), null));
        assertTrue(writer.saveChatEntry(new ITChatEntry("Alice", "alice", "first line\nwith two rows",
                "SamplePlace01", "", "TRUE", now - 60000, 0, 0, -1, "PlaceLogger1", logger), null));

        // A second session, as after a restart, loads the place's history into an empty cache.
        ManageCacheArray cache = new ManageCacheArray();
        // A fresh session with an empty cache reads the history back; the 72-hour window covers
        // both lines.
        assertTrue(connected().writePlaceHistoryToCache("SamplePlace01", cache, 72));

        assertEquals(2, cache.GetSize());
        ITCacheArrayEntry first = (ITCacheArrayEntry) cache.GetAt(0);
        ITCacheArrayEntry second = (ITCacheArrayEntry) cache.GetAt(1);
        assertEquals("Alice", first.getUserName());
        assertEquals(now - 60000, first.getCreatedDate());
        // The newline inside Alice's line must survive the save and load, inside the imtext
        // element.
        assertTrue(first.getChatText().toString().contains("<imtext>first line\nwith two rows</imtext>"));
        assertEquals("Bob", second.getUserName());
    }

    @Test
    public void loadPlacesToMonitorLoadsTheSamplePlace() {
        ITPlaceCollection places = new ITPlaceCollection(logger);
        // The sample database holds at least SamplePlace01; other places may also be present.
        assertTrue(connected().loadPlacesToMonitor(places) >= 1);

        ITPlaceInfo sample = null;
        for (Object o : places.getManagedPlaces()) {
            if ("SamplePlace01".equals(((ITPlaceInfo) o).getPlaceUNID())) {
                sample = (ITPlaceInfo) o;
            }
        }
        assertNotNull(sample);
        assertEquals("Sample Place 01", sample.getPlaceDisplayName());
        // The monitor flag 1 and the 72 hours both come from the sample place document.
        assertEquals(1, sample.getWhoWillMonitorFlag());
        assertEquals(72, sample.getHoursCacheToReturn());
    }

    @Test
    public void aDatabaseFolderThatDoesNotExistFailsTheConnection() throws IOException {
        // The parameters are rebuilt to name a folder that was never created.
        params = paramsFor(new File(tmp.getRoot(), "missing.nsf"));
        assertFalse(connect(new ITDominoSession(logger)));
    }
}
