/*
 * Holds one server's priority entry, filled either by the four-argument constructor or by the
 * setters after the no-argument one. Unset values are marked by -1 for priority, attribute key and
 * creation time, and by null for the two names. The two counters start at 0 in both constructors
 * and only grow through their increment methods, with no reset or decrement.
 */
package sydavex;

/**
 * Holds the priority information of a server: its name, login name,
 * priority value and attribute key, with attribute and user counters.
 */
public class ITPriorityInformation {

    private String m_loginName = null;
    private String m_serverName = null;
    private int m_serverPriority = -1;
    private int m_attributeKey = -1;

    /**
     * Each increment call adds exactly one, so the count equals the number of calls made on this
     * object.
     */
    private int m_attributeCount = 0;
    private int m_userCount = 0;

    /**
     * Holds whatever long the caller passes, and -1 means it was never set.
     */
    private long m_attributeCreatedTime = -1;


    public ITPriorityInformation() {
        ;   // do nothing.
    }

    /**
     * The counters and creation time are not parameters here, so they keep their defaults of 0, 0
     * and -1.
     */
    public ITPriorityInformation (String serverName, String loginName, int priority, int attributeKey) {
         m_serverName = serverName;
         m_loginName = loginName;
         m_serverPriority = priority;
         m_attributeKey = attributeKey;
    }

    public long getAttributeCreatedTime () {
        return m_attributeCreatedTime;
    }

    public void setAttributeCreatedTime (long attributeCreatedTime) {
        m_attributeCreatedTime = attributeCreatedTime;
    }

    public int getAttributeCount() {
        return m_attributeCount;
    }

    public void incrementAttributeCount () {
        m_attributeCount++;
    }

    public int getUserCount() {
        return m_userCount;
    }

    public void incrementUserCount () {
        m_userCount++;
    }


    public int getAttributeKey() {
        return m_attributeKey;
    }

    public void setAttributeKey (int attributeKey) {
        m_attributeKey = attributeKey;
    }

    public int getPriorityValue() {
        return m_serverPriority;
    }


    public void setPriorityValue(int priorityValue) {
        m_serverPriority = priorityValue;
    }

    public String getLoginName() {
        return m_loginName;
    }

    public void setLoginName(String loginName) {
        m_loginName = loginName;
    }



    public String getServerName() {
        return m_serverName;
    }

    public void setServerName (String serverName) {
        m_serverName = serverName;
    }

}
