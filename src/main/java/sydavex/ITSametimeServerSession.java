/*
 * Runs one Sametime client session that logs into a community server, stays connected and offers
 * an instant-message command console to administrators. The constructor builds the session and
 * looks up the community, places and instant-messaging services. logIntoCommunity then connects.
 * The loggedIn and loggedOut callbacks track the login flag and add or remove the IM service
 * listener, and after a logout with a non-zero reason they log in again with the stored
 * credentials. Incoming IMs and their text become command strings pushed onto the shared place
 * manager monitor queue, and the sending conversation is kept as the admin reference for replies.
 * The login, logout, IM-received and text-received callbacks run through runCallback, so a failure
 * is logged instead of propagating out of the listener method.
 */
package sydavex;

import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.community.LoginEvent;
import com.lotus.sametime.community.LoginListener;
import com.lotus.sametime.community.ServiceEvent;
import com.lotus.sametime.community.ServiceListener;
import com.lotus.sametime.core.comparch.DuplicateObjectException;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STUser;
import com.lotus.sametime.core.util.connection.Connection;
import com.lotus.sametime.core.util.connection.HttpConnection;
import com.lotus.sametime.core.util.connection.SocketConnection;
import com.lotus.sametime.im.Im;
import com.lotus.sametime.im.ImEvent;
import com.lotus.sametime.im.ImListener;
import com.lotus.sametime.im.ImServiceListener;
import com.lotus.sametime.im.InstantMessagingService;
import com.lotus.sametime.places.PlacesService;
import com.lotus.sametime.places.PlacesServiceEvent;
import com.lotus.sametime.places.PlacesServiceListener;

import java.util.Date;

/**
 * One instance registers itself for login, community service, places service, IM service and
 * per-conversation IM events, so every callback below arrives on this same object and shares its
 * fields.
 */
public class ITSametimeServerSession implements ImListener, ImServiceListener , ServiceListener, LoginListener, PlacesServiceListener
{

       /**
        * Assigned from the constructor argument before anything else runs, and every method writes
        * to it, so a non-null logger is required.
        */
       private Log4JWrapper logger = null;
        private final static String className=ITSametimeServerSession.class.getName();
    
	private ITReleaseAndBuildInformation m_releaseAndBuildInformation;

	//////////////////////////////////////////////////////////////////////////////
	//	    Member Variables
	//////////////////////////////////////////////////////////////////////////////
	private STSession 					m_session;			// The sametime session
	private CommunityService 			m_communityService;	// The Community service
	private STUser 						m_user;				// The "user" we will be running as
	/**
	 * Conversation that place watcher replies go to; imReceived and several text commands replace
	 * it, and 'unregisterplacewatcher' sets it to null, so readers may see null.
	 */
	private Im 							m_placeWatcherAdminReference;// Reference to admin room...
	/**
	 * Only 'registerplacewatcher' and 'refreshalerts' set this, always together with the place
	 * watcher reference; 'unregisterplacewatcher' leaves it unchanged.
	 */
	private Im 							m_retrieveMonitorAdminReference;// Reference to admin room...
	/**
	 * Written by the login and logout callbacks and read through getLoginStatus; volatile makes
	 * each write visible to other threads without locking.
	 */
	private volatile boolean 						m_isLoggedIn;
	private boolean						m_firstLogin;
	private boolean						placeServiceStatus;
	private PlacesService				        m_placesService;
	private InstantMessagingService 	m_ImService;
	/**
	 * Queue shared with whatever consumes the commands; this class only pushes command strings
	 * such as CHECKPLACES, NEWPLACES or FORCELOGGING onto it.
	 */
	private ITQueue 			m_placeManagerMonitorQueue;

	private int           				num_times_called = 0;           
	// Place Collection we accumulate places in

	private ITPlaceCollection 			m_knownPlaceCollection       = null;

	/**
	 * Copied once from the parameters in the constructor and returned unchanged by getMonitorFlag.
	 */
	private int                                                     m_monitorWhatFlag;

	protected ITAppParameters                               m_ITAppParameters;

	// Flag to say we have registered our listeners...
	private boolean						firstTimePlaceServiceListeners;

