/*
 * Holds the configuration of a server that watches places and writes to a database: a constructor
 * sets defaults, loadFromFile fills the fields from a Java properties file, and getters and
 * setters serve the rest of the program. loadFromFile clears and reloads the shared Properties
 * object and runs validateProperties to reject missing required keys, non-numeric or out-of-range
 * numbers and thread minimums above their maximums. It then copies each key into its field,
 * applying defaults, trimming, stripQuotas and environment-variable overrides for the watcher and
 * database credentials. A successful load prints every setting to standard output with passwords
 * redacted, and dumpAppParametersToLog writes the same set to a logger's debug file. Use the
 * one-argument constructor before calling loadFromFile, because loading writes through the stored
 * logger.
 */
package sydavex;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

	//< This class manages and loads application parameters
	
public class ITAppParameters {

	private String m_SametimeServerName;
	/**
	 * Neither constructor assigns this, so it stays at Java's default of 0 until loadFromFile or
	 * setSametimeServerPort sets it.
	 */
	private int    m_SametimeServerPort;
	private String m_NotesDBName;
	private String m_NotesUserName;
	private String m_NotesServerName;
	private int    m_monitorPlaceFlag;
	private String m_NotesPassword;	
	/**
	 * Holds the key/value pairs of the last file read, shared by loadFromFile (which clears it
	 * first) and getLog4jXMLConfigFilePath (which does not).
	 */
	private Properties m_properties;	
	/**
	 * Null when the no-argument constructor is used; loadFromFile dereferences it on its first
	 * step.
	 */
	private Log4JWrapper logger;
	/**
	 * Milliseconds, matching the comment in loadFromFile; every fallback path stores 60000, one
	 * minute.
	 */
	private long m_placePollingInterval;
	private String m_placeWatcherName;   
	/**
	 * Derived in loadFromFile from the full watcher name by cutting the CN= prefix and anything
	 * from the first slash or comma onward.
	 */
	private String m_shortPlaceWatcherName ;                
	private String m_ClientID;
	private String m_placeWatcherPassword; 
	private long   m_managerThreadPoolPollInterval;
	private String m_cachePurgeTime;
	private int    m_minArchiveThreads;
	private int    m_maxArchiveThreads;
	private int    m_minRetrieveThreads;
	private int    m_maxRetrieveThreads;
	/**
	 * Only the constructors assign this (72); no setter exists and loadFromFile does not read it.
	 */
	private long   m_hoursLimitForArchivedChats;
	private boolean m_createDebugLog;
	private boolean m_createExceptionLog;
	private boolean m_createInformationLog;
	private boolean m_createErrorLog;
	private boolean m_consoleOutputTurnedOn;
	private boolean m_pollForNewPlaces;	
	private boolean m_synchronizeSendData;
	private boolean m_disableAllDbWrites;
	private boolean m_useInLineRetrieveMonitor;
	private boolean m_enableTimeSyncWait;
	/**
	 * Fully qualified class name, passed as the source tag on every logger call in this class.
	 */
	private static final String className = ITAppParameters.class.getName();
	private long m_agentExitPlacesIntervalSeconds;
	private String m_agentExitPlaceStartTime;
	private String m_agentExitPlaceEndTime;
	private String m_placeLoggerPrefix;
	private int m_placeWatcherServerLoggingPriority;
	private int m_priorityAttributeKey;
	private int m_logDebugLevel;  
	/**
	 * True when ITPLACELOGGERPREFIXAVAILABLE is absent or Y; when false, loadFromFile replaces
	 * m_placeLoggerPrefix with the full watcher name.
	 */
	private boolean m_isPlaceLoggerPrefixAvailable;	
	private boolean m_enableAlerts;
	private String  m_alertAgentURL; 
	private String  m_alertKeywordDelim; 

	/**
	 * Sets the same defaults as the logger constructor but leaves logger null, so an instance
	 * built this way suits setter-driven use; loadFromFile needs the other constructor.
	 */
	public ITAppParameters() {
	    this.m_SametimeServerName = null;
	    this.m_NotesDBName = null;
	    this.m_NotesUserName = null;
	    this.m_NotesServerName = null;
	    this.m_monitorPlaceFlag = 1;
	    this.m_NotesPassword = null;
	    // 1 * 60 * 1000 is 60000, one minute in milliseconds, the same fallback the interval
	    // setters and loadFromFile use.
	    this.m_placePollingInterval = 1 * 60 * 1000;
	    this.m_managerThreadPoolPollInterval = 1 * 60 * 1000;
	    this.m_cachePurgeTime = "22:59";
	    this.m_minArchiveThreads = 1;
	    this.m_maxArchiveThreads = 5;
	    this.m_minRetrieveThreads = 1;
	    this.m_maxRetrieveThreads = 5;
	    this.m_hoursLimitForArchivedChats = 72;
	    this.m_createDebugLog = false;
	    this.m_createExceptionLog = false;
	    this.m_createInformationLog = false;
	    this.m_createErrorLog = false;
	    this.m_consoleOutputTurnedOn = false;
	    this.m_pollForNewPlaces = false;
	    this.m_synchronizeSendData = false;
	    this.m_disableAllDbWrites = false;
	    this.m_useInLineRetrieveMonitor = false;
	    this.m_enableTimeSyncWait = false;
	    // Also 60000, the same value loadFromFile falls back to when
	    // AgentExitPlacesIntervalSeconds is absent.
	    this.m_agentExitPlacesIntervalSeconds = 1 * 60 * 1000;
	    this.m_agentExitPlaceStartTime = "00:59";
	    this.m_agentExitPlaceEndTime =  "01:59";
	    this.m_placeLoggerPrefix = null;
	    this.m_placeWatcherName = null;
	    this.m_shortPlaceWatcherName = null;
	    this.m_ClientID = null;
	    this.m_placeWatcherPassword = null;
	    // Both priorities start at -1; loadFromFile replaces the server priority with the file
	    // value or 1, while m_priorityAttributeKey changes only through its setter.
	    this.m_placeWatcherServerLoggingPriority = -1;
	    this.m_priorityAttributeKey = -1;
	    this.m_logDebugLevel = 0;
	    this.m_isPlaceLoggerPrefixAvailable = false;
	    this.m_enableAlerts = false;
	    this.m_alertAgentURL = null;  
	    this.m_alertKeywordDelim = null; 
	    m_properties = new Properties();
	}

