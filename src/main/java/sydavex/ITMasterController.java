/*
 * Builds and runs a service that watches Sametime places and archives their chat history in a
 * Domino database. A constructor creates the shared request queues, place collection and
 * watched-place list. StartServices then logs into Sametime, connects to Domino and starts daemon
 * worker threads that all receive these same shared objects. It also queues requests for places
 * whose monitor flag matches the server's, each as an ITArchiveRequest followed by an "ARCHIVE"
 * token on the thread-pool queue. cleanupForShutdown tears everything down once, runs every step
 * and reports failure only at the end.
 */
package sydavex;

import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.places.Place;

import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import lotus.domino.NotesThread;

public class ITMasterController
{

	/**
	 * Logger passed to every queue, session and worker thread this class creates, so they all
	 * write through the same object.
	 */
	private Log4JWrapper logger = null;

	private final static String className = ITMasterController.class.getName();


	/**
	 * Supplies connection settings and intervals; initCoreServices reads polling intervals from
	 * it, so it must be set before that call, as both constructors do.
	 */
	private ITAppParameters m_ITAppParameters;
	private ITSametimeServerSession m_STSession;

	/**
	 * Sametime data members
	 */
	private STSession m_session;

	/**
	 * Following are threads that run in the application /
	 */
	private NotesThread m_threadDominoSession;
	private ITDominoSession m_ITDominoSession;


	private NotesThread m_threadSydaVexMonitor;
	private SydaVexMonitor m_SydaVexMonitor;


	private ITPlaceCollection m_placeCollection;

	/**
	 * These queues are passed as arguments into each ITArchiveRequest built here and into the
	 * worker threads, so all of them share the same queue objects.
	 */
	private ITQueue m_archiveRequestQueue;
	private ITQueue m_retrieveRequestQueue;

	private ITVector m_cachedHistoryVector;
	private ITQueue m_databaseRequestQueue;
	/**
	 * Shared with ThreadManageThreadPools, SydaVexMonitor and ThreadPeriodicallyAgentExit;
	 * shutdown walks a snapshot of it and closes each ITPlaceWatcher it finds.
	 */
	private Vector m_watchedPlaces;

	/**
	 * Receives one "ARCHIVE" token per queued request and "SHUTDOWN_NOW" during shutdown; its
	 * polling interval comes from the parameters.
	 */
	private ITQueue m_manageThreadPoolQueue;
	private ITQueue m_placeManagerMonitorQueue;

	/**
	 * Copied from the parameters by StartServices; connectToSametime reuses the Sametime settings,
	 * so they are still null if it runs before StartServices.
	 */
	private String notesServer = null;
	private String notesUsername 			= null;
	private String notesDatabaseName = null;
	private String notesPassword = null;
	private String stServerName =null;

	/**
	 * Keeps the value 4 only if the parameters are null when StartServices runs; otherwise the
	 * configured flag replaces it. Places are chosen by a bitwise AND of this value with their own
	 * flag.
	 */
	private int myMonitorFlag = 4;

	/**
	 * cache host parameters /
	 */
	private String purgeTime = null;

	/**
	 * place Watcher  identify property/
	 */
	private String placeWatcherName = null;
	private String placeWatcherPassword = null;
	private String clientID = null;

	private int placeWatcherServerLoggingPriority = -1;

	/**
	 * Drawn at random in each constructor and written into the parameters by initCoreServices.
	 */
	private int m_priorityAttributeKey = 0;


	/**
	 * Set by the first cleanupForShutdown call under that method's lock, so later calls return at
	 * once even if the first one reported failures.
	 */
	private boolean shutdownStarted = false;


	// Initial Construction /
	public ITMasterController()
	{
		// Draws from 100000 to 200000 inclusive, a narrower range than the other constructor uses.
		m_priorityAttributeKey = nextUniformInt(100000,200000);
		this.logger  = new Log4JWrapper("logs");
		logger.writeToDebugFile(0,"Debug    ",className, "Entering default constructor ITMasterController.");
		m_placeCollection = new ITPlaceCollection(logger);
		// The parameters keep ITAppParameters' defaults; the other constructor takes loaded ones.
		this.m_ITAppParameters = new ITAppParameters(logger);
		initCoreServices();
		logger.writeToDebugFile(0,"Debug    ",className,  "Exiting default constructor ITMasterController.");
	}



