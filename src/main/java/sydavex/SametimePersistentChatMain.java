package sydavex;

import org.apache.log4j.Logger;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

public  class  SametimePersistentChatMain  implements WrapperListener {
  private static Log4JWrapper logger = null;
  private static final String className = SametimePersistentChatMain.class.getName();

  private static ITAppParameters m_AppParameters = null;
  ThreadStartMasterController masterControllerThread = null;
  private static ITPersistentChatApp m_theApp;
  private static ITReleaseAndBuildInformation releaseAndBuildInformation;

  /**
   * Sets the error flag itself because the configured flags are applied only after the checks that
   * call this. Exits with status 1; the app is dropped first, so that the service stop run by the
   * exit's shutdown hook does not wait for the master controller thread that may be calling this.
   */
  static void failStartup(Log4JWrapper logger, String message) {
    logger.setErrorLogFlag(true);
    logger.writeToErrorFile(10, "Error", className, message);
    m_theApp = null;
    System.exit(1);
  }
  
    static void installFailureHandler() {
    // Process-wide handler for threads that die with an uncaught exception. It is installed only
    // once logger exists, so earlier failures are not covered.
    Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
      Logger.getLogger(className).error(
          "Unhandled thread failure | thread="
              + thread.getName(),
          throwable);
      throwable.printStackTrace(System.err);
    });
  }

