package sydavex;

import java.util.Vector;

/*
 * Buffer helpers for building and parsing recorded IM conversation history.
 * 
 */
public class ITArchiveChatDataRoutinues {

	private LogActivity m_logActivity = null;
	private static final String className = ITArchiveChatDataRoutinues.class.getName();

	protected StringBuffer m_workingBuffer;
	/**
	 * m_workingString is fixed at construction. Later appends change m_workingBuffer only, so
	 * getStr never sees appended text.
	 */
	protected String m_workingString;
	protected int m_rstOffset;
	protected int m_curOffset;

	public ITArchiveChatDataRoutinues(String buffer) {
		m_workingBuffer = new StringBuffer(buffer);
		m_workingString = buffer;
		reset();
	}

	public ITArchiveChatDataRoutinues(StringBuffer buffer) {
		m_workingBuffer = buffer;
		m_workingString = buffer.toString();
		reset();
	}

	/* RESTART the offset for search */
	public void reset() {
		m_rstOffset = 0;
		m_curOffset = 0;
	}

	/* Find a string between two other strings */
	public String getStrBetweenTags(String beginTag, String endTag) {
		// Always searches from m_rstOffset, which the shown code only sets to 0.
		// getNxtStrBetweenTags instead continues after the previous match.
		return getStr(beginTag, endTag, m_rstOffset);
	}

	public String getNxtStrBetweenTags(String beginTag, String endTag) {
		return getStr(beginTag, endTag, m_curOffset);
	}

	/* Get a string between two other strings */
	public String getStr(String beginTag, String endTag, int fromIndex) {
		if (fromIndex < 0 || fromIndex > m_workingString.length())
			return null;
		int beginOffset = 0;
		int endOffset = 0;
		int beginIndex;
		beginIndex = m_workingString.indexOf(beginTag, fromIndex);
		if (beginIndex == -1) {
			return null;
		}
		beginOffset = beginIndex + beginTag.length();
		if (beginOffset < 0 || beginOffset > m_workingString.length())
			return null;
		endOffset = m_workingString.indexOf(endTag, beginOffset);
		if (endOffset == -1) {
			return null;
		}
		// m_curOffset moves only after both tags are found; a miss leaves it unchanged.
		m_curOffset = endOffset + endTag.length();
		if (m_curOffset < 0 || m_curOffset > m_workingString.length())
			return null;
		if (endOffset < 0)
			return null;
		return m_workingString.substring(beginOffset, endOffset);
	}

	/**
	 * Appends every string in the vector to the working buffer.
	 * 
	 * @param listExtraInfo
	 */
	public StringBuffer appendArrayList(Vector listExtraInfo) {
		int i = 0;
		while (i < listExtraInfo.size()) {
			// Every element must be a String, or a ClassCastException is thrown.
			m_workingBuffer.append((String) listExtraInfo.get(i));
			i++;
		}

		return m_workingBuffer;
	}

	/**
	 * @param tag
	 */
	public StringBuffer appendTag(String tag) {
		m_workingBuffer.append(tag);
		return m_workingBuffer;
	}

	/**
	 * @param str
	 */
	public StringBuffer appendString(String str) {
		m_workingBuffer.append(str);
		return m_workingBuffer;

	}

	/**
	 * @return the m_workingBuffer
	 */
	public StringBuffer getStringBuffer() {
		return m_workingBuffer;
	}

}
