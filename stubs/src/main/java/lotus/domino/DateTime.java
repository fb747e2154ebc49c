// Stand-in for the Lotus Domino Java API, written for local runs and tests of the ITS server.
// It is not the real API: it keeps a database as a folder of text files (see "The Domino stand-in" in README.md).
package lotus.domino;

import java.text.SimpleDateFormat;
import java.util.Date;

/** A point in time. */
public class DateTime implements Base {
    static final String LOCAL_FORMAT = "MM/dd/yyyy hh:mm:ss a";

    private final long millis;

    DateTime(long millis) {
        this.millis = millis;
    }

    /** The time in the local zone, as MM/dd/yyyy hh:mm:ss AM|PM. */
    public String getLocalTime() throws NotesException {
        return new SimpleDateFormat(LOCAL_FORMAT).format(new Date(millis));
    }

    public Date toJavaDate() throws NotesException {
        return new Date(millis);
    }

    public void recycle() throws NotesException {
    }
}
