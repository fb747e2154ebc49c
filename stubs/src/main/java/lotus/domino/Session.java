// Stand-in for the Lotus Domino Java API, written for local runs and tests of the ITS server.
// It is not the real API: it keeps a database as a folder of text files (see "The Domino stand-in" in README.md).
package lotus.domino;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;

/** A local session. Databases are folders; the environment is notes.ini in the working directory. */
public class Session implements Base {
    private final String userName;

    Session(String userName) {
        this.userName = userName;
    }

    /**
     * "Today" is today at midnight, "Now" the current time; otherwise the text is epoch
     * milliseconds or a local time as getLocalTime writes it.
     */
    public DateTime createDateTime(String time) throws NotesException {
        String t = time == null ? "" : time.trim();
        if (t.equalsIgnoreCase("Today")) {
            return new DateTime(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
        if (t.equalsIgnoreCase("Now")) {
            return new DateTime(System.currentTimeMillis());
        }
        try {
            return new DateTime(Long.parseLong(t));
        } catch (NumberFormatException notMillis) {
            try {
                return new DateTime(new SimpleDateFormat(DateTime.LOCAL_FORMAT).parse(t).getTime());
            } catch (ParseException ex) {
                throw new NotesException(4045, "Unable to interpret time or date: " + time);
            }
        }
    }

    /**
     * Opens the folder at path (relative to the working directory, or absolute). The server is
     * ignored. A folder that does not exist gives a database whose isOpen() is false.
     */
    public Database getDatabase(String server, String path) throws NotesException {
        if (path == null || path.trim().isEmpty()) {
            throw new NotesException(4063, "No database path given");
        }
        Path p = Paths.get(path.trim());
        if (!p.isAbsolute()) {
            p = Paths.get(System.getProperty("user.dir")).resolve(p);
        }
        return new Database(p.toAbsolutePath().normalize());
    }

    public String getPlatform() throws NotesException {
        return System.getProperty("os.name");
    }

    public String getUserName() throws NotesException {
        return userName;
    }

    /**
     * Reads notes.ini (name=value lines) in the working directory on every call. A user
     * variable (isSystem false) is stored as $name, as in Notes; name alone is also accepted.
     * Names match without regard to case. Returns null when the file or the variable is missing.
     */
    public String getEnvironmentString(String name, boolean isSystem) throws NotesException {
        Path ini = Paths.get(System.getProperty("user.dir"), "notes.ini");
        if (name == null || !Files.isRegularFile(ini)) {
            return null;
        }
        Map<String, String> vars;
        try {
            vars = Document.readItems(ini, false);
        } catch (java.io.IOException ex) {
            return null;
        }
        String value = null;
        if (!isSystem) {
            value = Document.findValue(vars, "$" + name);
        }
        if (value == null) {
            value = Document.findValue(vars, name);
        }
        return value == null ? null : value.trim();
    }

    public void recycle() throws NotesException {
    }
}
