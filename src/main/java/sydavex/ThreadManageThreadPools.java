/*
 * Keeps two pools of daemon worker threads, one draining the archive request queue and one the
 * retrieve request queue, each sized between a configured minimum and maximum. The constructor
 * starts the minimum of each pool. run then loops on the pool-management queue: an empty (null)
 * item drives a full grow-and-shrink pass, an ARCHIVE message grows only the archive pool, any
 * other message grows only the retrieve pool, and SHUTDOWN_NOW ends the loop. Every other pass
 * first prunes dead workers and tops both pools back up to their minimums. Pools shrink by pushing
 * exit requests onto the workers' own queue, and at shutdown one exit request is queued per
 * tracked worker.
 */
package sydavex;

import com.lotus.sametime.core.comparch.STSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import lotus.domino.NotesThread;

/**
* Manages the pools of archive and retrieve worker threads, growing and
* shrinking them according to the pending requests.
* 
*/

public class ThreadManageThreadPools 
                extends Thread 
                implements ITArchiveChatDataConstants
{

    
	/**
	 * Shared collection of watched places, handed unchanged to every archive worker this class
	 * creates.
	 */
	Vector			myWatchedPlaces 				= null;
	ITSametimeServerSession mySTSession 					= null;
	STSession		mySession						= null;
	ITPlaceInfo 	myPlaceInfo 					= null;
	String			runWhenTime 					= null;
	Date 	runWhenDate 					= null;
	/**
	 * Queue shared by every archive worker; its length drives archive pool growth, and exit
	 * requests for archive workers travel through it too.
	 */
	ITQueue 		myArchiveRequests 				= null;
	/**
	 * Queue shared by every retrieve worker; its length drives retrieve pool growth, and it
	 * carries the retrieve workers' exit requests.
	 */
	ITQueue 		myRetrieveRequests 				= null;
	ITAppParameters myAppParameters 				= null;
	/**
	 * Pool limits are read once in the constructor; reconcileWorkers tops up to the minimums, and
	 * the growth branches never add workers beyond the maximums.
	 */
	int				m_minArchiveThreads;
	int				m_maxArchiveThreads;
	int				m_minRetrieveThreads;
	int				m_maxRetrieveThreads;
	
	long 			id;
	String 			threadID;


    private Log4JWrapper logger							= null; 
    private static final String className 				= ThreadManageThreadPools.class.getName();
    private static final boolean 		loggerInitialized = false;

    /**
     * Loop condition for run; the shown code only clears it on a SHUTDOWN_NOW message.
     */
    protected boolean 	m_keepRunning = true;		// control while loop

    /**
     * Holds the most recently created archive thread; createArchiveMonitorThread overwrites it on
     * every worker, so the lists below are the real record of the pool.
     */
    private NotesThread             m_threadITArchiveMonitor;
    private Thread                  m_threadITRetrieveMonitor;
    private NotesThread             m_threadSydaVexMonitor;
    /**
     * Most recently created archive and retrieve monitors; each is overwritten per worker, while
     * the full pools live in the lists.
     */
    private ITArchiveMonitor       m_ITArchiveMonitor		= null;
    private ITRetrieveMonitor        m_ITRetrieveMonitor = null;  
    

	/**
	 * Supplies the managed-places collection given to each new archive monitor.
	 */
	ITPlaceCollection			myPlaceCollection = null;

    /**
     * Parallel lists: the monitor at an index always belongs to the archive thread at the same
     * index, and removeStoppedWorkers depends on this when it removes both entries by one index.
     */
    ArrayList			archiveMonitors = null;
    ArrayList			archiveNotesThreads = null;

    /**
     * Same parallel-index rule as the archive lists, for retrieve monitors and their threads.
     */
    ArrayList			retrieveMonitors = null;
    ArrayList			retrieveThreads = null;

    // House wide
    ITQueue 		myManageThreadPoolQueue 				= null;
    /**
     * Queue of the place monitor thread; it is used here only at shutdown to send that thread its
     * exit message.
     */
    ITQueue 		myPlaceMonitorQueue 					= null;
	private String			m_serverUserName				= null;
	private int 			m_serverLoggingPriority 		= -1;
	private String 			m_serverName                    = null;
	/**
	 * Pass counter built into every worker thread name, so threads created on different passes get
	 * different names.
	 */
	int             runCount = 0;
	    
    /**
     * Constructor for the thread pool manager; starts the minimum number of workers
     * @param myAppParameters the application's parameters
     * @param mySTSession	Sametime session
     * @param logger  wrapper for log4j
     */
    
    public ThreadManageThreadPools (ITQueue myPlaceMonitorQueue, ITQueue myManageThreadPoolQueue, long myId, ITQueue myArchiveRequests, ITQueue myRetrieveRequests, ITAppParameters myAppParameters, Vector myWatchedPlaces,  ITSametimeServerSession mySTSession,ITPlaceCollection myPlaceColl, Log4JWrapper logger ) 
	{
        // The logger is assigned first because the constructor logs straight away and the worker
        // factories log too.
        this.logger = logger; 
 
        this.logger.writeToDebugFile(0, "Debug    ", className, "Entering constructor ThreadManageThreadPools. " + myId);
        
        this.myArchiveRequests = myArchiveRequests;
        this.myRetrieveRequests = myRetrieveRequests;
        this.myAppParameters = myAppParameters;
        this.myWatchedPlaces = myWatchedPlaces;
        this.mySTSession = mySTSession;
        this.mySession = this.mySTSession.getSametimeSession();
        this.myPlaceCollection = myPlaceColl;
        this.m_serverName = this.myAppParameters.getNotesServerName();
        this.m_serverUserName = this.myAppParameters.getShortPlaceWatcherName();
        this.m_serverLoggingPriority = this.myAppParameters.getPlaceWatcherServerLoggingPriority();
        this.myManageThreadPoolQueue = myManageThreadPoolQueue;
        this.myPlaceMonitorQueue = myPlaceMonitorQueue;
     
        this.id = myId;
        this.threadID = Long.toString(myId);
                
        // These limits must be read before the pools are created below, since the minimums decide
        // how many workers start now.
        m_minArchiveThreads = this.myAppParameters.getMinArchiveThreads();
        m_maxArchiveThreads = this.myAppParameters.getMaxArchiveThreads();
        m_minRetrieveThreads = this.myAppParameters.getMinRetrieveThreads();
        m_maxRetrieveThreads = this.myAppParameters.getMaxRetrieveThreads();
        
        this.archiveMonitors = new ArrayList();
        this.archiveNotesThreads = new ArrayList();
        // Starts the minimum archive workers right away; a failed Domino connection throws
        // IllegalStateException out of the constructor, leaving any workers already started in
        // that loop running.
        createArchiveMonitorThread(this.m_minArchiveThreads);
        
        this.retrieveMonitors = new ArrayList();
        this.retrieveThreads = new ArrayList();
        createRetrieveMonitorThread(this.m_minRetrieveThreads);

        
        this.logger.writeToDebugFile(0, "Debug    ", className, "Exiting constructor ThreadManageThreadPools. " + this.threadID);
               
    } // end of constructor
    
    /**
     * Create the Monitor thread for Archive.
     */
    public void createArchiveMonitorThread(int threadCount)
    {
        // Creates threadCount workers; a count of zero or less creates none.
        for (int j = 0; j < threadCount; j++)
        {
	        this.logger.writeToDebugFile(6, "Debug    ", className, "create ITArchiveMonitor.");
	        // Each archive monitor gets the shared watched places, the managed places from the
	        // place collection and the pool-management queue.
	        this.m_ITArchiveMonitor = new ITArchiveMonitor(this.myAppParameters,  this.myWatchedPlaces,  this.mySTSession, this.myPlaceCollection.getManagedPlaces(), this.myManageThreadPoolQueue, this.logger);
	        this.m_ITArchiveMonitor.setLogger (this.logger);
	        // Every archive worker reads the same request queue, so an exit request is taken by
	        // whichever worker pops it first.
	        this.m_ITArchiveMonitor.setMonitorVector(this.myArchiveRequests);
	        
	        // Archive workers run inside a NotesThread, the Domino thread class, whereas retrieve
	        // workers use a plain Thread.
	        this.m_threadITArchiveMonitor = new NotesThread( this.m_ITArchiveMonitor);
	                
	        this.m_threadITArchiveMonitor.setName("ArchiveMonitorThread" + runCount + "_" + j);
	        // Daemon threads never keep the JVM alive, so workers that never see an exit request
	        // do not block process exit.
	        this.m_threadITArchiveMonitor.setDaemon(true);
            this.logger.writeToDebugFile(6, "Debug    ", className, "connect to Domino session for ITArchiveMonitor.");

	        // The Domino connection is made before start; on failure the exception is thrown
	        // before the worker is started or tracked, so workers built earlier in the same loop
	        // stay running and listed.
	        if(!this.m_ITArchiveMonitor.connectDominoSession(this.myAppParameters, this.myAppParameters.getNotesServerName(), this.myAppParameters.getNotesDBName(), this.myAppParameters.getNotesUserName(), this.myAppParameters.getNotesPassword()))
	        {
	                // Thrown from the constructor this aborts construction; thrown inside run it
	                // is caught by the loop, and the next pass's reconcileWorkers retries the
	                // missing workers.
	                throw new IllegalStateException("Archive worker could not connect to Domino.");
	        }        
	        this.m_threadITArchiveMonitor.start();
	                
	        // The monitor and its thread are added together so both lists stay index-aligned.
	        archiveMonitors.add(this.m_ITArchiveMonitor);
	        archiveNotesThreads.add(this.m_threadITArchiveMonitor);

        } // for j
    } // end createArchiveMonitorThread
    
    /**
     * Create the Monitor thread for Retrieve.
     */
    public void createRetrieveMonitorThread(int threadCount)
    {
        for (int j = 0; j < threadCount; j++)
        {
	        this.logger.writeToDebugFile(6, "Debug    ", className, "create ITRetrieveMonitor.");
	        // Retrieve monitors get the Notes server name rather than watched or managed places,
	        // and they open no Domino session here.
	        this.m_ITRetrieveMonitor = new ITRetrieveMonitor(this.myAppParameters,  this.mySTSession, this.m_serverName, this.logger);
	        this.m_ITRetrieveMonitor.setLogger (this.logger);
	        // All retrieve workers share one request queue, just as the archive workers do.
	        this.m_ITRetrieveMonitor.setMonitorVector(this.myRetrieveRequests);
	        
	        this.m_threadITRetrieveMonitor = new Thread( this.m_ITRetrieveMonitor);
	        
	        this.m_threadITRetrieveMonitor.setName("RetrieveMonitorThread" + runCount + "_" + j);
	        this.m_threadITRetrieveMonitor.setDaemon(true);
	        // Unlike the archive path, nothing can fail between creation and start, so every
	        // retrieve worker requested is started and tracked.
	        this.m_threadITRetrieveMonitor.start();	   
	                
	        retrieveMonitors.add(this.m_ITRetrieveMonitor);
	        retrieveThreads.add(this.m_threadITRetrieveMonitor);
        }
    } // end createRetrieveMonitorThread

    /**
     * Called at the start of every non-shutdown pass; pruning must run first so that dead workers
     * are not counted toward the minimums.
     */
    void reconcileWorkers()
    {
        removeStoppedWorkers(this.archiveMonitors, this.archiveNotesThreads, "archive");
        removeStoppedWorkers(this.retrieveMonitors, this.retrieveThreads, "retrieve");

        // Example: minimum 3 with two live tracked threads after pruning gives 1, so one worker is
        // created; with five tracked the result is -2 and nothing is created or removed.
        int missingArchiveWorkers = this.m_minArchiveThreads - this.archiveNotesThreads.size();
        int missingRetrieveWorkers = this.m_minRetrieveThreads - this.retrieveThreads.size();

        if(missingArchiveWorkers > 0)
        {
                createArchiveMonitorThread(missingArchiveWorkers);
        }
        if(missingRetrieveWorkers > 0)
        {
                createRetrieveMonitorThread(missingRetrieveWorkers);
        }
    }

    private void removeStoppedWorkers(ArrayList specificMonitors, ArrayList specificThreads, String label)
    {
        // Walking backwards means remove(index) only shifts entries that have already been
        // visited, so no entry is skipped.
        for(int index = specificThreads.size() - 1; index >= 0; index--)
        {
                // A thread counts as stopped once it is no longer alive; a thread that was never
                // started would also count, but the factories only track started threads.
                Thread monitorThread = (Thread) specificThreads.get(index);
                boolean workerAlive = monitorThread.isAlive();
                if(workerAlive)
                {
                        continue;
                }

                // A worker that took an exit request from shrinking has cleared its own flag.
                Object monitor = specificMonitors.get(index);
                // Any monitor that is not an ITRetrieveMonitor is cast to ITArchiveMonitor, so
                // these lists must hold only those two types. A flag still true means the worker
                // ended without an exit request.
                if(monitor instanceof ITRetrieveMonitor ? ((ITRetrieveMonitor) monitor).m_keepRunning : ((ITArchiveMonitor) monitor).m_keepRunning)
                {
                        // Only the unexpected stops are logged; the removal below happens either
                        // way.
                        this.logger.writeToErrorFile(10, "Error", className, "Worker stopped unexpectedly"
                                + " | kind=" + label
                                + " | thread=" + monitorThread.getName());
                }
                // Thread and monitor are removed at the same index to keep the two lists aligned.
                specificThreads.remove(index);
                specificMonitors.remove(index);
        }
    }

	/**
	 * Grows and shrinks the archive and retrieve worker pools until shut down.
	 */
	public synchronized void run() 
	{  
		// run is synchronized, so it holds this object's lock for the thread's whole life, and any
		// synchronized call on this instance from another thread waits until run returns.
		ITArchiveRequest newArchiveRequest = null;
        this.logger.writeToDebugFile(6, "Debug    ", className, "ThreadManageThreadPools Entering  run." + this.threadID);

    	int idleArchiveWorkerPollLimit = 24;
    	int idleRetrieveWorkerPollLimit = 24;
    	int idleArchiveWorkerPolls = 0;
    	int idleRetrieveWorkerPolls = 0;
		
	    Object newRequest = null;
	    
        int archiveQueueLength = 0;
        int retrieveQueueLength = 0;
        int archiveWorkerCount = 0;
        int retrieveWorkerCount = 0;
        int availableHandles = 0;

		archiveQueueLength = this.myArchiveRequests.length();
        archiveWorkerCount = this.archiveMonitors.size();
		retrieveQueueLength = this.myRetrieveRequests.length();
        retrieveWorkerCount = this.retrieveMonitors.size();
        
        String myQueueItem = null;
        // Each iteration handles one item from the pool-management queue; exceptions are caught
        // inside, so only SHUTDOWN_NOW ends the loop.
        while (this.m_keepRunning) 
	    {
        	try
        	{
        	    // The cast means every queue item must be a String; anything else throws
        	    // ClassCastException, which the catch below logs before the loop continues.
        	    myQueueItem = (String) this.myManageThreadPoolQueue.pop("ALWAYS_POP_AND_RETURN_TIMEOUT");

            	    // receive object from queue
                    if ((myQueueItem != null) && (myQueueItem.compareTo("SHUTDOWN_NOW")==0))
                    {
                    	// The shutdown pass skips reconciliation and growth, and the loop exits
                    	// when the condition is next checked.
                    	m_keepRunning = false;
                    }
                    else
                    {
                            // Runs before any growth so that replacement workers for dead ones are
                            // counted in the worker totals read below.
                            reconcileWorkers();
                    
                            // The empty-item pass is the only one that can shrink pools, and it
                            // checks both archive and retrieve.
                            if (myQueueItem == null)
                            {
                                    archiveQueueLength = this.myArchiveRequests.length();
                                    archiveWorkerCount = this.archiveMonitors.size();
                                    // Growth creates the smaller of the queue length and the free
                                    // slots. Example: max 5, 2 workers, 7 queued gives 3 free
                                    // slots, so 3 are created and the pool reaches 5; with 2
                                    // queued, 2 are created; with 5 workers, nothing is created
                                    // and the busy message is logged.
                                    if ((archiveQueueLength > 0) && (archiveWorkerCount <= this.m_maxArchiveThreads))
                                    {
                                            // set integer to maximum threads minus current threads in use so we know
                                            // how many we can create
                                            availableHandles = this.m_maxArchiveThreads - archiveWorkerCount;
                    			    logger.writeToDebugFile(6, "Debug    ", className, "\t ThreadManageThreadPools delta between maxArchive Threads and current number of Archive Threads: " + availableHandles);
                    
                                            // can we create any more threads                
                                            if (availableHandles > 0)
                                            {
                                                    // can we create the maximum
                                                    if (archiveQueueLength >= availableHandles)
                                                    {
                                                            logger.writeToDebugFile(0, "Debug    ", className, "\t ThreadManageThreadPools create archive threads : " + archiveQueueLength + " but need:" + archiveQueueLength);
                                                            if (availableHandles > 0)
                                                            {
                                                                    createArchiveMonitorThread(availableHandles);
                                                            }
                                                    }
                                                    else
                                                    {
                                                            logger.writeToDebugFile(6, "Debug    ", className, "\t ThreadManageThreadPools create archive threads : " + archiveQueueLength);
                                                            createArchiveMonitorThread(archiveQueueLength);
                                                    }
                                            } // end if
                                            else
                                            {
                                                    logger.writeToDebugFile(9, "Debug    ", className, "Archive workers busy; requests waiting: " + archiveQueueLength);
                    		        }
                                    }	    
                                    else if (archiveWorkerCount > this.m_minArchiveThreads)
                                    {
                                            // This else-if runs only when the grow test fails,
                                            // that is an empty queue or more workers than the
                                            // maximum, and there are more workers than the
                                            // minimum. Example: min 2, 4 workers, queue 0 pushes
                                            // one exit request, so reaching 2 takes at least two
                                            // such passes.
                                            logger.writeToDebugFile(6, "Debug    ", className, "\t ThreadManageThreadPools archiveMonitorLength: " + archiveWorkerCount + " m_minArchiveThreads:" + this.m_minArchiveThreads);
                                            // Only one exit request is queued per pass, so the
                                            // pool shrinks by at most one worker each time.
                                            if (archiveQueueLength < archiveWorkerCount)
                                            {
                                                    logger.writeToDebugFile(6, "Debug    ", className, "\t ThreadManageThreadPools we need to remove a archive thread");
                                                    // queue an exit request for one worker
                            		            newArchiveRequest = new ITArchiveRequest("EXIT_ARCHIVE_MONITOR_THREAD_NOW", null, null, 0, 0, null, null, null, null, 0, logger);
                                                    // Until a worker takes it, the exit request counts
                                                    // in the archive queue length like any other
                                                    // request.
                                                    myArchiveRequests.push(newArchiveRequest);
            
                                                    // Whichever worker takes it ends, and removeStoppedWorkers
                                                    // stops tracking that worker on the next pass.
                                            }
                                    }    
                                    
                                    // now Retrieve
                                    retrieveQueueLength = this.myRetrieveRequests.length();
                                    // The retrieve pool is sized the same way, using the retrieve
                                    // limits and queue.
                                    retrieveWorkerCount = this.retrieveMonitors.size();
                                    // Same min(queue length, max minus workers) growth rule as the
                                    // archive branch.
                                    if ((retrieveQueueLength > 0) && (retrieveWorkerCount <= this.m_maxRetrieveThreads))
                                    {
                                            // set integer to maximum threads minus current threads in use so we know
                                            // how many we can create
                                            availableHandles = this.m_maxRetrieveThreads - retrieveWorkerCount;
                    
                                            // can we create any more threads                
                                            if (availableHandles > 0)
                                            {
                                                    // can we create the maximum
                                                    if (retrieveQueueLength >= availableHandles)
                                                    {
                                                            logger.writeToDebugFile(6, "Debug    ", className, "\t ThreadManageThreadPools create retreive threads : " + retrieveQueueLength);        
                                                            if (availableHandles > 0)
                                                            {
                                                                    createRetrieveMonitorThread(availableHandles);
                                                            }
                                                    }
                                                    else
                                                    {
                                                            logger.writeToDebugFile(6, "Debug    ", className, "\t ThreadManageThreadPools create retrieve threads : " + retrieveQueueLength);
                                                            createRetrieveMonitorThread(retrieveQueueLength);
                                                    }
                                            } // end if
                                            else
                                            {
                                                    logger.writeToDebugFile(9, "Debug    ", className, "Retrieve workers busy; requests waiting: " + retrieveQueueLength);
                    		        }
                                    }	    
                                    else if (retrieveWorkerCount > this.m_minRetrieveThreads)
                                    {
                                            // Same one-exit-request-per-pass shrink as for
                                            // archive, reached only when the grow test fails.
                                            if (retrieveQueueLength < retrieveWorkerCount)
                                            {
                                                    logger.writeToDebugFile(6, "Debug    ", className, "\t ThreadManageThreadPools we need to remove a retrieve thread");
                                                    // queue an exit request for one worker
                            		            ITRetrieveRequest newRetrieveRequest = new ITRetrieveRequest("EXIT_RETRIEVE_MONITOR_THREAD_NOW", null, null, 0, null, null, null, null, null, logger);
                                                    // Like the archive exit request, this stays in the
                                                    // retrieve queue and counts in its length until a
                                                    // worker takes it.
                                                    myRetrieveRequests.push(newRetrieveRequest);
            
                                                    // Whichever worker takes it ends, and removeStoppedWorkers
                                                    // stops tracking that worker on the next pass.
                                            }
                                    }    
                            } // end if newQueueItem is null              
                            else if (myQueueItem.compareTo("ARCHIVE") == 0)
                            {
                                    // An ARCHIVE message only grows the archive pool; it never
                                    // shrinks it and never touches the retrieve pool.
                                    archiveQueueLength = this.myArchiveRequests.length();
                                    archiveWorkerCount = this.archiveMonitors.size();
                                    if ((archiveQueueLength > 0) && (archiveWorkerCount <= this.m_maxArchiveThreads))
                                    {
                                            // set integer to maximum threads minus current threads in use so we know
                                            // how many we can create
                                            availableHandles = this.m_maxArchiveThreads - archiveWorkerCount;
                    			     logger.writeToDebugFile(6, "Debug    ", className, "\t ThreadManageThreadPools threads available: " + availableHandles);
                    
                                            // can we create any more threads                
                                            if (availableHandles > 0)
                                            {
                                                    // can we create the maximum
                                                    if (archiveQueueLength >= availableHandles)
                                                    {
                                                            logger.writeToDebugFile(6, "Debug    ", className, "\t ThreadManageThreadPools create archive threads : " + archiveQueueLength + " but need:" + archiveQueueLength);
                                                            if (availableHandles > 0)
                                                            {
                                                                    createArchiveMonitorThread(availableHandles);
                                                            }
                                                    }
                                                    else
                                                    {
                                                            logger.writeToDebugFile(6, "Debug    ", className, "\t ThreadManageThreadPools create archive threads : " + archiveQueueLength);
                                                            createArchiveMonitorThread(archiveQueueLength);
                                                    }
                                            } // end if
                                            else
                                            {
                                                    logger.writeToDebugFile(9, "Debug    ", className, "Archive workers busy; requests waiting: " + archiveQueueLength);
                    		        }
                                    }	    
                            } // end else if
                            else 
                            {
                                    // now Retrieve
                                    retrieveQueueLength = this.myRetrieveRequests.length();
                                    // Any message other than null, SHUTDOWN_NOW or ARCHIVE lands
                                    // here and only grows the retrieve pool.
                                    retrieveWorkerCount = this.retrieveMonitors.size();
                                    if ((retrieveQueueLength > 0) && (retrieveWorkerCount <= this.m_maxRetrieveThreads))
                                    {
                                            // set integer to maximum threads minus current threads in use so we know
                                            // how many we can create
                                            availableHandles = this.m_maxRetrieveThreads - retrieveWorkerCount;
                    
                                            // can we create any more threads                
                                            if (availableHandles > 0)
                                            {
                                                    // can we create the maximum
                                                    if (retrieveQueueLength >= availableHandles)
                                                    {
                                                            logger.writeToDebugFile(6, "Debug    ", className, "\t ThreadManageThreadPools create retreive threads : " + retrieveQueueLength);        
                                                            if (availableHandles > 0)
                                                            {
                                                                    createRetrieveMonitorThread(availableHandles);
                                                            }
                                                    }
                                                    else
                                                    {
                                                            logger.writeToDebugFile(6, "Debug    ", className, "\t ThreadManageThreadPools create retrieve threads : " + retrieveQueueLength);
                                                            createRetrieveMonitorThread(retrieveQueueLength);
                                                    }
                                            } // end if
                                            else
                                            {
                                                    logger.writeToDebugFile(9, "Debug    ", className, "Retrieve workers busy; requests waiting: " + retrieveQueueLength);
                    		        }
                                    }	    
                            } // end else    

                            // Reached only when the pass body completes; a pass that throws leaves
                            // the counter unchanged.
                            runCount++;
                    } // end if checking for myQueueMessage.
        	}
    		catch (Exception e)
    		{
    	        // Catching here keeps the manager running after a failed pass, such as a Domino
    	        // connection failure, and the while condition is checked again.
    	        logger.writeToExceptionFile(e, 10, "Debug    ", className, "ThreadManageThreadPools.run()1 got a propblem! ");		
    		}
	    } // end while

    	// Shutdown runs once the loop ends, and only the SHUTDOWN_NOW message clears the loop
    	// flag.
    	try
    	{
            logger.writeToInformationFile(10, "Information", className, "ThreadManageAlertThreadPools shutdown threads");		

            // cleanup threads
            this.myPlaceMonitorQueue.clearAll();
            // The place monitor queue is cleared first so the exit message is its only item, and
            // the place monitor thread sees it on its next pop.
            this.myPlaceMonitorQueue.push("EXIT_PLACE_MONITOR_THREAD_NOW");

            // Pending archive requests are discarded. One exit request is then queued per tracked
            // worker, reusing the same request object. Workers already dropped from tracking by
            // pruning get none.
            this.myArchiveRequests.clearAll();
            newArchiveRequest = new ITArchiveRequest("EXIT_ARCHIVE_MONITOR_THREAD_NOW", null, null, 0, 0, null, null, null, null, 0, logger);
            for (int jj = 0; jj < this.archiveMonitors.size(); jj++)
            {
                    this.myArchiveRequests.push(newArchiveRequest);
            }
    
            // Retrieve shutdown works like archive: pending requests are dropped and one shared
            // exit request is queued per tracked retrieve worker.
            this.myRetrieveRequests.clearAll();
            ITRetrieveRequest newRetrieveRequest = new ITRetrieveRequest("EXIT_RETRIEVE_MONITOR_THREAD_NOW", null, null, 0, null, null, null, null, null, logger);
            for (int jj = 0; jj < this.retrieveMonitors.size(); jj++)
            {
                    this.myRetrieveRequests.push(newRetrieveRequest);
            }
                
            // The lists are cleared right after the exit requests are queued, without waiting for
            // the threads; the workers are daemons, so they cannot hold the JVM open.
            this.archiveMonitors.clear();
            this.archiveNotesThreads.clear();
            this.retrieveMonitors.clear();
            this.retrieveThreads.clear();
    	}
    	catch (Exception e)
    	{
            // If any shutdown step throws, the steps after it are skipped and only this log entry
            // records it.
            logger.writeToExceptionFile(e, 10, "Exception", className, "ThreadManageThreadPools.run()2 got a propblem! ");		
    	} // end catch

	  

	} // end run
	

	
} // end class ThreadManageThreadPools