	/**
	 * These four are stored by logIntoCommunity so that processLoggedOut can log in again with the
	 * same host, account, password and client ID.
	 */
	private String                                                  m_host              = null;
	private String                                                  m_loginName         = null;
	private String                                                  m_loginPassword     = null;
	private String                                                  m_clientID     = null; 
	/**
	 * Port used for the socket connection built in logIntoCommunity, read from the parameters in
	 * the constructor.
	 */
	private int                                                     m_sametimePort;
	public Object                  m_sendDatalockObject = new Object();
        /**
         * Remembers whether the last command was forcelogging or stoplogging, so the next
         * unrecognized text is taken as that command's argument; empty means no argument is
         * pending. It is a single instance field, so every conversation shares it.
         */
        private String currentSelection = new String();

	////////////////////////////////////////////////////////////////////////////////////
	// ITSametimeServerSession constructor
	//
	// Takes the place manager monitor queue that admin requests are pushed to,
	// the application parameters and the logger, then starts the Sametime session.
	//
	////////////////////////////////////////////////////////////////////////////////////
	public ITSametimeServerSession( ITQueue placeManagerMonitorQueue, ITAppParameters ITAppParameters,Log4JWrapper loggerIn)
	{
           // Set first because every later step, including initSametime, writes to the logger.
           this.logger = loggerIn;
           logger.writeToDebugFile(0,"Debug    ",className,"Entering constructor ITSametimeServerSession.");
       
		firstTimePlaceServiceListeners = false;
		m_isLoggedIn = false;
		m_firstLogin = true;
		placeServiceStatus = true;

		m_placeManagerMonitorQueue = placeManagerMonitorQueue;

		m_ITAppParameters = ITAppParameters;
		m_monitorWhatFlag = m_ITAppParameters.getMonitorPlaceFlag();
		m_sametimePort = m_ITAppParameters.getSametimeServerPort();

		m_releaseAndBuildInformation = new ITReleaseAndBuildInformation(logger);
              
		logger.writeToDebugFile(0,"Debug    ",className,"Constructing the Sametime server session");

		// Runs last so the parameters, port and build information are in place; the constructor
		// does not log in, so a separate logIntoCommunity call is needed.
		initSametime();
                
                logger.writeToDebugFile(0,"Debug    ",className,"Exiting constructor ITSametimeServerSession.");
	}

   /**
    * Builds and starts the Sametime session, looks up the community, places and IM services by
    * component name and registers this object for login and community service events. It must run
    * before logIntoCommunity or the listener helpers. If DuplicateObjectException is thrown it is
    * only logged, and any service not yet assigned stays null.
    */
   void initSametime()
      {
          logger.writeToDebugFile(0,"Debug    ",className,"Entering initSametime.");
            try
            {
                  // The name includes this object's string form; with no toString of its own that
                  // carries an identity hash, so separate instances get different session names.
                  m_session = new STSession("Persistent Chat Manager"+this+"\n");

		 	// get all the common services
        	 	
                  m_session.loadSemanticComponents();
                  m_session.start();

		  // Get the community service
		
		  m_communityService = (CommunityService) m_session.getCompApi("com.lotus.sametime.community.STBase");

		  // Register each of the listeners...
			
		  m_communityService.addLoginListener(this);
		  // Registered before any login so the first loggedIn event reaches this object;
		  // processLoggedOut removes both listeners again after a logout with reason 0.
		  m_communityService.addServiceListener(this);

		  // Now get the places service and the IMService
		  
		  m_placesService=(PlacesService)m_session.getCompApi("com.lotus.sametime.places.PlacesComp");
		  // The listener helpers check both of these for null before using them.
		  m_ImService=(InstantMessagingService)(m_session.getCompApi("com.lotus.sametime.im.ImComp"));	
            }
            catch (DuplicateObjectException e)
            {
                  logger.writeToDebugFile(0,"Debug    ",className,"EXCEPTION DuplicateObjectException.");    
            }
		  
            logger.writeToDebugFile(0,"Debug    ",className,"Entering initSametime.");
      }
	//*****************************************************************************
	//
	//*****************************************************************************
	public Im getPlaceWatcherAdminReference()
	{
		return m_placeWatcherAdminReference;
	}
	//*****************************************************************************
	//
	//*****************************************************************************
	public void setPlaceWatcherAdminReference(Im adminRoomReferenceIn)
	{
		m_placeWatcherAdminReference= adminRoomReferenceIn;
	}
	//*****************************************************************************
	//
	//*****************************************************************************
	public Im getRetrieveMonitorAdminReference()
	{
		return m_retrieveMonitorAdminReference;
	}
	//*****************************************************************************
	//
	//*****************************************************************************
	public void setRetrieveMonitorAdminReference(Im adminRoomReferenceIn)
	{
		m_retrieveMonitorAdminReference= adminRoomReferenceIn;
	}
	//*****************************************************************************
	// Get the login status 
	//*****************************************************************************
	public boolean getLoginStatus()
	{
		return m_isLoggedIn;
	}

