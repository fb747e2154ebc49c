/*
 * Holds one chat message (user, place, text, creation time, record and problem types) and supplies
 * orderings over such messages. The constructor turns the creation time into a Date once, and
 * every date-based comparison reads that Date rather than the long field. Instance compare methods
 * cast both arguments and use only their fields; multi-key versions move to the next key on a tie.
 * Static comparators offer single-key orderings without needing an instance. The chat text is a
 * plain String compared exactly, while user names are always compared ignoring case.
 */
package sydavex;

import java.util.Comparator;
import java.util.Date;

public class ITChatEntry implements Comparator
{
    private Log4JWrapper logger = null;
    private static final String className = ITChatEntry.class.getName();


    private int m_problemType = 0;
    private int m_recordType = 0;

    private String m_loggerServerName = "";
    private String m_userName = "";
    private String m_userId = "";
    private String m_chatText = "";
    private String m_placeName = "";
    private long m_createdTime = -1;
    /**
     * Built once from createdTime in the constructor. It is the key for compare, compareByDate,
     * compareObject and dateComparator.
     */
    private Date m_Date = null;
    private String m_NotesUniqueId = "-1";
    private int m_identifier = -1;
    private String m_placeLoggerName = "";
    /**
     * The constructor always overwrites this default with its own argument.
     */
    private String m_logArchiveData = "TRUE";
    
    public ITChatEntry(String userName, String userId, String chatText, String placeName, String loggerServerName,
    		String logArchiveData, long createdTime, int recordType, int problemType, int identifier, 
    		String placeLoggerName, Log4JWrapper log4J)
    {
        logger = log4J; 
        
        this.m_loggerServerName = loggerServerName;
        this.m_userName = userName;
        this.m_userId = userId;
        this.m_chatText = chatText;
        this.m_placeName = placeName;
        this.m_createdTime = createdTime;
        this.m_Date = new Date(createdTime);
        this.m_logArchiveData = logArchiveData;
        this.m_recordType = recordType;
        this.m_problemType = problemType;
        this.m_identifier = identifier;
        this.m_placeLoggerName = placeLoggerName;
    }
        
    public String getPlaceLoggerName()
    {
        return m_placeLoggerName ;
    }
    
    public void setPlaceLoggerName(String value)
    {
        m_placeLoggerName = value;
    }

    public int getIdentifier()
    {    
        return m_identifier;
    }
    
    public void setIdentifier(int id)
    {
        m_identifier = id;
    }
    
    
    public String getNotesUniqueId()
    {
        
        return m_NotesUniqueId ;
    }
    
    public void setNotesUniqueId(String value)
    {
        m_NotesUniqueId = value;
    }
    
    
    public int getProblemType()
    {
        
        return m_problemType;
    }
    
    public void setProblemType(int value)
    {
        m_problemType = value;
    }
    
    public int getRecordType()
    {
        return m_recordType;
    }
    
    public String getLogArchiveData()
    {
        
        return m_logArchiveData;
    }
    
    
    public void setLogArchiveData(String value)
    {
        m_logArchiveData = value;
    }
    
    
    public String getServerName()
    {
        return m_loggerServerName ;
    }
    
    public void setServerName(String name)
    {
        m_loggerServerName = name;
    }
    
    public String getUserName()
    {
        return m_userName;
    }
    
    public String getUserId()
    {
        return m_userId;
    }
    
    public String getPlaceName()
    {
        return m_placeName;
    }
    
    public String getChatText()
    {
        return m_chatText;
    }
    
    public long getCreatedTime()
    {
        return m_createdTime;
    }
    
    public void setCreatedTime(long value)
    {
        // Only the long changes here; m_Date, and with it every date ordering, keeps the
        // constructor's time.
        m_createdTime = value;
    }
        
    public int compare(Object object1, Object object2)
    {
        // Orders by creation Date, earlier first, so the instance can be passed wherever a
        // Comparator is needed.
        return (((ITChatEntry)object1).m_Date.compareTo(((ITChatEntry)object2).m_Date));
    }
    
    /**
     * Equality test, not an ordering. It returns 0 when the names match ignoring case and the text
     * and Date match exactly; otherwise it returns -1 whichever argument comes first. A null name
     * or text throws NullPointerException.
     */
    public int compareObject(Object object1, Object object2)
    {
        ITChatEntry entry1 = (ITChatEntry)object1;
        ITChatEntry entry2 = (ITChatEntry)object2;
        if ((entry1.m_userName.toUpperCase().compareTo(entry2.m_userName.toUpperCase())==0) &&
        (entry1.m_chatText.compareTo(entry2.m_chatText)==0)&&(entry1.m_Date.compareTo(entry2.m_Date)==0))
        {
            return 0;
        }
        return -1;
    }
    
    
    public int compareByDate(Object object1, Object object2)
    {
        return (((ITChatEntry)object1).m_Date.compareTo(((ITChatEntry)object2).m_Date));
    }
    
    public int compareByUserName(Object object1, Object object2)
    {
        // Case-insensitive comparison; 0 means the names are the same
        return (((ITChatEntry)object1).m_userName.toUpperCase().compareTo(((ITChatEntry)object2).m_userName.toUpperCase()));
    }
    
    public int compareByUserNameDate(Object object1, Object object2)
    {
        int ret = -1;
        
        // The date breaks ties only. For example, "ann" and "ANN" tie on name, so times 300 and
        // 100 give a positive result.
        ret =  compareByUserName(object1, object2);
        if (ret == 0)
        {
            ret = compareByDate(object1, object2);
        }
        return ret;
    }
    
    public int compareByUserNameAndChatText(Object object1, Object object2)
    {
        int ret = -1;
        
        ret =  compareByUserName(object1, object2);
        if (ret == 0)
        {
            // There is no date key, so identical name and text tie regardless of time.
            ret = compareByChatText(object1, object2);
        }
        return ret;
    }
    
    public int compareByChatText(Object object1, Object object2)
    {
        // Exact, case-sensitive comparison of the full text.
        return (( (ITChatEntry) object1).m_chatText.compareTo( ((ITChatEntry) object2).m_chatText));
    }
    
    /**
     * Same ordering as compareByDate, usable without an entry to call it on.
     */
    public static Comparator dateComparator = new Comparator()
    {
        public int compare(Object object1, Object object2) 
        {
            
            Date date1 =((ITChatEntry)object1).m_Date;
            Date date2 = ((ITChatEntry)object2).m_Date;
            return date1.compareTo(date2);
        }
    };
    
    public static Comparator userNameComparator = new Comparator()
    {
        public int compare(Object object1, Object object2) 
        {
            String name1 = ((ITChatEntry)object1).m_userName;
            String name2 = ((ITChatEntry)object2).m_userName;
            // Upper-casing both names makes this ordering case-insensitive, matching
            // compareByUserName.
            return name1.toUpperCase().compareTo(name2.toUpperCase());
        }
    };
    
    public static Comparator chatTextComparator = new Comparator()
    {
        public int compare(Object object1, Object object2) 
        {
            String text1 = ((ITChatEntry)object1).m_chatText;
            String text2 = ((ITChatEntry)object2).m_chatText;
            // Case-sensitive comparison of the whole text, the same as compareByChatText.
            return text1.compareTo(text2);
        }
    };
    
    
    
}