	//Constructor
	public ITAppParameters(Log4JWrapper logger) {
	    this.m_SametimeServerName = null;
	    this.m_NotesDBName = null;
	    this.m_NotesUserName = null;
	    this.m_NotesServerName = null;
	    this.m_monitorPlaceFlag = 1;
	    this.m_NotesPassword = null;
	    this.m_placePollingInterval = 1 * 60 * 1000;
	    this.m_placeLoggerPrefix = null;
	    this.m_managerThreadPoolPollInterval = 1 * 60 * 1000;
	    this.m_cachePurgeTime = "22:59";
	    this.m_minArchiveThreads = 1;
	    this.m_maxArchiveThreads = 5;
	    this.m_minRetrieveThreads = 1;
	    this.m_maxRetrieveThreads = 5;
	    this.m_hoursLimitForArchivedChats = 72;
	    this.m_agentExitPlacesIntervalSeconds = 1*60*1000;
	    this.m_agentExitPlaceStartTime = "00:59";
	    this.m_agentExitPlaceEndTime = "01:59";
	    this.m_createDebugLog = false;
	    this.m_createExceptionLog = false;
	    this.m_createInformationLog = false;
	    this.m_createErrorLog = false;
	    this.m_consoleOutputTurnedOn  = false;
	    this.m_pollForNewPlaces = false;
	    this.m_synchronizeSendData = false;
	    this.m_disableAllDbWrites =  false;
	    this.m_useInLineRetrieveMonitor = false;
	    this.m_enableTimeSyncWait = false;
	    this.logger = logger;
	    this.m_placeWatcherServerLoggingPriority = -1;
	    this.m_priorityAttributeKey = -1;
	    this.m_logDebugLevel = 0;
	    this.m_isPlaceLoggerPrefixAvailable = false;	
	    this.m_enableAlerts = false;
	    this.m_alertAgentURL = null;  
	    this.m_alertKeywordDelim = null; 
	    m_properties = new Properties();
	}
	// Setter/Getter methods
	public void setPlaceWatcherName(String tmpPlaceWatcherName){
	   m_placeWatcherName = tmpPlaceWatcherName;
	}
	
	public String getPlaceWatcherName(){
		   return m_placeWatcherName ;
	}
	
	public String getShortPlaceWatcherName()
    {
        return m_shortPlaceWatcherName;
    }

	public String getPlaceWatcherPassword()
    {
        return m_placeWatcherPassword;
    }

    public void setITPlaceWatcherPassword(String tempPW)
    {
        m_placeWatcherPassword = tempPW;
    }
    
    public boolean getConsoleOutputTurnedOn(){
    	return m_consoleOutputTurnedOn;
    }

    public void setConsoleOutputTurnedOn(boolean aBoolean){
    	m_consoleOutputTurnedOn = aBoolean;
    }

    public String getSametimeServerName() {
		return m_SametimeServerName;
	}

	public void setSametimeServerName(String serverName) {
		this.m_SametimeServerName = serverName;
	}

	public int getSametimeServerPort() {
		return m_SametimeServerPort;
	}

	public void setSametimeServerPort(int serverPort) {
		this.m_SametimeServerPort = serverPort;
	}	
	
	public String getNotesDBName() {
		return m_NotesDBName;
	}

	public void setNotesDBName(String notesDBName) {
		this.m_NotesDBName = notesDBName;
	}
	
	public void setNotesServerName(String serverName) {
		this.m_NotesServerName = serverName;
	}
	
	public String getNotesServerName() {
		return m_NotesServerName;
	}

	public String getNotesPassword() {
		return m_NotesPassword;
	}

	public void setNotesPassword(String password) {
		this.m_NotesPassword = password;
	}
	
	public String getNotesUserName() {
		return m_NotesUserName;
	}

	public void setNotesUserName(String userName) {
		this.m_NotesUserName = userName;
	}

	public int getMonitorPlaceFlag() {
		return m_monitorPlaceFlag;
	}

	public void setMonitorPlaceFlag(int monitorPlaceFlag) {
		this.m_monitorPlaceFlag = monitorPlaceFlag;
	}
	
	public long getPlaceManagerPollingInterval() {
		return m_placePollingInterval;
	}


	/**
	 * Keeps a positive value and replaces zero or a negative one with 60000, e.g.
	 * setPlaceManagerPollingInterval(-5) stores 60000; it returns true in every case, so the
	 * result carries no information.
	 */
	public boolean setPlaceManagerPollingInterval(long pi) {
		if (pi > 0) {
		   m_placePollingInterval = pi;
		}
		else {
		    m_placePollingInterval = 1 * 60 * 1000;
		}
		return true;
	}
	

	public long getManageThreadPoolPollingInterval() {
		return m_managerThreadPoolPollInterval;
	}
	
	
	/**
	 * Same rule as the place polling setter: 0 or less becomes 60000 ms, and the result is always
	 * true.
	 */
	public boolean setManageThreadPoolPollingInterval(long tpi) {
		if (tpi > 0) {
			m_managerThreadPoolPollInterval = tpi;
		}
		else {
			m_managerThreadPoolPollInterval = 1 * 60 * 1000;
		}
		return true;
	}
		
	
	public boolean getPollForNewPlaces() {
		return m_pollForNewPlaces;
	}
	

	public void setPollForNewPlaces(boolean tempPollForNewPlaces) {
		m_pollForNewPlaces = tempPollForNewPlaces;
	}

	
	public boolean getSynchronizeSendData() {
		return m_synchronizeSendData;
	}
	

	public void setSynchronizeSendData(boolean tempSynchronizeSendData) {
		m_synchronizeSendData = tempSynchronizeSendData;
	}

	
	public boolean getDisableAllDbWrites() {
		return m_disableAllDbWrites;
	}
	

	public void setDisableAllDbWrites(boolean tempDisableAllDbWrites) {
		m_disableAllDbWrites = tempDisableAllDbWrites;
	}
	

	public boolean getUseInLineRetrieveMonitor() {
		return m_useInLineRetrieveMonitor;
	}


	public void setUseInLineRetrieveMonitor(boolean tempUseInLineRetrieveMonitor) {
		m_useInLineRetrieveMonitor = tempUseInLineRetrieveMonitor;
	}

	public boolean getEnableTimeSyncWait() {
		return m_enableTimeSyncWait;
	}

	
	public void setEnableTimeSyncWait(boolean tempEnableTimeSyncWait) {
		m_enableTimeSyncWait = tempEnableTimeSyncWait;
	}

	/**
	 * Returns 72, the constructor value, since nothing else in this class writes the field.
	 */
	public long getHoursLimitForArchiving() {
		return m_hoursLimitForArchivedChats;
	}		


	/**
	 * After a load without ITSERVER_CACHEPURGETIME this is null rather than the constructor's
	 * "22:59".
	 */
	public String getCachePurgeTime() {
		return m_cachePurgeTime;
	}
	
	
	public void setCachePurgeTime(String time) {
		this.m_cachePurgeTime = time;
	}

	
	public int getMinArchiveThreads() {
		return m_minArchiveThreads;
	}
	

