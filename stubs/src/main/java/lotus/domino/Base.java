// Stand-in for the Lotus Domino Java API, written for local runs and tests of the ITS server.
// It is not the real API: it keeps a database as a folder of text files (see "The Domino stand-in" in README.md).
package lotus.domino;

/** Every Domino object can be recycled; in this stand-in recycling frees nothing. */
public interface Base {
    void recycle() throws NotesException;
}
