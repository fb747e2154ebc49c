// Stand-in for the Lotus Domino Java API, written for local runs and tests of the ITS server.
// It is not the real API: it keeps a database as a folder of text files (see "The Domino stand-in" in README.md).
package lotus.domino;

/** Makes sessions. Every session is local; server and password are accepted as given. */
public class NotesFactory {
    private NotesFactory() {
    }

    public static Session createSession(String server, String user, String password) throws NotesException {
        String name = (user == null || user.isEmpty()) ? System.getProperty("user.name", "local") : user;
        return new Session(name);
    }
}