	//***************************************************
	// logIntoCommunity
	// PURPOSE:
	//   login with entered password
	//***************************************************

	public void logIntoCommunity( String sametimeHost, String sametimePrincipal, String sametimePassword,String clientID) 
	{	
           // Sets the connections, stores the credentials, optionally sets a login type from the
           // client ID and then starts a password login. The outcome arrives later through
           // loggedIn or loggedOut, not as a return value. processLoggedOut also calls this to
           // reconnect.
           logger.writeToDebugFile(0,"Debug    ",className,"Entering loginIntoCommunity. "+sametimeHost+" "+sametimePrincipal);
           
            // Converted to milliseconds for both connections: 90 * 1000 = 90000.
            long timeoutInSeconds = 90;   // set to 90 seconds for persistent failures...

            // Two connections share the same timeout: a socket on the configured Sametime port and
            // HTTP on port 80.
            Connection cxn[] = new Connection[] {
                    new SocketConnection(this.m_sametimePort, (int)(timeoutInSeconds * 1000)),
                    new HttpConnection(80, (int)(timeoutInSeconds * 1000) )
            };

            m_communityService.setConnectivity( cxn );

            // Saved before the login so that a reconnect from processLoggedOut reuses exactly
            // these values.
            m_host = sametimeHost;
            m_loginName = sametimePrincipal;
            m_loginPassword = sametimePassword;
            m_clientID      = clientID;

		m_communityService.enableAutomaticReconnect( 100, 60);

                try {
                    // A login type is set only when the client ID is not empty and not "na" or
                    // "null" in any letter case. Otherwise the default is kept. A null client ID
                    // makes equalsIgnoreCase throw; the catch below logs that and the login still
                    // goes ahead.
                    if (m_clientID.equalsIgnoreCase("")) {
                        logger.writeToDebugFile(0,"Debug    ",className,"Failed to use clientID is null");
                    } else if (m_clientID.equalsIgnoreCase("na")) {
                        logger.writeToDebugFile(0,"Debug    ",className,"Failed to use clientID is na");
                    } else if (m_clientID.equalsIgnoreCase("null")) {
                        logger.writeToDebugFile(0,"Debug    ",className,"Failed to use clientID is null");
                    } else if (m_clientID.length() < 1) {
                        logger.writeToDebugFile(0,"Debug    ",className,"Failed to use clientID is null");
                    } else {
                        logger.writeToDebugFile(0,"Debug    ",className,"We use clientID "+m_clientID+" to loginIntoCommunity.");
                        // Short.valueOf accepts only a decimal from -32768 to 32767. For example,
                        // "1003" gives login type 1003, while "abc" or "40000" throws
                        // NumberFormatException, which is caught below, and the login type stays
                        // unchanged.
                        short cid = Short.valueOf(m_clientID);
                        m_communityService.setLoginType(cid); 
                    }
                } catch (Exception e) {
                    logger.writeToDebugFile(0,"Debug    ",className,"Failed to use clientID is invalid  "+e.getMessage()+" : "+e.toString());
                }

		// Runs whether or not the client ID could be used.
		m_communityService.loginByPassword(sametimeHost, sametimePrincipal, sametimePassword);

                logger.writeToDebugFile(0,"Debug    ",className,"Exiting loginIntoCommunity.");
	}
	//***************************************************
	// logoutOfCommunity
	// PURPOSE:
	//   log out of the community service
	//*****************************************************
	public void logoutOfCommunity()
	{		
	   logger.writeToDebugFile(0,"Debug    ",className,"Entering logoutOfCommunity.");
	   // processLoggedOut later checks the event's reason code to decide between logging in again
	   // and dropping the community listeners.
	   m_communityService.logout();
	   logger.writeToDebugFile(0,"Debug    ",className,"Exiting logoutOfCommunity.");
	}

