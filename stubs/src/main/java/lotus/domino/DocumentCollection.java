// Stand-in for the Lotus Domino Java API, written for local runs and tests of the ITS server.
// It is not the real API: it keeps a database as a folder of text files (see "The Domino stand-in" in README.md).
package lotus.domino;

import java.util.List;

/** Documents a view lookup gave at one moment, in view order, walked with a cursor. */
public class DocumentCollection implements Base {
    private final List<Document> docs;
    private int next;

    DocumentCollection(List<Document> docs) {
        this.docs = docs;
    }

    public int getCount() throws NotesException {
        return docs.size();
    }

    public Document getFirstDocument() throws NotesException {
        next = 0;
        return getNextDocument();
    }

    /** The document after the last one returned, or null at the end. */
    public Document getNextDocument() throws NotesException {
        return next < docs.size() ? docs.get(next++) : null;
    }

    public void recycle() throws NotesException {
    }
}
