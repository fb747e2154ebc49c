// Stand-in for the Lotus Domino Java API, written for local runs and tests of the ITS server.
// It is not the real API: it keeps a database as a folder of text files (see "The Domino stand-in" in README.md).
package lotus.domino;

/**
 * A thread that may use Domino objects. run() runs the Runnable target given to the constructor,
 * or runNotes() when there is none. The stand-in needs no per-thread set-up, so sinitThread and
 * stermThread do nothing.
 */
public class NotesThread extends Thread {
    private final Runnable target;

    public NotesThread() {
        super();
        this.target = null;
    }

    public NotesThread(Runnable target) {
        super();
        this.target = target;
    }

    public static void sinitThread() {
    }

    public static void stermThread() {
    }

    @Override
    public void run() {
        if (target != null) {
            target.run();
        } else {
            runNotes();
        }
    }

    /** The body of a NotesThread subclass; does nothing here. */
    public void runNotes() {
    }
}
