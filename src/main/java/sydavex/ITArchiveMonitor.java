package sydavex;

import java.util.Vector;

/**
 * Thread monitoring/ housekeeping for watched places.
 */
public class ITArchiveMonitor extends ITDominoSession {

	/**
	 * Log of events for debugging.
	 */
	private Log4JWrapper m_logActivity = null;
	private static final String className = ITArchiveMonitor.class.getName();
	/**
	 * Queue used to manage the thread pool.
	 */
	private ITQueue m_manageThreadPoolQueue = null;
	/**
	 * Passed in domino server user name.
	 */
	private String m_serverUserName = null;
	/**
	 * Control the verbosity of log on server.
	 */
	private int m_serverLoggingPriority = -1;
	/**
	 * Passed in domino server name.
	 */
	private String m_serverName = null;
	/**
	 * Holds interface of application parameters.
	 */
	private ITAppParameters m_appParameters = null;
	/**
	 * Holds interface of Sametime server session.
	 */
	private ITSametimeServerSession m_STSession;
	/**
	 * Holds current place name being processed.
	 */
	private String currentPlaceNameProcessing = null;

	/**
	 * Basic Constructor.
	 */
	public ITArchiveMonitor() {
		super();

		if (m_logActivity != null) {
			m_logActivity.writeToDebugFile(0, "Debug    ", className,
					"Entrying: default constructor ITArchiveMonitor ");
		}

		m_interval = 750;
	}

	/**
	 * Constructor taking the housekeeping collections (watched places, managed
	 * places) and the Sametime session.
	 * 
	 * @param appParameters
	 * @param watchedPlaces
	 * @param session
	 * @param managedPlaces
	 * @param manageThreadPoolQueue
	 * @param logger
	 */
	public ITArchiveMonitor(ITAppParameters appParameters, Vector watchedPlaces, ITSametimeServerSession session,
			Vector managedPlaces, ITQueue manageThreadPoolQueue, Log4JWrapper logger) {
		// logger, appParameters and session must be non-null because all three are dereferenced in
		// this constructor.
		m_logActivity = logger;

		m_logActivity.writeToDebugFile(0, "Debug    ", className,
				"Entering constructor ITArchiveMonitor( Vector watchedPlaces, STSession session, Vector managedPlaces).");

		m_interval = 750;

		// Initialize ...
		m_appParameters = appParameters;
		m_serverName = m_appParameters.getNotesServerName();
		m_serverUserName = m_appParameters.getNotesUserName();
		m_serverLoggingPriority = m_appParameters.getPlaceWatcherServerLoggingPriority();

		m_referenceToWatchedPlaces = watchedPlaces;
		m_STSession = session;
		m_session = m_STSession.getSametimeSession();
		m_referenceToManagedPlaces = managedPlaces;
		m_manageThreadPoolQueue = manageThreadPoolQueue;

		m_logActivity.writeToDebugFile(0, "Debug    ", className,
				"Exiting constructor ITArchiveMonitor( Vector watchedPlaces, STSession session, Vector managedPlaces).");
	}