	public ITMasterController(Log4JWrapper logger,ITAppParameters params)
	{

		this.logger  = logger;
		this.m_ITAppParameters = params;

		m_priorityAttributeKey = nextUniformInt(100000,200000000);
		logger.writeToDebugFile(0,"Debug    ",className,  "Entering constructor ITMasterController.");
		initCoreServices();
		logger.writeToDebugFile(0,"Debug    ",className,  "Exiting constructor ITMasterController.");
	}

	/**
	 * Writes the priority key into the parameters, then creates every queue and collection; the
	 * two polling queues take their intervals from the parameters, cast from long to int. Calling
	 * it again replaces these objects, while threads already started by StartServices keep the
	 * earlier ones.
	 */
	private void initCoreServices()
	{
		long polling ;
		// re-set the priority attribute key
		m_ITAppParameters.setPriorityAttributeKey(m_priorityAttributeKey);

		m_placeCollection = new ITPlaceCollection(logger);
		m_archiveRequestQueue =  new ITQueue("archiveRequestQueue",logger);
		m_retrieveRequestQueue =  new ITQueue("retrieveRequestQueue",logger);
		m_databaseRequestQueue =  new ITQueue("databaseRequestQueue",logger);
		polling = getAppParameters().getManageThreadPoolPollingInterval();
		m_manageThreadPoolQueue = new ITQueue("manageThreadPoolQueue",(int) polling,logger);
		polling = getAppParameters().getPlaceManagerPollingInterval();
		m_placeManagerMonitorQueue =  new ITQueue("placeManagerMonitorQueue",(int)polling,logger);
		m_cachedHistoryVector = new ITVector();
		m_watchedPlaces  = new Vector();

	}



	/**
	 * Returns an integer from first to limit inclusive. nextDouble gives temp in [0, 1), so (limit
	 * - first + 1) * temp + first lies in [first, limit + 1), and floor picks one of limit - first
	 * + 1 values. Example: first 100000, limit 200000, temp 0.5 gives floor(100001 * 0.5 + 100000)
	 * = floor(150000.5) = 150000.
	 */
	public int nextUniformInt(int first, int limit) {

		double temp = randomGen.nextDouble();
		while (temp == 1)
			temp = randomGen.nextDouble();
		return (int) Math.floor((limit - first + 1) * temp + first);
	}
	/**
	 * Seeded with the current time in milliseconds; although declared here, it is initialised
	 * before either constructor body runs, so nextUniformInt can use it there.
	 */
	protected Random randomGen = new Random((new Date()).getTime());
	/**
	 * return application parameters.
	 */
	public ITAppParameters getAppParameters() {
		return this.m_ITAppParameters;
	}

	/**
	 * return logger object *
	 */
	public Log4JWrapper getLogger() {
		return logger;
	}