	//******************************************************************************
	//
	// getSametimeSession
	// Return a reference to the sametime session
	//
	//******************************************************************************

	public STSession getSametimeSession () {
		return m_session;
	}
	//******************************************************************************
	//
	// getMonitorFlag
	//
	//******************************************************************************
	public int getMonitorFlag () {
		return m_monitorWhatFlag;
	}


	//*****************************************************************************
	// Load our listeners onto the place service...
	//
	//*****************************************************************************
	public void loadPlaceAdminAndPlaceServiceListeners()
	{
	    logger.writeToDebugFile(0,"Debug    ",className,"\t>>entrying ITSametimeAlertServerSession.loadPlaceAdminAndPlaceServiceListeners --");
		// Only the places service listener is added here; the IM service listener is added on each
		// login by processLoggedIn.
		addPlaceServiceListener();
		
		logger.writeToDebugFile(0,"Debug    ",className,"\t>>exiting ITSametimeAlertServerSession.loadPlaceAdminAndPlaceServiceListeners --");
	}

	//******************************************************************************
	// addPlaceServiceListener
	//
	//******************************************************************************
	private void addPlaceServiceListener()
	{
            logger.writeToDebugFile(0,"Debug    ",className,"Entering addPlaceServiceListener.");
		// With no places service, nothing is registered and the availability check below logs
		// nothing.
		if (m_placesService != null)
		{
			m_placesService.addPlacesServiceListener(this);	
		}

		// This only logs availability; placeServiceStatus is changed solely by the places
		// serviceAvailable and serviceUnavailable callbacks.
		if ((m_placesService != null) && (m_placesService.isServiceAvailable()) )
		{
				logger.writeToDebugFile(0,"Debug    ",className,"\t>>entrying ITSametimeAlertServerSession.addPlaceServiceListener -- is available");
		}
                
                logger.writeToDebugFile(0,"Debug    ",className,"Exiting addPlaceServiceListener.");
	}

    	//****************************************************************************
	// removePlaceServiceListeners
	//****************************************************************************
	public void removePlaceServiceListeners()
	{
            logger.writeToDebugFile(0,"Debug    ",className,"Entrying removePlaceServiceListeners.");
		// remove our listener...
		if (m_placesService != null)
		{
			// Called from cleanupSametimeSession; a null places service makes this a no-op.
			m_placesService.removePlacesServiceListener(this);
		}        
                logger.writeToDebugFile(0,"Debug    ",className,"Exiting removePlaceServiceListeners.");
	}
	
	
	//******************************************************************************
	// addImServiceListener
	//
	//******************************************************************************
	private void addImServiceListener()
	{
            logger.writeToDebugFile(0,"Debug    ",className,"Entering addImServiceListener.");
		if (m_ImService != null)
		{
			// Runs on every login, registering IM type 1 and then the listener; processLoggedOut
			// removes only the listener.
			m_ImService.registerImType(1);
			m_ImService.addImServiceListener(this);	
		}
                logger.writeToDebugFile(0,"Debug    ",className,"Exiting addImServiceListener.");
	}
	
    	//****************************************************************************
	// removeImServiceListeners
	//****************************************************************************

	public void removeImServiceListeners()
	{
            logger.writeToDebugFile(0,"Debug    ",className,"Entrying removeImServiceListeners.");
		// remove our listener...
		if (m_ImService != null)
			
		{
			// Called on every logout, pairing with addImServiceListener on the next login.
			m_ImService.removeImServiceListener(this);
		}
                
                logger.writeToDebugFile(0,"Debug    ",className,"Exiting removeImServiceListeners.");
	}
        /**
         * Runs one listener body and catches any Exception, writing it to the exception log tagged
         * with the event name, so it does not propagate out of the Sametime listener method;
         * Errors are not caught.
         */
        private void runCallback(String eventName, Runnable callback) {
        try {
            callback.run();
        } catch (Exception ex) {
            this.logger.writeToExceptionFile(ex, 10, "Error", className, "Sametime callback failed | event=" + eventName);
        }
    }

