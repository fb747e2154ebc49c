// Stand-in for the Lotus Domino Java API, written for local runs and tests of the ITS server.
// It is not the real API: it keeps a database as a folder of text files (see "The Domino stand-in" in README.md).
package lotus.domino;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A database is a folder. Each document is a file NAME.note (NAME is its universal ID) of
 * name=value item lines; design.properties in the folder defines the views.
 */
public class Database implements Base {
    static final String DOC_SUFFIX = ".note";
    static final String DESIGN_FILE = "design.properties";

    /** Parsed documents per folder, shared by every session in this JVM, refreshed per file. */
    private static final Map<Path, Map<String, Stored>> CACHES = new ConcurrentHashMap<>();

    private final Path folder;

    Database(Path folder) {
        this.folder = folder;
    }

    /** True while the folder exists. */
    public boolean isOpen() throws NotesException {
        return Files.isDirectory(folder);
    }

    /**
     * The view of that name (case ignored) as design.properties defines it, or null when the
     * database is not open or has no such view. A line there reads
     * viewName=Form,FirstKeyItem[,SecondKeyItem...].
     */
    public View getView(String name) throws NotesException {
        Path design = folder.resolve(DESIGN_FILE);
        if (name == null || !isOpen() || !Files.isRegularFile(design)) {
            return null;
        }
        Map<String, String> views;
        try {
            views = Document.readItems(design, true);
        } catch (IOException ex) {
            throw new NotesException(4005, "Cannot read " + design + ": " + ex, ex);
        }
        String def = Document.findValue(views, name);
        if (def == null) {
            return null;
        }
        String[] parts = def.split(",");
        String form = parts[0].trim();
        List<String> keys = new ArrayList<>();
        for (int i = 1; i < parts.length; i++) {
            if (!parts[i].trim().isEmpty()) {
                keys.add(parts[i].trim());
            }
        }
        return new View(this, name, form, keys.toArray(new String[0]));
    }

    /** A new document, not in any file until save(). */
    public Document createDocument() throws NotesException {
        if (!isOpen()) {
            throw new NotesException(4060, "Database is not open: " + folder);
        }
        return new Document(this, Document.newUniversalID(), null, -1);
    }

    public void recycle() throws NotesException {
    }

    Path folder() {
        return folder;
    }

    /** One document as last read from its file. The item map is never changed after reading. */
    static final class Stored {
        final String unid;
        final Map<String, String> items;
        final long created;
        final Object fileKey;
        final FileTime modified;
        final long size;

        Stored(String unid, Map<String, String> items, long created, Object fileKey, FileTime modified, long size) {
            this.unid = unid;
            this.items = items;
            this.created = created;
            this.fileKey = fileKey;
            this.modified = modified;
            this.size = size;
        }
    }

    /**
     * Every document now in the folder. Files unchanged since the last call (same file key,
     * modification time and size) are not read again; save() replaces a file by renaming, so a
     * saved document always has a new file key.
     */
    List<Stored> scan() throws NotesException {
        if (!isOpen()) {
            throw new NotesException(4060, "Database is not open: " + folder);
        }
        Map<String, Stored> cache = CACHES.computeIfAbsent(folder, k -> new HashMap<>());
        synchronized (cache) {
            Set<String> present = new HashSet<>();
            try (DirectoryStream<Path> dir = Files.newDirectoryStream(folder, "*" + DOC_SUFFIX)) {
                for (Path file : dir) {
                    String fileName = file.getFileName().toString();
                    try {
                        BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
                        if (!attrs.isRegularFile()) {
                            continue;
                        }
                        FileTime modified = attrs.lastModifiedTime();
                        Stored old = cache.get(fileName);
                        if (old == null || !Objects.equals(old.fileKey, attrs.fileKey())
                                || !old.modified.equals(modified) || old.size != attrs.size()) {
                            Map<String, String> items = Collections.unmodifiableMap(Document.readItems(file, true));
                            String unid = fileName.substring(0, fileName.length() - DOC_SUFFIX.length());
                            cache.put(fileName, new Stored(unid, items, Document.createdFrom(items, modified.toMillis()),
                                    attrs.fileKey(), modified, attrs.size()));
                        }
                        present.add(fileName);
                    } catch (NoSuchFileException gone) {
                        // removed between listing and reading
                    }
                }
            } catch (IOException ex) {
                throw new NotesException(4005, "Cannot read database folder " + folder + ": " + ex, ex);
            }
            cache.keySet().retainAll(present);
            return new ArrayList<>(cache.values());
        }
    }
}