	/**
	 * Starts everything in a fixed order. Returns false if the Domino connection fails or the
	 * login wait is interrupted, and true otherwise. The Sametime session is created first with
	 * the place-manager queue, and the Domino thread, thread-pool manager and monitor start only
	 * after the login wait.
	 */
	public boolean StartServices()
	{

		Enumeration enumeration;


		logger.writeToDebugFile(6,"Debug    ",className,  "Entering StartServices().");
		// set up the database session
		logger.writeToDebugFile(6,"Debug    ",className, "create ITSametimeSession.");
		m_STSession = new ITSametimeServerSession(this.m_placeManagerMonitorQueue,this.m_ITAppParameters,logger);

		if (null != getAppParameters())
		{
			notesServer = getAppParameters().getNotesServerName();
			notesUsername = getAppParameters().getNotesUserName();
			notesPassword = getAppParameters().getNotesPassword();
			notesDatabaseName = getAppParameters().getNotesDBName();
			stServerName = getAppParameters().getSametimeServerName();

			myMonitorFlag = getAppParameters().getMonitorPlaceFlag();

			purgeTime =getAppParameters().getCachePurgeTime();
			placeWatcherName = getAppParameters().getPlaceWatcherName();
			placeWatcherPassword = getAppParameters().getPlaceWatcherPassword();
			placeWatcherServerLoggingPriority = getAppParameters().getPlaceWatcherServerLoggingPriority();
			clientID =getAppParameters().getClientID();
		}

		if (stServerName == null)
			stServerName ="www.foo.com";

		logger.writeToDebugFile(6,"Debug    ",className, "login to Sametime Server. " + stServerName + " watcher name " + this.placeWatcherName);

		m_STSession.logIntoCommunity(stServerName, placeWatcherName, placeWatcherPassword, clientID);
		int seconds = 0;
		// Wait up to 90 seconds for the Sametime login to complete.
		while (!m_STSession.getLoginStatus())
		{
			try
			{
				// The count rises after each one-second sleep, so the timeout branch runs after
				// the 91st sleep, when seconds reaches 91; failStartup is then called and the loop
				// is left.
				Thread.sleep(1000);
				seconds = seconds + 1;
				if (seconds > 90)
				{
					SametimePersistentChatMain.failStartup(logger, "Sametime login did not complete within 90 seconds.");
					break;
				}
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag before reporting, so code further up the stack can
				// still see the interruption.
				Thread.currentThread().interrupt();
				SametimePersistentChatMain.failStartup(logger, "Sametime login wait was interrupted.");
				return false;
			}
		}

		logger.writeToDebugFile(6,"Debug    ",className,  "create ITDominoSession.");
		m_ITDominoSession = new ITDominoSession(this.logger);
		// The database queue is attached and the session connected before the thread starts; if
		// the connection fails, the method returns false and the thread is never started.
		m_ITDominoSession.setMonitorVector(m_databaseRequestQueue);
		m_threadDominoSession = new NotesThread(m_ITDominoSession);
		logger.writeToDebugFile(6,"Debug    ",className,  "connect to Domino session.");
		if (false == m_ITDominoSession.connectDominoSession(getAppParameters(), notesServer, notesDatabaseName, notesUsername, notesPassword))
		{
			logger.writeToErrorFile(9,"Debug    ",className, "Could not create a valid connection to the Domino system");
			return false;
		}
		logger.writeToDebugFile(6,"Debug    ",className,  "start Domino session thread.");

		m_threadDominoSession.setName("DominoSessionThread");
		// Daemon, like every worker started here, so these threads do not by themselves keep the
		// JVM running.
		m_threadDominoSession.setDaemon(true);
		m_threadDominoSession.start();

		logger.writeToDebugFile(0,"Debug    ",className,  "get reference to Sametime Session.");

		// Taken from the logged-in Sametime session and handed to SydaVexMonitor below.
		m_session = this.m_STSession.getSametimeSession();
		logger.writeToDebugFile(6,"Debug    ",className,  "ThreadManageThreadPools create thread ");

		// Receives the shared queues, watched places, Sametime session and place collection, so
		// this thread and the request loop below work on the same objects.
		ThreadManageThreadPools tMgr = new ThreadManageThreadPools(m_placeManagerMonitorQueue,
		m_manageThreadPoolQueue,
		888,
		m_archiveRequestQueue,
		m_retrieveRequestQueue,
		getAppParameters(),
		m_watchedPlaces,
		m_STSession,
		m_placeCollection,
		logger);
		logger.writeToDebugFile(6, "Debug    ", className, "ThreadManageThreadPools create thread ");
		tMgr.setName("ManageThreadPoolsThread");
		tMgr.setDaemon(true);
		tMgr.start();

		ITPlaceInfo placeData= null;



		int placeFlag = 0;

		logger.writeToDebugFile(6,"Debug    ",className,  "get Enumeration of managedPlaces.");
		enumeration = m_placeCollection.getManagedPlaces().elements();
		logger.writeToDebugFile(6,"Debug    ",className,  "loop Enumeration and load archive history.");


		// Each managed place whose flag shares a bit with myMonitorFlag gets an
		// ARCHIVEANDENTERPLACE request with its cached history and the retrieve and database
		// queues. Example: server flag 4 and place flag 6 give 4 & 6 = 4, so the place is loaded;
		// place flag 1 gives 4 & 1 = 0, so it is only logged.
		while (enumeration.hasMoreElements())
		{
			placeData= (ITPlaceInfo)enumeration.nextElement();
			placeFlag = placeData.getWhoWillMonitorFlag();

			if (0 != (myMonitorFlag & placeFlag))
			{
				logger.writeToDebugFile(6,"Debug    ",className,  "load archive history for managed place." +placeData.getPlaceDisplayName() + " " + placeData.getPlaceUNID()   );


				logger.writeToDebugFile(6,"Debug    ",className,"\t>> ITMasterControll.StartServices place monitor type       " + placeFlag);
				logger.writeToDebugFile(6,"Debug    ",className,"\t>> ITMasterControll.StartServices server place monitor type " + myMonitorFlag);

				loadArchivedHistory("ARCHIVEANDENTERPLACE",
				placeData,
				m_archiveRequestQueue,
				placeData.getCachedPlaceHistory(),
				m_retrieveRequestQueue,
				m_databaseRequestQueue);
			}
			else
			{
				logger.writeToDebugFile(6,"Debug    ",className,  "\t>> ITMasterControll.StartServices DO NOT loadArhivedHistory for " + placeData.getPlaceUNID()  + " "  + placeData.getPlaceDisplayName());
				logger.writeToDebugFile(6,"Debug    ",className,"\t>> ITMasterControll.StartServices place monitor type       " + placeFlag);
				logger.writeToDebugFile(6,"Debug    ",className,"\t>> ITMasterControll.StartServices server place monitor type " + myMonitorFlag);
			}
		}

		long interval = getAppParameters().getPlaceManagerPollingInterval();



		logger.writeToDebugFile(6,"Debug    ",className,  "\t>>ITMasterController.startServices -- create SydaVexMonitor inteval is  " + interval);

		// create the thread m_SydaVexMonitor
		m_SydaVexMonitor =  new    SydaVexMonitor(
		getAppParameters(),
		this.m_STSession,
		this.m_ITDominoSession,
		m_watchedPlaces,
		m_session,
		m_placeCollection.getManagedPlaces(),
		m_manageThreadPoolQueue,
		this.m_placeManagerMonitorQueue,
		(int)getAppParameters().getHoursLimitForArchiving(),
		logger);

		// Uses the same place-manager interval that set the polling interval of the place-manager
		// queue.
		m_SydaVexMonitor.setThreadIntervalInSeconds(interval);
		m_SydaVexMonitor.setMonitorFlag(myMonitorFlag);
		m_SydaVexMonitor.setLogger(logger);
		m_SydaVexMonitor.setMonitorVector(m_archiveRequestQueue);

		m_SydaVexMonitor.setMonitorVector(m_archiveRequestQueue,m_retrieveRequestQueue,m_databaseRequestQueue);
		// set up the NotesThread
		m_threadSydaVexMonitor = new NotesThread(m_SydaVexMonitor);
		m_threadSydaVexMonitor.setName("PlaceManagerMonitorThread");
		m_threadSydaVexMonitor.setDaemon(true);
		m_threadSydaVexMonitor.start();


		logger.writeToDebugFile(6,"Debug    ",className, "connect to Domino session for SydaVexMonitor.");
		m_SydaVexMonitor.connectDominoSession(getAppParameters(), notesServer, notesDatabaseName, notesUsername, notesPassword);
		// "NEWPLACES" goes onto the place-manager queue that the monitor, ThreadManageThreadPools
		// and the Sametime session were all given.
		m_placeManagerMonitorQueue.push("NEWPLACES");

		logger.writeToDebugFile(6,"Debug    ",className,  "ThreadPeriodicallyCachedHistoryCleanup create thread ");

		ThreadPeriodicallyCachedHistoryCleanup tCleanup= new ThreadPeriodicallyCachedHistoryCleanup(
		999,
		this.m_placeCollection,
		m_archiveRequestQueue,
		myMonitorFlag,
		logger,
		purgeTime,
		(int) getAppParameters().getHoursLimitForArchiving());

		logger.writeToDebugFile(6,"Debug    ",className,  "ThreadPeriodicallyCachedHistoryCleanup start thread ");

		tCleanup.setName("PeriodicallyCachedHistoryCleanupThread");
		tCleanup.setDaemon(true);
		tCleanup.start();

		// Works on the shared watched-places list within the configured start and end times, at
		// the configured interval in seconds.
		ThreadPeriodicallyAgentExit tAgentExit = new ThreadPeriodicallyAgentExit(
		m_watchedPlaces,
		998,
		logger,
		getAppParameters().getAgentExitPlaceStartTime(),
		getAppParameters().getAgentExitPlaceEndTime(),
		(int) getAppParameters().getAgentExitPlacesIntervalSeconds());
		tAgentExit.setName("PeriodicallyAgentExitThread");
		tAgentExit.setDaemon(true);
		tAgentExit.start();



		// Listeners are loaded only after every worker thread has started and the initial requests
		// are queued.
		m_STSession.loadPlaceAdminAndPlaceServiceListeners();
		logger.writeToInformationFile(10,"Information",className,"ITS services started | databaseServer=" + notesServer + " | database=" + notesDatabaseName);
		logger.writeToDebugFile(6,"Debug    ",className,  "\t>>ITMasterController.startServices -- exiting");
		return true;

	}





