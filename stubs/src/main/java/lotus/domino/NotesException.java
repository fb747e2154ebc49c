// Stand-in for the Lotus Domino Java API, written for local runs and tests of the ITS server.
// It is not the real API: it keeps a database as a folder of text files (see "The Domino stand-in" in README.md).
package lotus.domino;

/** The checked error of every Domino call: a numeric id and a text. */
public class NotesException extends Exception {
    private static final long serialVersionUID = 1L;

    public int id;
    public String text;

    public NotesException(int id, String text) {
        super(text);
        this.id = id;
        this.text = text;
    }

    public NotesException(int id, String text, Throwable cause) {
        super(text, cause);
        this.id = id;
        this.text = text;
    }
}
