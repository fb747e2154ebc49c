package sydavex;

import java.util.Comparator;

/*
 * Keyword that triggers an alert of a given name and type.
 * 
 */
public class ITAlertKeyword implements Comparator {
	private Log4JWrapper m_logActivity = null;
	private static final String className = ITAlertKeyword.class.getName();

	private String m_keyword = "";
	private String m_alertType = "";
	private String m_alertName = "";

	public ITAlertKeyword(String keyword, String alertName, String alertType, Log4JWrapper logActivity) {
		m_logActivity = logActivity;
		m_keyword = keyword;
		m_alertType = alertType;
		m_alertName = alertName;
	}

	/**
	 * @return the m_keyword
	 */
	public String getKeyword() {
		return m_keyword;
	}

	/**
	 * @param keyword
	 *            the m_keyword to set
	 */
	public void setKeyword(String keyword) {
		this.m_keyword = keyword;
	}

	/**
	 * @return the m_alertType
	 */
	public String getAlertType() {
		return m_alertType;
	}

	/**
	 * @param alertType
	 *            the m_alertType to set
	 */
	public void setAlertType(String alertType) {
		this.m_alertType = alertType;
	}

	/**
	 * @return the m_alertName
	 */
	public String getAlertName() {
		return m_alertName;
	}

	/**
	 * @param alertName
	 *            the m_alertName to set
	 */
	public void setAlertName(String alertName) {
		this.m_alertName = alertName;
	}

	/**
	 * Compares two keywords, see compareByKeyword.
	 * 
	 * @param obj1
	 * @param obj2
	 */
	public int compare(Object obj1, Object obj2) {
		// Delegates to obj1's compareByKeyword, so both arguments must be ITAlertKeyword or a
		// ClassCastException follows. The result is a match position, not a sort ordering.
		return ((ITAlertKeyword) obj1).compareByKeyword(obj1, obj2);
	}

	/**
	 * Returns the case-insensitive position of the second keyword within the
	 * first, or -1 if it is not contained.
	 * 
	 * @param obj1
	 * @param obj2
	 */
	public int compareByKeyword(Object obj1, Object obj2) {
		String keyword1 = ((ITAlertKeyword) obj1).m_keyword;
		String keyword2 = ((ITAlertKeyword) obj2).m_keyword;

		// Case-insensitive containment test. "Server Down" against "down" gives 7, and the reverse
		// gives -1. An empty second keyword gives 0, and a null keyword throws
		// NullPointerException.
		return (keyword1.toLowerCase()).indexOf(keyword2.toLowerCase());
	}
}