	/**
	 *  Adds the server interface place to the place collection and queues a request
	 *  to enter it; returns the number of places added.
	 */
	public long loadServerInterfacePlace( ITQueue callerVector,ITPlaceCollection placeCollection)
	{


		logger.writeToDebugFile(6, "Debug    ", className, "Entrying loadPlacesToMonitor.");
		ITPlaceInfo placeData;
		long count = 0;

		// Type and monitor flag 999 mark this place; ReEnterWatchedPlaces and loadArchivedHistory
		// test the flag for 999 and only ever send it ENTERPLACE.
		int placeType = 999;
		int whoWillMonitorFlag = 999;

		try
		{
			placeData = new ITPlaceInfo(logger);
			placeData.setPlaceDisplayName("ServerInterfacePlace");
			placeData.setPlaceUNID("ServerInterfacePlace");
			placeData.setPlaceType(placeType);
			placeData.setPlaceDescription("Exchange Information Between Servers");
			placeData.setWhoWillMonitorFlag(whoWillMonitorFlag);
			placeData.setHoursCacheToReturn(0);
			placeData.setServerInterfacePlace(false);

			// Synchronized on the collection because worker threads hold the same collection
			// object.
			synchronized ( placeCollection )
			{
				placeCollection.addPlace(placeData);
			}
			// The request names callerVector as its own queue and passes null history, retrieve
			// and database queues, unlike the requests built in StartServices.
			callerVector.push(new ITArchiveRequest("ENTERPLACE",
			placeData.getPlaceUNID(),
			placeData.getPlaceDisplayName(),
			placeData.getPlaceType(),
			placeData.getWhoWillMonitorFlag(),
			callerVector,
			null,
			null,
			null,(int) getAppParameters().getHoursLimitForArchiving(), logger));
			m_manageThreadPoolQueue.push("ARCHIVE");

			// The count reaches 1 only when every step succeeded; any exception is logged and 0 is
			// returned.
			count = count + 1;

		}
		catch (Exception ex)
		{
			String errMsg = "Other Error (Check the log for more information. Error - " + ex.toString() + ")";
			logger.writeToExceptionFile(ex, 10, "Debug    ", className, errMsg);
			
			String debugMessage = "Exception ITDominoSession.loadServerInterfacePlace." + errMsg;
			logger.writeToExceptionFile(ex, 10, "Debug    ", className, debugMessage);
		}
		logger.writeToDebugFile(6, "Debug    ", className, "Exiting loadServerInterfacePlace.");
		return count;
	}