private SametimePersistentChatMain() {
  }

  
  
  /**
   * Application entry point for command line execution.
   * @param args The command line arguments.
   */
  public static void main (String[] args) {
    try {
      if (args.length > 0 && "--service-check".equals(args[0])) {
        // The check runs only with exactly two arguments and the JVM system property
        // its.service.diagnostics set to true; Boolean.getBoolean does not read environment
        // variables. Anything else ends in exit status 1.
        if (args.length == 2 && Boolean.getBoolean("its.service.diagnostics")) {
          WrapperManager.start(new ITServiceLifecycleCheck(), new String[] { args[1] });
          return;
        }
        throw new IllegalArgumentException(
            "Service checks require explicit diagnostic enablement and an isolated fixture directory.");
      }
      startApplication(args);
    } catch (Exception throwable) {
      // logger stays null until startApplication creates it, so earlier failures go to stderr.
      if (logger != null) {
        logger.writeToExceptionFile(
            throwable, 10, "Error", className, "ITS application startup failed.");
      } else {
        throwable.printStackTrace(System.err);
      }
      System.exit(1);
    }
  }

  private static void startApplication(String[] args) {
	
	System.out.println("Entrying Main of application");
	  
	  
	String  propertiesFileName = null;
	String logfileName = null;
	String runMode = null;
	  

	// With fewer than three arguments, the development defaults are used. The argument order is
	// properties file, log file name, then run mode.
	if (args.length < 3) {
	        	 
		logfileName = "STPersistentChat.log";
		propertiesFileName = "C:\\STS\\workspace\\ITPlacemanager\\src\\itplacemanager\\PersistentChatApplication.properties";
		runMode = "DEVELOPMENT";
	} else {
		logfileName = args[1];
		propertiesFileName = args[0];
		runMode = args[2];
	}
	logger = new Log4JWrapper(propertiesFileName);
	installFailureHandler();
	  

	  
	m_AppParameters = new ITAppParameters(logger);

	System.out.println("Loading properties file " + propertiesFileName);
	System.out.println("Log filename " + logfileName);

	if (!m_AppParameters.loadFromFile(propertiesFileName)) {
	        failStartup(logger, "Invalid ITS configuration; services were not started.");
	        return;
	}

	  if (m_AppParameters.getPlaceWatcherPassword() == null
	        || m_AppParameters.getPlaceWatcherPassword().isEmpty()) {
	      failStartup(logger,
	          "Sametime password is required. "
	              + "Supply ITS_SAMETIME_PASSWORD or ITPLACEWATCHERPASSWORD.");
	      return;
	    }

	// Flags and level are applied only after both configuration checks pass.
	logger.setConsoleOutputTurnedOn(m_AppParameters.getConsoleOutputTurnedOn());
	logger.setDebug_level(m_AppParameters.getLogDebugLevel());
	logger.setDebugLogFlag(m_AppParameters.getCreateDebug());
	logger.setInformationLogFlag(m_AppParameters.getCreateInformation());
	logger.setErrorLogFlag(m_AppParameters.getCreateError());
	logger.setExceptionLogFlag(m_AppParameters.getCreateException());
	  
	logger.writeToDebugFile(10, "Info     ", className, "Entering Main application.");
	releaseAndBuildInformation  = new ITReleaseAndBuildInformation(logger);
	releaseAndBuildInformation.displayReleaseAndBuildInformationToLog();
	if (!logger.isConsoleOutputTurnedOn()) ITReleaseAndBuildInformation.displayReleaseAndBuildInformationToSystemOut();

	logger.writeToDebugFile(10, "Debug    ", className, "Properties file name " + propertiesFileName);
	logger.writeToDebugFile(10, "Debug    ", className, "Log filename " + logfileName);
	          
	//  Start the application.  If the JVM was launched from the native
	//  Wrapper then the application will wait for the native Wrapper to
	//  call the application's start method.  Otherwise the start method
	//  will be called immediately.

	if (runMode.compareTo("JAVAWRAPPERSERVICE") == 0) {
		// Exact, case-sensitive match. Here the wrapper calls start() later, which relies on the
		// static m_AppParameters and logger set above.
		System.out.println("Entrying SametimePersistentChatMain start " + runMode);
		WrapperManager.start( new SametimePersistentChatMain(), args );
	} else {
		System.out.println("Entrying SametimePersistentChatMain start " + runMode);
		m_theApp  = new ITPersistentChatApp(m_AppParameters, args, logger);
		m_theApp.start();
	}
	// This change is made only after the app has already been handed m_AppParameters above.
	if (m_AppParameters.getPlaceWatcherServerLoggingPriority() < 0) {
		logger.writeToDebugFile(0,"Debug    ", className, "Changing properties priority value from : " + m_AppParameters.getPlaceWatcherServerLoggingPriority() + " 999");
		m_AppParameters.setPlaceWatcherServerLoggingPriority(999);
	}
	m_AppParameters.dumpAppParametersToLog(logger);
	logger.writeToDebugFile(10, "Debug    ", className, "Exiting Main Application.");

  }


  /**
   * The start method is called when the WrapperManager is signaled by the 
   *	native wrapper code that it can start its application.  This
   *	method call is expected to return, so a new thread should be launched
   *	if necessary.
   *
   * @param args List of arguments used to initialize the application.
   *
   * @return Any error code if the application should exit on completion
   *         of the start method.  If there were no problems then this
   *         method should return null.
   */
  public Integer start( String[] args ) {
      // Returning null tells the wrapper that startup succeeded; 1 asks it to exit.
      try {
    	  System.out.println("Entrying SametimePersistentChatMain start");
    	  m_theApp  = new ITPersistentChatApp(m_AppParameters, args, logger);
    	  m_theApp.start();
    	  return null;
      } catch (Exception throwable) {
        logger.writeToExceptionFile(
            throwable, 10, "Error", className, "ITS service startup failed.");
        return 1;
      }
  }


  /**
   * Called when the application is shutting down.  
   * The wrapper assumes that this method will return fairly quickly. 
   * if possible, infinite loops should be avoided, but 
   * if necessary the wrapper will terminate the process.  
   * Return from the WrapperListener.stop() method (or
   * WrapperManager.stop()) to terminate the application.
   * 
   * @param exitCode The suggested exit code that will be returned
   *	when the JVM terminates.
   *
   * @return The exit code to actually return when the JVM terminates.
   */
  public int stop( int exitCode ) {
    try {
      System.out.println("Entrying SametimePersistentChatMain stop: " + exitCode);
      if ( m_theApp != null ) {
        m_theApp.stop();
      }
      m_theApp = null;
      return exitCode;
    } catch (Exception throwable) {
      logger.writeToExceptionFile(
          throwable, 10, "Error", className, "ITS service shutdown failed.");
      // A zero code becomes 1 so that a failed shutdown is not reported as success.
      return exitCode == 0 ? 1 : exitCode;
    }
  }


  /**
   * Called whenever the native wrapper code traps a system control signal
   * against the Java process.  It is up to the callback to take any actions
   * necessary.  Possible values are: 
   *   WrapperManager.WRAPPER_CTRL_C_EVENT, 
   *   WrapperManager.WRAPPER_CTRL_CLOSE_EVENT, 
   *   WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT, or 
   *   WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT
   *
   * @param event The system control signal.
   */
  public  void  controlEvent( int event ) {
	  System.out.println("Entrying SametimePersistentChatMain controlEvent");
 
      // Acts only when the native wrapper is not in control; events other than the three printed
      // below are ignored.
      if ( !WrapperManager.isControlledByNativeWrapper() ) {
      	if (event == WrapperManager.WRAPPER_CTRL_C_EVENT|| event ==WrapperManager.WRAPPER_CTRL_CLOSE_EVENT || event == WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT) {
      		if (event == WrapperManager.WRAPPER_CTRL_C_EVENT) System.out.println("Event is CTRL_C" );
      		if (event == WrapperManager.WRAPPER_CTRL_CLOSE_EVENT) System.out.println("Event is CLOSE" );
      		if (event == WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT) System.out.println("Event is SHUTDOWN" );


            m_theApp.stop();
        	WrapperManager.stop( 0 );
            // Will not get here.
      	}
      }
  }

}
