/*
 * Holds objects in a Vector, with add, size and remove synchronized on this wrapper. The named
 * constructor logs entry and exit through the given logger. The no-argument constructor leaves the
 * logger and name null. getVector hands out the internal Vector itself, so callers share its
 * contents.
 */
package sydavex;

import java.util.Vector;

/*
 * Synchronized collection of alert objects.
 * 
 */
public class ITAlertCollection {
	private Log4JWrapper m_logActivity = null;
	private static final String className = ITAlertCollection.class.getName();

	private Vector m_vector;
	private String m_vectorName;

	public ITAlertCollection() {
		m_vector = new Vector();
	}

	/**
	 * The logger is called before any field is set, so logActivity must not be null.
	 */
	public ITAlertCollection(String vectorName, Log4JWrapper logActivity) {
		m_logActivity = logActivity;
		m_logActivity.writeToDebugFile(0, "Debug    ", className,
				"Entering  constructor ITVector(String vectorName, LogActivity logActivity).");
		m_vector = new Vector();
		m_vectorName = vectorName;
		m_logActivity.writeToDebugFile(0, "Debug    ", className, "Exiting  constructor ");
	}

	public synchronized void add(Object o) {
		m_vector.add(o);
	}

	public Object get(int index) {
		return m_vector.get(index);
	}

	public synchronized int size() {
		return m_vector.size();
	}

	public synchronized void remove(Object o) {
		m_vector.remove(o);
	}

	public Vector getVector() {
		return m_vector;
	}
}