	/**
	 *  Enter managed places in your list to monitor  or response to.
	 */

	public void ReEnterWatchedPlaces()
	{

		logger.writeToDebugFile(6,"Debug    ",className,  "Entering ReEnterWatchedPlaces.");

		ITPlaceInfo placeData= null;

		int placeFlag = 0;
		int serverPlaceFlag = 1;
		Enumeration enumeration = null;

		logger.writeToDebugFile(6,"Debug    ",className,  "get Enumeration of managedPlaces.");
		enumeration = m_placeCollection.getManagedPlaces().elements();
		logger.writeToDebugFile(6,"Debug    ",className,  "loop Enumeration and reenter.place");

		// Reads the server flag from the parameters at call time, not from myMonitorFlag as cached
		// by StartServices.
		serverPlaceFlag = getAppParameters().getMonitorPlaceFlag();

		while (enumeration.hasMoreElements())
		{
			placeData= (ITPlaceInfo)enumeration.nextElement();
			placeFlag = placeData.getWhoWillMonitorFlag();
			// Flag-999 places get ENTERPLACE with no history or queues. Places matching the server
			// flag by bitwise AND get ENTERPLACE with their cached history and the retrieve and
			// database queues. All others are skipped.
			if (placeFlag == 999)
			{
				logger.writeToDebugFile(6,"Debug    ",className,  "re-enter  Server Interface Place ." +placeData.getPlaceDisplayName() + " " + placeData.getPlaceUNID()   );
				loadArchivedHistory("ENTERPLACE",placeData,m_archiveRequestQueue, null, null,null);
				continue;
			}
			else if (0 != (serverPlaceFlag & placeFlag))
			{
				logger.writeToDebugFile(6,"Debug    ",className,  "re - enter  Place ." +placeData.getPlaceDisplayName() + " " + placeData.getPlaceUNID()   );
				loadArchivedHistory("ENTERPLACE",placeData,m_archiveRequestQueue, placeData.getCachedPlaceHistory(), m_retrieveRequestQueue,m_databaseRequestQueue);
			}
			logger.writeToDebugFile(6,"Debug    ",className,  "Exiting ReEnterWatchedPlaces.");
		}
	}