	/**
	 * None of the thread-count setters checks min against max; only loadFromFile, through
	 * validateProperties, enforces min <= max.
	 */
	public void setMinArchiveThreads(int tmpMinArchiveThreads) {	
		this.m_minArchiveThreads = tmpMinArchiveThreads;	
	}
	
	
	public int getMaxArchiveThreads() {
		return m_maxArchiveThreads;
	}
	
	
	public void setMaxArchiveThreads(int tmpMaxArchiveThreads) {	
		this.m_maxArchiveThreads = tmpMaxArchiveThreads;	
	}
    	
	public int getMinRetrieveThreads() {
		return m_minRetrieveThreads;
	}
	

	public void setMinRetrieveThreads(int tmpMinRetrieveThreads) {	
		this.m_minRetrieveThreads = tmpMinRetrieveThreads;	
	}
	
	
	public int getMaxRetrieveThreads() {
		return m_maxRetrieveThreads;
	}
	
	
	public void setMaxRetrieveThreads(int tmpMaxRetrieveThreads) {	
		this.m_maxRetrieveThreads = tmpMaxRetrieveThreads;	
	}
 
	public boolean getCreateDebug() {
		return m_createDebugLog;
	}
	
	
	public void setCreateDebug(boolean tmpCreateDebug) {
		m_createDebugLog = tmpCreateDebug;	
	}
	public boolean getCreateException() {
		return m_createExceptionLog;
	}
	
	
	public void setCreateException(boolean tmpCreateException) {
		m_createExceptionLog = tmpCreateException;	
	}
	public boolean getCreateInformation() {
		return m_createInformationLog;
	}
	
	
	public void setCreateInformation(boolean tmpCreateInformation) {
		m_createInformationLog = tmpCreateInformation;	
	}

	public boolean getCreateError() {
		return m_createErrorLog;
	}
	
	
	public void setCreateError(boolean tmpCreateError) {
		m_createErrorLog = tmpCreateError;	
	}
	
	
	public long getAgentExitPlacesIntervalSeconds() {
		return m_agentExitPlacesIntervalSeconds;
	}
	
	
	/**
	 * Stores any value, including zero or negatives, unlike the polling-interval setters, which
	 * fall back to 60000.
	 */
	public void setAgentExitPlacesIntervalSeconds(long tempAgentExitPlacesIntervalSeconds) {
		m_agentExitPlacesIntervalSeconds = tempAgentExitPlacesIntervalSeconds;
	}

	
	/**
	 * Null after a load whose file lacks AgentExitPlacesEndTime, because loadFromFile assigns the
	 * raw property.
	 */
	public String getAgentExitPlaceEndTime() {
		return m_agentExitPlaceEndTime;
	}
	
	
	public void setAgentExitPlaceEndTime(String tempAgentExitPlaceEndTime) {
		m_agentExitPlaceEndTime = tempAgentExitPlaceEndTime;
	}	

	
	/**
	 * Null after a load whose file lacks AgentExitPlacesStartTime, for the same reason as the end
	 * time.
	 */
	public String getAgentExitPlaceStartTime() {
		return m_agentExitPlaceStartTime;
	}
	
	
	public void setAgentExitPlaceStartTime(String tempAgentExitPlaceStartTime) {
		m_agentExitPlaceStartTime = tempAgentExitPlaceStartTime;
	}


	public int getPlaceWatcherServerLoggingPriority() {
		return m_placeWatcherServerLoggingPriority;
	}
	
	
	public void setPlaceWatcherServerLoggingPriority(int tempPlaceWatcherServerLoggingPriority) {
		m_placeWatcherServerLoggingPriority = tempPlaceWatcherServerLoggingPriority;
	}
	
	
	public int getPriorityAttributeKey() {
		return m_priorityAttributeKey;
	}
	
	
	public void setPriorityAttributeKey(int tempPriorityAttributeKey) {
		m_priorityAttributeKey = tempPriorityAttributeKey;
	}
	
	public boolean getEnableAlerts() {
		return m_enableAlerts;
	}
	
	public void setEnableAlerts(boolean tempEnableAlerts){
		m_enableAlerts = tempEnableAlerts;
	}
	
	public String getAlertAgentURL(){
		return m_alertAgentURL;
	}
	
	public void setAlertAgentURL(String tempAlertAgentURL){
		m_alertAgentURL = tempAlertAgentURL; 
	}


	public String getAlertKeywordDelim(){
		return m_alertKeywordDelim;
	}
	
	
	public void setAlertKeywordDelim(String tempAlertKeywordDelim){
		m_alertKeywordDelim = tempAlertKeywordDelim;
	}
	

