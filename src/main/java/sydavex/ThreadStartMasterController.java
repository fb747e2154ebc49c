/*
 * Runs the master controller on its own thread. run() creates the controller through
 * createMasterController, starts its services, and then blocks until notifyThread asks for
 * shutdown, after which a finally block runs the controller's shutdown cleanup. A failed start, an
 * exception while running, or a failed cleanup ends in SametimePersistentChatMain.failStartup.
 */
package sydavex;

import org.tanukisoftware.wrapper.WrapperManager;

/**
 * This thread starts the master controller services and waits until shutdown is requested.
 */
public class ThreadStartMasterController extends Thread  
{
	private WrapperManager     m_wrapperMngr = null;
	private Log4JWrapper	   logger        = null;
	private static final String className    = ThreadStartMasterController.class.getName();
	private static final boolean loggerInitialized=false;
	private ITMasterController m_masterController;
	private ITAppParameters m_appParameters;
	/**
	 * Written by notifyThread and read by run(), both only while holding this object's monitor.
	 */
	private boolean shutdownRequested;



public ThreadStartMasterController( 
        ITAppParameters          inAppParameters,
        Log4JWrapper             inLogger ) 
{
	super();
	logger             = inLogger;
	  
	System.out.println( "Entrying: ThreadStartMasterController constructor" );
	logger.writeToDebugFile( 0, "Debug    ", className, "Entering constructor ThreadStartMasterController. " );
	
	m_appParameters = inAppParameters;
	
	System.out.println( "Exiting: ThreadStartMasterController constructor" );
	logger.writeToDebugFile( 0, "Debug    ", className, "Exiting constructor ThreadStartMasterController. " );
	
} // public ThreadStartMasterController(




/**
 * Sets the flag before notifyAll so a waiting run() sees it on waking; this synchronized method
 * can enter while run() waits, because wait releases the monitor.
 */
public synchronized void notifyThread( )
{
	shutdownRequested = true;
	notifyAll();   
	
} // public synchronized void notifyThread()




/**
 * Returns null until run() has created the controller.
 */
public ITMasterController getITMasterController()
{
	return m_masterController;

} // public ITMasterController getITMasterController()




public synchronized void run() 
{
	boolean startupFailed = false;
	try
	{
		m_masterController = createMasterController();
		if( !m_masterController.StartServices() )
		{
			startupFailed = true;
		}
		else
		{
			// The flag is re-checked after each wake-up, so a spurious wake-up goes back to
			// waiting.
			while (!shutdownRequested)
				wait();
		}
	}
	catch( InterruptedException e )
	{
		// Restores the thread's interrupt status. An interrupt is treated as a shutdown, so on its
		// own it does not lead to failStartup, and cleanup still runs.
		Thread.currentThread().interrupt();
		logger.writeToWarningFile( className, "Master controller interrupted; shutting down services." );
	}
	catch( Exception e )
	{
		startupFailed = true;
		logger.writeToExceptionFile( e, 10, "Error", className, "ITS master controller failed." );
	}
	finally
	{
		if( m_masterController != null )
		{
			try 
			{
				m_masterController.cleanupForShutdown();
			}
			catch( Exception e )
			{
				startupFailed = true;
				logger.writeToExceptionFile( e, 10, "Error", className, "ITS shutdown cleanup failed." );
			}
		}
	}
	if( startupFailed )
		SametimePersistentChatMain.failStartup( logger, "ITS services failed; see the preceding error." );
} // public void run()




/**
 * Creates the master controller; subclasses may override it.
 */
protected ITMasterController createMasterController()
{
	return new ITMasterController( logger, m_appParameters );

} // protected ITMasterController createMasterController()

} // class ThreadStartMasterController extends Thread