	public void loadArchivedHistory(String requestType,
	ITPlaceInfo placeInfo,
	ITQueue   callerVector,
	ManageCacheArray cachedHistory,
	ITQueue retrieveVector,
	ITQueue databaseVector)
	{

		logger.writeToDebugFile(6,"Debug    ",className,  "Entering loadArchivedHistory.");
		int placeFlag = placeInfo.getWhoWillMonitorFlag();

		// Places flagged 999 get only ENTERPLACE requests from this method; they are never archived.
		if ( placeFlag != 999 || requestType.compareTo("ENTERPLACE") == 0)
		{


			// Each pushed request is followed by exactly one "ARCHIVE" token; the archiving hour
			// limit is cast from long to int.
			callerVector.push(new ITArchiveRequest(requestType,
			placeInfo.getPlaceUNID(),
			placeInfo.getPlaceDisplayName(),
			placeInfo.getPlaceType(),
			placeInfo.getWhoWillMonitorFlag(),
			callerVector,
			cachedHistory,
			retrieveVector,
			databaseVector,
			(int) getAppParameters().getHoursLimitForArchiving(), logger));

			m_manageThreadPoolQueue.push("ARCHIVE");

			logger.writeToDebugFile(6,"Debug    ",className,  "Exiting loadArchivedHistory.");
		}
	}




	/**
	 *  Debug routine ,for saving some test chat containter    --testing
	 */
	public void testSavingSampleChats()
	{


		// Needs m_ITDominoSession, set by StartServices or connectToDomino; saves two entries
		// stamped with the current time and notesServer.
		ITChatEntry chatEntry = null;
		int testCount = 2;

		for (int i = 0; i < testCount ; i++)
		{

			chatEntry = new ITChatEntry("test user",
			"test user",
			"This is a chat sample",
			"samplePlaceName",
			this.notesServer,
			"FALSE",
			(new Date()).getTime(),
			0,
			0,
			-1,
			"unknown",
			logger);
			m_ITDominoSession.saveChatEntry(chatEntry,null);
		}


	}

	public void connectToSametime()
	{
		logger.writeToDebugFile(6, "Debug    ", className, "Entrying connectToSametime.");
		// Replaces m_STSession and starts a login with the settings copied by StartServices.
		// Unlike StartServices, it does not wait for the login to finish, and threads started
		// earlier keep the previous session object.
		m_STSession = new ITSametimeServerSession(this.m_placeManagerMonitorQueue, this.m_ITAppParameters, logger);
		m_STSession.logIntoCommunity(stServerName, placeWatcherName, placeWatcherPassword, clientID);
		logger.writeToDebugFile(6, "Debug    ", className, "Exiting connectToSametime.");
	}

	/**
	 *  Stops the Domino session and ends the Notes threads.
	 */

	public void cleanupDomino()
	{
		try
		{
			logger.writeToDebugFile(9,"Debug    ",className, "Entrying cleanupDomino."); /*Ends the Domino thread*/
			// stopRunning comes before cleanupDomino. An exception from either call, including one
			// caused by a null session, is rethrown, while stermThread failures are only logged.
			m_ITDominoSession.stopRunning();
			m_ITDominoSession.cleanupDomino();

			try
			{
				// Called twice, each call in its own try, so a failure of the first does not skip
				// the second.
				NotesThread.stermThread();
			}
			catch (Exception ex)
			{
				logger.writeToExceptionFile(ex, 10, "Exception in cleanupDomino1", className, "Exception thrown " + ex.toString());
			}
			try
			{
				NotesThread.stermThread();
			}
			catch (Exception ex)
			{
				logger.writeToExceptionFile(ex, 10, "Exception in cleanupDomino2", className, "Exception thrown " + ex.toString());
			}
		}
		catch (Exception ex)
		{
			logger.writeToExceptionFile(ex, 10, "Exception in cleanupDomino3", className, "Exception thrown " + ex.toString());
			// Passed on, so the shutdown step that called this counts as failed.
			throw new IllegalStateException("Domino cleanup failed.", ex);
		}
	}