    /**
     * Runs inside loadFromFile's try block after the file is read and before any field is touched,
     * so a rejected file leaves every field as it was; each failure is an IllegalArgumentException
     * whose message loadFromFile logs.
     */
    private void validateProperties() {
        // Values are checked raw, so a key that is present but holds only whitespace fails just
        // like a missing one.
        requireSetting("NOTES_DBNAME", m_properties.getProperty("NOTES_DBNAME"));
        requireSetting("SAMETIME_SERVERNAME", m_properties.getProperty("SAMETIME_SERVERNAME"));

        // Mirrors loadFromFile's rule: a non-empty ITS_SAMETIME_USER wins, otherwise the file
        // value is used; quotes are stripped before the check, so a value of two bare quotes
        // reduces to "" and fails. This also ensures m_placeWatcherName is non-null when
        // loadFromFile reaches its short-name step.
        String sametimeUser = System.getenv("ITS_SAMETIME_USER");
        if (sametimeUser == null || sametimeUser.isEmpty()) {
            sametimeUser = m_properties.getProperty("ITPLACEWATCHERNAME");
        }
        requireSetting("ITPLACEWATCHERNAME", stripQuotas(sametimeUser));

        // The full int range only checks that the value parses as an int, which loadFromFile
        // relies on when it calls Integer.valueOf.
        validateNumber("ITPLACEWATCHERSERVERPRIORITY", Integer.MIN_VALUE, Integer.MAX_VALUE);
        validateNumber("SAMETIME_PORT", 1, 65535);
        // Both spellings of the monitor flag are checked because loadFromFile reads whichever is
        // present.
        validateNumber("ITSERVER_MONITORPLACETYEPFLAG", 0, Integer.MAX_VALUE);
        validateNumber("ITSERVER_MONITORPLACETYPEFLAG", 0, Integer.MAX_VALUE);
        validateNumber("IT_PLACEMANAGERTHREADINTERVAL", 1, Long.MAX_VALUE);
        // The second key has a trailing space; loadFromFile falls back to it, and validateNumber
        // trims the name in its error message.
        validateNumber("ITSERVER_MANAGETHREADPOLLINTERVAL", 1, Long.MAX_VALUE);
        validateNumber("ITSERVER_MANAGETHREADPOLLINTERVAL ", 1, Long.MAX_VALUE);
        validateNumber("AgentExitPlacesIntervalSeconds", 1, Long.MAX_VALUE);
        // Minimums may be 0 but maximums must be at least 1; the Integer.MAX_VALUE bound keeps the
        // later int parses from overflowing.
        validateNumber("ITSERVER_MINARCHIVETHREADS", 0, Integer.MAX_VALUE);
        validateNumber("ITSERVER_MAXARCHIVETHREADS", 1, Integer.MAX_VALUE);
        validateNumber("ITSERVER_MINRETRIEVETHREADS", 0, Integer.MAX_VALUE);
        validateNumber("ITSERVER_MAXRETRIEVETHREADS", 1, Integer.MAX_VALUE);
        validateNumber("LOG_DEBUG_LEVEL", 0, 10);

        // Uses the loader's own defaults of 1 and 3, so ITSERVER_MINARCHIVETHREADS=4 with no
        // maximum compares 4 with 3 and throws; parseInt cannot fail here because validateNumber
        // has already bounded every present value to the int range.
        int minArchive = Integer.parseInt(m_properties.getProperty("ITSERVER_MINARCHIVETHREADS", "1").trim());
        int maxArchive = Integer.parseInt(m_properties.getProperty("ITSERVER_MAXARCHIVETHREADS", "3").trim());
        if (minArchive > maxArchive) {
            throw new IllegalArgumentException("ITSERVER_MINARCHIVETHREADS must not exceed ITSERVER_MAXARCHIVETHREADS.");
        }
        int minRetrieve = Integer.parseInt(m_properties.getProperty("ITSERVER_MINRETRIEVETHREADS", "1").trim());
        int maxRetrieve = Integer.parseInt(m_properties.getProperty("ITSERVER_MAXRETRIEVETHREADS", "3").trim());
        if (minRetrieve > maxRetrieve) {
            throw new IllegalArgumentException("ITSERVER_MINRETRIEVETHREADS must not exceed ITSERVER_MAXRETRIEVETHREADS.");
        }
    }

