/*
 * Starts and stops the chat service through a single ThreadStartMasterController thread. The
 * constructor stores the parameters and logger in static fields, and start launches the thread
 * with them. stop signals the thread, waits up to 15 seconds, and throws if the wait is
 * interrupted or the thread is still alive.
 */
package sydavex;

/**
 *
 *  * main class for Persistent Chat
 *
 *
 */

public class ITPersistentChatApp
{
	private ITMasterController  m_masterController;

	// presently not used
	//Name for the properties file
	private static final String propertiesFileName="";
	static String defaultPropertiesFileName = "PersistentChatApplication.properties";

	//Name for the log file
	private static final String logFileName="";
	static String defaultLogFileName = "PersistentChatApplication.log";

	// not used
	private static final String rejectMsg="";
	private static final String defaultRejectMsg = "You have been disconnected from Sametime because your login was not properly validated, please contact someone";

	// Log4j wrapper object for logging
	private static Log4JWrapper logger = null;

	//Class Name
	private static final String className = ITPersistentChatApp.class.getName();

	//Application parameters in the properties file
	private static ITAppParameters m_AppParameters = null;

	/**Master Controller Thread */
	private ThreadStartMasterController masterControllerThread=null;

	/**
	 * Constructor
	 *
	 * @param params Application parameters
	 * @param args Command line arguments
	 */
	public ITPersistentChatApp(ITAppParameters params, String[] args, Log4JWrapper inLogger )
	{

		// These are static fields, so a later instance replaces the parameters and logger used by
		// every instance.
		m_AppParameters = params;
		ITPersistentChatApp.logger = inLogger;

		ITPersistentChatApp.logger.writeToDebugFile(6,"Info     ",className, "Entering SametimeAlertNotifierSA constructor application.");

		ITPersistentChatApp.logger.writeToDebugFile(6,"Debug    ",className,"Exiting SametimeAlertNotifierSA constructor Application." );
	}


	/**
	 * Starts Master Controller */
	public void start()
	{
		logger.writeToDebugFile(6,"Debug    ",className,"Entering start.");

		logger.writeToDebugFile(6,"Debug    ",className, "start Master Controller thread.");
		// A new thread is created on each call; the field keeps only the latest one.
		masterControllerThread = new ThreadStartMasterController(m_AppParameters, logger );
		masterControllerThread.setName("Master Controller");
		masterControllerThread.start();

		logger.writeToDebugFile(6,"Debug    ",className,"Exiting start.");
	}

	/**
	 * Stops Master Controller */
	public void stop()
	{
		logger.writeToDebugFile(6,"Debug    ",className,"Entering stop.");

		logger.writeToDebugFile(6,"Debug    ",className, "stop Master Controller thread.");
		// Read once into a local so the check, signal and join all use the same thread; null means
		// it was never started or has already stopped.
		ThreadStartMasterController masterControllerThread = this.masterControllerThread;
		if (masterControllerThread == null) return;
		// notifyThread is called while holding the thread object's monitor.
		synchronized (masterControllerThread)
		{
			masterControllerThread.notifyThread();
		}
		try
		{
			// Waits up to 15000 ms; if interrupted, the interrupt flag is restored before the
			// exception is thrown.
			masterControllerThread.join(15000);
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while waiting for ITS shutdown.", ex);
		}
		if (masterControllerThread.isAlive())
		{
			throw new IllegalStateException("ITS shutdown did not finish within 15 seconds.");
		}
		// Cleared only after the thread has ended, so a failed stop leaves the field set and stop
		// can be called again.
		this.masterControllerThread = null;

		logger.writeToDebugFile(6,"Debug    ",className,"Exiting stop.");
	}
}
