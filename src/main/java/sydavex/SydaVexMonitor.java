/*
 * Runs a monitor thread that reads string commands from a place-manager queue and, between
 * commands, polls the configured places so that each place routed to this monitor has an
 * ITPlaceWatcher and queued archive work. runNotes hands each request to
 * determineWhichPlacesToEnter, determineWhichPlacesToLeave, dumpPlacesSummaryData, viewStatus,
 * forceToEnter or forceToExit. These methods share the managed-place Vector, the watched-place
 * Vector and the m_placeCollection last loaded from Domino. Archive work is handed off by pushing
 * an ITArchiveRequest onto a watcher's or this monitor's archive queue and then pushing ARCHIVE
 * onto the thread-pool queue. setMonitorVector must supply the request queues before runNotes
 * starts, because the loop and the health summary read their lengths. After each cycle a health
 * summary is logged when it changes or five minutes have passed.
 */
package sydavex;

import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.im.Im;
import com.lotus.sametime.places.Place;
import com.lotus.sametime.places.PlacesService;
import com.lotus.sametime.places.UserInPlace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The SydaVexMonitor creates all the ITPlaceWatchers needed to monitor each place.
 * The SydaVexMonitor also initiates Place creation by requesting ITPlaceWatchers to enter
 * Places based on the routing Flag for each Place.
 * The SydaVexMonitor determinesWhichPlacesToEnter places based on the active set of ITPlaceWatcher objects.  The SydaVexMonitor
 * relies on Place Routing flags to ensure that places are enabled only under certain conditions.
 * The Place will use a polling interval to check and ensure that places are enabled.
 */
public class SydaVexMonitor extends ITDominoSession
{
    /**
     * Every method except the default constructor writes through this directly, so it must be set
     * by the full constructor before any of them runs.
     */
    private Log4JWrapper logger = null;

    /**
     * Used as the source tag on every log line written by this class.
     */
    private static final String className = SydaVexMonitor.class.getName();
    /**
     * Sametime Places component. Each request handler that finds the service unavailable replaces
     * it with a fresh getCompApi lookup, and the health summary reads whether it is available.
     */
    private PlacesService m_placesService;
    /**
     * Places last loaded from Domino. determineWhichPlacesToLeave sets it to null after use, so
     * every reader reloads it when it finds null.
     */
    private ITPlaceCollection m_placeCollection;
    /**
     * Domino session used to load places and alerts, clear the last places count and probe the
     * configured room count.
     */
    private ITDominoSession m_ITDominoSession = null;
    /**
     * Set by setMonitorVector. It is passed into archive requests for newly found places, and its
     * length is reported in the health summary.
     */
    private ITQueue m_retrieveRequestQueue = null;
    /**
     * Set by setMonitorVector, passed into archive requests and given to watchers that
     * forceToEnter creates.
     */
    private ITQueue m_databaseRequestQueue = null;
    /**
     * This monitor's own archive queue. runNotes acts on polling, NEWPLACES, REENTERPLACES and
     * unknown requests only while it is empty. Places first seen by a polling pass are queued
     * here, not on a watcher's queue.
     */
    private ITQueue m_archiveRequestQueue = null;
    /**
     * Receives the text ARCHIVE after each archive request this class queues.
     */
    private ITQueue m_manageThreadPoolQueue = null;
    /**
     * Source of the string commands read by runNotes, including EXIT_PLACE_MONITOR_THREAD_NOW.
     */
    private ITQueue m_placeManagerMonitorQueue = null;
    private boolean placeServiceStatus = true;
    /**
     * System.nanoTime of the last health summary written. Zero means none has been written yet,
     * which forces the first report.
     */
    private long lastHealthSummaryNanos;
    /**
     * Counts, flags and status joined with colons for the last report. An equal signature within
     * five minutes suppresses the next report.
     */
    private String lastHealthSignature;
    // Tracks whether places are being loaded for the first time.
    private boolean m_firstTimeLoadingPlaces = true;
    /**
     * Passed to every ITArchiveRequest this class creates. It is 12 unless the full constructor
     * supplies another value.
     */
    protected int m_hoursLimitOnArchives = 12;

    /**
     * Supplies the admin Im references that replies go to, and the login status shown in the
     * health summary.
     */
    private ITSametimeServerSession m_sametimeServerSession = null;
    /**
     * Supplies the poll-for-new-places flag, the watcher account name and the flag that disables
     * database writes.
     */
    private ITAppParameters m_appParameters = null;

    /**
     * Last ITS_PlaceCreateMarker value seen by checkForActivitySinceLastRefresh. It is null until
     * the first marker is read, so the first check that finds a marker always asks for a reload.
     */
    private String m_lastKnownPlaceCreateDate;
    /**
     * Maps a 1-based index string to a place display name, for example "2" to the second place
     * listed. forceToEnter and forceToExit refill it when called with an empty name, and runNotes
     * reads it when FORCELOGGING or STOPLOGGING carries an index.
     */
    private Hashtable m_hashplace = new Hashtable();
    /**
     * Maps a place display name to its UNID and is filled alongside m_hashplace. forceToEnter and
     * forceToExit use it to match watchers, and forceToEnter uses it to create a watcher for an
     * unwatched place.
     */
    private Hashtable m_hashplaceID = new Hashtable();
    /**
     * History cache handed to every watcher that forceToEnter creates, so those watchers share
     * this one object.
     */
    private ManageCacheArray myCachedHistory = new ManageCacheArray();
    /**
     * Place type given to watchers created by forceToEnter. No code in this class assigns it, so
     * it stays 0.
     */
    private int placeType = 0;


    /**
     * Main thread constructor.
     */
    public SydaVexMonitor()
    {
        // Builds a monitor with no queues, session, logger or parameters. Only the interval is set
        // here, so every other field keeps its declared default.
        super();

        if ( logger != null )
            logger.writeToDebugFile(0, "Debug    ", className, "Entrying: default constructor SydaVexMonitor ");

        // set the interval in milliseconds
        m_interval = 750L;
    }

    /**
     * Main thread constructor.
     */
    public SydaVexMonitor( ITAppParameters appParameters,
            ITSametimeServerSession sametimeServerSession,
            ITDominoSession dominoSession,
            Vector watchedPlaces,
            STSession session,
            Vector managedPlaces,
            ITQueue manageThreadPoolQueue,
            ITQueue placeManagerMonitorQueue,
            int hoursLimitOnArchives,
            Log4JWrapper aLogger )
    {
        // The logger is assigned first because every later step logs through it. A null aLogger
        // fails at the first debug write.
        super();

        this.logger = aLogger;

        logger.writeToDebugFile(0, "Debug    ", className, "Entering constructor SydaVexMonitor( Vector watchedPlaces, STSession session, Vector managedPlaces).");

        logger.writeToDebugFile(0, "Debug    ", className, "Entrying:  constructor SydaVexMonitor ");

        // set the interval in milliseconds
        m_interval = 750L;

        // save a reference to all Places which have been configured to be active and enabled
        m_referenceToWatchedPlaces = watchedPlaces;
        // Stored before the places lookup below, which calls getCompApi on it. A null session
        // therefore fails construction there.
        m_session = session;

        // save a reference to the Vector of managed Places
        m_referenceToManagedPlaces = managedPlaces;
        // The thread-pool queue later receives ARCHIVE signals, and the place-manager queue feeds
        // the runNotes loop.
        this.m_manageThreadPoolQueue = manageThreadPoolQueue;
        this.m_placeManagerMonitorQueue = placeManagerMonitorQueue;

        // May be null. runNotes then polls as if polling were enabled.
        m_appParameters = appParameters;

        m_ITDominoSession = dominoSession;

        // specify a PlacesService API object to be used
        m_placesService = (PlacesService) m_session.getCompApi( "com.lotus.sametime.places.PlacesComp" );

        // set the hours limit on archives
        m_hoursLimitOnArchives = hoursLimitOnArchives;

        // save a reference to the main ITSametimeServerSession object
        m_sametimeServerSession = sametimeServerSession;

        // Starts as an empty collection. The first load in determineWhichPlacesToEnter replaces
        // it, and until then an empty load simply returns.
        m_placeCollection = new ITPlaceCollection(this.logger);

        logger.writeToDebugFile(0, "Debug    ", className, "Entering constructor SydaVexMonitor( Vector watchedPlaces, STSession session, Vector managedPlaces).");

    }

