/*
 * Holds one cached chat record (time, user, place, text, record and problem types, unique id) and
 * provides the orderings used to sort and match such records. The constructor keeps the given chat
 * text buffer itself rather than a copy, and the getters hand back the same objects. Instance
 * compare methods cast both arguments to this class and read only their fields, so the instance
 * they are called on just carries the comparator. Multi-key methods chain single-key ones and move
 * to the next key only on a tie. Three static comparators give ready-made orderings that differ
 * from the instance ones in case handling and text parsing.
 */
package sydavex;

import java.util.Comparator;

public class ITCacheArrayEntry implements ITArchiveChatDataConstants, Comparator
{
    private Log4JWrapper logger = null;
    private static final String className = ITCacheArrayEntry.class.getName();
	
    
    private int m_problemType = 0;
    private int m_recordType = 0;
    
    private String m_islogged = "";
    private String m_loggerServerName = "";
    private String m_userName = "";
    private String m_userId = "";
    /**
     * Shared with the caller: getChatText returns this same buffer, so edits made through it
     * change what every text comparison sees.
     */
    private StringBuffer m_chatText = null;
    private String m_placeName = null;
    /**
     * The constructor sets this to null and nothing in this class assigns it afterwards, so
     * getCreatedTimeStr returns null.
     */
    private String m_strCreatedTime = "";
    /**
     * Sole key of compareByDate and dateComparator; it stays -1 only if the constructor is given
     * -1.
     */
    private long m_createdDate =-1;
    private String m_notesUniqueId = "-1";
    private int m_identifier = -1;
    private String m_placeLoggerName = "";
 