	/**
	 * Processes archive requests from the queue until told to exit.
	 */
	public void runNotes() {
		// One request is handled per pass. Any exception is logged and the loop carries on, so a
		// bad request does not end the thread. Only an exit request ends it.
		m_logActivity.writeToDebugFile(9, "Debug    ", className, "Entrying ITArchiveMonitor.runNotes() is starting.");

		boolean status = true;

		/* Execute as long as you flag is set to be true */
		while (m_keepRunning) {
			try {
				m_iCounter++;

				// Null while the next request is popped, then holds that request's place name
				// until the next pass starts.
				currentPlaceNameProcessing = null;
				m_logActivity.writeToDebugFile(0, "Debug    ", className,
						"ITArchiveMonitor.runNotes() is running." + m_iCounter);
				ITArchiveRequest aRequest = null;

				m_logActivity.writeToDebugFile(0, "Debug    ", className,
						"ITArchiveMonitor.runNotes() look for  request ." );
				
				m_logActivity.writeToDebugFile(0, "Debug    ", className,
						"ITArchiveRequest number of request in queue: " + m_vectorQueue.length());
						
				// A null or non-ITArchiveRequest entry throws here. The outer catch logs it and
				// the entry is dropped.
				aRequest = (ITArchiveRequest) m_vectorQueue.pop();

				// Exit request ends the main loop.
				if (aRequest.m_requestType.compareTo("EXIT_ARCHIVE_MONITOR_THREAD_NOW") == 0) {
					m_keepRunning = false;
					continue;
				} else {
					m_logActivity.writeToDebugFile(0, "Debug    ", className,
							"ITArchiveMonitor.runNotes() found a  request .");

					currentPlaceNameProcessing = aRequest.getPlaceName();

					String placeID = aRequest.m_placeID;
					int hoursLimitOnArchives = aRequest.m_hoursLimitOnArchives;

					ManageCacheArray cachedHistory = aRequest.m_cachedHistoryReference;

					// See if this request is to cache all of the places last
					// history.
					m_logActivity.writeToDebugFile(9, "Debug    ", className,
							"ITArchiveMonitor.runNotes() checking whether to call writePlaceHistoryToCache1  ");

					// ARCHIVEPLACE only archives, ENTERPLACE only enters, and ARCHIVEANDENTERPLACE
					// archives first, then enters. Any other type is consumed with no effect.
					if (aRequest.m_requestType.compareTo("ARCHIVEANDENTERPLACE") == 0
							|| aRequest.m_requestType.compareTo("ARCHIVEPLACE") == 0) {
						
						// Archiving is skipped once the cache holds 10 or more entries. A null
						// cache throws here, and the outer catch then skips the enter step for
						// this request too.
						if (cachedHistory.GetSize() < 10) {
							m_logActivity.writeToDebugFile(9, "Debug    ", className,
									"ITArchiveMonitor.runNotes() calling writePlaceHistoryToCache2 ");
							// put archive status in place vector of type
							// manager.
							try {
								m_logActivity.writeToDebugFile(6, "Debug    ", className,
										"ITArchiveMonitor.runNotes() synching on managed places, size:  "
												+ m_referenceToManagedPlaces.size());

								// Status is changed while holding the Vector's lock, and only the
								// first place whose m_UNID matches placeID is updated. No match
								// means no status change.
								synchronized (m_referenceToManagedPlaces) {
									ITPlaceInfo currentPlaceInfo = null;
									for (int index = 0; index < m_referenceToManagedPlaces.size(); index++) {
										currentPlaceInfo = (ITPlaceInfo) m_referenceToManagedPlaces.get(index);

										if (currentPlaceInfo.m_UNID.compareTo(placeID) == 0) {
											// Indicate we are archiving
											// contents.
											currentPlaceInfo.setArchiveStatus("BEGINARCHIVING");
											m_referenceToManagedPlaces.set(index, currentPlaceInfo);
											break;
										}

									}
								}
							} catch (Exception e) {
								m_logActivity.writeToExceptionFile(e, 10, "Debug    ", className,
										"EXCEPTION ITArchiveMonitor.runNotes() first synchronized Exception "
												+ e.toString());
							}

							// write the chat history to cache
							try {
								m_logActivity.writeToDebugFile(6, "Debug    ", className,
										"ITArchiveMonitor.runNotes() calling writePlaceHistoryToCache with cachedHistory size  "
												+ cachedHistory.GetSize());
								// status is declared outside the loop, so it holds whatever this
								// call last returned, or false when the call threw.
								status = writePlaceHistoryToCache(placeID, cachedHistory, hoursLimitOnArchives);
							} catch (Exception e) {
								status = false;
								m_logActivity.writeToExceptionFile(e, 10, "Debug    ", className,
										"EXCEPTION ITArchiveMonitor.runNotes() calling writePlaceHistoryToCache Exception "
												+ e.toString());
							}

							// put archive status in place vector of type
							// manager.
							try {
								// Marks the same place COMPLETEDARCHIVING or FAILEDARCHIVING
								// according to status, again only for the first matching entry.
								synchronized (m_referenceToManagedPlaces) {
									ITPlaceInfo currentPlaceInfo = null;
									int index = 0;
									while (index < m_referenceToManagedPlaces.size()) {
										currentPlaceInfo = (ITPlaceInfo) m_referenceToManagedPlaces.get(index);
										if (currentPlaceInfo.m_UNID.compareTo(placeID) == 0) {

											// Record whether archiving
											// succeeded.
											if (status) {
												currentPlaceInfo.setArchiveStatus("COMPLETEDARCHIVING");
											} else
												currentPlaceInfo.setArchiveStatus("FAILEDARCHIVING");

											m_referenceToManagedPlaces.set(index, currentPlaceInfo);

											break;
										}
										index++;
									}
								}
							} catch (Exception e) {
								m_logActivity.writeToExceptionFile(e, 10, "Debug    ", className,
										"EXCEPTION ITArchiveMonitor.runNotes() second synchronized Exception "
												+ e.toString());
							}
						} else {
							m_logActivity.writeToDebugFile(9, "Debug    ", className,
									"ITArchiveMonitor.runNotes() Not calling writePlaceHistoryToCache because  cache size is already:  "
											+ cachedHistory.GetSize());
						}
					}

					try {
						if (aRequest.m_requestType.compareTo("ARCHIVEANDENTERPLACE") == 0
								|| aRequest.m_requestType.compareTo("ENTERPLACE") == 0) {
							/* Run the enter-place work on this thread */
							m_logActivity.writeToDebugFile(9, "Debug    ", className,
									"ITArchiveMonitor.runNotes() create thread ThreadEnterWatchedPlace for place : "
											+ aRequest.m_placeName);
							// current++ passes the current value and then increments it, so each
							// enter request gets the next number.
							ThreadEnterWatchedPlace thread = new ThreadEnterWatchedPlace(
									m_appParameters, current++,
									m_referenceToWatchedPlaces,
									m_STSession,
									aRequest.m_placeID,
									aRequest.m_placeName,
									aRequest.m_placeType,
									aRequest.m_placeMonitorType,
									aRequest.getArchiveRequestReference(),
									aRequest.getCachedHistoryReference(),
									aRequest.getretrieveRequestReference(),
									aRequest.getDatabaseRequestReference(),
									m_referenceToManagedPlaces,
									m_manageThreadPoolQueue,
									m_logActivity);

							m_logActivity.writeToDebugFile(9, "Debug    ", className,
									"ITArchiveMonitor.runNotes() start thread ");
							// run() is a plain call on this thread. The next queued request waits
							// until the enter-place work returns.
							thread.run();
							thread = null;
						}
					} catch (Exception e) {
						m_logActivity
								.writeToExceptionFile(e, 10, "Debug    ", className,
										"EXCEPTION ITArchiveMonitor.runNotes() create ThreadEnterWathedPlace Exception "
												+ e.toString());
					}
				}
			} catch (Exception e) {
				m_logActivity.writeToExceptionFile(e, 10, "Debug    ", className,
						"EXCEPTION ITArchiveMonitor.runNotes() Exception " + e.toString());
			}
		}
		m_logActivity.writeToDebugFile(9, "Debug    ", className, "ITArchiveMonitor.runNotes() is ending ");
		m_logActivity.writeToDebugFile(0, "Debug    ", className, "Exiting runNotes.");
	}

	/**
	 * @return the currentPlaceNameProcessing
	 */
	public String getCurrentPlaceNameProcessing() {
		return currentPlaceNameProcessing;
	}
}