    //********************************************************************************
	// loggedOut ()
	//
	// Fired when this session has logged out of the community.
	//********************************************************************************

	public void loggedOut ( LoginEvent event_ ) {

            // All the work happens in processLoggedOut, wrapped so its exceptions are only logged.
            this.runCallback("loggedOut", () -> this.processLoggedOut(event_));
    }

	/**
	 * Clears the login flag and the IM service listener, then branches on the reason code. A
	 * non-zero reason starts an immediate login with the stored host, account, password and client
	 * ID while the community listeners stay registered. Reason 0 removes the login and service
	 * listeners, so no later login events reach this object.
	 */
	protected void processLoggedOut ( LoginEvent event_ ) {

		Date   someDate = new Date();

		logger.writeToDebugFile(0,"Debug    ",className,"*******************************************************************");
		logger.writeToDebugFile(0,"Debug    ",className,"Sametime event for ITSametimeServerSession - Logged Out  [" + someDate.toString() + "] [" + m_loginName + "] [" + m_host + "]");
	   // The reason is printed in hexadecimal, so a reason of 26 appears as 1a.
	   logger.writeToDebugFile(0,"Debug    ",className,"Sametime event for ITSametimeServerSession - Logged Out Reason [" + Integer.toHexString( event_.getReason()) + "]\n");

            if( event_.getReason() != 0) {
                this.logger.writeToWarningFile(className, "Sametime connection lost | reason=" + Integer.toHexString(event_.getReason()));
            } else {
                this.logger.writeToInformationFile(10,"Information",className,"Sametime logged out.");
            }

		logger.writeToDebugFile(0,"Debug    ",className,"*******************************************************************");

	           	// Set the flag to indicate logged out...
	      	m_isLoggedIn = false;
	      	// Removed before the reconnect below; processLoggedIn adds it back on the next
	      	// successful login.
	      	removeImServiceListeners();

		// On a non-zero reason code log in again and keep the community
	      	// listeners in place; otherwise remove them.

            if( event_.getReason() != 0) {
                this.logger.writeToInformationFile(10,"Information",className,"Sametime reconnect requested.");
                // Reuses the values saved by the earlier logIntoCommunity call, which sets the
                // connectivity and client ID login type again.
                this.logIntoCommunity(m_host, m_loginName, m_loginPassword,m_clientID);

            } else {
               logger.writeToDebugFile(0,"Debug    ",className,"remove Community service listeners \n");
               // initSametime is the only place that adds these listeners, so after this, later
               // logins do not report back to this object.
               m_communityService.removeLoginListener(this);
               m_communityService.removeServiceListener(this);
            }
        }

	//******************************************************************************
	// loggedIn ()
	//
	// Fired when this session has logged into the community.
	//******************************************************************************

	public void loggedIn ( LoginEvent event_ ) {

            this.runCallback("loggedIn", () -> this.processLoggedIn(event_));
    }


	/**
	 * Sets the login flag, logs the server and account, and registers the IM service listener so
	 * that incoming IMs reach imReceived. The first call clears m_firstLogin, and no code sets it
	 * back to true.
	 */
	protected void processLoggedIn ( LoginEvent event_ ) {

		Date   someDate = new Date();

		logger.writeToDebugFile(0,"Debug    ",className,"*******************************************************************");
		logger.writeToDebugFile(0,"Debug    ",className,"Sametime event - Logged In  [" + someDate.toString() + "]\n");
		logger.writeToDebugFile(0,"Debug    ",className,"*******************************************************************");

		// Set the flag to indicate logged in...

		m_isLoggedIn = true;
            this.logger.writeToInformationFile(10,"Information",className,"Sametime connected | server=" + this.m_host + " | account=" + this.m_loginName);
		// Needed on every login, including each reconnect, because processLoggedOut removes the
		// listener on every logout.
		addImServiceListener();
		if (m_firstLogin == true) {
			m_firstLogin = false;
		}
	}

	//********************************************************************************
	//  imReceived ()
	//
	// An incoming IM opens the administrative interface: the sender gets the
	// command list, becomes the place watcher admin and a place check is queued.
	//********************************************************************************

