// Stand-in for the Lotus Domino Java API, written for local runs and tests of the ITS server.
// It is not the real API: it keeps a database as a folder of text files (see "The Domino stand-in" in README.md).
package lotus.domino;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * A view: the documents whose Form item equals the view's form (case ignored), sorted
 * ascending by its key items in order (values that are numbers sort numerically and before
 * text; text sorts without regard to case), then by creation time. Views are live: every call
 * reads the folder's current documents.
 */
public class View implements Base {
    private final Database db;
    private final String name;
    private final String form;
    private final String[] keyItems;

    View(Database db, String name, String form, String[] keyItems) {
        this.db = db;
        this.name = name;
        this.form = form;
        this.keyItems = keyItems;
    }

    public ViewEntryCollection getAllEntries() throws NotesException {
        return new ViewEntryCollection(documents(rows()));
    }

    /**
     * The entries whose leading key columns match key (a value, or a Vector of values for
     * successive columns), case ignored: equal when exact, starting with the key otherwise.
     */
    public ViewEntryCollection getAllEntriesByKey(Object key, boolean exact) throws NotesException {
        return new ViewEntryCollection(documents(matching(key, exact)));
    }

    public DocumentCollection getAllDocumentsByKey(Object key, boolean exact) throws NotesException {
        return new DocumentCollection(documents(matching(key, exact)));
    }

    public int getEntryCount() throws NotesException {
        return rows().size();
    }

    public Document getFirstDocument() throws NotesException {
        List<Row> rows = rows();
        return rows.isEmpty() ? null : rows.get(0).toDocument(db);
    }

    /** The document after doc in the view as it is now, or null at the end. */
    public Document getNextDocument(Document doc) throws NotesException {
        List<Row> rows = rows();
        String unid = doc.getUniversalID();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).unid.equals(unid)) {
                return i + 1 < rows.size() ? rows.get(i + 1).toDocument(db) : null;
            }
        }
        // doc has left the view: continue with the first document sorting after it
        Row here = new Row(unid, doc.getCreated().toJavaDate().getTime(), null, keyValues(doc));
        for (Row row : rows) {
            if (ORDER.compare(row, here) > 0) {
                return row.toDocument(db);
            }
        }
        return null;
    }

    public void recycle() throws NotesException {
    }

    private String[] keyValues(Document doc) throws NotesException {
        String[] values = new String[keyItems.length];
        for (int i = 0; i < keyItems.length; i++) {
            values[i] = doc.getItemValueString(keyItems[i]);
        }
        return values;
    }

    private List<Row> rows() throws NotesException {
        List<Row> rows = new ArrayList<>();
        for (Database.Stored stored : db.scan()) {
            String docForm = Document.findValue(stored.items, "Form");
            if (docForm == null || !docForm.trim().equalsIgnoreCase(form)) {
                continue;
            }
            String[] values = new String[keyItems.length];
            for (int i = 0; i < keyItems.length; i++) {
                values[i] = Document.findValue(stored.items, keyItems[i]);
            }
            rows.add(new Row(stored.unid, stored.created, stored, values));
        }
        rows.sort(ORDER);
        return rows;
    }

    private List<Row> matching(Object key, boolean exact) throws NotesException {
        List<String> keys = new ArrayList<>();
        if (key instanceof Collection) {
            for (Object k : (Collection<?>) key) {
                keys.add(String.valueOf(k));
            }
        } else {
            keys.add(String.valueOf(key));
        }
        if (keys.isEmpty() || keys.size() > keyItems.length) {
            throw new NotesException(4427, "View " + name + " has fewer sorted columns than the key");
        }
        List<Row> result = new ArrayList<>();
        for (Row row : rows()) {
            boolean match = true;
            for (int i = 0; i < keys.size() && match; i++) {
                String value = row.text[i];
                String k = keys.get(i);
                match = value != null && (exact ? value.equalsIgnoreCase(k)
                        : value.regionMatches(true, 0, k, 0, k.length()));
            }
            if (match) {
                result.add(row);
            }
        }
        return result;
    }

    private List<Document> documents(List<Row> rows) {
        List<Document> docs = new ArrayList<>(rows.size());
        for (Row row : rows) {
            docs.add(row.toDocument(db));
        }
        return docs;
    }

    /** One document of the view with its parsed sort values. */
    private static final class Row {
        final String unid;
        final long created;
        final Database.Stored stored;
        final String[] text;
        final BigDecimal[] number;

        Row(String unid, long created, Database.Stored stored, String[] text) {
            this.unid = unid;
            this.created = created;
            this.stored = stored;
            this.text = text;
            this.number = new BigDecimal[text.length];
            for (int i = 0; i < text.length; i++) {
                if (text[i] != null && text[i].trim().matches("-?\\d+(\\.\\d+)?")) {
                    number[i] = new BigDecimal(text[i].trim());
                }
            }
        }

        Document toDocument(Database db) {
            return new Document(db, unid, stored.items, created);
        }
    }

    private static final Comparator<Row> ORDER = (a, b) -> {
        for (int i = 0; i < a.text.length; i++) {
            int c;
            if (a.number[i] != null && b.number[i] != null) {
                c = a.number[i].compareTo(b.number[i]);
            } else if (a.number[i] != null || b.number[i] != null) {
                c = a.number[i] != null ? -1 : 1;
            } else {
                String x = a.text[i] == null ? "" : a.text[i];
                String y = b.text[i] == null ? "" : b.text[i];
                c = String.CASE_INSENSITIVE_ORDER.compare(x, y);
            }
            if (c != 0) {
                return c;
            }
        }
        int c = Long.compare(a.created, b.created);
        return c != 0 ? c : a.unid.compareTo(b.unid);
    };
}