    /**
     * Rejects null and whitespace-only values with "<name> is required.".
     */
    private static void requireSetting(String name, String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required.");
        }
    }

    /**
     * An absent key passes so the loader can apply its default; a present one must parse as a
     * whole number after trimming and lie within the inclusive bounds. For example,
     * SAMETIME_PORT=70000, SAMETIME_PORT=1.5 and SAMETIME_PORT=abc all throw.
     */
    private void validateNumber(String name, long minInclusive, long maxInclusive) {
        String value = m_properties.getProperty(name);
        if (value == null) {
            return;
        }
        try {
            long parsed = Long.parseLong(value.trim());
            if (parsed >= minInclusive && parsed <= maxInclusive) {
                return;
            }
        } catch (NumberFormatException ignored) {
            // falls through to the validation error below
        }
        // Reached for both unparsable and out-of-range values, e.g. "SAMETIME_PORT must be an
        // integer between 1 and 65535."
        throw new IllegalArgumentException(name.trim() + " must be an integer between " + minInclusive + " and " + maxInclusive + ".");
    }

	/**
	 * Returns false when the file cannot be read or fails validation, in which case the fields
	 * keep their earlier values; otherwise it copies every setting into its field, prints a
	 * summary and returns true.
	 */
	public boolean loadFromFile(String _strParametersFile) {	
	    
	    String strSameTimeUser;
	    String strSameTimePass;
	    String cnStr = "CN=";
	    String cStr = "/";
	    String cnEndStr = ",";
	    int cnIndex = -1, cIndex = -1, cnEndIndex = -1;
	    	    
		String propVal =null;
		String placeWatcherServerLoggingPriorityStr = null;
        String sametimePortStr = null;
		// try-with-resources closes the stream before any field is assigned; everything after the
		// try reads the in-memory m_properties.
		try (FileInputStream fis = new FileInputStream(_strParametersFile)) {

			logger.writeToDebugFile(0, "Info     ", className,
					"loading properties file.");
			// Clearing first keeps keys from a previous load out of this one.
			m_properties.clear();
			m_properties.load(fis);
			validateProperties();
		}
		catch (IllegalArgumentException ex) {
		    logger.setErrorLogFlag(true);
		    logger.writeToErrorFile(10, "Error", className,
				"Invalid ITS configuration: " + ex.getMessage());
			return false;	
		}
		catch (IOException ex) {
			logger.writeToExceptionFile(ex, 10, "Fatal", className,
				"Could not load properties from " + _strParametersFile + " " + ex.getMessage());
			return false;
		}

        //Place Logging priority for this place manager
        Integer intVal;
        // Defaults to "1" when absent; Integer.valueOf cannot fail because validateProperties
        // already checked that a present value fits an int.
        propVal = m_properties.getProperty("ITPLACEWATCHERSERVERPRIORITY");
        if (null != propVal) {
           placeWatcherServerLoggingPriorityStr = propVal;
        }
        else
        {
            placeWatcherServerLoggingPriorityStr = "1";
        }
        // store config.             
        intVal = Integer.valueOf(placeWatcherServerLoggingPriorityStr.trim());
        m_placeWatcherServerLoggingPriority = intVal.intValue();

		// Not a required key, so the server name may stay null; only non-null values are trimmed.
		m_NotesServerName  = m_properties.getProperty("NOTES_SERVERNNAME");
		if (m_NotesServerName != null ) {
		   m_NotesServerName  = m_NotesServerName.trim();
		}
		m_NotesDBName      = m_properties.getProperty("NOTES_DBNAME");
		if (m_NotesDBName != null ) {
		   m_NotesDBName = m_NotesDBName.trim();		
		}
		m_SametimeServerName = m_properties.getProperty("SAMETIME_SERVERNAME");
		if (m_SametimeServerName != null ) {
		   m_SametimeServerName = m_SametimeServerName.trim();
		}
		
		// Falls back to port 1533 when absent; a present value has already been checked to be in
		// 1..65535.
		sametimePortStr = m_properties.getProperty("SAMETIME_PORT");
        if (null != sametimePortStr) {
           m_SametimeServerPort = Integer.valueOf(sametimePortStr.trim());
        }
        else {
           m_SametimeServerPort = 1533;            
        }
	
		// check for overwrite from env vars
        m_NotesPassword    = m_properties.getProperty("NOTES_PASSWORD"); 
        strSameTimePass = System.getenv("ITS_NOTES_ID_PASSWORD");
        if (strSameTimePass != null)
            m_NotesPassword = strSameTimePass;            
        
        if( m_SametimeServerName != null ) {
           m_SametimeServerName = m_SametimeServerName.trim();		
    	}
        m_NotesUserName   = m_properties.getProperty("NOTES_USERNAME");
        
    	if( m_NotesUserName != null ) {
    		   m_NotesUserName = m_NotesUserName.trim();		
    	}
 
    	// A set ITS_SAMETIME_PASSWORD is used exactly as given.
    	m_placeWatcherPassword    = m_properties.getProperty("ITPLACEWATCHERPASSWORD");
    	strSameTimePass = System.getenv("ITS_SAMETIME_PASSWORD");
    	if (strSameTimePass != null) {        
    	    m_placeWatcherPassword = strSameTimePass;
    	}

        // strSameTimePass still holds the environment value, so quote stripping and trimming apply
        // only to a password that came from the file.
        if (strSameTimePass == null) {
           m_placeWatcherPassword = stripQuotas(m_placeWatcherPassword);
        
           if( m_placeWatcherPassword != null ) {
               m_placeWatcherPassword = m_placeWatcherPassword.trim();
           }
        }
        
        // Unlike the passwords, ITS_SAMETIME_USER overrides only when non-empty, matching
        // validateProperties.
        m_placeWatcherName = m_properties.getProperty("ITPLACEWATCHERNAME");
        strSameTimeUser = System.getenv("ITS_SAMETIME_USER");
        if ((strSameTimeUser != null) && (strSameTimeUser.length() > 0)) {
            m_placeWatcherName = strSameTimeUser;
        }
        // strip quotas
        m_placeWatcherName = stripQuotas(m_placeWatcherName);
     
        m_ClientID         = m_properties.getProperty("ITCLIENTID");
        if( m_placeWatcherName != null ) {
           m_placeWatcherName = m_placeWatcherName.trim();
        }
       
        // Starts as the full name, so a name with no CN= prefix, slash or comma is used unchanged.
        m_shortPlaceWatcherName  = m_placeWatcherName;
        
        // Safe to dereference because validation required a non-blank watcher name. The prefix
        // test ignores case, e.g. "cn=Watcher/OU=Ops/O=Example" drops "cn=" to leave
        // "Watcher/OU=Ops/O=Example".
        if (m_placeWatcherName.toUpperCase().startsWith(cnStr)) {
            cnIndex = m_placeWatcherName.toUpperCase().indexOf(cnStr);
            
            if (cnIndex != -1) {
                m_shortPlaceWatcherName = m_placeWatcherName.substring(cnIndex + cnStr.length());
            }
            // A slash cut takes priority over a comma: "Watcher/OU=Ops" gives "Watcher", and only
            // when no slash exists does "Watcher,OU=Ops" cut at the comma to "Watcher".
            cIndex  = m_shortPlaceWatcherName.indexOf(cStr);
            
            if (cIndex != -1) {
               m_shortPlaceWatcherName = m_shortPlaceWatcherName.substring(0, cIndex);
            }
            else {
               cnEndIndex = m_shortPlaceWatcherName.indexOf(cnEndStr);
               if(cnEndIndex != -1) {
                  m_shortPlaceWatcherName = m_shortPlaceWatcherName.substring(0, cnEndIndex); 
               }
            }
        }
        else {
            // Without a CN= prefix the same cuts apply to the whole name, e.g. "Watcher/Ops" gives
            // "Watcher" and "Watcher,Ops" gives "Watcher".
            cIndex  = m_placeWatcherName.indexOf(cStr);
            
            if (cIndex != -1){
            	m_shortPlaceWatcherName = m_placeWatcherName.substring(0, cIndex);
            }
            else {
               cnEndIndex = m_shortPlaceWatcherName.indexOf(cnEndStr);
               if(cnEndIndex != -1) {
                  m_shortPlaceWatcherName = m_shortPlaceWatcherName.substring(0, cnEndIndex); 
               }
            }             
        }        
        
        // Quotes are stripped first; an absent key gets "PlaceLogger", a present one is trimmed.
        m_placeLoggerPrefix = m_properties.getProperty("ITPLACELOGGERPREFIX");
        
        m_placeLoggerPrefix = stripQuotas(m_placeLoggerPrefix);
                
        if (m_placeLoggerPrefix == null) {
            m_placeLoggerPrefix = "PlaceLogger";
        }
        else {
            if( m_placeLoggerPrefix != null ) {
               m_placeLoggerPrefix = m_placeLoggerPrefix.trim();
            }
        }
        
        // Absent means "Y"; the comparison is untrimmed and case-insensitive, so only "Y" or "y"
        // turn it on and "Y " turns it off.
        propVal = m_properties.getProperty("ITPLACELOGGERPREFIXAVAILABLE");
        
        if (propVal == null) {
           propVal = "Y";
        }
        
        if (propVal.toUpperCase().compareTo("Y") == 0 ) {
           m_isPlaceLoggerPrefixAvailable = true;
        }else {
           m_isPlaceLoggerPrefixAvailable = false;
           // With the prefix turned off, the full watcher name (not the short one) becomes the
           // prefix.
           m_placeLoggerPrefix = m_placeWatcherName;
        }
            
        // Diagnostic output only: prints the short name when it does not begin with the prefix,
        // and changes no field.
        if (!m_shortPlaceWatcherName.startsWith(m_placeLoggerPrefix)) {
           System.out.println("	ShortPlaceName = " + m_shortPlaceWatcherName);
        }
	                 
		// Only the exact text "true", in any case and without surrounding spaces, turns console
		// output on; loadFromFile only ever sets it to true, so an earlier true survives a reload
		// that omits the key.
		propVal = m_properties.getProperty("CONSOLEOUTPUTTURNEDON");

		if( propVal == null ) {
			propVal = "";
		}
		  
		if (propVal.toLowerCase().compareTo("true") == 0) {
			m_consoleOutputTurnedOn = true;
		}


        //Monitor place flag may be configured as ITSERVER_MONITORPLACETYEPFLAG
		// If both spellings are present, this one takes precedence.
		propVal = m_properties.getProperty("ITSERVER_MONITORPLACETYEPFLAG");
		// Safe to convert because both spellings were range-checked in validateProperties.
		if (null != propVal) {
           m_monitorPlaceFlag = Integer.valueOf(propVal.trim());
        }
		else
		{
			//or as ITSERVER_MONITORPLACETYPEFLAG; both spellings are accepted
            propVal = m_properties.getProperty("ITSERVER_MONITORPLACETYPEFLAG");
            if (null != propVal) {
               m_monitorPlaceFlag = Integer.valueOf(propVal.trim());
            }
		}
        
        //Get the the Place Configuration parameters

        //Place Manager polling interval in miliseconds
        propVal = m_properties.getProperty("IT_PLACEMANAGERTHREADINTERVAL");
        // A present value is a validated positive long; an absent one resets to 60000 ms.
        if (null != propVal)
        {
            m_placePollingInterval = Long.valueOf(propVal.trim());
        }
        else
        {
            m_placePollingInterval = 1 * 60 * 1000;
        }
        
        //get m_managerThreadPoolPollInterval
        propVal = m_properties.getProperty("ITSERVER_MANAGETHREADPOLLINTERVAL");
        // An absent key returns null, so the trailing-space form is tried only when the plain key
        // is missing.
        if(propVal == null) {
        	//take care of the trailing blank problem
        	propVal = m_properties.getProperty("ITSERVER_MANAGETHREADPOLLINTERVAL ");
        }
        if (null != propVal) {
        	m_managerThreadPoolPollInterval = Long.valueOf(propVal.trim());
        }
        else {
        	m_managerThreadPoolPollInterval = 1 * 60 * 1000;
        }
        
        //poll for new places, defaults to true
        propVal = m_properties.getProperty("POLLFORNEWPLACES");
        // Defaults to true when absent; a present value other than "true" leaves the field as it
        // was rather than setting false.
        if( propVal == null ) {
        	propVal = "true";
        }
        if (propVal.trim().toLowerCase().compareTo("true") == 0) {
        	m_pollForNewPlaces = true;
        } 
              
        propVal = m_properties.getProperty("SYNCHRONIZESENDDATA");
        // Absent resets to false and "true" sets true, while any other value leaves the previous
        // setting.
        if( propVal == null) {
        	m_synchronizeSendData = false;
        }  
        else  if (propVal.trim().toLowerCase().compareTo("true") == 0) {
        	m_synchronizeSendData = true;
        }
                
        propVal = m_properties.getProperty("DEBUG_DISABLEDBWRITES");
        // Reassigned on every load, so unlike the neighbouring flags it returns to false when the
        // key is removed; Boolean.parseBoolean accepts "true" in any case.
        m_disableAllDbWrites = (propVal != null) && Boolean.parseBoolean(propVal.trim());

        propVal= m_properties.getProperty("USEINLINERETRIEVEMONITOR");
        if( propVal == null) {
        	m_useInLineRetrieveMonitor = false;
        }  
        else  if (propVal.trim().toLowerCase().compareTo("true") == 0) {
        	m_useInLineRetrieveMonitor = true;
        }
        
        propVal= m_properties.getProperty("ENABLETIMESYNCHWAIT");
        if( propVal == null) {
        	m_enableTimeSyncWait = false;
        }  
        else  if (propVal.trim().toLowerCase().compareTo("true") == 0) {
        	m_enableTimeSyncWait = true;
        }
        

        //get m_cachePurgeTime
        // This overwrites the constructor default "22:59". An absent key yields null, which the
        // dumps report as "is null".
        m_cachePurgeTime = m_properties.getProperty("ITSERVER_CACHEPURGETIME");
      
        //get m_minArchiveThreads
        propVal = m_properties.getProperty("ITSERVER_MINARCHIVETHREADS");
        // Falls back to 1 for minimums and 3 for maximums, unlike the constructor's maximum of 5,
        // so after a load without these keys each maximum reads 3.
        if (null == propVal) {
        	propVal = "1";
        }
        m_minArchiveThreads = Integer.valueOf(propVal.trim());
        
        //get m_maxArchiveThreads
        propVal = m_properties.getProperty("ITSERVER_MAXARCHIVETHREADS");
        if (null == propVal) {
        	propVal = "3";
        }
        m_maxArchiveThreads = Integer.valueOf(propVal.trim());
        
        //get m_minRetrieveThreads
        propVal = m_properties.getProperty("ITSERVER_MINRETRIEVETHREADS");
        if (null == propVal) {
        	propVal = "1";
        }
        m_minRetrieveThreads = Integer.valueOf(propVal.trim());
        
        //get m_maxRetrieveThreads
        propVal = m_properties.getProperty("ITSERVER_MAXRETRIEVETHREADS");
        if (null == propVal) {
        	propVal = "3";
        }
        m_maxRetrieveThreads = Integer.valueOf(propVal.trim());
 
        // dbg log
        propVal = m_properties.getProperty("CREATEDEBUGLOG");
        // Each log flag follows the console-output rule: only "true" after trimming and
        // lower-casing switches it on, and loadFromFile only ever sets it to true.
        if( propVal == null ) {
        	propVal = "";
        }
        if (propVal.trim().toLowerCase().compareTo("true") == 0) {
        	m_createDebugLog = true;
        }

        // exception log
        propVal = m_properties.getProperty("CREATEEXCEPTIONLOG");
        if( propVal == null ) {
        	propVal = "";
        }
        if (propVal.trim().toLowerCase().compareTo("true") == 0) {
        	m_createExceptionLog = true;
        }
        
        // information log
        propVal = m_properties.getProperty("CREATEINFORMATIONLOG");
        if( propVal == null ) {
        	propVal = "";
        }
        if (propVal.trim().toLowerCase().compareTo("true") == 0) {
        	m_createInformationLog = true;
        }
        
        // create error 
        propVal = m_properties.getProperty("CREATEERRORLOG");
        if( propVal == null ) {
        	propVal = "";
        }
        if (propVal.trim().toLowerCase().compareTo("true") == 0) {
        	m_createErrorLog = true;
        }
        
        propVal = m_properties.getProperty("AgentExitPlacesIntervalSeconds");
        // A present value is a validated positive long; absent falls back to 60000, the
        // constructor value.
        if (null != propVal)
        {
            m_agentExitPlacesIntervalSeconds = Long.valueOf(propVal.trim());
        }
        else
        {
            m_agentExitPlacesIntervalSeconds = 1*60*1000;
        }
        
        propVal = m_properties.getProperty("AgentExitPlacesStartTime");
        // Assigned raw, so an absent key leaves null in place of the constructor's "00:59"; the
        // end time below works the same way.
        m_agentExitPlaceStartTime = propVal;
        
        propVal = m_properties.getProperty("AgentExitPlacesEndTime");
        m_agentExitPlaceEndTime = propVal;
        
        propVal = m_properties.getProperty("LOG_DEBUG_LEVEL");
        // Defaults to 0; a present value was limited to 0..10 by validation.
        if (null == propVal) {
        	propVal = "0";
        }
        m_logDebugLevel = Integer.valueOf(propVal.trim());
        
        propVal = m_properties.getProperty("ENABLEALERTS");
        // Defaults to "false"; only "true" switches alerts on, and loadFromFile only ever sets it
        // to true.
        if( propVal == null ) {
        	propVal = "false";
        }
        if (propVal.trim().toLowerCase().compareTo("true") == 0) {
        	m_enableAlerts = true;
        } 
        
        propVal = m_properties.getProperty("ALERTAGENTURL");
        // An absent key falls back to the local test URL and a comma delimiter; present values are
        // stored untrimmed.
        if (propVal == null) {
        	m_alertAgentURL = "localhost/AgentAlertTest.html";
        }
        else {
        	m_alertAgentURL = propVal;
        }
        
        propVal = m_properties.getProperty("ALERTKEYWORDDELIM");
        if (propVal == null) {
        	m_alertKeywordDelim = ",";
        }
        else {
        	m_alertKeywordDelim = propVal;
        }

		// Prints the loaded settings to standard output; both passwords appear only as [redacted].
		System.out.println("\n Reading properties file " + _strParametersFile);
		System.out.println("	NotesServerName = " + m_NotesServerName);
		System.out.println("	NotesDBName = " + m_NotesDBName);
		System.out.println("	SametimeServerName = " + m_SametimeServerName);
		System.out.println("	SametimeServerPort = " + m_SametimeServerPort);
		System.out.println("	MonitorPlaceFlag = "+m_monitorPlaceFlag);
		System.out.println("	NotesPassword = [redacted]");
		System.out.println("	NotesUserName = "+m_NotesUserName);
		
        System.out.println("	PlaceWatcherServerLoggingPriority = "+m_placeWatcherServerLoggingPriority);

		System.out.println("	PlacePollingInterval = "+m_placePollingInterval);
		System.out.println("	PollForNewPlaces = "+m_pollForNewPlaces);
        System.out.println("	SynchronizeSendDataFlag = "+m_synchronizeSendData);
        System.out.println("	DisableAllDbWritesDebugFlag = "+m_disableAllDbWrites);
        System.out.println("	UseInLineRetrieveMonitor = "+m_useInLineRetrieveMonitor);
        System.out.println("	EnableTimeSyncWait = "+m_enableTimeSyncWait);



		System.out.println("	CachePurgeTime = "+m_cachePurgeTime);
        System.out.println("	AgentExitPlacesIntervalSeconds = "+m_agentExitPlacesIntervalSeconds);
        System.out.println("	AgentExitPlaceStartTime = "+m_agentExitPlaceStartTime );
        System.out.println("	AgentExitPlaceEndTime = "+m_agentExitPlaceEndTime );

        System.out.println("	ConsoleOutputTurnedOn = " + m_consoleOutputTurnedOn);
        
	// Reports the prefix flag as TRUE or FALSE before the prefix that the flag may have replaced.
	if(m_isPlaceLoggerPrefixAvailable == true) {
        	System.out.println("	placeLoggerPrefixTurnedOn = TRUE");
	}
	else {
        	System.out.println("	placeLoggerPrefixTurnedOn = FALSE");
	}
        System.out.println("	PlaceLoggerPrefix = " + m_placeLoggerPrefix);
	
	System.out.println("	PlaceWatcherName     = " + m_placeWatcherName);
	System.out.println("	PlaceWatcherPassword = [redacted]");
	System.out.println("	PlaceWatcherShortName = " + m_shortPlaceWatcherName);
	System.out.println("	ClientID   = " + m_ClientID);
	System.out.println("	LogDebugLevel = " + m_logDebugLevel);

	// Tests for null so a missing purge time prints as "is null".
	if (null == m_cachePurgeTime) {
		System.out.println("	CachePurgeTime = is null");
	}
	else {
		System.out.println("	VachePurgeTime = "+m_cachePurgeTime);
	}
	System.out.println("	MinArchiveThreads = "+m_minArchiveThreads);
	System.out.println("	MaxArchiveThreads = "+m_maxArchiveThreads);
	System.out.println("	MinRetrieveThreads = "+m_minRetrieveThreads);
	System.out.println("	MaxRetrieveThreads = "+m_maxRetrieveThreads);
	System.out.println("	HoursLimitForArchivedChats = "+m_hoursLimitForArchivedChats);
	System.out.println("	CreateDebugLog = "+m_createDebugLog);
	System.out.println("	CreateExceptionLog = "+m_createExceptionLog);
	System.out.println("	CreateInformationLog = "+m_createInformationLog);
	System.out.println("	CreateErrorLog = "+m_createErrorLog);
	System.out.println("	EnableAlerts = " + m_enableAlerts);
	System.out.println("	AlertAgentUrl = " + m_alertAgentURL); 
	System.out.println("	AlertKeywordDelim = " + m_alertKeywordDelim); 

	return true;	
	}


	/**
	 * Removes one leading and one trailing double quote if present; it does not trim. "\"abc\"",
	 * "\"abc" and "abc\"" all give abc, "\"a\"b\"" gives a"b, and a lone "\"" gives "". A null input
	 * returns null.
	 */
	public String stripQuotas(String strValue) {

	   int nIndex;
	   String strQuote = "\"";
	   
	   if (strValue == null) {
		 return strValue;
	   }
	   if ((strValue.length() > 1) && (strValue.startsWith(strQuote)) && (strValue.endsWith(strQuote))) {
		  // endsWith holds here, so lastIndexOf finds the final character, and substring(1,
		  // nIndex) drops both quotes.
		  nIndex = strValue.lastIndexOf(strQuote);
		  if (nIndex != -1) {
			  strValue = strValue.substring(1, nIndex); 
		  }
	   }
	   else if (strValue.startsWith(strQuote)){
		 if (strValue.lastIndexOf(strQuote) != -1) {
			strValue = strValue.substring(1); 
		 }
	   }
	   else if (strValue.endsWith(strQuote)) {
		  // Only a trailing quote: cutting at its index removes that one character.
		  nIndex = strValue.lastIndexOf(strQuote);
		  if (nIndex != -1) {
			 strValue = strValue.substring(0, nIndex); 
		  }
	   }
       
	   return strValue;
	}

	
	/**
	 * Writes to the logger passed in, not the stored one, each line at level 10, with both
	 * passwords redacted as on the console.
	 */
	public void dumpAppParametersToLog(Log4JWrapper logger) {		
		logger.writeToDebugFile(10, "Debug    ", className,
				"NotesServerName = " + m_NotesServerName);
		logger.writeToDebugFile(10, "Debug    ", className,
				"NotesDBName = " + m_NotesDBName);
		logger.writeToDebugFile(10, "Debug    ", className,
				"SametimeServerName = " + m_SametimeServerName);
		logger.writeToDebugFile(10, "Debug    ", className,
				"SametimeServerPort = " + m_SametimeServerPort);
		logger.writeToDebugFile(10, "Debug    ", className,
				"MonitorPlaceFlag = "+m_monitorPlaceFlag);
		logger.writeToDebugFile(10, "Debug    ", className,
				"NotesPassword = [redacted]");
		logger.writeToDebugFile(10, "Debug    ", className,
				"NotesUserName = "+m_NotesUserName);

        logger.writeToDebugFile(10, "Debug    ", className,
                "PlaceWatcherServerLoggingPriority = "+m_placeWatcherServerLoggingPriority);

		logger.writeToDebugFile(10, "Debug    ", className,
			    "PlacePollingInterval = "+ m_placePollingInterval);
		logger.writeToDebugFile(10, "Debug    ", className,
				"PollForNewPlaces = "+ m_pollForNewPlaces);
        logger.writeToDebugFile(10, "Debug    ", className,
                "SynchronizeSendDataFlag = "+ m_synchronizeSendData);
        logger.writeToDebugFile(10, "Debug    ", className,
                "DisableAllDbWritesDebugFlag = "+ m_disableAllDbWrites);
        logger.writeToDebugFile(10, "Debug    ", className,
                "UseInLineRetrieveMonitor = "+ m_useInLineRetrieveMonitor);
        logger.writeToDebugFile(10, "Debug    ", className,
                "EnableTimeSyncWait = "+ m_enableTimeSyncWait);
        logger.writeToDebugFile(10, "Debug    ", className,
                "CachePurgeTime = "+m_cachePurgeTime);
		logger.writeToDebugFile(10, "Debug    ", className,
				"AgentExitPlacesIntervalSeconds = "+m_agentExitPlacesIntervalSeconds);
        logger.writeToDebugFile(10, "Debug    ", className,
                "AgentExitPlaceStartTime = "+ m_agentExitPlaceStartTime);
        logger.writeToDebugFile(10, "Debug    ", className,
                "AgentExitPlaceEndTime = "+ m_agentExitPlaceEndTime);
        logger.writeToDebugFile(10, "Debug    ", className,
                "ConsoleOutputTurnedOn = " + m_consoleOutputTurnedOn);
		logger.writeToDebugFile(10, "Debug    ", className,
		        "PlaceLoggerPrefix = " + m_placeLoggerPrefix);

		logger.writeToDebugFile(10, "Debug    ", className,
			    "PlaceWatcherName     = " + m_placeWatcherName);
		logger.writeToDebugFile(10, "Debug    ", className,
		        "PlaceWatcherShortName     = " + m_shortPlaceWatcherName);
		logger.writeToDebugFile(10, "Debug    ", className,
		        "ClientID     = " + m_ClientID);
		logger.writeToDebugFile(10, "Debug    ", className,
			    "PlaceWatcherPassword = [redacted]");
		logger.writeToDebugFile(10, "Debug    ", className,
			    "LogDebugLevel = " + m_logDebugLevel);
		// Logs a null purge time as "is null" instead of concatenating null.
		if (null == m_cachePurgeTime) {
			logger.writeToDebugFile(10, "Debug    ", className,
					"CachePurgeTime = is null");
		}
		else {
			logger.writeToDebugFile(10, "Debug    ", className,
					"CachePurgeTime = "+m_cachePurgeTime);
		}
		logger.writeToDebugFile(10, "Debug    ", className,
				"MinArchiveThreads = "+m_minArchiveThreads);
		logger.writeToDebugFile(10, "Debug    ", className,
				"MaxArchiveThreads = "+m_maxArchiveThreads);
		logger.writeToDebugFile(10, "Debug    ", className,
				"MinRetrieveThreads = "+m_minRetrieveThreads);
		logger.writeToDebugFile(10, "Debug    ", className,
				"MaxRetrieveThreads = "+m_maxRetrieveThreads);
		logger.writeToDebugFile(10, "Debug    ", className,
				"HoursLimitForArchivedChats = "+m_hoursLimitForArchivedChats);
		logger.writeToDebugFile(10, "Debug    ", className,
				"CreateDebugLog = "+m_createDebugLog);
		logger.writeToDebugFile(10, "Debug    ", className,
				"CreateExceptionLog = "+m_createExceptionLog);
		logger.writeToDebugFile(10, "Debug    ", className,
				"CreateInformationLog = "+m_createInformationLog);
		logger.writeToDebugFile(10, "Debug    ", className,
				"CreateErrorLog = "+m_createErrorLog);
		logger.writeToDebugFile(10, "Debug    ", className,
				"EnableAlerts = "+m_enableAlerts);
        logger.writeToDebugFile(10, "Debug    ", className,
                "tAlertAgentUrl = "+m_alertAgentURL); 
        logger.writeToDebugFile(10, "Debug    ", className,
                "tAlertKeywordDelim = "+m_alertKeywordDelim); 


	}


	public int getLogDebugLevel() {
		return m_logDebugLevel;
	}
	

	public void setLogDebugLevel(int tmpLogDebugLevel) {
		this.m_logDebugLevel = tmpLogDebugLevel;
	}
	
	
    public String getPlaceLoggerPrefix() {
        return m_placeLoggerPrefix;
    }
    
    /**
     * Changes only the prefix; m_isPlaceLoggerPrefixAvailable keeps its value.
     */
    public void setPlaceLoggerPrefix(String prefixVal) {
        m_placeLoggerPrefix = prefixVal;
    }
    
    public boolean  getIsPlaceLoggerPrefixAvailable() {
    	return m_isPlaceLoggerPrefixAvailable;
    }
    
    public void setIsPlaceLoggerPrefixAvailable(boolean parsedVal) {
    	m_isPlaceLoggerPrefixAvailable = parsedVal;
    }
    
    
    /**
     * Reads the file into m_properties without clearing it, merging over what loadFromFile left
     * and overwriting matching keys; no field is updated. Returns LOG4JFILE_PATH as written, null
     * if the key is absent, and "" if the file cannot be opened or read.
     */
    public String getLog4jXMLConfigFilePath(String _strParametersFile) {
    	try (FileInputStream in = new FileInputStream(_strParametersFile)) {
    		String strPath;
			m_properties.load(in);
			strPath = m_properties.getProperty("LOG4JFILE_PATH");
			return strPath;
		}
		
		catch (IOException ex) {
	         return "";
		}
		  
	}


	/**
	 * Holds ITCLIENTID exactly as read, untrimmed, or null when the key is absent.
	 */
	public String getClientID() {
		return m_ClientID;
	}


	public void setClientID(String tempClientID) {
		m_ClientID = tempClientID;
	}
}