    public ITCacheArrayEntry(long createdDate, String userName, String userId, StringBuffer chatText, String placeName,
    		String loggerServerName, String islogged, int recordType, int problemType, String notesUniqueId, int identifier,
    		String placeLoggerName, Log4JWrapper log4J)
    {	 
        logger = log4J;
        
    	this.m_loggerServerName = loggerServerName;
    	this.m_userName = userName;
        this.m_userId = userId;
        this.m_chatText = chatText;
        this.m_placeName = placeName;
        this.m_strCreatedTime = null;
        this.m_createdDate = createdDate; 
        this.m_islogged = islogged;
        this.m_recordType = recordType;
        this.m_problemType = problemType;
        this.m_identifier = identifier;
        this.m_notesUniqueId = notesUniqueId;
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
    
    
    public String getNotesUniqueId()
    {
        
        return m_notesUniqueId ;
    }
    
    public void setNotesUniqueId(String value)
    {
    	m_notesUniqueId = value;
    }
    
    
    public int getProblemType()
    {
        
        return m_problemType;
    }
    
    
    public int getRecordType()
    {
        
        return m_recordType ;
    }
    
    
    public String getIslogged()
    {
        
        return m_islogged;
    }
    
    public String getServerName()
    {
        return m_loggerServerName;
    }
 
    public String getUserName()
    {
        return m_userName;
    }

    public String getPlaceName()
    {
        return m_placeName;
    }
    
    public StringBuffer getChatText()
    {
        return m_chatText;
    }
    
    public String getCreatedTimeStr()
    {
        return m_strCreatedTime;
    }
    
    public long getCreatedDate()
    {
        return m_createdDate;
    }
    
    /**
     * Lets the instance serve as a java.util.Comparator that orders by creation date; the
     * receiver's own fields play no part.
     */
    public int compare(Object object1, Object object2)
    {
        return compareByDate(object1, object2);
       
    }
    
    /**
     * Equality test rather than an ordering. It returns 0 only when the names match ignoring case,
     * the raw chat text matches exactly and the dates are equal. Any difference yields -1
     * whichever argument comes first, so it does not define a sort order. A null name or chat
     * buffer throws NullPointerException.
     */
    public int compareObject(Object object1, Object object2)
    {
        ITCacheArrayEntry entry1 = (ITCacheArrayEntry)object1;
        ITCacheArrayEntry entry2 = (ITCacheArrayEntry)object2;

        if ((entry1.m_userName.toUpperCase().compareTo(entry2.m_userName.toUpperCase())==0) &&
            (entry1.m_chatText.toString().compareTo(entry2.m_chatText.toString())==0)&&
            (compareByDate(object1, object2)==0))
        {
            return 0;
        }
        return -1;
    }

    public int compareByDate(Object object1, Object object2)
    {
        // Boxing both dates into Long makes compareTo return -1, 0 or 1; for example, 1000 against
        // 2000 gives -1, and no subtraction can overflow.
        return (new Long(((ITCacheArrayEntry)object1).getCreatedDate()).compareTo
        			(new Long(((ITCacheArrayEntry)object2).getCreatedDate())));
    }
    
    public int compareByNotesUniqueId(Object object1, Object object2)
    {
        return (((ITCacheArrayEntry)object1).m_notesUniqueId.compareTo(((ITCacheArrayEntry)object2).m_notesUniqueId));
    }
    
    public int compareByUserName(Object object1, Object object2)
    {
        // Case-sensitive, unlike userNameComparator: "bob" sorts after "Zed" here but before it
        // there.
        return (((ITCacheArrayEntry)object1).m_userName.compareTo(((ITCacheArrayEntry)object2).m_userName));
    }
    
    public int compareByPlaceUserName(Object object1, Object object2)
    {
    	// Keys on m_placeLoggerName, not on m_userName.
    	return (((ITCacheArrayEntry)object1).m_placeLoggerName.compareTo(((ITCacheArrayEntry)object2).m_placeLoggerName));
    }
    
    public int compareByChatText(Object object1, Object object2)
    {
        // Only the content inside the imtext tags is compared, so records whose surrounding markup
        // differs but whose message matches tie. Each call builds two parser objects, which adds
        // cost inside a sort.
        return (parseForChatText(((ITCacheArrayEntry)object1).m_chatText.toString()).compareTo 
        			(parseForChatText(((ITCacheArrayEntry)object2).m_chatText.toString())));
    }
    
    public int compareByUserNameDate(Object object1, Object object2)
    {
        int ret = -1;
        
        // The name decides first, and the date is consulted only on an exact name tie.
        ret =  compareByUserName(object1, object2);
        if (ret == 0)
            ret = compareByDate(object1, object2);
            
        return ret;
    }
    
    // Extracts the text between the <imtext> tags of a chat record
    public String parseForChatText(String chatText)
    {
        ITArchiveChatDataRoutinues chatData = new ITArchiveChatDataRoutinues(chatText);
        return (chatData.getStrBetweenTags("<imtext>", "</imtext>"));
    }
    
    public int compareByUserNameChatCreatedDate(Object object1, Object object2)
    {
        int ret = -1; 
    
        // Three-level ordering: name, then parsed text, then date. For example, the same name and
        // text with dates 5 and 9 give -1.
        ret =  compareByUserName(object1, object2);
        if (ret == 0)
        {
          
            ret = compareByChatText(object1, object2);
            if (ret == 0)
                ret = compareByDate(object1, object2);
        }
        
        return ret;
    }
    
    public int compareByPlaceUserNameChatCreatedDate(Object object1, Object object2)
    {
    	int ret = -1;
    	
    	// Same chain as compareByUserNameChatCreatedDate, but the first key is m_placeLoggerName.
    	ret = compareByPlaceUserName(object1, object2);
    	if (ret == 0)
    	{
    		ret = compareByChatText(object1, object2);
            if (ret == 0)
                ret = compareByDate(object1, object2);
    	}
    	
    	return ret;
    }
    
    
    /**
     * Five keys in order: place logger name, parsed text, user name, unique id, date. The unique
     * id is compared as a string, so "10" sorts before "9".
     */
    public int comparePlaceUNChatTxtUserNUniqueIdCreatedDt(Object object1, Object object2)
    {
    	int ret = -1;
    	
    	ret = compareByPlaceUserName(object1, object2);
    	if (ret == 0)
    	{
    		ret = compareByChatText(object1, object2);
            if (ret == 0)
            {
            	ret = compareByUserName(object1, object2);
            	if (ret == 0)
            	{
            		ret = compareByNotesUniqueId(object1, object2);
            		if (ret == 0)
	                ret = compareByDate(object1, object2);
            	}
            }
    	}
    	
    	return ret;
    }
    
    
    
    public int compareByUserNameAndChatText(Object object1, Object object2)
    {
        int ret = -1;
        // There is no date key, so entries with the same name and parsed text compare equal even
        // when their times differ.
        ret =  compareByUserName(object1, object2);
        if (ret == 0)
           ret = compareByChatText(object1, object2);
            
        return ret;
    }
    
    public static Comparator dateComparator = new Comparator()
    {
        public int compare(Object object1, Object object2) 
        {
        
        	return (new Long(((ITCacheArrayEntry)object1).getCreatedDate()).compareTo
        			(new Long(((ITCacheArrayEntry)object2).getCreatedDate())));
        }
    };
    
    public static Comparator userNameComparator = new Comparator()
    {
        public int compare(Object object1, Object object2) 
        {
        
            String name1 = ((ITCacheArrayEntry)object1).m_userName;
            String name2 = ((ITCacheArrayEntry)object2).m_userName;
            
            return name1.toUpperCase().compareTo(name2.toUpperCase());
        }
    };
    
    
    public static Comparator chatTextComparator = new Comparator()
    {
        public int compare(Object object1, Object object2) 
        {
        
            StringBuffer  text1 = ((ITCacheArrayEntry)object1).m_chatText;
            StringBuffer  text2 = ((ITCacheArrayEntry)object2).m_chatText;
            
            // Compares the whole raw buffer, markup included, unlike compareByChatText, which
            // looks only inside the imtext tags.
            return text1.toString().compareTo(text2.toString());
        }
    };

	public String getUserId() {
		return m_userId;
	}

	public void setUserId(String userId) {
		this.m_userId = userId;
	}
    
}
