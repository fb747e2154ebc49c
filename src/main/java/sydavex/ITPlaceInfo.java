/*
 * Holds the state of one place: display name, id, type, description, archive status, monitoring
 * flags and a ManageCacheArray for its history. Every constructor creates its own cache, so the
 * cache is never null after construction, and getCachedPlaceHistory returns that same object
 * rather than a copy. Only the three-argument constructor sets name, id and type, and it logs at
 * once, so its logger must be non-null. The no-argument constructor leaves the logger null, so
 * testFinalize needs one set through setLogMonitor first.
 */
package sydavex;

public class ITPlaceInfo {

    private Log4JWrapper logger = null;
    private static final String className =
    ITPlaceInfo.class.getName();

    private String m_DisplayName = null;
    private String m_Description = null;
    /**
     * Protected, so subclasses and classes in this package can read and change the id directly as
     * well as through getPlaceUNID and setPlaceUNID.
     */
    protected String m_UNID = null;
    private int m_placeType = 0;
    private boolean m_isBeingWatched = false;
    private String m_archiveStatus = null;
    private ManageCacheArray m_cacheOfPlaceHistory = null;
    private boolean m_serverInterfacePlace = false;
    /**
     * Starts at 12 and is stored exactly as passed to setHoursCacheToReturn, with no range check.
     */
    private int m_hoursCacheToReturn = 12;
    /**
     * Starts at 1 and is stored as given by setWhoWillMonitorFlag, with no check on the value.
     */
    private int m_whoWillMonitorFlag = 1;

    /**
     * This is the field behind getPlaceDescription and setPlaceDescription.
     */
    private String m_placeDescription = null;



    public ITPlaceInfo() {
        m_cacheOfPlaceHistory = new ManageCacheArray();
    }

    public ITPlaceInfo(Log4JWrapper logger) {
        this.logger = logger;

        m_cacheOfPlaceHistory = new ManageCacheArray();
    }

    /**
     * With the other two constructors, name and id stay null and type stays 0 until the setters
     * are called.
     */
    public ITPlaceInfo(String name, String ID, int placeType, Log4JWrapper logger) {
        this.logger = logger;
        logger.writeToDebugFile(6,"Debug    ", className , "Entering  constructor ITPlaceInfo(String placeName, String placeID, int placeType).");

        m_DisplayName = name;
        m_UNID = ID;
        m_placeType = placeType;
        m_cacheOfPlaceHistory = new ManageCacheArray();
        logger.writeToDebugFile(6, "Debug    ", className , "Exiting  constructor ITPlaceInfo.");
    }

    public boolean getServerInterfacePlace() {
        return m_serverInterfacePlace;
    }

    public void setServerInterfacePlace(boolean serverInterfacePlace) {
        m_serverInterfacePlace = serverInterfacePlace;
    }

    public void setLogMonitor(Log4JWrapper logger) {
        this.logger = logger;
    }


    public Log4JWrapper getLogMonitor () {
        return logger;
    }


    public void setPlaceDescription(String placeDescription) {
        m_placeDescription = placeDescription;
    }

    public String getPlaceDescription() {
        return m_placeDescription;
    }

    public int getWhoWillMonitorFlag() {
        return m_whoWillMonitorFlag;
    }

    public void setWhoWillMonitorFlag(int whoWillMonitorFlag) {
        m_whoWillMonitorFlag = whoWillMonitorFlag;
    }

    public int getPlaceType () {
        return m_placeType;
    }

    public void setPlaceType(int placeType) {
        m_placeType = placeType;
    }

    public String getArchiveStatus() {
        return m_archiveStatus;
    }

    public void setArchiveStatus (String archiveStatus) {
        m_archiveStatus = archiveStatus;
    }

    public void setPlaceUNID (String UNID) {
        m_UNID = UNID;
    }

    public String getPlaceUNID () {
        return m_UNID;
    }

    public void setPlaceDisplayName (String placeDisplayName) {
        m_DisplayName = placeDisplayName;
    }

    public String getPlaceDisplayName ()
    {
        return m_DisplayName;
    }

    public ManageCacheArray getCachedPlaceHistory () {
        return m_cacheOfPlaceHistory;
    }

    public void setHoursCacheToReturn (int hoursCacheToReturn) {
        m_hoursCacheToReturn = hoursCacheToReturn;
    }

    public int getHoursCacheToReturn () {
        return m_hoursCacheToReturn;
    }

    public void testFinalize () {
        logger.writeToDebugFile(0,"Debug    ", className , "Entrying ITPlaceInfo - testFinalize");
        logger.writeToDebugFile(0,"Debug    ", className , "Exiting testFinalize");

    }

    /**
     * Unlike ITPlaceCollection, this finalizer does not run testFinalize and only calls the
     * superclass.
     */
    protected void finalize() throws Throwable {
          super.finalize();
    }


}