	public synchronized void cleanupForShutdown()
	{
		if (shutdownStarted)
		{
			return;
		}
		shutdownStarted = true;

		// Pending tokens are cleared first so SHUTDOWN_NOW is not queued behind older ARCHIVE
		// tokens.
		boolean complete = runCleanupStep("request worker shutdown", () -> {
			if (m_manageThreadPoolQueue != null)
			{
				m_manageThreadPoolQueue.clearAll();
				m_manageThreadPoolQueue.push("SHUTDOWN_NOW");
			}
		});

		// Copied to an array so room closing works on a fixed snapshot even if other threads
		// change the vector meanwhile.
		Object[] watchedPlaces = m_watchedPlaces == null ? new Object[0] : m_watchedPlaces.toArray();
		for (Object obj : watchedPlaces)
		{
			if (obj instanceof ITPlaceWatcher)
			{
				ITPlaceWatcher watcher = (ITPlaceWatcher) obj;
				// The &= form still runs each later step after a failure, because runCleanupStep
				// is called before its result is combined.
				complete &= runCleanupStep("close room " + watcher.m_placeName, () -> cleanupWatchedPlace(watcher));
			}
		}

		if (m_STSession != null)
		{
			complete &= runCleanupStep("Sametime logout", () -> m_STSession.logoutOfCommunity());
			complete &= runCleanupStep("Sametime listeners", () -> m_STSession.cleanupSametimeSession());
			complete &= runCleanupStep("Sametime session", () -> m_STSession.stopSametimeSession());
		}
		// Domino is cleaned last, after the Sametime logout and session stop.
		complete &= runCleanupStep("Domino session", () -> cleanupDomino());

		if (!complete)
		{
			// Thrown only after every step has run; the information line below is written only
			// when all steps succeeded.
			throw new IllegalStateException("ITS shutdown completed with cleanup failures; see preceding errors.");
		}
		logger.writeToInformationFile(10, "Information", className, "ITS service cleanup completed.");
	}

	protected void cleanupWatchedPlace(ITPlaceWatcher watcher)
	{
		// Falls back to the place held by m_myself when the watcher has none, and returns quietly
		// if neither exists.
		Place place = watcher.getPlace();
		if (place == null && watcher.m_myself != null)
		{
			place = watcher.m_myself.getPlace();
		}
		if (place == null)
		{
			return;
		}
		// Copied into a final local because the lambdas below need an effectively final variable.
		Place finalPlace = place;
		boolean complete = runCleanupStep("leave room " + watcher.m_placeName,
		() -> finalPlace.leave(999));
		// Close is attempted even if leave failed; either failure makes the method throw, which
		// the caller's runCleanupStep counts as a failed step.
		complete &= runCleanupStep("release room " + watcher.m_placeName, () -> finalPlace.close());
		if (!complete)
		{
			throw new IllegalStateException("Room cleanup failed.");
		}
	}

	/**
	 * Catches Exception but not Error, logs it with the step name and returns a boolean so callers
	 * can continue with the next step.
	 */
	private boolean runCleanupStep(String step, Runnable action)
	{
		try
		{
			action.run();
			return true;
		}
		catch (Exception ex)
		{
			logger.writeToExceptionFile(ex, 10, "Error", className, "Shutdown cleanup failed | step=" + step);
			return false;
		}
	}





	public void connectToDomino()
	{
		logger.writeToDebugFile(6,"Debug    ",className, "Entrying connectToDomino.");
		// Creates a session object only; it is neither connected nor run on a thread here.
		m_ITDominoSession = new ITDominoSession(this.logger);
		logger.writeToDebugFile(6,"Debug    ",className, "Exiting connectToDomino.");
	}

	/**
	 *  Testing the finalize event
	 */
	public void testFinalize()
	{
		logger.writeToDebugFile(0,"Debug    ",className, "Entrying ITMasterController testFinalize");
		logger.writeToDebugFile(0,"Debug    ",className, "testFinalize" + className);
		logger.writeToDebugFile(0,"Debug    ",className, "Exiting testFinalize");
	}

	/**
	 * Runs when the garbage collector finalizes this object; super.finalize runs in finally even
	 * if logging throws.
	 */
	protected void finalize() throws Throwable
	{
		try {
			this.testFinalize();
		} finally {
			super.finalize();
		}
	}

}
