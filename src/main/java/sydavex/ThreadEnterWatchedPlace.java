package sydavex;

import com.lotus.sametime.core.comparch.STSession;

import java.util.Vector;

/**
* Thread enter the appropriate PlaceObject. This is just a thread in a safe shell,
* which does not leave out exceptions
* 
*/

public class ThreadEnterWatchedPlace
{

    
	Vector			myWatchedPlaces 				= null;
	ITSametimeServerSession	mySTSession 					= null;
	STSession		mySession						= null;
	ITPlaceInfo 	myPlaceInfo 					= null;
	ITQueue 		myArchiveRequests 				= null;
	ITQueue 		myretrieveRequests 				= null;
	ManageCacheArray	myCachedHistory				= null;
	ITQueue 		myDatabaseRequests 				= null;
	ITQueue 		myManageThreadPoolQueue 		= null;
	Vector			myManagedPlaces 				= null;
	
	long 			id;
	String 			dbName;
	String 			threadID;
	
	String 			myPlaceId 						= null;
	String 			myPlaceName						= null;
	
	int 			myPlaceType 					= 0;  
	int				myPlaceMonitorType				= -1;
	
	String			m_serverUserName				= null;
	int 			m_serverLoggingPriority 		= -1;


    private Log4JWrapper logger							= null; 
    private static final String className 				= ThreadEnterWatchedPlace.class.getName();
    private static final boolean 		loggerInitialized = false;
    
    ITAppParameters 		m_appParameters 			= null;

    
    /**
     * Constructor for the thread that enters a watched place
     * @param appParms the application's parameters
     * @param mySTSession	Sametime session
     * @param logger  wrapper for log4j
     */
    
    public ThreadEnterWatchedPlace (ITAppParameters appParms, long myId, Vector myWatchedPlaces, ITSametimeServerSession mySTSession, String myPlaceId,  	String myPlaceName, int myPlaceType, int myMonitorType, ITQueue myArchiveRequests, ManageCacheArray myCachedHistory, ITQueue myretrieveRequests, ITQueue myDatabaseRequests, Vector myManagedPlaces, ITQueue myManageThreadPoolQueue, Log4JWrapper logger) 
	{
        // The logger is stored first because every later step logs through it. A null logger
        // throws before any other field is set.
        this.logger = logger; 
 
        this.logger.writeToDebugFile(6, "Debug    ", className, "Entering constructor ThreadEnterWatchedPlace. " + this.threadID);
        
        this.m_appParameters = appParms;
        this.myWatchedPlaces = myWatchedPlaces;
        this.mySTSession = mySTSession;
        // mySTSession must not be null: the Sametime session is read from it here, so a null
        // argument makes the constructor throw.
        this.mySession = this.mySTSession.getSametimeSession();
        this.myPlaceId = myPlaceId;
        this.myPlaceName = myPlaceName;
        this.myPlaceType = myPlaceType;
        this.myPlaceMonitorType = myMonitorType;
        
        this.m_serverUserName = m_appParameters.getNotesUserName();
        this.m_serverLoggingPriority = appParms.getPlaceWatcherServerLoggingPriority();
        this.myArchiveRequests = myArchiveRequests;        
        this.myretrieveRequests = myretrieveRequests;
        this.myCachedHistory = myCachedHistory;
        this.myDatabaseRequests = myDatabaseRequests;
        this.myManagedPlaces = myManagedPlaces;
        this.myManageThreadPoolQueue = myManageThreadPoolQueue;
        
        this.id = myId;
        // threadID is the decimal text of myId; for example, 42 gives "42". It is used only to tag
        // log lines.
        this.threadID = Long.toString(myId);
     

        this.logger.writeToDebugFile(6, "Debug    ", className, "Exiting constructor ThreadEnterWatchedPlace. " + this.threadID);
               
    } // end of constructor
    
    
    /**
     * Thread enter the appropriate PlaceObject. This is just a thread in a safe shell,
     * which does not leave out exceptions
     */
	public void run() 
	{
		// The check for a watcher of this place and the add of a new one hold the lock of the
		// watched-places collection, which every instance shares, so only one watcher is made.
		synchronized (this.myWatchedPlaces)
		{
		// Every Exception from matching, creating or entering a place is logged and swallowed, so
		// run returns normally and the caller never sees the failure.
		try 
		{
			logger.writeToDebugFile(6, "Debug    ", className, "Entering  run." + this.threadID);
	        
	        // check whether this place is already being watched
			ITPlaceWatcher watchPlace= null;
			logger.writeToDebugFile(0, "Debug    ", className, "IThreadEnterWatchedPlace.Run, about to enter ID: " + this.myPlaceId);
			int intPlaceIsAlreadyBeingMonitored = 0;
			
			// A place matches when a watcher's m_placeName equals myPlaceId exactly. The first
			// match wins and the loop stops. An empty collection falls straight through to
			// creating a new watcher.
			for (int jj =0; jj < this.myWatchedPlaces.size(); jj++) 
			{
				watchPlace= (ITPlaceWatcher) this.myWatchedPlaces.get(jj);  
				
				// if we found a match, change a flag
				if ( watchPlace.m_placeName.compareTo(this.myPlaceId) == 0)
				{
					intPlaceIsAlreadyBeingMonitored = 1;  
					logger.writeToDebugFile(6, "Debug    ", className, "ThreadEnterWatchedPlace.Run watch place [" + watchPlace.m_placeName + "] already exist, just enter");
					// An existing watcher is only re-entered. Its archive status and storage
					// logging are left as they were.
					watchPlace.enterPlace ();
					break;
				}
				else
				{
					intPlaceIsAlreadyBeingMonitored = 0; 
				}
				
			}  // end for

			if (intPlaceIsAlreadyBeingMonitored == 0)
			{

				// A new watcher is built only when no existing watcher matched this id.
				watchPlace = new ITPlaceWatcher(this.m_appParameters, this.myWatchedPlaces, this.mySTSession, this.myPlaceId, this.myPlaceType, this.myPlaceMonitorType, logger);
				watchPlace.setPlaceArchiveStatus("BEINGARCHIVED");
	
				if (	(this.myCachedHistory != null) || (watchPlace.m_placeName.compareTo("ServerInterfacePlace") == 0)	)
				{
				} 
				else
				{
					String marker = "LLLLL";
				}
	
				watchPlace.enableStorageLogging(this.myArchiveRequests, this.myretrieveRequests, this.myCachedHistory, this.myDatabaseRequests, this.myManagedPlaces, this.myManageThreadPoolQueue);
					
				// add to collection 
				this.myWatchedPlaces.add (watchPlace);
				logger.writeToDebugFile(6, "Debug    ", className, "ThreadEnterWatchedPlace.Run call enter place for [" + watchPlace.getPlaceName() + "]");
				
				// The watcher is already in the shared collection before it enters. If enterPlace
				// throws, it stays listed, and a later run finds it and re-enters it instead of
				// building another.
				watchPlace.enterPlace ();
		
			}  // end if
			
	        
			logger.writeToDebugFile(6, "Debug    ", className, "Exiting  run. " + this.threadID);

		}  // end try
		catch (Exception e) 
		{
			logger.writeToExceptionFile(e, 10, "Exception", className, "ThreadEnterWatchedPlace.run() got a propblem! ");		
			logger.writeToDebugFile(6, "Debug    ", className, "Exiting  run. " + this.threadID);
		}  // end catch
		}
		
	} // end run  
	
	

	
} // end class ThreadEnterWatchedPlace