	public void imReceived(ImEvent event)
	{
            this.runCallback("imReceived", () -> this.processImReceived(event));
    }
    
	/**
	 * Sends the command list on the new conversation, makes it the place watcher admin reference,
	 * queues CHECKPLACES and adds this object as the conversation's listener. A null conversation
	 * is only logged.
	 */
	protected void processImReceived(ImEvent event)
	{
		Im im = event.getIm();

		// check for null
	
		if (im != null)
		{
			// Send the welcome text and the command list...
			im.sendText(false,"Welcome to the ITS server administrative interface.");
			// Version and build time come from the build information object created in the
			// constructor.
			im.sendText(false,"Current Server version: " + m_releaseAndBuildInformation.getImplementationBuild() +", Build time: " + m_releaseAndBuildInformation.getBuiltAt());
			im.sendText(false,"Type 'refresh' to ask the server to refresh the list of persistent chat rooms.");
			im.sendText(false,"If you have alerts enabled on your system, type 'refreshalerts' to ask the server to refresh the list of alerts.");
			im.sendText(false,"Type 'registerPlaceWatcher' or 'unregisterPlacewatcher' to enable/disable IM-based server monitoring");
            im.sendText(false,"Type 'viewStatus' to get list of places in which placelogger is logging");
            im.sendText(false,"Type 'forcelogging' to start logging in a particular place");
            im.sendText(false,"Type 'stoplogging' to stop logging in a particular place");

            
                        // The conversation that most recently opened the console replaces any
                        // earlier admin reference. The CHECKPLACES request is only enqueued here;
                        // the queue's consumer performs the check.
                        setPlaceWatcherAdminReference(im);

            // Now, send a request to ourselves to immediately perform a status check.
            m_placeManagerMonitorQueue.push(new String("CHECKPLACES"));
            im.sendText(false,"Now perfoming sanity check on watched places...");
			// Added last; without it, textReceived would never fire for this conversation.
			im.addImListener(this);
		}
		else {
			logger.writeToDebugFile(6,"Debug    ",className,"Sametime event - ImReceived, but IM event is null\n");
		}
	}

	//********************************************************************************
	//  textReceived ()
	//
	// Handles the admin commands sent over IM by pushing requests onto the
	// place manager monitor queue
	//********************************************************************************

	public void textReceived(ImEvent event)
	{
            this.runCallback("textReceived", () -> this.processTextReceived(event));
    }
    