    /**
     * Processes requests from the place manager monitor queue and polls for new places
     * until it is asked to exit.
     */
    @Override
    public void runNotes()
    {
        // Each pass of the loop handles at most one request. A null result from the pop is treated
        // as the cue for periodic polling rather than as a command.
        logger.writeToDebugFile(9, "Debug    ", className, "Entrying runNotes.");

        logger.writeToDebugFile(9, "Debug    ", className, "SydaVexMonitor.runNotes() is starting.");
        logger.writeToDebugFile(0, "Debug    ", className, "SydaVexMonitor.runNotes() is starting ");

        // Decided again on each pass: it takes the configured flag when parameters exist and true
        // otherwise.
        boolean pollForNewPlaces;

        while ( m_keepRunning )
        {
            try
            {
                // do not deadlock the system...if it hasn't completed initial archives...then
                // don't try to monitor
                String request = (String) m_placeManagerMonitorQueue.pop("ALWAYS_POP_AND_RETURN_TIMEOUT");
                logger.writeToDebugFile(6, "Debug    ", className, "SydaVexMonitor.runNotes() got a request");
                // Checked before anything else, so an exit request stops the loop without loading
                // places. The continue re-tests m_keepRunning, now false, and skips the counter
                // and the health summary for this last pass.
                if ( request != null && request.compareTo("EXIT_PLACE_MONITOR_THREAD_NOW") == 0 )
                {
                    // get out immediately and stop running
                    logger.writeToDebugFile(6, "Debug    ", className, "SydaVexMonitor.runNotes() requested to exit ");
                    m_keepRunning = false;
                    continue;
                }

                // read the app parameters document which specifies certain
                // settings required by this program
                if ( m_appParameters != null )
                {
                    pollForNewPlaces = m_appParameters.getPollForNewPlaces();

                    // if this configuration flag is false
                    if ( pollForNewPlaces == false )
                    {
                        logger.writeToDebugFile(6, "Debug    ", className, "SydaVexMonitor.runNotes()INFO: Polling for new places is disabled ");
                    }
                }
                else
                {
                    // the app parameters were not set correctly for some reason
                    // just set the polling to true and save this information for
                    // debugging
                    pollForNewPlaces = true;
                    logger.writeToDebugFile(6, "Debug    ", className, "SydaVexMonitor.runNotes() did not receive app parameters correctly ");

                }
                // Polling happens only for a null request with polling on, and only while this
                // monitor's archive queue is empty, so no new load starts while earlier archive
                // requests are waiting. With polling off, a null request falls into the else
                // branch, where every test needs a non-null request, so the pass does nothing.
                if ( request == null && pollForNewPlaces  == true )
                {
                    // get the length of the queue
                    if ( m_archiveRequestQueue.length() < 1 )
                    {
                        processPeriodicPolling();
                    }
                }
                else
                {
                    // refresh the alerts for this application
                    if ( request != null && request.compareTo( "REFRESHALERTS" ) == 0 )
                    {
                        // Reports the alert count to the admin who asked, reloads the alerts,
                        // reports the new count and then clears the admin reference. A reload
                        // failure is reported without skipping the second count.
                        try
                        {
                            m_sametimeServerSession.getRetrieveMonitorAdminReference().sendText(false, "Number of Alerts before refresh: " + m_ITDominoSession.getAlertCount());
                            try
                            {
                                m_ITDominoSession.loadAlertCollection();
                            }
                            catch (Exception e)
                            {
                                m_sametimeServerSession.getRetrieveMonitorAdminReference().sendText(false, "Unable to refreshAlerts: " + e.toString());
                            }
                            m_sametimeServerSession.getRetrieveMonitorAdminReference().sendText(false, "Number of Alerts after refresh: " + m_ITDominoSession.getAlertCount());
                            m_sametimeServerSession.setRetrieveMonitorAdminReference(null);
                        } catch (Exception ee) {
                            // Reached when sending to the admin or reading the count fails. The
                            // admin reference is still cleared, so later replies do not go to that
                            // admin.
                            m_sametimeServerSession.getRetrieveMonitorAdminReference().sendText(false, "Unable to refresh Alerts: " + ee.toString());
                            m_sametimeServerSession.setRetrieveMonitorAdminReference(null);
                        }
                    }

                    // NEWPLACES and REENTERPLACES pass the same empty-queue test as polling. When
                    // the queue is not empty, the popped request is dropped, not pushed back.
                    // REFRESHALERTS, already handled above, has its own empty branch further down
                    // so that it does not fall to the final else and start a reload pass.
                    if ( (request != null && (request.compareTo("NEWPLACES") == 0 || request.compareTo("REENTERPLACES") == 0 ) )) {
                        // get the length of the queue
                        if ( m_archiveRequestQueue.length() < 1 )
                        {
                            processNewOrReenterRequest(request);
                        }
                    } else if( request != null && (request.startsWith("DUMP")) ) {
                        // Any request starting with DUMP is passed whole. processDumpPlacesRequest
                        // acts only on three exact names, so other DUMP... text does nothing.
                        processDumpPlacesRequest(request);
                    } else if( request != null && (request.compareTo("CHECKPLACES") == 0) ) {
                        // CHECKPLACES runs the same re-entering dump as DUMPANDREENTERPLACES. The
                        // admin reference is cleared afterwards, so later dump output is not sent
                        // to the admin who asked.
                        processDumpPlacesRequest(request);
                        m_sametimeServerSession.setPlaceWatcherAdminReference(null);


                    } else if ( request != null && request.compareTo("REFRESHALERTS") == 0 )
                    {
                        // do nothing
					} else if ( request != null && request.compareTo("VIEWSTATUS") == 0 ) {
                        // Sends the admin a numbered list of places and whether the watcher
                        // account is present in each.
                        viewStatus();
					} else if ( request != null && request.startsWith("FORCELOGGING") ) {
						// The text after the 12-character prefix FORCELOGGING is the index. For
						// example, FORCELOGGING3 gives "3", which m_hashplace maps to the third
						// listed display name. Plain FORCELOGGING leaves placeName empty, so
						// forceToEnter lists the places and refills both maps instead.
						String placeIndex = request.substring(12, request.length());
                        System.out.println("request Type :" + placeIndex);
						String placeName = new String();
						if ( !placeIndex.trim().equals("") ) {
							System.out.println("placename" + m_hashplace.size());
							placeName = (String)m_hashplace.get(placeIndex);
							// Prints the map's values, the display names, to standard output for
							// tracing.
							Enumeration elements = m_hashplace.elements();
							while( elements.hasMoreElements() ) {
								System.out.println("Keys :" + elements.nextElement().toString());
							}
						}
						System.out.println("PlaceName :" + placeName);
						forceToEnter(placeName);
					} else if ( request != null && request.startsWith("STOPLOGGING") ) {
					    // STOPLOGGING is 11 characters, so STOPLOGGING2 gives "2". Unlike the
					    // FORCELOGGING branch, the remainder is not trimmed, so only an exactly
					    // empty remainder leads to the listing.
					    String placeIndex = request.substring(11, request.length());
						String placeName = new String();
						if ( !placeIndex.equals("") ) {
							placeName = (String)m_hashplace.get(placeIndex);
						}
                        System.out.println("PlaceName :" + placeName);
						// Leaves the watcher's place when the name matches. An empty name lists
						// the places and refills the index maps.
						forceToExit(placeName);
                    } else {
                        // get the length of the queue
                        if ( request != null && m_archiveRequestQueue.length() < 1 ) {
                            // Any other non-null request, including an unknown command, starts a
                            // pass that reloads places and queues archive-and-enter requests for
                            // routed places with no watcher. It also runs only while the archive
                            // queue is empty.
                            processDeletedPlacesRequest();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // An exception from one request is logged and the loop goes on, so one failing
                // command does not stop the monitor.
                logger.writeToExceptionFile(e, 10, "Debug    ", className, "EXCEPTION SydaVexMonitor.runNotes() Exception " + e.toString());
            }
            // Counts passes. The count appears in the debug lines of the request handlers and
            // below.
            m_iCounter++;
            // report the state of the services during each monitor cycle
            try {
                // Health reporting has its own try, so an exception from it is logged under its
                // own message and does not end the loop.
                logHealthSummary();
            } catch (Exception e) {
                logger.writeToExceptionFile(e, 10, "Error", className, "Unable to report monitor health.");
            }
            logger.writeToDebugFile(0, "Debug    ", className, "SydaVexMonitor.runNotes() is running." + m_iCounter);
        }
        logger.writeToDebugFile(9, "Debug    ", className, "SydaVexMonitor.runNotes() is ending ");
        logger.writeToDebugFile(9, "Debug    ", className, "Exiting runNotes.");
    }

    /**
     *  Waits for the thread polling interval.
     */
    public synchronized void waitFor()
    {
        try
        {
            // Waits on this object for m_threadPollingInterval milliseconds or until notify is
            // called on it. The method is synchronized because wait requires holding the object's
            // monitor, and a value of 0 waits until notified.
            wait( m_threadPollingInterval );
        }
        catch (InterruptedException e)
        {
            // An interrupt ends the wait early; it is logged and the method returns normally.
            logger.writeToExceptionFile(e, 10, "Debug    ", className, "SydaVexMonitor.waitFor() Someone rudely awoke me!");
        }
        catch (Exception e)
        {
            logger.writeToExceptionFile(e, 10, "Exception", className, "Exception thrown " + e.getMessage());
        }
    }

    /**
     * This method loops over each managed Place and decides whether the Place needs to be
     * entered or archived.
     */
    public void determineWhichPlacesToEnter(boolean enterPlaces)
    {

        // The enterPlaces argument matters only for places that already have a watcher with a
        // status. When it is true (REENTERPLACES), enterPlace is called on each of them before
        // their status is checked.
        logger.writeToDebugFile(6, "Debug    ", className, "SydaVexMonitor.determineWhichPlacesToEnter, load Place to monitor.");
        // IMPORTANT NOTE:  The PlaceCollection ONLY keeps track of places that should be managed and monitored
        // according to the rules governing this application.  The first time the PlaceCollection is created, then
        // the Vector m_referenceToManagedPlaces should be zero length.
        ITPlaceCollection collectionTemp = new ITPlaceCollection(this.logger);
        // Loads into a fresh collection first, so an empty load does not wipe the collection in
        // use.
        m_ITDominoSession.loadPlacesToMonitor(collectionTemp);

        // A load that returns nothing keeps the previous collection. The method only gives up when
        // the previous collection is empty too, or was released by a deleted-places pass.
        if ( collectionTemp.getCount() > 0 ) {
            this.m_placeCollection = collectionTemp;
			logger.writeToInformationFile(10,"Information",className,"found new places to monitor.");
		} else if ( m_placeCollection == null || m_placeCollection.getCount() == 0 ) {
            logger.writeToInformationFile(10,"Information",className,"referenceToManagedPlaces Vector size is 0, NO places to monitor.");
            logger.writeToDebugFile(9,"Debug    ",className,"Size of managedPlaces Collection: " + (collectionTemp.getManagedPlaces()).size() );
            return;
        }

        logger.writeToDebugFile(0, "Debug    ", className, "get Enumeration of managedPlaces.");
        // For each loaded place, the loop looks up its UNID in m_referenceToManagedPlaces, the
        // places this monitor already knows. A known place is checked through its watcher; an
        // unknown place that is routed here is recorded and queued.
        Enumeration e = m_placeCollection.getManagedPlaces().elements();

        logger.writeToDebugFile(6, "Debug    ", className, "loop Enumeration and load archive history.");

        // found and foundIt are always set together. The not-found branch below needs both to be
        // false.
        boolean foundIt = false;
        boolean found = false;
        int matchedCount = 0;
        int notMatchedCount = 0;
        logger.writeToDebugFile(6, "Debug    ", className, "IPlaceManagerMonitor any new places??");
        logger.writeToDebugFile(6, "Debug    ", className, "SydaVexMonitor place current managed place size:" + m_referenceToManagedPlaces.size());
        synchronized ( e )
        {
            while ( e.hasMoreElements() )
            {
                ITPlaceInfo currPlace = (ITPlaceInfo) e.nextElement();
                int indexOfNewPlace = -1;

                // Routing flags are bit masks. A place is handled here only when its flag shares a
                // bit with getMonitorFlag(): for example, place flag 2 against monitor flag 3
                // gives 2 & 3 = 2, a match, while place flag 4 gives 0.
                int placeMonitorType = currPlace.getWhoWillMonitorFlag();


                int monitorFlag  = this.getMonitorFlag();

                logger.writeToDebugFile(0,"Debug    ",className,"determine if this Place needs to be entered. " + currPlace.getPlaceDisplayName() + " " + currPlace.getPlaceUNID() );
                foundIt = false;
                found = false;
                // check each place and see if it is in our latest array of Places we should be monitoring
                int size = m_referenceToManagedPlaces.size();


                for ( int i=0; i < size; i++ )
                {
                    // latestPlace is the entry already known to this monitor, and currPlace comes
                    // from the fresh load. Later branches read the archive status from one or the
                    // other: the null-status branch reads currPlace, and the left-place branch
                    // reads latestPlace.
                    ITPlaceInfo latestPlace = (ITPlaceInfo) m_referenceToManagedPlaces.get(i);

                    // make sure that it will really be monitored by us
                    if ( currPlace.getWhoWillMonitorFlag() == 999 )
                        continue;

                    // Matching is by exact UNID. A place flagged 999 never reaches this test,
                    // because the check above skips every entry for it, so found stays false for
                    // such a place.
                    if (  latestPlace.m_UNID.compareTo(currPlace.m_UNID)== 0 )
                    {
                        found = true;
                        foundIt = true;
                        // make sure that we think that this place should be entered;
                        logger.writeToDebugFile(0,"Debug    ",className, "\t SydaVexMonitor place = latest " + latestPlace.m_UNID + " current" + currPlace.m_UNID  );
                        // check the Place routing flag against the flag of this monitor
                        if (  (monitorFlag & placeMonitorType) != 0 )
                        {

                            // get the ITPlaceWatcher for this place unid
                            for ( int j = 0; j < m_referenceToWatchedPlaces.size(); j++ ) {

                                // A watcher's m_placeName is compared with the place UNID, so
                                // watchers are found by UNID rather than by display name.
                                ITPlaceWatcher currPlaceWatcher = (ITPlaceWatcher) m_referenceToWatchedPlaces.get(j);

                                if ( currPlaceWatcher.m_placeName.compareTo(currPlace.m_UNID) == 0 ) {
                                    logger.writeToDebugFile(0,"Debug    ",className, "SydaVexMonitor.determineWhichPlacesToEnter place = latest " + latestPlace.m_UNID + " current" + currPlace.m_UNID + "place status " + currPlaceWatcher.m_placeStatus  );
                                    // A null status means the watcher has not yet reported the
                                    // result of entering. This branch never calls enterPlace; it
                                    // only checks the queue and archive status and waits briefly.
                                    if ( currPlaceWatcher.m_placeStatus == null ) {
                                        logger.writeToDebugFile(6,"Debug    ",className, "SydaVexMonitor.determineWhichPlacesToEnter Place has null status" + currPlace.m_UNID + " " + currPlaceWatcher.m_placeName);
                                        // get the place service

                                        currPlaceWatcher.getPlaceServiceReference();

                                        // make sure that we have already verified that this Place
                                        // is not already in the archive queue for further processing
                                        if ( determineIfAlreadyInArchiveRequestQueue(
                                                currPlaceWatcher.m_archiveRequestQueue,
                                                currPlaceWatcher.m_placeName) == false )
                                        {
                                            // let's make sure that we know the archive status
                                            // before we do anything
                                            if ( currPlace.getArchiveStatus() != null ) {
                                                // if this place is already being archived...don't mess
                                                // with it; do not initiate actions for Places while they
                                                // are being archived
                                                if ( (currPlace.getArchiveStatus()).compareTo("BEGINARCHIVING") == 0 )
                                                {
                                                    // do nothing
                                                } else if (    (currPlace.getArchiveStatus()).compareTo("COMPLETEDARCHIVING") == 0 ||
                                                        (currPlace.getArchiveStatus()).compareTo("FAILEDARCHIVING" ) == 0 ) {

                                                    // wait briefly for the place status to be set

                                                    int maxTries = 0;
                                                    // Polls the watcher status every 1 ms for at most 20
                                                    // tries, roughly 20 ms plus scheduling delay, so the
                                                    // monitor thread is held only briefly. Running out
                                                    // of tries only logs a problem; nothing is queued.
                                                    boolean badLoop = false;
                                                    do
                                                    {
                                                        // make the sleep miniscule to ensure that you don't bog down your
                                                        // processing
                                                        try
                                                        {
                                                            // An interrupt is ignored, and the loop simply
                                                            // counts the try and checks again.
                                                            Thread.sleep(1);
                                                        } catch (InterruptedException ie) {
                                                        // ignore if someone tries to wake you
                                                        }

                                                        // is the place being entered?
                                                        if ( currPlaceWatcher.m_placeStatus != null ) {
                                                            badLoop = false;
                                                            break;
                                                        }
                                                        maxTries++;
                                                    } while ( badLoop == false && maxTries < 20 );


                                                    // maxTries reaches 20 only when all 20 checks saw a
                                                    // null status. The break on a non-null status leaves
                                                    // it below 20.
                                                    if ( maxTries >= 20 )
                                                    {
                                                        logger.writeToDebugFile(0,"Debug    ",className,"\t SydaVexMonitor Problem with place = latest " + latestPlace.m_UNID + " current" + currPlace.m_UNID + " " + latestPlace.getArchiveStatus()  );
                                                    }

                                                } else {

                                                    // Any archive status other than BEGINARCHIVING,
                                                    // COMPLETEDARCHIVING or FAILEDARCHIVING is logged as
                                                    // illegal, and nothing is queued.
                                                    logger.writeToErrorFile(9,"Debug    ",className, "\t SydaVexMonitor illegal archive status : " + currPlace.getArchiveStatus() );

                                                }
                                            }
                                            else {
                                                logger.writeToErrorFile(9,"Debug    ",className, "\t SydaVexMonitor illegal archive status set to null: " );

                                            }
                                        }
                                        else
                                        {
                                            logger.writeToErrorFile(9,"Debug    ",className, "\t SydaVexMonitor archiving is in the queue " );
                                        }
                                    }
                                    else
                                    {
                                        // If requested then attempt to enter this place
                                        // take care of special client-based requests to enter the place
                                        if ( enterPlaces ) {
                                            // With enterPlaces true, every matched watcher with a
                                            // status is asked to enter, including one already
                                            // ENTERED. The test below reads whatever status the
                                            // watcher holds right after that call.
                                            currPlaceWatcher.enterPlace();
                                        }
                                        // ENTERPLACEFAILED and LEFTPLACE mean the monitor is not
                                        // in the place. The request is ENTERPLACE when latestPlace
                                        // has no archive status, and ARCHIVEANDENTERPLACE when it
                                        // has one other than BEGINARCHIVING.
                                        if ((currPlaceWatcher.m_placeStatus.compareTo("ENTERPLACEFAILED") == 0)
                                        || (currPlaceWatcher.m_placeStatus.compareTo("LEFTPLACE") == 0 )) {
                                            String requestType = "ENTERPLACE";
                                            // get the archive status of the currPlace
                                            if ( latestPlace.getArchiveStatus() != null ) {

                                                if ( (latestPlace.getArchiveStatus()).compareTo("BEGINARCHIVING") == 0 )
                                                {
                                                    // A place still being archived gets no request. This
                                                    // break leaves the watcher loop, and the break after
                                                    // that loop then leaves the managed-place loop.
                                                    break;
                                                }
                                                else
                                                {
                                                    requestType = "ARCHIVEANDENTERPLACE";
                                                }
                                            }


                                            logger.writeToDebugFile(0,"Debug    ", className, "SydaVexMonitor.determineWhichPlacesToEnter RequestType:" + requestType + " " + currPlace.getPlaceDisplayName() + " " + currPlace.getPlaceUNID() );

                                            // make sure that we are not sending a request twice
                                            if ( determineIfAlreadyInArchiveRequestQueue(
                                                    currPlaceWatcher.m_archiveRequestQueue,
                                                    currPlaceWatcher.m_placeName) == false ) {

                                                logger.writeToDebugFile(0,"Debug    ",className, "SydaVexMonitor.determineWhichPlacesToEnter RequestType:" + requestType + " " + currPlace.getPlaceDisplayName() + " " + currPlace.getPlaceUNID() );
                                                // The request uses the watcher's queues and cached
                                                // history vector. Both the ID and name arguments are
                                                // the watcher's m_placeName, whereas
                                                // loadArchivedHistory passes the UNID and the
                                                // display name.
                                                ITArchiveRequest archiveRequest = new ITArchiveRequest(requestType,
                                                        currPlaceWatcher.m_placeName,
														currPlaceWatcher.m_placeName,
                                                        currPlaceWatcher.m_placeType,
                                                        currPlaceWatcher.m_placeMonitorType,
                                                        currPlaceWatcher.m_archiveRequestQueue,
                                                        currPlaceWatcher.m_cachedHistoryVector,
                                                        currPlaceWatcher.m_retrieveRequestQueue,
                                                        currPlaceWatcher.m_databaseRequestQueue,
                                                        m_hoursLimitOnArchives,
                                                        this.logger);
                                                currPlaceWatcher.m_archiveRequestQueue.push( archiveRequest );

                                                // ensure that archiving will be performed
                                                m_manageThreadPoolQueue.push( "ARCHIVE" );

                                            }
                                            else
                                            {
                                                logger.writeToDebugFile(0,"Debug    ",className, "already in queue, RequestType:" + requestType + " " + currPlace.getPlaceDisplayName() + " " + currPlace.getPlaceUNID() );
                                            }
                                        }
                                        else
                                        {
                                            // if the previous status was FAILEDARCHIVING and we are not ENTERED then reattempt archiving
                                            if ( currPlace.getArchiveStatus() != null ) {
                                                if ( (currPlace.getArchiveStatus()).compareTo( "FAILEDARCHIVING" ) == 0  )
                                                {
                                                    logger.writeToDebugFile(0, "Debug    ", className, "SydaVexMonitor.determineWhichPlacesToEnter get archive RequestType:" + "ARCHIVEPLACE" + " " + currPlace.getPlaceDisplayName() + " " + currPlace.getPlaceUNID() );

                                                    if ( determineIfAlreadyInArchiveRequestQueue(
                                                            currPlaceWatcher.m_archiveRequestQueue,
                                                            currPlaceWatcher.m_placeName) == false ) {


                                                        ITArchiveRequest archiveRequest = new ITArchiveRequest("ARCHIVEPLACE",
                                                                currPlaceWatcher.m_placeName,
                                                                currPlaceWatcher.m_placeName,
                                                                currPlaceWatcher.m_placeType,
                                                                currPlaceWatcher.m_placeMonitorType,
                                                                currPlaceWatcher.m_archiveRequestQueue,
                                                                currPlaceWatcher.m_cachedHistoryVector,
                                                                currPlaceWatcher.m_retrieveRequestQueue,
                                                                currPlaceWatcher.m_databaseRequestQueue,
                                                                m_hoursLimitOnArchives,
                                                                this.logger);
                                                        currPlaceWatcher.m_archiveRequestQueue.push( archiveRequest );

                                                        // ensure that archiving will be performed
                                                        m_manageThreadPoolQueue.push( "ARCHIVE" );
                                                    }
                                                    else
                                                    {
                                                        logger.writeToDebugFile(0, "Debug    ", className, "already in queue, RequestType:" + "ARCHIVEPLACE" + " " + currPlace.getPlaceDisplayName() + " " + currPlace.getPlaceUNID() );

                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // After the first watcher with this UNID is handled, the
                                    // watcher loop stops, so at most one watcher per place is
                                    // acted on.
                                    break;
                                }
                            }
                        }
                        // Likewise, the managed-place loop stops at the first UNID match, whether
                        // or not the routing flag matched.
                        break;
                    }
                }

                // Reached when no managed place has this UNID, or when the place is flagged 999.
                if ( foundIt == false && found == false ) {
                    // was the place returned to us by the database either marked as deleted or with the wrong flag?


                    // check if we should be monitoring it or not!

                    if ( (monitorFlag & placeMonitorType) != 0 ) {


                        // this is a completely new place or an unfinished place--either way we need to monitor
                        createNewPlaceInPlaceCollection(currPlace, m_referenceToManagedPlaces);

                        // get the archived history
                        logger.writeToDebugFile(6,"Debug    ",className, "SydaVexMonitor.determineWhichPlacesToEnter  get archive and enter Place" + currPlace.getPlaceUNID() + " " + currPlace.getPlaceDisplayName() );
                        // The place is recorded in m_referenceToManagedPlaces just before this
                        // call, so the next pass matches it and takes the watcher path instead of
                        // queuing it again. This request goes onto this monitor's own archive
                        // queue.
                        loadArchivedHistory("ARCHIVEANDENTERPLACE", currPlace, m_archiveRequestQueue, currPlace.getCachedPlaceHistory(), m_retrieveRequestQueue, m_databaseRequestQueue);

                    } else {
                        logger.writeToDebugFile(6,"Debug    ",className, "SydaVexMonitor.determineWhichPlacesToEnter incorrect Monitor flag " + " for place: " + currPlace.getPlaceUNID() + " " + currPlace.getPlaceDisplayName()  );
                    }
                    continue;
                }

            }
        }

        // Set only when the pass reaches the end. The early return for an empty load leaves it
        // unchanged.
        m_firstTimeLoadingPlaces = false;


    }

    /**
     * Writes summary information for each monitored Place and optionally re-enters
     * Places that are not entered.
     */
    public void dumpPlacesSummaryData( boolean reenterFlag, boolean deleteTempDb )
    {
        // Unlike determineWhichPlacesToEnter, this method queues no archive requests. It logs each
        // known, routed place's watcher status and, as the flags ask, re-enters places or clears
        // their history caches.
        logger.writeToDebugFile(6, "Debug    ", className, "SydaVexMonitor.dumpPlaceSummaryData.");
        // Works on the collection already held; reloads it only when a deleted-places pass
        // released it, as viewStatus does.
        if ( m_placeCollection == null ) {
            ITPlaceCollection collectionTemp = new ITPlaceCollection(this.logger);
            m_ITDominoSession.loadPlacesToMonitor( collectionTemp );
            this.m_placeCollection = collectionTemp;
        }
        // An empty collection returns here without sending the admin anything and without clearing
        // the admin reference.
        if ( m_placeCollection.getCount() == 0 )
        {
            logger.writeToErrorFile(9,"Debug    ",className,"Error NO places to monitor.");
            return;
        }

        logger.writeToDebugFile(0, "Debug    ", className, "get Enumeration of managedPlaces.");
        Enumeration e = m_placeCollection.getManagedPlaces().elements();

        logger.writeToDebugFile(6, "Debug    ", className, "loop Enumeration and load archive history.");

        boolean foundIt = false;
        boolean found = false;
        int matchedCount = 0;
        int notMatchedCount = 0;
        int countPlacesReentered = 0;
        synchronized ( e )
        {
            // send some text
            sendToAdmin("Now checking " + m_referenceToWatchedPlaces.size() + " rooms for presence of PlaceLogger");
            // The opening message counts watchers, not the places that are then checked.
            while ( e.hasMoreElements() )
            {
                ITPlaceInfo currPlace = (ITPlaceInfo) e.nextElement();
                int indexOfNewPlace = -1;

                // Places flagged 999 are skipped before the matching loop, so they are never
                // summarised.
                int placeMonitorType = currPlace.getWhoWillMonitorFlag();
                // if it equals 999 then don't process any more
                if ( placeMonitorType == 999 )
                    continue;
                int monitorFlag  = this.getMonitorFlag();

                foundIt = false;
                found = false;
                // check each place and see if it is in our latest array of Places we should be monitoring
                int size = m_referenceToManagedPlaces.size();

                // Uses the same UNID matching as determineWhichPlacesToEnter, but a match does not
                // break this loop.
                for ( int i=0; i < size; i++ )
                {
                    ITPlaceInfo latestPlace = (ITPlaceInfo) m_referenceToManagedPlaces.get(i);

                    // make sure that it will really be monitored by us
                    if ( currPlace.getWhoWillMonitorFlag() == 999 )
                        continue;

                    if (  latestPlace.m_UNID.compareTo(currPlace.m_UNID)== 0 )
                    {
                        found = true;
                        foundIt = true;
                        // make sure that we think that this place should be entered;
                        logger.writeToDebugFile(0,"Debug    ", className, "\t SydaVexMonitor place = latest " + latestPlace.m_UNID + " current" + currPlace.m_UNID  );
                        // check the Place routing flag against the flag of this monitor
                        if (  (monitorFlag & placeMonitorType) != 0 )
                        {

                            // get the ITPlaceWatcher for this place unid
                            for ( int j = 0; j < m_referenceToWatchedPlaces.size(); j++ ) {

                                ITPlaceWatcher currPlaceWatcher = (ITPlaceWatcher) m_referenceToWatchedPlaces.get(j);

                                if ( currPlaceWatcher.m_placeName.compareTo(currPlace.m_UNID) == 0 ) {
                                    logger.writeToInformationFile( 10, "Information    ", className, "*****************Place Summary Info for: " + currPlaceWatcher.getPlaceName() + ": " + currPlace.m_UNID + "\n Place status " + currPlaceWatcher.m_placeStatus + ", Archive Status " + currPlaceWatcher.m_placeArchiveStatus );
                                    // Only DUMPANDCLEARCACHE passes deleteTempDb as true. A
                                    // watcher without a cached history vector is left alone.
                                    if ( deleteTempDb && currPlaceWatcher.m_cachedHistoryVector != null ) {
                                        currPlaceWatcher.m_cachedHistoryVector.SetSize(0, 64);
                                    }
                                    if ( currPlaceWatcher.m_placeStatus == null ) {
                                        logger.writeToInformationFile( 10, "Information    ", className, "Warning:  Null place status for" + currPlace.m_UNID + " " + currPlaceWatcher.m_placeName);
                                    }
                                    // Re-entry is tried for every matched watcher whose status is
                                    // set and not ENTERED (no status yet means it is still being
                                    // entered). Each attempt adds to the total reported to the
                                    // admin.
                                    if ( reenterFlag && currPlaceWatcher.m_placeStatus != null && (currPlaceWatcher.m_placeStatus.compareTo("ENTERED")!=0) )
                                    {
                                        logger.writeToInformationFile(9, "Debug    ", className,"Attempt place entry for:" + currPlace.m_UNID + " " + currPlaceWatcher.m_placeName);
                                        currPlaceWatcher.enterPlace();
                                        countPlacesReentered++;
                                    }
                                }
                            }
                            // The continue keeps scanning the rest of the managed list after a
                            // match, so a UNID listed twice is summarised, and possibly
                            // re-entered, twice.
                            continue;
                        }
                    }
                }
            }
            // countPlacesReentered counts calls to enterPlace, not confirmed entries.
            sendToAdmin("Check Complete.  PlaceLogger found absent and re-entry attempted for: " + countPlacesReentered + " rooms.");
            // The place watcher admin reference is cleared only when no retrieve-monitor admin
            // reference is set.
            if( m_sametimeServerSession.getRetrieveMonitorAdminReference() == null ) {
                m_sametimeServerSession.setPlaceWatcherAdminReference(null);
            }
        }

    }

    /**
     * Adds the Place to the given collection of Places.
     */
    public void createNewPlaceInPlaceCollection( ITPlaceInfo currPlace, Vector collectionPlaces )
    {

        // write to m_managedPlaces as well to make sure that we know it is managed
        synchronized( collectionPlaces ) {
            // Synchronized on the Vector itself, the lock that logHealthSummary holds while
            // counting managed places. No duplicate check is made, so a place added twice appears
            // twice.
            collectionPlaces.add(currPlace);
        }
    }


    /**
     * Queues an archive and enter request for the Place.
     */
    public void loadArchivedHistory( String type, ITPlaceInfo currPlace,
            ITQueue archiveRequestQueue,
            ManageCacheArray cachedPlaceHistory,
            ITQueue retrieveRequestQueue,
            ITQueue databaseRequestQueue )
    {
        // Pushes the request onto the given queue before sending the ARCHIVE signal, so the
        // request is already queued when the signal is sent.
        logger.writeToDebugFile(6,"Debug    ",className, "Entering loadArchivedHistory.");

        // The request carries the place's UNID, display name, type and routing flag, together with
        // the queues, the history cache and the archive hour limit that the archive work is given.
        ITArchiveRequest archiveRequest = new ITArchiveRequest( "ARCHIVEANDENTERPLACE",
                currPlace.getPlaceUNID(),
                currPlace.getPlaceDisplayName(),
                currPlace.getPlaceType(),
                currPlace.getWhoWillMonitorFlag(),
                archiveRequestQueue,
                cachedPlaceHistory,
                retrieveRequestQueue,
                databaseRequestQueue,
                m_hoursLimitOnArchives,
                this.logger );
        archiveRequestQueue.push( archiveRequest );

        // ensure that archiving will be performed
        m_manageThreadPoolQueue.push( "ARCHIVE" );

        logger.writeToDebugFile(6,"Debug    ",className, "Exiting loadArchivedHistory.");
    }


    /**
     * Returns true if a request for the Place is already in the archive request queue.
     */
    public boolean determineIfAlreadyInArchiveRequestQueue(ITQueue requestQueue, String placeName )
    {
        // Works on an array snapshot of the queue. Every element is cast to ITArchiveRequest, so
        // the queue may hold only those objects; an empty queue returns false.
        Object [] queuedRequests = requestQueue.returnQueueArray();

        // doesn't really matter for performance sake
        for ( int i=0; i < queuedRequests.length; i++ )
        {
            logger.writeToDebugFile(0,"Debug    ",className, "determineIfAlreadyInArchiveRequestQueue : " + ((ITArchiveRequest)queuedRequests[i]).getPlaceID());
            // A request matches when its place ID equals the given name exactly, so one queued
            // request for a UNID is enough to return true.
            if ( ((ITArchiveRequest) queuedRequests[i]).getPlaceID().compareTo(placeName) == 0 )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the request queues used by this monitor.
     */
    public void setMonitorVector( ITQueue archiveRequestQueue, ITQueue retrievalQueue, ITQueue databaseRequestQueue )
    {
        // Must run before runNotes and before any health summary, because both read the lengths of
        // these queues.
        logger.writeToDebugFile(0,"Debug    ",className, "Entering databaseRequestQueue.");
        m_retrieveRequestQueue = retrievalQueue;
        m_databaseRequestQueue = databaseRequestQueue;
        m_archiveRequestQueue = archiveRequestQueue;
        logger.writeToDebugFile(0,"Debug    ",className, "Exitng databaseRequestQueue.");
    }

    /**
     * Reloads the Places to monitor and queues archive and enter requests for them.
     */
    public void determineWhichPlacesToLeave()
    {
        // Reloads the collection and queues ARCHIVEANDENTERPLACE for places routed to this
        // monitor that no watcher watches yet (with no watchers at all, every routed place). It
        // leaves m_placeCollection null; viewStatus, forceToEnter, forceToExit, dumpPlacesSummaryData
        // and determineWhichPlacesToEnter reload it when they find it null.
        logger.writeToDebugFile(6, "Debug    ", className, "determineWhichPlacesToLeave.");

        // Unlike determineWhichPlacesToEnter, this replaces the collection in use before knowing
        // whether the load found anything.
        m_placeCollection = new ITPlaceCollection(this.logger);
        m_ITDominoSession.loadPlacesToMonitor(m_placeCollection);

        // An empty load returns here and leaves the new, empty collection in place rather than
        // null.
        if ( m_placeCollection.getCount() == 0 )
        {
            logger.writeToErrorFile(9,"Debug    ",className,"no places to monitor...so return.");
            return;
        }


        logger.writeToDebugFile(6, "Debug    ", className, "get Enumeration of managedPlaces.");

        logger.writeToDebugFile(6, "Debug    ", className, "loop Enumeration and leave place if it no longer in database.");

        boolean foundIt = false;
        logger.writeToDebugFile(6, "Debug    ", className, "IPlaceManagerMonitor any places to delete??");
        int i = 0;
        ITPlaceInfo currPlace = null;
        ITPlaceWatcher currPlaceWatcher = null;
        if ( m_referenceToWatchedPlaces.size() == 0  )
        {
            logger.writeToDebugFile(6,"Debug    ",className, "\t SydaVexMonitor - no currently watched places" );

            Enumeration e = m_placeCollection.getManagedPlaces().elements();
            while ( e.hasMoreElements() )
            {
                currPlace = (ITPlaceInfo) e.nextElement();

                int placeMonitorType = currPlace.getWhoWillMonitorFlag();
                // if it equals 999 then don't process any more
                if ( placeMonitorType == 999 )
                    continue;

                int monitorFlag  = this.getMonitorFlag();

                boolean monitorFlagFound = false;

                // Uses the same bitmask test as determineWhichPlacesToEnter. For example, a
                // monitor flag of 1 accepts a place flag of 3, since 1 & 3 = 1.
                if (  (monitorFlag & placeMonitorType) != 0 )
                {
                    monitorFlagFound = true;
                }


                if ( monitorFlagFound == true )
                {
                    // this is a new place to monitor since we have not seen it before
                    logger.writeToDebugFile(6,"Debug    ",className, "\t SydaVexMonitor adding Place" + currPlace.getPlaceUNID() + " " + currPlace.getPlaceDisplayName()  );
                    loadArchivedHistory("ARCHIVEANDENTERPLACE", currPlace, m_archiveRequestQueue, currPlace.getCachedPlaceHistory(), m_retrieveRequestQueue, m_databaseRequestQueue );
                }
            }
        }
        else
        {
            logger.writeToDebugFile(6,"Debug    ",className, "\t SydaVexMonitor - currently watched places: " + m_referenceToWatchedPlaces.size() );
            // get the latest ITPlaceCollectionManaged list and loop over it to make sure
            // that everything is up to date
            Enumeration e = m_placeCollection.getManagedPlaces().elements();

            while ( e.hasMoreElements() )
            {
                currPlace = (ITPlaceInfo) e.nextElement();

                int placeMonitorType = currPlace.getWhoWillMonitorFlag();
                // if it equals 999 then don't process any more
                if ( placeMonitorType == 999 )
                    continue;

                int monitorFlag  = this.getMonitorFlag();

                // skip a Place that is not monitored by us
                if (  (monitorFlag & placeMonitorType) == 0 )
                {
                    continue;
                }

                foundIt = false;
                // Linear search of the watchers by UNID. The first match stops it.
                for ( i=0; i < m_referenceToWatchedPlaces.size(); i++ )
                {
                    currPlaceWatcher = (ITPlaceWatcher) m_referenceToWatchedPlaces.get(i);

                    if ( currPlaceWatcher.m_placeName.compareTo(currPlace.m_UNID) == 0 )
                    {
                        foundIt = true;
                        break;
                    }
                }

                if ( foundIt == false )
                {
                    // this is a new place to monitor since we have not seen it before
                    logger.writeToDebugFile(6,"Debug    ",className, "\t SydaVexMonitor adding Place" + currPlace.getPlaceUNID() + " " + currPlace.getPlaceDisplayName()  );
                    // Places that already have a watcher get no request from this pass, whatever
                    // that watcher's status.
                    loadArchivedHistory("ARCHIVEANDENTERPLACE", currPlace, m_archiveRequestQueue, currPlace.getCachedPlaceHistory(), m_retrieveRequestQueue, m_databaseRequestQueue );
                }
            }
        }
        // release the collection
        m_placeCollection = null;
    }


    /**
     * Checks the place create marker to decide whether the places need to be reloaded.
     */
    private boolean checkForActivitySinceLastRefresh()
    {
        // Returns false only when the marker read from the Domino environment equals the last one
        // seen. A missing marker, a first or changed marker, or an exception all return true, and
        // a new marker is remembered for the next check.
        boolean dataRequiresReload = true;
        try
        {
            String placeCreateMarker = m_ITDominoSession.m_dominoSession.getEnvironmentString("ITS_PlaceCreateMarker", false);
            if ( placeCreateMarker == null ) {
                // no activity marker found at all
                logger.writeToDebugFile(6,"Debug    ",className, "\t SydaVexMonitor: No ITS$PlaceCreateMarker found");
            } else {
                if ( m_lastKnownPlaceCreateDate != null &&
                        m_lastKnownPlaceCreateDate.compareTo( placeCreateMarker ) == 0 )
                {
                    dataRequiresReload = false;
                } else {
                    logger.writeToDebugFile(6,"Debug    ",className, "\t SydaVexMonitor found new place create date, reload required: " + placeCreateMarker);
                    m_lastKnownPlaceCreateDate = placeCreateMarker;
                }
            }
        } catch (Exception e) {
            logger.writeToExceptionFile(e, 10, "Debug    ", className, "Exception SydaVexMonitor.checkForActivitySinceLastRefresh" + e.toString());
        }
        return dataRequiresReload;
    }


    /**
     * This method will perform a periodic poll after the system is running
     */
    private void processPeriodicPolling()
    {
        // Polling always passes false, so it never asks existing watchers to enter. When the place
        // service is down, one fresh lookup is tried, and the places pass runs only if that lookup
        // reports the service available.
        logger.writeToDebugFile(9, "Debug    ", className, "SydaVexMonitor.runNotes thread() is running " + m_iCounter);
        if ( m_placesService != null )
        {
            if ( m_placesService.isServiceAvailable() )
            {
                logger.writeToDebugFile(9, "Debug    ", className, "Place Service is up");
                determineWhichPlacesToEnter(false);
            }
            else
            {
                // Try to restore the place service reference before declaring it unavailable.
                logger.writeToWarningFile(className, "Place service unavailable; attempting recovery.");
                // A null result leaves the field null. From then on, each polling pass logs the
                // paused-polling warning below.
                m_placesService = (PlacesService) m_session.getCompApi( "com.lotus.sametime.places.PlacesComp" );
                if (m_placesService != null) {
                    if (m_placesService.isServiceAvailable()) {
                        logger.writeToDebugFile(9, "Debug    ", className, "Place Service is up now");
                        determineWhichPlacesToEnter(false);
                        logger.writeToInformationFile(10, "Information", className, "Place service recovered.");
                    } else {
                        logger.writeToDebugFile(9, "Debug    ", className, "problem with Place Service still not available ");
                    }
                } else {
                    logger.writeToDebugFile(9, "Debug    ", className, "problem with Place Service, field is null ");
                }
            }
        }
        else
        {
            logger.writeToWarningFile(className, "Room polling paused: place service reference is unavailable.");
        }
    }

    /**
     * Picks one status by precedence: disabled writes beat unavailable services, which beat the
     * room counts. For example, (5, 3, 3, false, true, true) gives ACTIVE, (5, 3, 1, false, true,
     * true) gives MIXED_ACTIVE_STANDBY, (5, 0, 0, false, true, true) gives STARTING, and any call
     * with writesDisabled true gives WRITES_DISABLED.
     */
    public static String captureHealthStatus(int placesTracked, int placesEntered, int placesCaptureEnabled,
            boolean writesDisabled, boolean sametimeAvailable, boolean placeServiceAvailable) {
        if (writesDisabled) {
            return "WRITES_DISABLED";
        }
        if (!sametimeAvailable || !placeServiceAvailable) {
            return "UNAVAILABLE";
        }
        if (placesTracked == 0) {
            return "IDLE";
        }
        if (placesEntered == 0) {
            return "STARTING";
        }
        if (placesCaptureEnabled == 0) {
            return "STANDBY";
        }
        // When the counts come from logHealthSummary, captureEnabled counts only entered watchers,
        // so equality means every entered place has capture enabled.
        return placesCaptureEnabled == placesEntered
                ? "ACTIVE"
                : "MIXED_ACTIVE_STANDBY";
    }

    /**
     * Counts rooms from both Vectors, checks the Sametime login, the place service and a Domino
     * room probe, derives the status with captureHealthStatus, and writes two log lines unless the
     * same result was reported within five minutes.
     */
    private void logHealthSummary() {
        long now = System.nanoTime();
        int entered = 0;
        int captureEnabled = 0;
        int assigned = 0;
        // Each Vector is locked while it is iterated. Vector's own add locks the same object, so
        // additions wait until the count finishes.
        synchronized (m_referenceToManagedPlaces) {
            for (Object item : m_referenceToManagedPlaces) {
                if (!(item instanceof ITPlaceInfo)) {
                    continue;
                }
                ITPlaceInfo place = (ITPlaceInfo) item;
                // A managed place counts as assigned when it is not flagged 999 and its flag
                // shares a bit with this monitor's flag.
                int flag = place.getWhoWillMonitorFlag();
                if (flag != 999
                        && (getMonitorFlag() & flag) != 0) {
                    assigned++;
                }
            }
        }
        int watched;
        synchronized (m_referenceToWatchedPlaces) {
            watched = m_referenceToWatchedPlaces.size();
            for (Object item : m_referenceToWatchedPlaces) {
                if (!(item instanceof ITPlaceWatcher)) {
                    continue;
                }
                ITPlaceWatcher watcher = (ITPlaceWatcher) item;
                // Written as "ENTERED".equals so that a watcher with a null status is simply not
                // counted.
                if ("ENTERED".equals(watcher.m_placeStatus)) {
                    entered++;
                    if (watcher.isCaptureEnabled()) {
                        captureEnabled++;
                    }
                }
            }
        }
        // Both checks treat a missing reference as unavailable instead of failing.
        boolean sametimeOk = m_sametimeServerSession != null && m_sametimeServerSession.getLoginStatus();
        boolean placesServiceOk = m_placesService != null && m_placesService.isServiceAvailable();
        // -1 marks an unknown room count. It stays -1 when there is no Domino session or the probe
        // throws, and it makes the database read as unavailable.
        int configuredRooms = -1;
        Exception roomProbeException = null;
        try {
            if (m_ITDominoSession != null) {
                configuredRooms = m_ITDominoSession.probeConfiguredRoomCount();
            }
        } catch (Exception e) {
            roomProbeException = e;
        }
        boolean databaseOk = configuredRooms >= 0;
        boolean writesDisabled = m_appParameters.getDisableAllDbWrites();
        // The tracked count is the larger of assigned and watched. For example, assigned 4 and
        // watched 6, with 6 entered and 6 capture-enabled, give tracked 6 and ACTIVE.
        String status = captureHealthStatus(Math.max(assigned, watched), entered, captureEnabled,
                writesDisabled, sametimeOk, placesServiceOk);
        // Example signature: 10:4:4:3:3:true:true:MIXED_ACTIVE_STANDBY would hold for 10
        // configured rooms, 4 assigned, 4 watched, 3 entered and 3 capture-enabled, since tracked
        // is 4.
        String signature = configuredRooms + ":" + assigned + ":" + watched + ":" + entered + ":"
                + captureEnabled + ":" + sametimeOk + ":" + placesServiceOk + ":" + status;
        // report unchanged health at most once every five minutes
        if (lastHealthSummaryNanos != 0L
                && now - lastHealthSummaryNanos < 300000000000L
                && signature.equals(lastHealthSignature)) {
            // 300000000000 nanoseconds are 300 seconds. nanoTime differences are used, so changes
            // to the wall clock do not affect this interval.
            return;
        }
        lastHealthSummaryNanos = now;
        lastHealthSignature = signature;
        String services = "Services | sametime=" + (sametimeOk ? "CONNECTED" : "DISCONNECTED")
                + " | database=" + (databaseOk ? "READ_OK" : "UNAVAILABLE")
                + " | placeService=" + (placesServiceOk ? "AVAILABLE" : "UNAVAILABLE")
                + " | placeLogger=" + status
                + " | roomMonitor=RUNNING"
                + " | account=" + m_appParameters.getPlaceWatcherName();
        // The services line is written as a warning when any service is down or database writes
        // are disabled, and as information otherwise.
        if (!sametimeOk || !placesServiceOk || !databaseOk || writesDisabled) {
            logger.writeToWarningFile(className, services);
        } else {
            logger.writeToInformationFile(10, "Information",
                    className, services);
        }
        // A probe exception is logged after the services line, so the summary is written even when
        // the probe fails.
        if (roomProbeException != null) {
            logger.writeToExceptionFile(roomProbeException, 10,
                    "Error", className, "Database health read failed.");
        }
        // pending is tracked minus entered, floored at zero: assigned 5, watched 4 and entered 3
        // give 2. Heap figures are integer MiB, so 314572800 bytes in use shows as 300.
        logger.writeToInformationFile(10, "Information", className,
                "Rooms | identified=" + (configuredRooms < 0 ? "UNKNOWN" : configuredRooms)
                + " | assigned=" + assigned
                + " | monitored=" + watched
                + " | entered=" + entered
                + " | pending=" + Math.max(0, Math.max(assigned, watched) - entered)
                + " | captureEnabled=" + captureEnabled
                + " | savedRecords=" + ITDominoSession.getSavedChatRecordCount()
                + " | dbQueue=" + m_databaseRequestQueue.length()
                + " | archiveQueue=" + m_archiveRequestQueue.length()
                + " | retrieveQueue=" + m_retrieveRequestQueue.length()
                + " | heapUsedMiB="
                + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024L * 1024L)
                + " | heapCommittedMiB="
                + (Runtime.getRuntime().totalMemory() / (1024L * 1024L)));
    }

    /*
     * This method will process a new places or re-enter places request
     */
    private void processNewOrReenterRequest(String requestType  )
    {
        // REENTERPLACES passes true, so watchers with a status are asked to enter. On the first
        // try, NEWPLACES clears the session's last places count before a normal pass.
        logger.writeToDebugFile(9, "Debug    ", className, "SydaVexMonitor.runNotes thread() is running " + m_iCounter);
        if ( m_placesService != null )
        {
            if ( m_placesService.isServiceAvailable() )
            {
                logger.writeToDebugFile(9, "Debug    ", className, "Place Service is up");
                if ( requestType.compareTo( "REENTERPLACES" ) == 0 )
                {
                    determineWhichPlacesToEnter(true);
                }
                else
                {
                    m_ITDominoSession.clearLastPlacesCount();
                    determineWhichPlacesToEnter(false);
                }
            }
            else
            {
                // One fresh lookup is tried. If the service is still unavailable, the request is
                // dropped without a further log line.
                logger.writeToDebugFile(9, "Debug    ", className, "Place Service is down, try again");
                // Attempt to reset the place service field
                m_placesService = (PlacesService) m_session.getCompApi( "com.lotus.sametime.places.PlacesComp" );
                if (m_placesService != null) {
                    if (m_placesService.isServiceAvailable() == true) {
                        logger.writeToDebugFile(9, "Debug    ", className, "Place Service is up now");
                        if ( requestType.compareTo( "REENTERPLACES" ) == 0 )
                        {
                            determineWhichPlacesToEnter(true);
                        }
                        else
                        {
                            determineWhichPlacesToEnter(false);
                        }
                    }
                }

            }
        }
        else
        {
            // Error level message to print to a log file.
            logger.writeToErrorFile(9,"Debug    ",className,"SydaVexMonitor.runNotes thread(): place service reference is null.");
        }
    }


    /**
     * Handle the dump places request
     */
    private void processDumpPlacesRequest( String requestType  )
    {
        // When the place service is unavailable, nothing is dumped and, unlike the other handlers,
        // no fresh lookup is tried.
        logger.writeToDebugFile(9, "Debug    ", className, "SydaVexMonitor.runNotes thread() is running " + m_iCounter);
        if ( m_placesService != null )
        {
            if ( m_placesService.isServiceAvailable() )
            {
                logger.writeToDebugFile(9, "Debug    ", className, "Place Service is up");

                // Only DUMPPLACEINFO, DUMPANDREENTERPLACES, DUMPANDCLEARCACHE and CHECKPLACES are
                // acted on; any other name does nothing. CHECKPLACES and DUMPANDREENTERPLACES both
                // re-enter absent places.
                if ( requestType.compareTo( "DUMPPLACEINFO" ) == 0 )
                {
                    // simply dump the places information to each place
                    dumpPlacesSummaryData( false, false );
                } else if ( requestType.compareTo( "DUMPANDREENTERPLACES" ) == 0 ) {
                    // Logs and re-enters watchers whose status is set and not ENTERED.
                    dumpPlacesSummaryData( true, false );
                }
                else if ( requestType.compareTo( "DUMPANDCLEARCACHE" ) == 0 ) {
                    // Logs the summary and clears each matched watcher's cached history, without
                    // re-entering.
                    dumpPlacesSummaryData( false, true );
                }
                else if ( requestType.compareTo( "CHECKPLACES" ) == 0 ) {
                    dumpPlacesSummaryData( true, false );
                }
            }


        }
        else
        {
            // Error level message to print to a log file.
            logger.writeToErrorFile(9,"Debug    ",className,"SydaVexMonitor.runNotes thread(): place service reference is null.");
        }
    }

    /**
     * Sends text to the place watcher admin, if there is one.
     */
    private void sendToAdmin(String text)
    {
        // Replies go to whichever admin the session currently holds as place watcher admin. With
        // none set, the text is dropped.
        Im imAdmin = m_sametimeServerSession.getPlaceWatcherAdminReference();
        if( imAdmin != null ) {
            imAdmin.sendText(false,text);
        }
    }

    /**
     * Same availability pattern as the other handlers. The reload pass runs when the service is
     * up, either at once or after one fresh lookup.
     */
    private void processDeletedPlacesRequest()
    {
        logger.writeToDebugFile(9, "Debug    ", className, "SydaVexMonitor.runNotes thread() is running " + m_iCounter);
        if ( m_placesService != null )
        {
            if ( m_placesService.isServiceAvailable() )
            {
                logger.writeToDebugFile(9, "Debug    ", className, "Place Service is up");
                determineWhichPlacesToLeave();
            }
            else
            {
                logger.writeToErrorFile(9,"Debug    ",className,"Place Service is down");
                m_placesService = (PlacesService) m_session.getCompApi( "com.lotus.sametime.places.PlacesComp" );
                if (m_placesService != null) {
                    if (m_placesService.isServiceAvailable()) {
                        logger.writeToDebugFile(9,"Debug    ",className,"Place Service is up now");
                        determineWhichPlacesToLeave();
                    }
                }
            }
        }
        else
        {
            // Error level message to print to a log file.
            logger.writeToErrorFile(9,"Debug    ",className,"SydaVexMonitor.runNotes thread(): place service reference is null.");
        }
    }
	/**
	 * Builds a report for the admin in two steps. First it collects, for each watcher, the
	 * lowercase display names of the users in the watcher's own section, and records the place's
	 * display name when the configured watcher account is among them. It then lists every place in
	 * m_placeCollection with its number, name, UNID and a Logging flag taken from that recorded
	 * list.
	 */
	public void viewStatus() {
        System.out.println("VIEWSTATUS");
		String info = new String();
		Vector loggedPlaceNames = new Vector();
        System.out.println("Testing11 :" + m_referenceToWatchedPlaces.size() );
		for ( int i = 0; i < m_referenceToWatchedPlaces.size(); i++ ) {
            System.out.println("Testing11");
			Place tmpPlace = ((ITPlaceWatcher)m_referenceToWatchedPlaces.get(i) ).getPlace();
			Vector logUsers = new Vector();
            System.out.println("Place :" + tmpPlace);
            System.out.println("Place :" + tmpPlace.getMySection());
			// A watcher with no section of its own contributes no users, so its place is not
			// recorded.
			if ( tmpPlace.getMySection() != null ) {
                Enumeration logUserEnum = tmpPlace.getMySection().getUsers();
				while( logUserEnum.hasMoreElements() ) {
					UserInPlace user = (UserInPlace) logUserEnum.nextElement();
                    System.out.println("User :" + user.getDisplayName());
					logUsers.add(user.getDisplayName().toLowerCase());
				}
			}
			// Both sides are lowercased, so the account name matches regardless of case.
			if(logUsers.contains( m_appParameters.getPlaceWatcherName().toLowerCase() )) {
                System.out.println("Testing22");
                loggedPlaceNames.add(tmpPlace.getDisplayName());
			}


		}
        System.out.println("Testing88 :" + m_appParameters.getPlaceWatcherName().toLowerCase());
		// Reloads the collection when a reload pass has released it.
		if ( m_placeCollection == null ) {
			ITPlaceCollection collectionTemp = new ITPlaceCollection(this.logger);
			m_ITDominoSession.loadPlacesToMonitor( collectionTemp );
			this.m_placeCollection = collectionTemp;
		}

		if ( m_placeCollection.getCount() > 0 ) {
			for ( int i = 0; i < m_placeCollection.getCount() ; i++ ) {
				ITPlaceInfo tempPlace = (ITPlaceInfo) m_placeCollection.getManagedPlaces().get(i);
				String displayName = tempPlace.getPlaceDisplayName();
                String placeId = tempPlace.getPlaceUNID();

				// Each entry reads like 1.<display name>(<UNID>)     Logging: false, one per line,
				// numbered from 1.
				info = info + Integer.toString(i+1)  + "." + displayName + "(" + placeId + ")";

				info = info + "     Logging: ";
				if ( loggedPlaceNames.contains(placeId) ) {
                    System.out.println("Testing33 :" + displayName + ":" + loggedPlaceNames);
					info = info + "true\n";
				} else {
                    System.out.println("Testing44 :" + displayName  + ":" + loggedPlaceNames);
					info = info + "false\n";
				}
			}
		}
        System.out.println("Testing55");
        System.out.println("Testing66 :" + info);
		sendToAdmin(info);
	}

	/**
	 * With an empty name, lists the places, refills the index maps and asks for an index. With a
	 * name, asks the matching watcher to enter, or creates, registers and enters a new watcher
	 * when none matches.
	 */
	public void forceToEnter(String placeName) {
		String info = new String();
        System.out.println("Testing10");
		if ( !placeName.equals("") ) {
            System.out.println("Testing9" + placeName + " : " + m_referenceToWatchedPlaces.size() + " : " + m_referenceToManagedPlaces.size());
			boolean matched = false;
			String mappedPlaceID = (String)m_hashplaceID.get(placeName);
			for ( int i = 0; i < m_referenceToWatchedPlaces.size(); i++ ) {

				ITPlaceWatcher watcher = (ITPlaceWatcher) m_referenceToWatchedPlaces.get(i);
				Place tmpPlace =  watcher.getPlace();
                System.out.println("Tetsing31 :" + tmpPlace.getDisplayName().toLowerCase() + " : " + placeName.toLowerCase() + " : " + mappedPlaceID );
				// A watcher matches when its place display name equals the requested name ignoring
				// case, or equals the UNID mapped from that name.
				if ( tmpPlace.getDisplayName().toLowerCase().equals(placeName.toLowerCase() ) || tmpPlace.getDisplayName().equals(mappedPlaceID) ) {

                    System.out.println("Testing8");
					matched = true;
					watcher.enterPlace();
					info = info + "Request submitted successfully";
					// Only the first matching watcher is asked to enter.
					break;

				}
			}
			if ( matched == false ) {
				System.out.println("m_referenceToManagedPlaces.size() :" + m_referenceToManagedPlaces.size());

				// The UNID comes from the map filled by the last listing, and the new watcher is
				// given it as its place name with routing flag -1.
				String placeID = (String)m_hashplaceID.get(placeName);

				ITPlaceWatcher watcher = new ITPlaceWatcher( m_appParameters,
                                                 m_referenceToWatchedPlaces,
                                                 m_sametimeServerSession,
                                                 placeID,
                                                 placeType,
                                                 -1,
                                                 this.logger);

				// The archive status is set before storage logging is enabled.
				watcher.setPlaceArchiveStatus( "BEINGARCHIVED" );
                if( myCachedHistory == null && watcher.m_placeName.compareTo("ServerInterfacePlace") != 0 ) {
                    String uNIDLogDBpath = "LLLLL";
                }
                // Gives the watcher this monitor's archive, retrieve and database queues, the
                // shared myCachedHistory cache, the managed list and the thread-pool queue.
                watcher.enableStorageLogging( m_archiveRequestQueue, m_retrieveRequestQueue, myCachedHistory, m_databaseRequestQueue, this.m_referenceToManagedPlaces, this.m_manageThreadPoolQueue );
                // Added to the watched list before entering, so later passes and the health
                // summary see it even before entry completes.
                m_referenceToWatchedPlaces.add(watcher);
                logger.writeToDebugFile(6, "Debug    ", className, "ThreadEnterWatchedPlace.Run call enter place for [" + watcher.getPlaceName() + "]");
                watcher.enterPlace();
			}
		} else {
            System.out.println("Testing1");
			if ( m_placeCollection == null ) {
            System.out.println("Testing2");
                ITPlaceCollection collectionTemp = new ITPlaceCollection(this.logger);
                m_ITDominoSession.loadPlacesToMonitor( collectionTemp );
                this.m_placeCollection = collectionTemp;
            }
            if ( m_placeCollection.getCount() > 0 ) {
            System.out.println("Testing3");
				// Both maps are cleared before refilling, so an index from an earlier listing
				// cannot survive. The third place listed gets the key "3".
				m_hashplace.clear();
				m_hashplaceID.clear();

				for ( int i = 0; i < m_placeCollection.getCount() ; i++ ) {
            System.out.println("Testing4");
                    ITPlaceInfo tempPlace = (ITPlaceInfo) m_placeCollection.getManagedPlaces().get(i);
            String displayName = tempPlace.getPlaceDisplayName();
            String placeId = tempPlace.getPlaceUNID();
            System.out.println("wwwwwww placename " + displayName);
            m_hashplace.put(Integer.toString(i+1),displayName);
            m_hashplaceID.put(displayName,placeId);
            info = info + Integer.toString(i+1)  + "." + displayName + "(" + placeId + ")\n";
				}
				// Prompts the admin to repeat the command with an index, for example
				// FORCELOGGING3.
				info = info + "\n\nSpecify place index";
			}
		}
        System.out.println("Testing5");
        System.out.println("Testing6 :" + info);
		sendToAdmin(info);
	}


	/**
	 * Mirrors forceToEnter but only leaves places. An unmatched name creates no watcher and sends
	 * the admin an empty message.
	 */
	public void forceToExit(String placeName) {
		String info = new String();
		if ( !placeName.equals("") ) {

			String placeID = (String)m_hashplaceID.get(placeName);

			for ( int i = 0; i < m_referenceToWatchedPlaces.size(); i++ ) {

				ITPlaceWatcher watcher = (ITPlaceWatcher) m_referenceToWatchedPlaces.get(i);
				Place tmpPlace =  watcher.getPlace();
                System.out.println("tmpPlace :" + tmpPlace.getDisplayName().toLowerCase() + " : " + placeID);
				// Uses the same matching rule as forceToEnter: display name ignoring case, or the
				// mapped UNID.
				if ( tmpPlace.getDisplayName().toLowerCase().equals(placeName.toLowerCase() ) || tmpPlace.getDisplayName().equals(placeID) ) {
					watcher.leavePlace();
					info = info + "Request submitted successfully";
					break;

				}
			}
		} else {
			if ( m_placeCollection == null ) {
            ITPlaceCollection collectionTemp = new ITPlaceCollection(this.logger);
            m_ITDominoSession.loadPlacesToMonitor( collectionTemp );
            this.m_placeCollection = collectionTemp;
            }

            if ( m_placeCollection.getCount() > 0 ) {
				m_hashplace.clear();
				m_hashplaceID.clear();

				for ( int i = 0; i < m_placeCollection.getCount() ; i++ ) {

                    ITPlaceInfo tempPlace = (ITPlaceInfo) m_placeCollection.getManagedPlaces().get(i);
            String displayName = tempPlace.getPlaceDisplayName();
            String placeId = tempPlace.getPlaceUNID();
            System.out.println("placename " + displayName);
            m_hashplace.put(Integer.toString(i+1),displayName);
            m_hashplaceID.put(displayName,placeId);
            info = info + Integer.toString(i+1)  + "." + displayName + "(" + placeId + ")\n";
				}
				// Prompts the admin to repeat the command with an index, for example STOPLOGGING3.
				info = info + "\nSpecify place index";
			}
		}
		sendToAdmin(info);
	}

}
