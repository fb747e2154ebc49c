package sydavex;

/**
 * Pairs a request type and identifier with the chat entry and the cache it applies to. All fields
 * are set only in the constructor.
 */
public class ITDatabaseRequest
{
    // Declare this class's name which is used inside all the log statements
    private Log4JWrapper logger = null;
    private static final String className = ITDatabaseRequest.class.getName();
    
    
    protected String m_requestType =null;
    protected int m_identifier;
    ManageCacheArray m_cachedHistory = null;
    protected ITChatEntry m_chatEntry = null;
    
    public ITDatabaseRequest( String requestType,  int identifier,
                              ITChatEntry chatEntry, ManageCacheArray cachedHistory, Log4JWrapper log4J)
    {
        
        // The logger is assigned first because the debug writes below depend on it.
        logger = log4J;
        // Log information to debug file
        logger.writeToDebugFile(0, "Debug    ", className, "Entering constructor ITDatabaseRequest.");
        
        m_requestType = requestType;
        m_identifier = identifier;
        m_chatEntry = chatEntry;
        m_cachedHistory = cachedHistory;
        
       // Log information to debug file
        logger.writeToDebugFile(0, "Debug    ", className, "Exiting constructor ITDatabaseRequest.");
    }  
}