	/**
	 * Trims and lower-cases the text and matches it against fixed command words, so "  Refresh "
	 * becomes "refresh" and pushes NEWPLACES. The first match wins. 'reenterall', 'placeinfo',
	 * 'reenterfailed' and 'clearcache' are handled even though the welcome list does not show
	 * them. A null text is only logged.
	 */
	protected void processTextReceived(ImEvent event)
	{
		String text = event.getText();
		Im     im   = event.getIm(); 


                if (text != null) {
                        logger.writeToDebugFile(6,"Debug    ",className,"Sametime event - textReceived" + text + "\n");
                        // compareTo returning 0 serves as an exact string equality test here.
                        if (text.trim().toLowerCase().compareTo("refresh")==0) {
                                m_placeManagerMonitorQueue.push(new String("NEWPLACES"));
                                im.sendText(false,"Refresh request received.  Thank you");
                        } else if (text.trim().toLowerCase().compareTo("reenterall")==0) {
                                m_placeManagerMonitorQueue.push(new String("REENTERPLACES"));
                                im.sendText(false,"Reenter request received.  Thank you");
                        } else if (text.trim().toLowerCase().compareTo("registerplacewatcher")==0) {
                                // Registering sets both admin references, but the unregister
                                // branch below clears only the place watcher one.
                                setPlaceWatcherAdminReference(im);		
                                setRetrieveMonitorAdminReference(im);
                                im.sendText(false,"You are now registerd to receive place watcher and Retrieve Monitor admin messages.  Thank you");
                        } else if (text.trim().toLowerCase().compareTo("unregisterplacewatcher")==0) {
                                setPlaceWatcherAdminReference(null);		
                                im.sendText(false,"You are now no longer registerd to receive place watcher admin messages.  Thank you");
                        } else if (text.trim().toLowerCase().compareTo("placeinfo")==0) {
                                m_placeManagerMonitorQueue.push(new String("DUMPPLACEINFO"));
                                im.sendText(false,"place request received.  Thank you.  Requested data will be written to the information log");
                        } else if (text.trim().toLowerCase().compareTo("reenterfailed")==0) {
                                m_placeManagerMonitorQueue.push(new String("DUMPANDREENTERPLACES"));
                                im.sendText(false,"place request received.  Thank you.  Will attempt to enter failed places and requested data will be written to the information log");
                        } else if (text.trim().toLowerCase().compareTo("clearcache")==0) {
                                m_placeManagerMonitorQueue.push(new String("DUMPANDCLEARCACHE"));
                                im.sendText(false,"clear Cache request received.  Thank you.  ");
                        } else if (text.trim().toLowerCase().compareTo("refreshalerts")==0) {
                                setPlaceWatcherAdminReference(im);		
                                setRetrieveMonitorAdminReference(im);
                                m_placeManagerMonitorQueue.push(new String("REFRESHALERTS"));
                                im.sendText(false,"refresh Alerts request received.  Thank you.  ");
                        } else if (text.trim().toLowerCase().compareTo("viewstatus")==0) {
                                setPlaceWatcherAdminReference(im);
                                m_placeManagerMonitorQueue.push(new String("VIEWSTATUS"));
                                im.sendText(false,"view Status request recieved. Thank you.  ");
                        } else if (text.trim().toLowerCase().compareTo("forcelogging")==0) {
                                setPlaceWatcherAdminReference(im);
                                m_placeManagerMonitorQueue.push(new String("FORCELOGGING"));
                                // The bare command is queued and currentSelection is armed, so the
                                // user's next message is taken as the place argument.
                                currentSelection = "FORCELOGGING";
                                im.sendText(false,"force logging request recieved. Thank you.  ");
                        } else if (text.trim().toLowerCase().compareTo("stoplogging")==0) {
                                setPlaceWatcherAdminReference(im);
                                m_placeManagerMonitorQueue.push(new String("STOPLOGGING"));
                                currentSelection = "STOPLOGGING";
                                im.sendText(false,"stop logging request recieved. Thank you.  ");
                        } else if (currentSelection.equals("")) {
                                im.sendText(false,"Unknown request received, no action taken");
                        } else {
                                //reading user input
                                String userInput = text.trim().toLowerCase();
                                // The argument is lower-cased too: after forcelogging, the text
                                // "Room A" queues FORCELOGGINGroom a.
                                if (currentSelection.equals("FORCELOGGING")) {
                                    setPlaceWatcherAdminReference(im);
                                    m_placeManagerMonitorQueue.push(new String("FORCELOGGING"+userInput));
                                } else if (currentSelection.equals("STOPLOGGING")) {
                                    setPlaceWatcherAdminReference(im);
                                    m_placeManagerMonitorQueue.push(new String("STOPLOGGING"+userInput));
                                }
                                // Cleared after one argument, so each forcelogging or stoplogging
                                // consumes exactly one following message, which may come from any
                                // conversation because the field is shared.
                                currentSelection = "";
                        }
		} else {
			logger.writeToDebugFile(6,"Debug    ",className,"Sametime event - textReceived, but message is null\n");
                }                
	}

	//********************************************************************************
	//
	// dataReceived
	//
	//********************************************************************************


	public void dataReceived(ImEvent event)
	{
		// Data payloads are not read; only the event is logged.
		logger.writeToDebugFile(6,"Debug    ",className,"Sametime event - dataReceived\n");

	}

	//********************************************************************************
	// Sametime imOpened()
	// for now inform of "open"
	//********************************************************************************

	
	public void imOpened(ImEvent event)
	{
		logger.writeToDebugFile(6,"Debug    ",className,"Sametime event - imOpened\n");


	}	

	//********************************************************************************
	// For now, just log a failed open attempt
	//********************************************************************************

	
	public void openImFailed(ImEvent event)
	{
		logger.writeToDebugFile(6,"Debug    ",className,"Sametime event - openIMFailed\n");
	}


