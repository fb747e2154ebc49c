package sydavex;

/**
 * This class contains the information that can be used to enter, exit, delete,
 * modify a place.
 * 
 */
public class ITArchiveRequest {

	private Log4JWrapper m_logActivity = null;
	private static final String className = ITArchiveRequest.class.getName();

	protected String m_placeID;

	protected String m_placeName;

	protected int m_placeType;

	protected int m_placeMonitorType;

	protected ManageCacheArray m_cachedHistoryReference = null;

	protected ITPlaceInfo myPlaceInfo = null;

	protected ITQueue m_retrieveRequestQueue = null;

	protected ITQueue m_achiveRequestQueue = null;

	protected ITQueue m_databaseRequestQueue = null;

	protected String m_requestType = null;

	/**
	 * Default of 12 holds only for the no-argument constructor; the full constructor overwrites
	 * it. ITArchiveMonitor passes this value to writePlaceHistoryToCache.
	 */
	protected int m_hoursLimitOnArchives = 12;

	/**
	 * Defaults.
	 */
	public ITArchiveRequest() {
		if (m_logActivity != null) {
			m_logActivity.writeToDebugFile(0, "Debug    ", className, "Entering default constructor ITArchiveRequest.");
		}

		m_placeID = null;
		m_placeName = null;
		m_cachedHistoryReference = null;
		m_retrieveRequestQueue = null;
		m_achiveRequestQueue = null;
		m_databaseRequestQueue = null;
		// Builds an ARCHIVEANDENTERPLACE request with null id, name and cache. Package code must
		// set these before queueing, because the monitor reads the cache size for this type.
		m_requestType = "ARCHIVEANDENTERPLACE";

		if (m_logActivity != null) {
			m_logActivity.writeToDebugFile(0, "Debug    ", className, "Exiting default constructor ITArchiveRequest.");
		}
	}

	/**
	 * 
	 * @param requestType
	 * @param placeID
	 * @param placeName
	 * @param placeType
	 * @param placeMonitorType
	 * @param archiveRequests
	 * @param cachedHistoryReference
	 * @param retrieveRequests
	 * @param databaseRequests
	 * @param hoursLimitOnArchives
	 * @param logActivity
	 */
	public ITArchiveRequest(String requestType, String placeID, String placeName, int placeType, int placeMonitorType,
			ITQueue archiveRequests, ManageCacheArray cachedHistoryReference, ITQueue retrieveRequests,
			ITQueue databaseRequests, int hoursLimitOnArchives, Log4JWrapper logActivity) {
		// logActivity must be non-null because it is used immediately.
		m_logActivity = logActivity;
		m_logActivity
				.writeToDebugFile(
						0,
						"Debug    ",
						className,
						"Entering constructor ITArchiveRequest(String placeID, String placeName, int placeType, ITQueue archiveRequests, ITVector cachedHistoryReference, ITQueue retrieveRequests, ITQueue databaseRequests).");

		m_placeID = placeID;
		m_placeName = placeName;
		m_placeType = placeType;
		m_placeMonitorType = placeMonitorType;
		m_cachedHistoryReference = cachedHistoryReference;
		m_retrieveRequestQueue = retrieveRequests;
		m_achiveRequestQueue = archiveRequests;
		m_databaseRequestQueue = databaseRequests;
		// Must be non-null, since the monitor calls compareTo on it. Only
		// EXIT_ARCHIVE_MONITOR_THREAD_NOW, ARCHIVEPLACE, ENTERPLACE and ARCHIVEANDENTERPLACE cause
		// any action.
		m_requestType = requestType;
		m_hoursLimitOnArchives = hoursLimitOnArchives;

		m_logActivity
				.writeToDebugFile(0, "Debug    ", className, "Exiting constructor ITArchiveRequest.");
	}

	/*
	 * Get the placeID
	 */
	public String getPlaceID() {
		return m_placeID;
	}

	/*
	 * Get the placeName
	 */
	public String getPlaceName() {
		return m_placeName;
	}

	/*
	 * Get the cached history
	 */
	public ManageCacheArray getCachedHistoryReference() {
		return m_cachedHistoryReference;
	}

	/*
	 * Get the retrieve request queue
	 */
	public ITQueue getretrieveRequestReference() {
		return m_retrieveRequestQueue;
	}

	/*
	 * Get the archive request queue
	 */
	public ITQueue getArchiveRequestReference() {
		return m_achiveRequestQueue;
	}

	/*
	 * Get the database request queue
	 */
	public ITQueue getDatabaseRequestReference() {
		return m_databaseRequestQueue;
	}

}
