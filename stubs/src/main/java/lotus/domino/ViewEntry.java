// Stand-in for the Lotus Domino Java API, written for local runs and tests of the ITS server.
// It is not the real API: it keeps a database as a folder of text files (see "The Domino stand-in" in README.md).
package lotus.domino;

/** One entry of a view: a document. */
public class ViewEntry implements Base {
    private final Document doc;

    ViewEntry(Document doc) {
        this.doc = doc;
    }

    public Document getDocument() throws NotesException {
        return doc;
    }

    public void recycle() throws NotesException {
    }
}