	//********************************************************************************
	// For now, also just log the closure
	//********************************************************************************
	
	public void imClosed(ImEvent event)
	{
		logger.writeToDebugFile(6,"Debug    ",className,"Sametime event - imClosed\n");
	}
	
    public void serviceAvailable(ServiceEvent event)
    {
          logger.writeToDebugFile(0,"Debug    ",className,"Entering Community service -serviceAvailable.");
          logger.writeToDebugFile(0,"Info     ",className,"************** Community service is available, Start checking logins and recording *************");
          logger.writeToDebugFile(0,"Debug    ",className,"Exiting Community service serviceAvailable.");
    }

    public void serviceUnavailable(ServiceEvent event)
    {
          logger.writeToDebugFile(0,"Debug    ",className,"Entering Community service - serviceUnavailable.");
          logger.writeToDebugFile(0,"Info     ",className,"************** Community service not available *************");
          logger.writeToDebugFile(0,"Debug    ",className,"Exiting Community service serviceUnavailable.");
    }
    
	/**
	 * The places service overload, chosen over the community one above by its event type; it
	 * records availability in placeServiceStatus.
	 */
	public void serviceAvailable(PlacesServiceEvent event)
	{
		logger.writeToDebugFile(0,"Debug    ",className,"Entering Place Service serviceAvailable.");
		logger.writeToDebugFile(0,"Info     ",className,"************** place service is available, Start checking logins and recording *************");

		// Update the status to available
		placeServiceStatus = true;

		logger.writeToDebugFile(0,"Debug    ",className,"Exiting serviceAvailable.");
	}

	/**
	 * Sets placeServiceStatus to false and writes to the error log as well as the debug log.
	 */
	public void serviceUnavailable(PlacesServiceEvent event)
	{
	        logger.writeToDebugFile(0,"Debug    ",className,"Entering Place Service serviceUnavailable.");

		// Update the status to unavailable
		placeServiceStatus = false;

		logger.writeToErrorFile(0,"Error    ",className,"************** place service not available *************");

		logger.writeToDebugFile(0,"Debug    ",className,"Exiting Place Service serviceUnavailable.");
	}



	//******************************************************************************
	// Cleanup the application, remove listeners, etc..
	//
	//******************************************************************************
    public void cleanupSametimeSession()
    {
    	// Removes only the places service listener; the IM and community listeners and the session
    	// itself are left as they are.
    	logger.writeToDebugFile(0,"Debug    ",className,"\t>>ITSametimeAlertServerSession.cleanupSametimeSession -- entrying");

		// Remove our listeners...
	

	logger.writeToDebugFile(0,"Debug    ",className,"\t>>ITSametimeAlertServerSession.cleanupSametimeSession -- call removePlaceServiceListeners");
		
	removePlaceServiceListeners();
	logger.writeToDebugFile(0,"Debug    ",className,"\t>>ITSametimeAlertServerSession.cleanupSametimeSession -- exiting");
    }
	
	//*****************************************************************************
	// Stop the sametime session...
	//
	//*****************************************************************************

	public void stopSametimeSession() {
             
        logger.writeToDebugFile(0,"Debug    ",className,"\t>>ITSametimeAlertServerSession.stopSametimeSession -- entrying");

		// Stop everything...
		m_session.stop();
		m_session.unloadSession();
		// Once this is null, any later use of the session, including a second stopSametimeSession
		// call, throws NullPointerException, so this must run only once.
		m_session = null;
                                
                logger.writeToDebugFile(0,"Debug    ",className,"\t>>ITSametimeAlertServerSession.stopSametimeSession -- exiting");
	}

    /**
     * Only writes debug lines; finalize calls it.
     */
    public void testFinalize() {
           logger.writeToDebugFile(0,"Debug    ",className,"Entrying ITSametimeServerSession testFinalize");    
           logger.writeToDebugFile(0,"Debug    ",className,"testFinalize" + className);
           logger.writeToDebugFile(0,"Debug    ",className,"Exiting testFinalize");
    }

    /**
     * The finally block makes super.finalize run even if the logging in testFinalize throws.
     */
    @Override
    protected void finalize() throws Throwable
    {
        try {
            testFinalize();
        } finally {
            super.finalize();
        }
    }
}
