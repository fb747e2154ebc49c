/*
 * Enters one chat place through the places service and turns its place, section and message
 * callbacks into ITChatEntry records, which go to the database request queue and the in-memory
 * history cache. Several watchers of the same place coordinate over the data channel: numbered
 * data types carry history requests, clock synchronisation, place-logger hand-over and priority
 * attributes. shouldILog runs at the top of usersEntered, userLeft, processTextReceived and
 * processDataReceived and decides from the section's member names whether this instance writes
 * chat directly. Chat seen while capture is off is held in per-logger transaction groups until a
 * 1105 or 1106 reply flushes it. The constructor, then enableStorageLogging, then enterPlace must
 * run in that order, because enterPlace and every callback use the queues and cache that
 * enableStorageLogging assigns.
 */
package sydavex;

import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.constants.EncLevel;
import com.lotus.sametime.core.types.STExtendedAttribute;
import com.lotus.sametime.core.types.STUser;
import com.lotus.sametime.im.Im;
import com.lotus.sametime.places.MyMsgListener;
import com.lotus.sametime.places.MySectionListener;
import com.lotus.sametime.places.MyselfEvent;
import com.lotus.sametime.places.MyselfInPlace;
import com.lotus.sametime.places.Place;
import com.lotus.sametime.places.PlaceAdapter;
import com.lotus.sametime.places.PlaceEvent;
import com.lotus.sametime.places.PlaceMember;
import com.lotus.sametime.places.PlaceMemberEvent;
import com.lotus.sametime.places.PlaceMemberListener;
import com.lotus.sametime.places.PlacesService;
import com.lotus.sametime.places.Section;
import com.lotus.sametime.places.SectionEvent;
import com.lotus.sametime.places.SectionListener;
import com.lotus.sametime.places.UserInPlace;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;
import java.util.zip.Inflater;

/**
 * Main place watcher logic: enters a place, tracks its users and place loggers,
 * and captures the chat of the place.
 */
public class ITPlaceWatcher implements PlaceMemberListener, SectionListener, MyMsgListener, MySectionListener, ITArchiveChatDataConstants
{

  // Log4J class responsible for debug and error logging
  private Log4JWrapper logger = null;

  // the name of the class
  private static final String className = ITPlaceWatcher.class.getName();

  // an option for debugging
  private static final int tempBreak = 0;

  // a sample place name
  private static final String PLACE_NAME = "SamplePlace";

  // number of last visitors to collect for a place.
  private static final int MAX_PARSEDSTRINGSSZ = 5;

  // attribute ids
  private static final int ATTRIBUTEKEY = 99006;
  /**
   * Fixed attribute key under which entered() publishes this watcher's bare login name each time
   * an ordinary place is entered, alongside the separate ATTRIBUTEKEY entry.
   */
  private static final int ATTRIBUTEPLACELOGGERKEY = 888888;
  /**
   * Fixed attribute key for the place logger prefix, used only when m_isPlaceLoggerPrefixAvailable
   * is true; otherwise entered() clears this key and writes the prefix under a random key from the
   * range below.
   */
  private static final int ATTRIBUTEPLACELOGGERPREFIX = 888889;
  /**
   * Inclusive bounds handed to nextUniformInt when entered() picks a random attribute key for the
   * prefix, so any key from 500000000 to 600000000 can come out.
   */
  private static final int ATTRIBUTE_LOWER_RANGE = 500000000;
  private static final int ATTRIBUTE_UPPER_RANGE = 600000000;
  // the name of this place 
  protected String m_placeName;

  // my session with community service
  private ITSametimeServerSession m_STSession;

  /**
   * my session with sametime
   */
  private STSession m_session;

  /**
   * my reference to the community service
   */
  private CommunityService m_commService;

  /**
   * my reference to the place service
   */
  private PlacesService m_placesService;

  /**
   * the place that this watcher created
   */
  private Place m_place = null;

  // the hidden place used for interacting with servers/clients
  private Place m_serverInterfacePlace = null;

  /**
   * the section we entered
   */
  private Section m_mySection;

  /**
   * my own user object in the place
   */
  protected MyselfInPlace m_myself = null;

  /**
   * main listener to receive place events
   */
  private PlaceAdapter m_placeAdapter = null;

  /**
   * the members of this room
   */
  private Hashtable m_sections = new Hashtable();

  /**
   * the users of this room
   */
  private Hashtable m_users = new Hashtable();

  /**
   * has logging started
   */
  private boolean m_isLoggingOn = false;

  /**
   * archive request queue which is used to forward requests to archive (enter/leave place)
   */
  protected ITQueue m_archiveRequestQueue;

  /**
   * cached history vector exists as long as application
   */
  protected ManageCacheArray m_cachedHistoryVector;

  /**
   * retrieve request queue used to forward requests to threads to connect to other servers to get history
   */
  protected ITQueue m_retrieveRequestQueue;

  /**
   * database request queue which is used to forward requests to the database writer.
   */
  protected ITQueue m_databaseRequestQueue;

  /**
   * the pool manager queue which is used to forward requests to the pool manager.
   */
  protected ITQueue m_manageThreadPoolQueue;

  // used to manage what the current places are
  protected Vector m_managedPlaces = null;

  // an indicator of the type of place
  protected int m_placeType = 0;

  // the list of places that are created by this tool
  private Vector m_refWatchedPlaces = null;

  // tells if this place was created or entered OK
  protected volatile String m_placeStatus = null;

  // is the system archiving for this place
  protected String m_placeArchiveStatus = null;

  // a count people in a place
  protected int numberOfUsersInPlace = 0;
  /**
   * Highest Integer key used so far in enteredUsersInPlace. getLastVistors resets it to the
   * history cache size, usersEntered raises it by one for each ordinary arrival, and data type 220
   * walks the keys downward from it to list recent visitors.
   */
  protected int indexOfUsersInPlace = 0;
  //keep track of users entering place
  protected Hashtable enteredUsersInPlace = new Hashtable();

  // the name of the place watcher user logged in under
  protected String m_serverLoginName = null;

  // the place logger prefix
  protected String m_placeLoggerPrefix = null;

  // what is the priorty of this place watcher to be chosen as the place logger
  protected int m_serverLoggingPriority = -1;

  // what are the know place logger priorties for this place
  protected Hashtable m_knownServerLoggingPriorities = new Hashtable();

  // is this place watcher the place logger now
  protected String m_iAmPlaceLogger = "FALSE";

  // was this place watcher the place logger before the last change
  protected String m_iWasPlaceLogger = "TRUE";

  // when set, received chat times are adjusted by the difference to the place logger time
  protected boolean m_waitingForTimeSync = true;

  // what is the priorty attribute key for this place watch in this place.
  protected int m_priorityAttributeKey = 0;

  // what is the name of the notes server associated with the login
  protected String m_serverName = null;

  // an indicate what type of server is this (service or application)
  protected int m_placeMonitorType = -1;

  // capture the difference in time from the place logger
  protected long m_diffenceInCurrentTime = 0;

  // who is the current place logger
  protected String m_currentLoggerServer = null;

  // who is the current place logger name
  protected String m_currentPlaceLoggerName = null;

  // what was the priority of the current place logger
  protected int m_currentLoggerPriority = -1;

  // what was the priority of the previous place logger
  protected int m_previousLoggerPriority = -1;

  // who was the previous place logger
  protected String m_previousLoggerServer = null;

  // who was the previous place logger name
  protected String m_previousPlaceLoggerName = null;

  // users that are registered has place loggers
  protected Hashtable placeLoggersInPlace = new Hashtable();

  // users that are registered has place loggers
  protected Hashtable placeLoggersAttributeInPlace = new Hashtable();

  // user that are registered has place loggers
  protected UserInPlace placeLoggerInPlace = null;

  // who I am as a place user
  protected UserInPlace myselfPlace = null;

  // intances of application parameters from notes document
  protected ITAppParameters m_appParameters = null;

  // the random number generation that will be used
  protected Random m_randomGen = new Random((new Date()).getTime());

  // the lock object
  protected Object m_lockObject = new Object();

  // holds the chat transactions
  protected ManageCacheArray transactionsGroup = new ManageCacheArray();

  /**
   * parsing tags
   */
  protected static final String SERVERNAME = "ServerName";
  /**
   * Keys of the table that parseDataReceived fills; the server, place, place logger and time
   * values come from the second to fifth comma-separated fields of a data message.
   */
  protected static final String PLACENAME = "PlaceName";
  protected static final String PLACELOGGERNAME = "PlaceLoggerName";
  protected static final String SERVERPRIORITY = "ServerPriority";
  /**
   * Holds everything after the fifth comma of a data message, commas included, or the whole buffer
   * when a bare archive with no comma arrives.
   */
  protected static final String ARCHIVEDATA = "ArchiveData";
  protected static final String LOGGERTIME = "LoggerTime";
  protected static final String TASKIDENTIFIER = "TaskIdentifier";

  // used for archive distribution for correct retrieval of information
  protected int attributeCount = 0;
  protected int placeUserCount = 0;
  /**
   * Pending ITTaskDeterminePlaceLogger tasks keyed by user name; userLeft cancels the departing
   * user's entry and left() cancels them all.
   */
  protected Hashtable placeUserEnteredTasks = new Hashtable();
  /**
   * Pending ITTaskRequestDataMessage tasks keyed by identifier text that begins with a place
   * logger name followed by '_', which is how removePlaceloggerRequestDataMessageTasks selects one
   * logger's tasks by prefix.
   */
  protected Hashtable dataRequestTasks = new Hashtable();
  /**
   * Startup timers; entered() and left() each cancel whichever of the two is set and clear the
   * field.
   */
  protected Timer timerTaskDeterminePlaceLogger = null;  
  protected Timer timerTaskRequestDataMessage = null;
  /**
   * Counter for request identifiers; every read, write and increment goes through the lock object
   * on the next line.
   */
  protected int m_taskRequestDataMessageIdentifier = 0;
  protected Integer m_taskRequestDataMessageIdentifierLock = new Integer(1);
  /**
   * Highest index parseTaskIdentifier may fill, so at most three identifiers, indexes 0 to 2, are
   * read from one message.
   */
  private int m_loopLimit = 2;
  /**
   * When true, preEstablishUserConnection and the 220 reply serialise their sendData calls on the
   * session's m_sendDatalockObject.
   */
  private boolean m_sendDataSynchFlag = false;
  /**
   * Read once in the constructor; when false, m_waitingForTimeSync starts false, so
   * processTextReceived stores received chat at the local clock time.
   */
  private boolean m_enableTimeSyncWaitFlag = false;
  /**
   * When false, usersEntered and userLeft also treat names already held in the place logger tables
   * as place loggers, and entered() publishes the prefix under a random key instead of the fixed
   * one.
   */
  private boolean m_isPlaceLoggerPrefixAvailable = false;
  /**
   * When set, the constructor creates an ITInLineRetrieveMonitor and the history handlers call its
   * processRequest on the callback thread instead of pushing to the retrieve queue.
   */
  private boolean m_useInLineRetrieveMonitor = false;
  private ITInLineRetrieveMonitor m_myRetrieveMonitor = null;

  /** 
   * This variable will enable logging only if it is set by the code
   */
  private volatile boolean m_IsLoggerEnabled = false;

  // call the get method for the place logger to enable
  public boolean isCaptureEnabled()
  {
    // Reflects the last decision taken by shouldILog; the field is volatile so a thread calling
    // this sees the latest election result.
    return m_IsLoggerEnabled;
  }

  /**
   *  the constructor for the place watcher.
   */
  public ITPlaceWatcher(ITAppParameters assignedAppParameters, Vector watchedPlaces, ITSametimeServerSession mySTSession, String placeName,
          int placeType, int placeMonitorType, Log4JWrapper logObject)
  {

    // assign our logger object
    logger = logObject;

    // Copies session, place identity and configuration into fields. Apart from looking up the
    // places component by name, nothing here contacts the server; the place is created only later
    // in enterPlace.
    logger.writeToDebugFile(6, "Debug    ", className, "Entering  constructor "
            + "ITPlaceWatcher(STSession mySTSession, String placeName, int placeType, " + "LogActivity logActivity)");

    m_STSession = mySTSession;

    // save session
    m_session = mySTSession.getSametimeSession();

    // assign place name to the local instance variable
    m_placeName = placeName;
    // save the place type
    m_placeType = placeType;
    // save the place monitor type (local archive/remote)
    m_placeMonitorType = placeMonitorType;
    // the place status 
    m_placeStatus = null;
    // set the watched place vector to a local  variable
    m_refWatchedPlaces = watchedPlaces;

    // lets grab a reference to the place service from the sametime session.
    m_placesService = (PlacesService) m_session.getCompApi("com.lotus.sametime.places.PlacesComp");

    // lets get the name of the place watcher account we logged in under
    m_serverLoginName = assignedAppParameters.getPlaceWatcherName();

    // should sending data be synchronized on the session lock
    m_sendDataSynchFlag = assignedAppParameters.getSynchronizeSendData();

    // should we wait for the time synchronization process to have run
    m_enableTimeSyncWaitFlag = assignedAppParameters.getEnableTimeSyncWait();

    // are wait for sync
    if (m_enableTimeSyncWaitFlag == false)
    {
      // processTextReceived shifts received chat times only while this flag is true, so turning
      // the wait off keeps chat at the local clock.
      m_waitingForTimeSync = false;
    }

    // who is the current place logger
    m_currentPlaceLoggerName = m_serverLoginName;

    // get the priority to be a place logger for this place user
    m_serverLoggingPriority = assignedAppParameters.getPlaceWatcherServerLoggingPriority();

    // the name of the notes server that is associated by the password given to login
    m_serverName = assignedAppParameters.getNotesServerName();

    // lets protect ourselves from having a null server name
    if (m_serverName == null)
    {
      // An empty server name keeps the later compareTo calls on the server fields from meeting
      // null; the previous and current logger server fields both start from this value.
      m_serverName = "";
    }

    // who was the previous placelogger server
    m_previousLoggerServer = m_serverName;
    // who is the current placelogger server
    m_currentLoggerServer = m_serverName;

    // who was the previous placelogger
    m_previousPlaceLoggerName = m_serverLoginName;

    // what is the priority attribute key for this place user
    m_priorityAttributeKey = assignedAppParameters.getPriorityAttributeKey();

    m_appParameters = assignedAppParameters;

    // used to determine the current placeloggers in place
    m_placeLoggerPrefix = m_appParameters.getPlaceLoggerPrefix();

    // allocate the chat transactions for this place logger
    ManageCacheArray tempTransactions = new ManageCacheArray();
    // Starts the transaction group list with one group owned by this watcher's login name, so chat
    // held while capture is off has a group to join before any other place logger is known.
    transactionsGroup.AddSequential(new ITStoreChatTransactions(m_currentPlaceLoggerName, tempTransactions));

    // is the original place prefix available
    m_isPlaceLoggerPrefixAvailable = m_appParameters.getIsPlaceLoggerPrefixAvailable();

    // enable in-line retrieve
    m_useInLineRetrieveMonitor = m_appParameters.getUseInLineRetrieveMonitor();

    // instance the in-line retrieve monitor
    if (m_useInLineRetrieveMonitor == true)
    {
      // The monitor exists only when configured; the 200, 205 and 210 handlers and retrieveRequest
      // test it for null and otherwise push to the retrieve queue with a pool wake-up.
      m_myRetrieveMonitor = new ITInLineRetrieveMonitor(m_appParameters, m_STSession, m_serverName, logger);
    }

    // this place watcher is set as a place logger
    if (m_serverLoggingPriority == 1)
    {
      // Priority 1 makes this watcher the place logger from the start. m_place is still null at
      // this point, so forceSelfToBeCurrentPlaceLogger writes no marker and only the flag set here
      // takes effect.
      m_iAmPlaceLogger = "TRUE";
      // force self as placelogger
      forceSelfToBeCurrentPlaceLogger();
    }

    logger.writeToDebugFile(6, "Debug    ", className, "Exiting  constructor "
            + "ITPlaceWatcher(STSession mySTSession, String placeName, int placeType, " + "LogActivity logActivity)");

  }

  /**
   * Returns a randomly-selected integer which is uniformly distributed on the inclusive range
   *
   *@param low the lower bound
   *@param high the upper bound
   *@return the randomly-selected integer
   */
  public int nextUniformInt(int low, int high)
  {
    // nextDouble yields values in [0, 1); the loop rejects exactly 1.0, which would give high + 1.
    // Scaling by the span plus one and flooring gives an inclusive range: for low 1 and high 6, x
    // = 0 gives 1 and x = 0.999 gives floor(6.994) = 6.
    double x;

    while ((x = m_randomGen.nextDouble()) == 1.0);

    return (int)Math.floor((x * (high - low + 1) + low));
  }

  /**
   * get a reference to the place service object from the sametime session
   */
  public void getPlaceServiceReference()
  {
    // Re-reads the places component by name; other watchers call this on a watcher whose status is
    // still null before forcing it to enter its place.
    m_placesService = (PlacesService) m_session.getCompApi("com.lotus.sametime.places.PlacesComp");
  }

  /**
   * get the place monitor type
   */
  public int getWhoWillMonitorFlag()
  {

    // how are we going to monitor
    return m_placeMonitorType;
  }

  /**
   * tells us if we should enable storage and logging. 
   */
  public void enableStorageLogging(ITQueue archiveRequestQueue, ITQueue retrieveRequestQueue, ManageCacheArray cachedHistoryVector, ITQueue databaseRequestQueue, Vector managedPlaces, ITQueue manageThreadPoolQueue)
  {

    // Hands this watcher the shared queues, history cache and managed place list. enterPlace reads
    // the cache through getLastVistors and every callback pushes to these queues, so this must run
    // before enterPlace.
    logger.writeToDebugFile(6, "Debug    ", className, "Entering  " + "enableStorageLogging");

    // m_isLoggingOn gates the departure handling in userLeft and the entry marker in
    // handleAsIfUserJustEntered; nothing here ever sets it back to false.
    m_isLoggingOn = true;

    // assign the archive request queue to a local instance
    m_archiveRequestQueue = archiveRequestQueue;

    // assign the cached history to a local instance so we can manage.
    m_cachedHistoryVector = cachedHistoryVector;

    // assign the retrieve request queue to a local instance
    m_retrieveRequestQueue = retrieveRequestQueue;

    // assign the database queue to a local instance
    m_databaseRequestQueue = databaseRequestQueue;

    // assign the managed places vector to a local instance variable
    m_managedPlaces = managedPlaces;
    // the pool manager thread used to manage threads in the pool
    m_manageThreadPoolQueue = manageThreadPoolQueue;

    logger.writeToDebugFile(6, "Debug    ", className, "Exiting: " + "enableStorageLogging ");

  }

  /**
   * after all of the initialization, we can enter the place.
   */
  public void enterPlace()
  {

    // Creates the place and asks to enter it; the outcome arrives later through entered or
    // enterFailed, which set m_placeStatus, so the status is unchanged when this returns.
    logger.writeToDebugFile(6, "Debug    ", className, "********************************************************************************");

    logger.writeToDebugFile(6, "Debug    ", className, "ITPlaceWatcher.enterPlace() ");

    // Only an ENTERED status stops a second attempt; null, ENTERPLACEFAILED and LEFTPLACE all fall
    // through and create the place again.
    if (m_placeStatus != null)
    {
      logger.writeToDebugFile(6, "Debug    ", className, "ITPlaceWatcher.enterPlace() "
              + "placename [" + m_placeName + "]" + "placestatus [" + m_placeStatus + "] [" + m_placeType + "]");

      // if we have already entered place, then do not try again
      if (m_placeStatus.compareTo("ENTERED") == 0)
      {
        logger.writeToDebugFile(6, "Debug    ", className, "ITPlaceWatcher.enterPlace() has already entered ");
        return;
      }
    }
    // the type of place is used many times.
    int placeType = m_placeType;

    logger.writeToDebugFile(6, "Debug    ", className, "m_placesService.createPlace " + m_placeName);

    // With no places service, or one that is unavailable, nothing is created and m_placeStatus
    // keeps its old value.
    if (m_placesService == null)
    {
      logger.writeToErrorFile(9, "Debug    ", className, "ITPlaceWatcher.enterPlace: place service reference is null");
      return;
    }

    if (m_placesService.isServiceAvailable() == false)
    {
      logger.writeToErrorFile(9, "Debug    ", className, "ITPlaceWatcher.enterPlace: place service not available.");
      return;
    }

    // Detaches the adapter from the previous place object so events from it stop reaching this
    // watcher once the new place object and adapter take over.
    if (m_place != null && m_placeAdapter != null)
    {
      // remove all the previous listeners.
      m_place.removePlaceListener(m_placeAdapter);
    }
    // set current place to null
    m_place = null;

    // get last visitors who entered place
    indexOfUsersInPlace = getLastVistors(MAX_PARSEDSTRINGSSZ, enteredUsersInPlace);

    // The recent visitors were rebuilt from the history cache just above, and indexOfUsersInPlace
    // set to the cache size, so arrivals counted by usersEntered get keys above every visitor key.
    // The place name is used as both name and display name, and the listener is added before enter
    // so the outcome callback has a receiver.
    m_place = m_placesService.createPlace(m_placeName, m_placeName, EncLevel.ENC_LEVEL_DONT_CARE, placeType);

    logger.writeToDebugFile(9, "Debug    ", className, "ITPlaceWatcher.enterPlace: PLACE TYPE, right after create place : " + "[" + m_placeName + "]" + "[" + placeType + "]");

    // add a listener to receive the place events
    addPlaceListener();

    // now the the place has been created, we can enter it.
    m_place.enter("", (short) 2, true);

    logger.writeToDebugFile(9, "Debug    ", className, "ITPlaceWatcher.enterPlace: PLACE TYPE, right after enter place : " + "[" + m_placeName + "]" + "[" + placeType + "]");

    logger.writeToDebugFile(6, "Debug    ", className, "ITPlaceWatcher.enterPlace: Exiting enterPlace ");

    logger.writeToDebugFile(6, "Debug    ", className, "********************************************************************************");

  }

  /**
   * add a new listener to receive place callbacks from the place
   * that is created/entered by this watcher.
   */
  private void addPlaceListener()
  {

    // Wraps the place events in an anonymous PlaceAdapter that forwards each one to the method of
    // the same name here; the adapter is kept in m_placeAdapter so enterPlace, enterFailed and
    // clearListener can remove exactly this instance.
    logger.writeToDebugFile(0, "Debug    ", className, "ITPlaceWatcher.addPlaceListener ");

    // add a listener to receive the place events
    m_place.addPlaceListener(m_placeAdapter = new PlaceAdapter()
    {

      @Override
      public void entered(PlaceEvent e)
      {
        // ITPlaceWatcher.this selects the outer methods; entered, enterFailed and left are
        // private, so within this class this adapter is their only caller.
        ITPlaceWatcher.this.entered(e);
      }

      @Override
      public void enterFailed(PlaceEvent e)
      {
        ITPlaceWatcher.this.enterFailed(e);
      }

      @Override
      public void left(PlaceEvent e)
      {
        ITPlaceWatcher.this.left(e);
      }

      @Override
      public void sectionAdded(PlaceEvent e)
      {
        ITPlaceWatcher.this.sectionAdded(e);
      }

      @Override
      public void sendFailed(PlaceMemberEvent e)
      {
        ITPlaceWatcher.this.sendFailed(e);
      }

      @Override
      public void attributeChanged(PlaceMemberEvent e)
      {
        ITPlaceWatcher.this.attributeChanged(e);
      }

      @Override
      public void attributeRemoved(PlaceMemberEvent e)
      {
        ITPlaceWatcher.this.attributeRemoved(e);
      }

      @Override
      public void changeAttributeFailed(PlaceMemberEvent e)
      {
        ITPlaceWatcher.this.changeAttributeFailed(e);
      }

      @Override
      public void removeAttributeFailed(PlaceMemberEvent e)
      {
        ITPlaceWatcher.this.removeAttributeFailed(e);
      }
    });
  }

  /**
   * the callback routine that lets us know that the place
   * has been entered ok.
   */
  private void entered(PlaceEvent event)
  {

    // Runs when the place accepts this watcher: cancels the startup timers, hooks the section and
    // self listeners, marks the status ENTERED and, for any place other than the server interface
    // place, publishes this watcher's identity and priority as place attributes.
    logger.writeToDebugFile(6, "Debug    ", className, "********************************************************************************");

    logger.writeToDebugFile(6, "Debug    ", className, "Entrying  entered");

    logger.writeToDebugFile(6, "Debug    ", className, "ITPlaceWatcher.entered: " + m_placeName);

    sendToAdmin("Entered Place: " + m_placeName);

    // cancel the startup task and clear it
    if (timerTaskDeterminePlaceLogger != null)
    {
      timerTaskDeterminePlaceLogger.cancel();
      timerTaskDeterminePlaceLogger = null;
    }

    // cancel the startup task and clear it
    if (timerTaskRequestDataMessage != null)
    {
      timerTaskRequestDataMessage.cancel();
      timerTaskRequestDataMessage = null;
    }

    // find an index of this place in the watched places
    int index = m_refWatchedPlaces.indexOf(this);

    // get a reference to my section
    m_mySection = m_place.getMySection();
    // add a listener to our section
    m_mySection.addSectionListener(this);

    // lets grab the reference to me in this place
    m_myself = m_place.getMyselfInPlace();
    // Registers this object for its own message and section events; clearListener removes both
    // registrations again.
    m_myself.addMyMsgListener(this);
    m_myself.addMySectionListener(this);

    // set the place status 
    m_placeStatus = "ENTERED";

    // assume we have no users in place yet.
    numberOfUsersInPlace = 0;

    // this watched place class still exists, so replace this instance on the watched place vector
    if (index != -1)
    {
      m_refWatchedPlaces.setElementAt(this, index);
    }

    // The server interface place is only marked entered; attributes and the current place logger
    // fields are set only for other places.
    if (event.getPlace().getName().compareTo("ServerInterfacePlace") != 0)
    {

      // ATTRIBUTEKEY carries the bare login name; this attribute object is written last, after the
      // prefix, logger and priority attributes.
      STExtendedAttribute stEx = new STExtendedAttribute(ATTRIBUTEKEY, m_serverLoginName);
      // Every priority attribute this watcher writes starts with prefix_login, which is what the
      // cleanup loop below matches. Example: prefix PL and login watcher1 give PL_watcher1.
      String placeLoggerUserName = m_placeLoggerPrefix + "_" + m_serverLoginName;
      // Builds a numeric key from the login name. Character.getNumericValue gives 0 to 9 for
      // digits and 10 to 35 for letters. Example: PLOGGER01 gives 25 21 24 16 16 14 27 0 1, joined
      // as 2521241616142701.
      char[] digits = m_serverLoginName.toCharArray();
      int holderOfDigits = -1;
      StringBuffer onlyDigits = new StringBuffer();

      for (int i = 0; i < digits.length; i++)
      {
        holderOfDigits = Character.getNumericValue(digits[i]);

        // Characters with no digit value, such as '/' or a space, yield a negative number and are
        // only logged, so they add nothing to the key.
        if (holderOfDigits < 0)
        {
          logger.writeToDebugFile(0, "Debug    ", className, "not good:      " + digits[i]);
        }
        else
        {
          onlyDigits.append(holderOfDigits);
        }
      }
      // get last ten digits
      String keyString = onlyDigits.substring(onlyDigits.length() - 10);
      // keyString, taken just above, is the last ten characters of the digit string, so the login
      // must yield at least ten digits or substring throws; for PLOGGER01 it is 1616142701.
      logger.writeToDebugFile(0, "Debug ", className, "converted to\t string: " + keyString);
      logger.writeToDebugFile(0, "Debug ", className, "converted to string: " + onlyDigits.toString());

      // convert the ten digit string to an integer key
      m_priorityAttributeKey = Long.valueOf(keyString).intValue();
      // Long.valueOf parses all ten digits and intValue keeps the low 32 bits, so large keys wrap:
      // 9999999999 becomes 1410065407, while 1616142701 fits and is unchanged.
      logger.writeToDebugFile(0, "Debug    ", className, "converted to int : " + m_priorityAttributeKey);

      // Attribute text has the layout prefix_login_priority_server_time that parseAttribute
      // splits, for example PL_watcher1_2_srvA_12345. The millisecond time lets the 1305 handler
      // tell a newer copy of this attribute from an older one.
      String attributeUserName = placeLoggerUserName + "_" + m_serverLoggingPriority + "_" + m_serverName + "_" + (new Long((new Date()).getTime())).toString();

      // remove all attributes this place watcher had made in this place
      if (m_place != null)
      {
        // Removes attributes left by earlier entries of this same login, whose text differs only
        // in the trailing time, before the new ones are written.
        for (Enumeration e = m_place.getAttributes(); e.hasMoreElements();)
        {
          STExtendedAttribute attr = (STExtendedAttribute) e.nextElement();
          if (attr.getString().startsWith(placeLoggerUserName))
          {
            m_place.removeAttribute(attr.getKey());
          }

        }

      }

      logger.writeToDebugFile(6, "Debug    ", className, "Change attribute for key :" + m_priorityAttributeKey + " " + attributeUserName + " for Place : " + m_place.getName());

      // add the key for place logger prefix so the client can filter it out of the list of users.
      if (m_place != null)
      {
        // With the prefix available it goes under the fixed key; otherwise the fixed key is
        // cleared and the prefix is written under a random key between 500000000 and 600000000,
        // drawn anew on every entry.
        if (m_isPlaceLoggerPrefixAvailable == true)
        {
          m_place.changeAttribute(new STExtendedAttribute(ATTRIBUTEPLACELOGGERPREFIX, m_placeLoggerPrefix));
        }
        else
        {
          m_place.removeAttribute(ATTRIBUTEPLACELOGGERPREFIX);
          int attributePrefix = nextUniformInt(ATTRIBUTE_LOWER_RANGE, ATTRIBUTE_UPPER_RANGE);
          m_place.changeAttribute(new STExtendedAttribute(attributePrefix, m_placeLoggerPrefix));
        }
      }

      // add the place logger key with the server login name for this entered room
      if (m_place != null)
      {
        // The bare login name goes under the fixed place logger key each time an ordinary place is
        // entered.
        m_place.changeAttribute(new STExtendedAttribute(ATTRIBUTEPLACELOGGERKEY, m_serverLoginName));
      }

      // add and identify go server and priority information
      if (m_place != null)
      {
        // The priority attribute uses the key derived from the login digits, so each login writes
        // to its own key; two logins whose last ten digits agree, after the 32-bit wrap, share
        // one.
        m_place.changeAttribute(new STExtendedAttribute(m_priorityAttributeKey, attributeUserName));
      }

      // add the server login name for this entered room
      if (m_place != null)
      {
        m_place.changeAttribute(stEx);
      }

      // get a reference to the server interface place
      m_serverInterfacePlace = getReferenceToServerInterfacePlace();          

      // Until another place logger is known, this watcher records itself as the current place
      // logger, with its own priority as both current and previous priority and its own server.
      m_currentPlaceLoggerName = m_myself.getName();
      m_currentLoggerPriority = m_serverLoggingPriority;
      m_previousLoggerPriority = m_serverLoggingPriority;
      m_currentLoggerServer = m_serverName;      
    }
    else
    {
      logger.writeToDebugFile(6, "Debug    ", className, "Found server interface place ");      
    }

    logger.writeToDebugFile(6, "Debug    ", className, "ITPlaceWatcher.entered: Exiting: entered ");

    logger.writeToDebugFile(6, "Debug    ", className, "********************************************************************************");

  }

  // go through the list of place watches and find the server interface place.
  public Place getReferenceToServerInterfacePlace()
  {

    // Scans the shared watcher list for the one with monitor flag 999 named ServerInterfacePlace.
    // A null status makes it enter at once and a failed or left status queues one ENTERPLACE
    // request; those cases leave the result null, and only a watcher in any other status yields
    // its place.
    ITPlaceWatcher tempPlaceWatcher = null;
    Place serverPlace = null;

    for (int i = 0; i < m_refWatchedPlaces.size(); i++)
    {

      tempPlaceWatcher = (ITPlaceWatcher) m_refWatchedPlaces.get(i);

      if ((tempPlaceWatcher.getWhoWillMonitorFlag() == 999) && (tempPlaceWatcher.m_placeName.compareTo("ServerInterfacePlace") == 0))
      {

        if (tempPlaceWatcher.m_placeStatus == null)
        {
          logger.writeToDebugFile(6, "Debug    ", className, "\t SydaVexMonitor Place has null status " + tempPlaceWatcher.m_placeName);

          logger.writeToDebugFile(6, "Debug    ", className, "\t SydaVexMonitor try to enter and create place " + tempPlaceWatcher.m_placeName);

          tempPlaceWatcher.getPlaceServiceReference();
          tempPlaceWatcher.enterPlace();
          break;
        }

        // if places has failed at entering place
        if ((tempPlaceWatcher.m_placeStatus.compareTo("ENTERPLACEFAILED") == 0) || (tempPlaceWatcher.m_placeStatus.compareTo("LEFTPLACE") == 0))
        {
          // try entering the place again by re-sending this request to the thread.
          String requestType = "ENTERPLACE";

          logger.writeToDebugFile(6, "Debug    ", className, "RequestType:" + requestType + " " + tempPlaceWatcher.m_placeName);

          // Queuing is skipped when a request for this place id already waits, so repeated lookups
          // do not stack ENTERPLACE requests; in that case the scan moves on to later watchers.
          if (determineIfAlreadyInArchiveRequestQueue(tempPlaceWatcher.m_archiveRequestQueue, tempPlaceWatcher.m_placeName) == false)
          {

            // The request carries the place name as both id and name, plus the watcher's type and
            // monitor flag; the pool manager queue then receives the string ARCHIVE as a wake-up.
            ITArchiveRequest archiveRequest = new ITArchiveRequest(requestType, tempPlaceWatcher.m_placeName, tempPlaceWatcher.m_placeName, tempPlaceWatcher.m_placeType, tempPlaceWatcher.m_placeMonitorType, tempPlaceWatcher.m_archiveRequestQueue, null, null, null, 0, logger);
            // push the request onto the archive queue.
            tempPlaceWatcher.m_archiveRequestQueue.push(archiveRequest);
            // notify pool manager that work is waiting.
            m_manageThreadPoolQueue.push("ARCHIVE");
            break;
          }
          else
          {
            logger.writeToDebugFile(6, "Debug    ", className, "Already in queue, RequestType:" + requestType + " " + tempPlaceWatcher.m_placeName);
          }

        }
        else
        {
          serverPlace = tempPlaceWatcher.m_place;
        }
      }
    }

    return serverPlace;
  }

  public boolean determineIfAlreadyInArchiveRequestQueue(ITQueue requestQueue, String placeid)
  {

    // Works on the array snapshot returned by the queue, so requests pushed meanwhile are not
    // seen; each element is cast to ITArchiveRequest and matched on its place id.
    Object[] qArray = requestQueue.returnQueueArray();
    ITArchiveRequest testRequest = null;

    for (int i = 0; i < qArray.length; i++)
    {

      testRequest = (ITArchiveRequest) qArray[i];
      if (testRequest.getPlaceID().compareTo(placeid) == 0)
      {
        return true;
      }
    }

    return false;

  }

  /**
   * the callback routine that lets us know that we
   * were not able to enter the place.
   */
  private void enterFailed(PlaceEvent event)
  {
    // Handles a refused entry. One reason code is treated as already inside and sets ENTERED
    // without cleanup. Any other reason detaches the adapter and sets ENTERPLACEFAILED, which
    // getReferenceToServerInterfacePlace, retrieveRequest and retrieveCacheAndForward turn into a
    // queued ENTERPLACE request.
    logger.writeToDebugFile(6, "Debug    ", className, "********************************************************************************");

    logger.writeToDebugFile(6, "Debug    ", className, "ITPlaceWatcher.enterFailed:  Entrying  enterFailed");

    // lets log a debug statement for ourselves.	
    logger.writeToDebugFile(6, "Debug    ", className, "ITPlaceWatcher.enterFailed: " + "Failed to enter place. Reason: " + longToHex(event.getReason(), 8) + " place name is " + m_placeName);

    sendToAdmin("Enter Failed:  " + m_placeName + " Reason:" + longToHex(event.getReason(), 8));
    // check to see if this place user is already in the place
    if (-2130640896 == event.getReason())
    {

      // set the status indicating that we have entered place
      m_placeStatus = "ENTERED";

      logger.writeToDebugFile(6, "Debug    ", className, "ITPlaceWatcher.enterFailed: " + "Place user is already an participate in place :" + m_placeName);
      return;
    }

    // the place service handle must exist for the cleanup below.
    if (m_placesService != null)
    {

      // if the place service is down, the services monitor handles the cleanup

      if (m_placesService.isServiceAvailable() == true)
      {
        // Both branches only log; the adapter is removed whatever the service state, as long as a
        // service reference exists.
        logger.writeToDebugFile(6, "Debug    ", className, "ITPlaceWatcher.enterFailed: " + "Place Service is up, but Failed to enter place. Reason: " + longToHex(event.getReason(), 8) + " place name is " + m_placeName);

      }
      else
      {
        logger.writeToDebugFile(6, "Debug    ", className, "ITPlaceWatcher.enterFailed: " + "Place Service is down, let services monitor handle it. Reason: " + longToHex(event.getReason(), 8) + " place name is " + m_placeName);
      }

      // if there is a place handle lets remove the listener
      if (m_place != null && m_placeAdapter != null)
      {
        m_place.removePlaceListener(m_placeAdapter);

      }

    }
    else
    {
      logger.writeToDebugFile(6, "Debug    ", className, "ITPlaceWatcher.enterFailed: " + "place service reference is null.");
    }

    // find an index of this place in the watched places
    int index = m_refWatchedPlaces.indexOf(this);

    // set the place status 
    m_placeStatus = "ENTERPLACEFAILED";

    // assume we have no users in place yet.
    numberOfUsersInPlace = 0;

    // this watched place class still exists, so replace this instance on the watched place vector
    if (index != -1)
    {
      m_refWatchedPlaces.setElementAt(this, index);
    }

    logger.writeToDebugFile(6, "Debug    ", className, "ITPlaceWatcher.enterFailed: Exiting  enterFailed");
    logger.writeToDebugFile(6, "Debug    ", className, "********************************************************************************");
  }

  /**
   * this routine is called when we leave the place.
   * Will only happen under unusual conditions.
   */
  private void left(PlaceEvent event)
  {
    // Runs when the place drops this watcher: listeners and timers are removed, the status becomes
    // LEFTPLACE, this watcher's priority and login attributes are removed, and for two specific
    // reason codes enterPlace is called again at once.
    logger.writeToDebugFile(6, "Debug    ", className, "********************************************************************************");

    logger.writeToDebugFile(6, "Debug    ", className, "ITPlaceWatcher.left: Entrying left");

    logger.writeToDebugFile(6, "Debug    ", className, "ITPlaceWatcher.left: " + "Left the place. Reason: " + longToHex(event.getReason(), 8));

    sendToAdmin("Left Place (should not happen):  " + m_placeName + " Reason:" + longToHex(event.getReason(), 8));

    // Clean up the items out of this place
    try
    {
      // clearListener leaves m_myself and m_mySection null until entered runs again, but keeps
      // m_place, so attributes can still be removed below.
      clearListener();

      // cancel the startup task and clear it	
      if (timerTaskDeterminePlaceLogger != null)
      {
        timerTaskDeterminePlaceLogger.cancel();
        timerTaskDeterminePlaceLogger = null;
      }

      // cancel the startup task and clear it
      if (timerTaskRequestDataMessage != null)
      {
        timerTaskRequestDataMessage.cancel();
        timerTaskRequestDataMessage = null;
      }

    }
    catch (Exception e)
    {
      logger.writeToExceptionFile(e, 6, "Exception", className, "Exception thrown " + e.getMessage());
    }

    // find an index of this place in the watched places
    int index = m_refWatchedPlaces.indexOf(this);

    // set the place status 
    m_placeStatus = "LEFTPLACE";

    // assume we have no users in place yet.
    numberOfUsersInPlace = 0;

    // this watched place class still exists, so replace this instance on the watched place vector
    if (index != -1)
    {
      m_refWatchedPlaces.setElementAt(this, index);
    }

    // The priority attribute uses the key derived in entered(), so only this watcher's own
    // priority and login attributes are removed here.
    if (m_place != null)
    {
      m_place.removeAttribute(m_priorityAttributeKey);

    }

    if (m_place != null)
    {
      m_place.removeAttribute(ATTRIBUTEKEY);

    }

    try
    {
      // forget the priority of the user that left
      if (event.getUser() != null)
      {
        // Only when the event names a user are its priority record and all pending place-logger
        // and data-request tasks dropped; otherwise the gap is only logged.
        m_knownServerLoggingPriorities.remove(event.getUser().getName());
        // remove all place logger tasks
        removeAllDeterminePlaceLoggerTask();
        // remove all tasks for request data message
        removeAllRequestDataMessageTask();
      }
      else
      {
        logger.writeToDebugFile(9, "Debug    ", className, "ITPlaceWatcher.left: Left event.getUser is null why unknown");
      }
    }
    catch (Exception e)
    {
      logger.writeToExceptionFile(e, 6, "Exception", className, "Exception thrown " + e.getMessage());
    }

    // should we try to re-entered this place again?
    try
    {
      // enterPlace accepts the call because the status is now LEFTPLACE rather than ENTERED; any
      // exception from the attempt is discarded.
      if (event.getReason() == -2147483614 || event.getReason() == -2147483100)
      {
        enterPlace();
      }
    }
    catch (Exception error)
    {
    }

    logger.writeToDebugFile(6, "Debug    ", className, "ITPlaceWatcher.left: Exiting  left");
    logger.writeToDebugFile(6, "Debug    ", className, "********************************************************************************");

  }

  public void sectionAdded(PlaceEvent event)
  {

  }

  /**
   * new users entered room.
   */
  public void usersEntered(SectionEvent event)
  {
    // decide if this instance captures the chat
    shouldILog();
    // Handles arrivals: records a Count entry, sorts each arrival into place loggers or visitors
    // under m_lockObject, and writes an Entered Place entry for the first user of the event,
    // either straight to the database and cache when capture is on or into the current place
    // logger's transaction group.
    logger.writeToDebugFile(6, "Debug    ", className, "********************************************************************************");

    logger.writeToDebugFile(6, "Debug    ", className, "Entrying  ");

    sendToAdmin("Users Entered:  " + m_placeName);

    // record the current user count of the place
    String username = "Count";
    String userid = "Count";
    // The Count pseudo-entry stores the section's current member count as its chat text, for
    // example "4", with the name and id both Count, and it is pushed whether or not capture is
    // enabled.
    String chattext = String.valueOf(Collections.list(m_place.getMySection().getUsers()).size());
    String placeName = m_placeName;
    String LoggerServerName = m_serverName;
    String logArchiveData = m_iAmPlaceLogger;
    long time = (new Date()).getTime();
    int archive = 0;
    int problemType = 0;
    int chatID = -1;

    ITChatEntry chatData = new ITChatEntry(username, userid, chattext, placeName, LoggerServerName, logArchiveData, time, archive, problemType, chatID, m_currentPlaceLoggerName, logger);
    ITDatabaseRequest databaseRequest = new ITDatabaseRequest("WRITECHATTODATABASE", chatID, chatData, m_cachedHistoryVector, logger);
    m_databaseRequestQueue.push(databaseRequest);

    boolean isStage = event.getSection().isStage();

    UserInPlace[] users = event.getUsers();

    boolean syncWithPlaceLogger = false;
    boolean validUser = true;

    // we must synchronize when changes may be made to the enteredUsersInPlace hash table
    synchronized (m_lockObject)
    {

      if (users != null)
      {

        // we have all of the users that entered the place.
        for (int i = 0; i < users.length; i++)
        {

          // if we were passed null user names, then we were let in place by mistake!
          if (users[i].getName() == null || users[i].getName().equals(""))
          {
            // One empty or null name ends the whole callback: the remaining users, the running
            // count and the Entered Place entry below are all skipped.
            logger.writeToDebugFile(6, "Debug   ", className, "bad username in UsersEntered");
            sendToAdmin("Bad username in UsersEntered:  " + m_placeName);
            return;
          }

          logger.writeToDebugFile(6, "Debug    ", className, "user that entered : " + users[i].getName());

          sendToAdmin("User that entered:  " + m_placeName + "Name:" + users[i].getName());

          // Arrivals reported for the server interface place are neither recorded as place loggers
          // nor as visitors.
          if (users[i].getPlace().getName().compareTo("ServerInterfacePlace") != 0)
          {

            boolean isUserBadPlaceLogger = false;

            // Without the prefix, a name already in placeLoggersAttributeInPlace also marks a
            // place logger even when it does not start with the prefix.
            if (m_isPlaceLoggerPrefixAvailable == false)
            {
              // without the prefix, known place logger attributes identify place loggers
              if (placeLoggersAttributeInPlace.containsKey(users[i].getName()) == true)
              {
                isUserBadPlaceLogger = true;
              }
            }

            // check to see if user is a placelogger
            if (users[i].getName().startsWith(m_placeLoggerPrefix) == true || isUserBadPlaceLogger == true)
            {
              // adds a place watcher into the hashtable
              if (placeLoggersInPlace.containsKey(users[i].getName()) == false)
              {
                logger.writeToDebugFile(6, "Debug    ", className, "User is placelogger : " + users[i].getName());

                placeLoggersInPlace.put(users[i].getName(), users[i]);
              }
              else
              {
                logger.writeToDebugFile(6, "Debug    ", className, "Should not happen - user already entered place : " + users[i].getName());

              }

              // are we aware of this place watcher that has entered place.
              if (m_knownServerLoggingPriorities.containsKey(users[i].getName()) == false)
              {
                // A new priority record starts with no server, priority -1 and attribute key -1;
                // the 1305 handler fills those in later, and the user count marks the logger as
                // present, which handleAsIfUserJustEntered tests together with the attribute
                // count.
                ITPriorityInformation tempPriorityInfo = new ITPriorityInformation(null, users[i].getName(), -1, -1);
                tempPriorityInfo.incrementUserCount();                
                m_knownServerLoggingPriorities.put(users[i].getName(), tempPriorityInfo);
              }
              else
              {
                ITPriorityInformation tempPriorityInfo = (ITPriorityInformation) m_knownServerLoggingPriorities.get(users[i].getName());
                // if the user count is zero, update the count to accurately reflect a user in place
                if (tempPriorityInfo.getUserCount() == 0)
                {
                  // A zero user count is raised to one; a non-zero count is left alone, so
                  // repeated arrivals of the same logger do not push it higher.
                  tempPriorityInfo.incrementUserCount();
                  m_knownServerLoggingPriorities.put(users[i].getName(), tempPriorityInfo);
                }
              }
            }
            else
            {
              // Ordinary visitors get the next integer key, which the 220 handler reads back in
              // descending order. Example: with indexOfUsersInPlace at 12, this visitor is stored
              // under 13.
              indexOfUsersInPlace++;
              enteredUsersInPlace.put(Integer.valueOf(indexOfUsersInPlace), new ITEnteredPersonInformation(users[i].getName(), users[i].getId().getId(), true));     
            }
          }
        }
      }

      if (syncWithPlaceLogger == true)
      {
        // we are need to adjust the time to match the passed current time.
        m_waitingForTimeSync = false;

        if (m_iAmPlaceLogger.compareTo("TRUE") == 0)
        {
          m_iWasPlaceLogger = "TRUE";
        }
        else
        {
          m_iWasPlaceLogger = "FALSE";
        }

        // set to false, if there is another place logger, we want to receive any 
        // chat being cached by other placeloggers.
        if (m_serverLoggingPriority != 1)
        {
          m_iAmPlaceLogger = "FALSE";
        }

        UserInPlace[] tempPlaceLoggers = null;

        synchronized (placeLoggersInPlace)
        {
          Object obj[] = placeLoggersInPlace.values().toArray();

          tempPlaceLoggers = new UserInPlace[obj.length];

          for (int i = 0; i < obj.length; ++i)
          {
            tempPlaceLoggers[i] = (UserInPlace) obj[i];
          }
        }

        // look for the cached chat transactions of the current place logger.
        boolean foundit = false;
        int countit = -1;
        int vectorSize = transactionsGroup.m_nSize;
        for (int i = 0; i < vectorSize; i++)
        {
          try
          {
            ITStoreChatTransactions temp = (ITStoreChatTransactions) transactionsGroup.GetAt(i);
            if (temp.m_currentPlaceLoggerName.compareTo(m_currentPlaceLoggerName) == 0)
            {
              countit = i;
            }
          }
          catch (Exception e)
          {
            logger.writeToExceptionFile(e, 10, "Exception", className, "Exception thrown " + e.getMessage());
          }
        }

        if (foundit == true || vectorSize == 0 || ((countit + 1) != vectorSize))
        {
          // put the chat caching for this place logger in it's own group
          ManageCacheArray tempTransactions = new ManageCacheArray();
          transactionsGroup.AddSequential(new ITStoreChatTransactions(m_currentPlaceLoggerName, tempTransactions));
        }
      }

      int index = -1;

      try
      {

        if (users != null)
        {
          // find an index of this place in the watched places
          index = m_refWatchedPlaces.indexOf(this);

          // The running count grows by every user in the event, place loggers included, but only
          // users[0] gets an entry below; an empty array throws on users[0] and is caught at the
          // end of this block.
          numberOfUsersInPlace = numberOfUsersInPlace + users.length;

          // this watched place class still exists, so replace this instance on the watched place vector
          if (index != -1)
          {
            m_refWatchedPlaces.setElementAt(this, index);
          }

          UserInPlace chatUser = users[0];
          String userName = users[0].getName();
          String ID = users[0].getId().getId();

          String chatText = "=== Entered Place ===";
          placeName = m_placeName;

          // The entry needs both a name and a user id; a failure only sets validUser, which the
          // closing log line reports.
          if ((validUserName(userName) == true) && (validUserID(ID) == true))
          {
            logger.writeToDebugFile(0, "Debug    ", className, "ITPlaceWatcher.usersEntered  user name and place is " + userName + " " + m_placeName);

            logger.writeToDebugFile(0, "Debug    ", className, "create ITChatEntry object");

            time = (new Date()).getTime();

            // lets protect ourselves from having a null server name
            if (m_serverName == null)
            {
              m_serverName = "";
            }

            // The entry carries the current place logger name, the same name that decides which
            // transaction group it joins when capture is off.
            ITChatEntry chatData2 = new ITChatEntry(userName, ID, chatText, placeName, m_serverName, m_iAmPlaceLogger, time, 0, 0, -1, m_currentPlaceLoggerName, logger);

            // only log chat if capture is on in this instance
            if (m_IsLoggerEnabled == true)
            {
              // With capture on, the entry is written to the database and added to the history
              // cache at once, both with chat id -1.
              ITDatabaseRequest databaseRequest2 = new ITDatabaseRequest("WRITECHATTODATABASE", -1, chatData2, m_cachedHistoryVector, logger);

              logger.writeToDebugFile(6, "Debug    ", className, "push to database request queue");

              m_databaseRequestQueue.push(databaseRequest2);

              // cache history is maintained
              appendToCache(userName, ID, chatText, placeName, m_serverName, m_iAmPlaceLogger, time, -1);
            }
            else
            {
              // With capture off, the entry is added to every group owned by the current place
              // logger name, where it waits for a 1105 or 1106 flush.
              for (int i = 0; i < transactionsGroup.m_nSize; i++)
              {
                try
                {
                  ITStoreChatTransactions temp = (ITStoreChatTransactions) transactionsGroup.GetAt(i);
                  if (temp.m_currentPlaceLoggerName.compareTo(m_currentPlaceLoggerName) == 0)
                  {
                    temp.m_chatTransactions.AddSequential(chatData2);
                  }
                }
                catch (Exception e)
                {
                  logger.writeToExceptionFile(e, 10, "Exception", className, "Exception thrown " + e.getMessage());
                }
              }
            }
          }
          else
          {
            validUser = false;
          }
        }

      }
      catch (Exception e)
      {
        logger.writeToExceptionFile(e, 10, "Debug    ", className, "Error - ITPlaceWatcher.usersEntered " + e.getMessage());
      }
    }
    
    if (validUser == false)
    {
      logger.writeToDebugFile(6, "Debug    ", className, "Invalid User, not trying to pre establish user connection");
    }
    logger.writeToDebugFile(6, "Debug    ", className, "Exiting: UsersEntered " + longToHex(event.getReason(), 8));
    logger.writeToDebugFile(6, "Debug    ", className, "********************************************************************************");
  }

  public void makeDeterminePlaceLoggerTask(String s, String s2)
  {

  }

  public void removeDeterminePlaceLoggerTasks(String ID)
  {
    // Cancels the task stored under ID and drops the key either way; a missing ID is only logged.
    ITTaskDeterminePlaceLogger timerTask;

    try
    {
      timerTask = (ITTaskDeterminePlaceLogger) placeUserEnteredTasks.get(ID);

      if (timerTask != null)
      {
        logger.writeToDebugFile(9, "Debug    ", className, "ITPlaceWatcher, removeDeterminePlaceLoggerTask - task found: [" + ID + "]");

        timerTask.cancel();
        timerTask = null;
      }
      else
      {
        logger.writeToDebugFile(9, "Debug    ", className, "ITPlaceWatcher, removeDeterminePlaceLoggerTask - task not found : [" + ID + "]");

      }

      placeUserEnteredTasks.remove(ID);

    }

    catch (Exception e)
    {
      logger.writeToExceptionFile(e, 10, "Exception", className, "removeDeterminePlaceLoggerTasks Exception thrown " + e.getMessage());
    }

  }

  public void removeAllDeterminePlaceLoggerTask()
  {

    // Cancels every stored place-logger task during the enumeration, then empties the table in one
    // step after it.
    ITTaskDeterminePlaceLogger timerTask;

    Enumeration e = placeUserEnteredTasks.keys();

    while (e.hasMoreElements())
    {
      String taskIdentifier = (String) e.nextElement();
      timerTask = (ITTaskDeterminePlaceLogger) placeUserEnteredTasks.get(taskIdentifier);
      if (timerTask != null)
      {
        logger.writeToDebugFile(9, "Debug    ", className, "ITPlaceWatcher, removeAllDeterminePlaceLoggerTask - task found: [" + taskIdentifier + "]");

        timerTask.cancel();
        timerTask = null;
      }
      else
      {
        logger.writeToDebugFile(9, "Debug    ", className, "ITPlaceWatcher, removeAllDeterminePlaceLoggerTask - task not found : [" + taskIdentifier + "]");

      }

    }

    placeUserEnteredTasks.clear();

  }

  public String makeRequestDataMessageTask(UserInPlace oldPlaceLogger, UserInPlace newPlaceLogger, int tasktime, String[] entryBuffer, int tempAttributeCount)
  {
    // Returns the current identifier counter as text; the counter is not advanced here, see
    // incTaskRequestDataMessageIdentifier.
    return Integer.toString(getTaskRequestDataMessageIdentifier());
  }

  public void removeAllRequestDataMessageTask()
  {

    // Cancels and removes each stored request task, then clears the table; any exception is logged
    // and ends the cleanup.
    ITTaskRequestDataMessage timerTask;

    try
    {

      Enumeration e = dataRequestTasks.keys();  
      while (e.hasMoreElements())
      {
        String taskIdentifier = (String) e.nextElement();
        timerTask = (ITTaskRequestDataMessage) dataRequestTasks.get(taskIdentifier);
        if (timerTask != null)
        {
          logger.writeToDebugFile(9, "Debug    ", className, "ITPlaceWatcher, removeAllRequestDataMessageTask - task found: [" + taskIdentifier + "]");
          timerTask.cancel();
          timerTask = null;
          dataRequestTasks.remove(taskIdentifier);
        }
        else
        {
          logger.writeToDebugFile(9, "Debug    ", className, "ITPlaceWatcher, removeAllRequestDataMessageTask - task not found : [" + taskIdentifier + "]");

        }

      }

      // clear all data requets timertasks		
      dataRequestTasks.clear();

    }
    catch (Exception e)
    {
      logger.writeToExceptionFile(e, 10, "Exception", className, "Exception thrown " + e.getMessage());
    }

  }

  public void removePlaceloggerRequestDataMessageTasks(String placeLoggerName)
  {

    try
    {
      // Keeps only identifiers that begin with the given name, a plain prefix test: for watcherB
      // it cancels watcherB_7 but not watcherA_7, and it also matches watcherB2_1.
      ITTaskRequestDataMessage timerTask;

      try
      {

        Enumeration e = dataRequestTasks.keys();
        while (e.hasMoreElements())
        {
          String taskIdentifier = (String) e.nextElement();

          if (taskIdentifier.startsWith(placeLoggerName) == false)
          {
            continue;
          }

          timerTask = (ITTaskRequestDataMessage) dataRequestTasks.get(taskIdentifier);
          if (timerTask != null)
          {
            logger.writeToDebugFile(9, "Debug    ", className, "ITPlaceWatcher, removePlaceloggerRequestDataMessageTasks - task found: [" + taskIdentifier + "]");

            timerTask.cancel();
            timerTask = null;
            dataRequestTasks.remove(taskIdentifier);
          }
          else
          {
            logger.writeToDebugFile(9, "Debug    ", className, "ITPlaceWatcher, removePlaceloggerRequestDataMessageTasks - task not found : [" + taskIdentifier + "]");

          }

        }

      }
      catch (Exception e)
      {
        logger.writeToExceptionFile(e, 10, "Exception", className, "removePlaceloggerRequestDataMessageTasks - Exception thrown " + e.getMessage());
      }

    }
    catch (Exception e)
    {
      logger.writeToExceptionFile(e, 10, "Exception", className, "removePlaceloggerRequestDataMessageTasks - Exception thrown " + e.getMessage());
    }

  }

  public void removeRequestDataMessageTask(String[] idArray)
  {

    // Takes the array from parseTaskIdentifier, whose unused slots are null and skipped, and
    // cancels each named task. Then, for every identifier of the form name_rest, all tasks of that
    // other place logger are cleared. Example: watcherB_42 cancels that task and, unless watcherB
    // is this watcher, every task starting with watcherB.
    int idCount = -1;	

    try
    {

      // go find it, and cancel it.
      idCount = idArray.length;
      for (int i = 0; i < idCount; i++)
      {
        if (idArray[i] == null)
        {
          logger.writeToDebugFile(6, "Debug    ", className, "removeRequestDataMessageTask -look for task identifier array entry is null  - not a problem");
          continue;
        }

        ITTaskRequestDataMessage timerTask = (ITTaskRequestDataMessage) dataRequestTasks.get(idArray[i]);
        logger.writeToDebugFile(6, "Debug    ", className, "look for task identifier " + idArray[i]);
        if (timerTask != null)
        {
          timerTask.cancel();
          // remove the instance from the hash table and if still there report problem		
          if (dataRequestTasks.containsKey(idArray[i]) == true)
          {
            logger.writeToDebugFile(6, "Debug    ", className, "task identifier found" + idArray[i]);
            dataRequestTasks.remove(idArray[i]);
            if (dataRequestTasks.containsKey(idArray[i]) == true)
            {
              logger.writeToDebugFile(6, "Debug    ", className, "task identifier found, should not be found" + idArray[i]);
            }
          }
          else
          {
            logger.writeToDebugFile(6, "Debug    ", className, "task identifier not found" + idArray[i]);
          }

          timerTask = null;
        }
        else
        {
          logger.writeToDebugFile(6, "Debug    ", className, "removeRequestDataMessageTask - task null ");
        }
      }
      // identifiers are placeloggername_timestamp, so remove all
      // pending requests of other place loggers named in them
      for (int i = 0; i < idCount; i++)
      {
        if (idArray[i] == null)
        {
          continue;
        }

        // Only identifiers containing '_' name a place logger; the name is the text before the
        // first '_'.
        int j = idArray[i].indexOf("_");
        if (j == -1)
        {
          continue;
        }

        String tempPlaceLoggerName = idArray[i].substring(0, j);
        // m_myself is null before entered and after clearListener; the exception this causes is
        // caught below and ends the method.
        if (tempPlaceLoggerName.compareTo(m_myself.getName()) != 0)
        {
          removePlaceloggerRequestDataMessageTasks(tempPlaceLoggerName);
        }

      }

    }
    catch (Exception e)
    {
      logger.writeToExceptionFile(e, 10, "Exception", className, "Exception thrown " + e.getMessage());
      idCount = 0;
    }

  }

  /**
   * the purpose of this routine is to add the formatted chat text to our local collection
   */
  public boolean appendToCache(String postersName, String posterID, String chatText, String placeName, String loggerServerName, String iAmPlaceLogger, long time, int chatId)
  {

    // Formats one chat line as a chatrec record holding time, user name and text, and inserts it
    // by date into the shared history cache. Returns false for a missing poster name or a null
    // pointer during the build, true otherwise.
    logger.writeToDebugFile(0, "Debug    ", className, "Entrying  appendToCache");

    // get the chat entry sized in place so we do not have to go thru multiple realloc
    // cycles to expand character buffer
    int LEN = "<chatrec>".length() + "</chatrec>".length() + "<username>".length() + "</username>".length() + "<imtext>".length() + "</imtext>".length() + "<time>".length() + "</time>".length();
    int totalLength = 0;

    try
    {

      if (validUserName(postersName) != true)
      {
        logger.writeToErrorFile(9, "Debug    ", className, "\n ITPlaceWatcher.appendToCache - bad username");
        return false;
      }

      // A null text becomes a single space so the record still has an imtext element.
      if (chatText == null)
      {
        logger.writeToErrorFile(9, "Debug    ", className, "\n ITPlaceWatcher.appendToCache - null IMText");
        chatText = " ";
      }

      // LEN counts only the tag characters, 70 in all; the buffer starts at LEN plus the name and
      // text lengths and grows by itself for the date text. Example: a 3-character name and
      // 10-character text give an initial capacity of 83.
      totalLength = LEN + postersName.length() + chatText.length();
      StringBuffer strBuffer = new StringBuffer(totalLength);

      ITArchiveChatDataRoutinues tempArchiveChatDataRoutinues = new ITArchiveChatDataRoutinues(strBuffer);

      tempArchiveChatDataRoutinues.appendTag("<chatrec>");

      tempArchiveChatDataRoutinues.appendTag("<time>");

      // The time is written into the record as Date.toString text; the numeric time is passed
      // separately to the cache entry below.
      tempArchiveChatDataRoutinues.appendString((new Date(time)).toString());

      tempArchiveChatDataRoutinues.appendTag("</time>");

      tempArchiveChatDataRoutinues.appendTag("<username>");

      tempArchiveChatDataRoutinues.appendString(postersName);

      tempArchiveChatDataRoutinues.appendTag("</username>");

      tempArchiveChatDataRoutinues.appendTag("<imtext>");

      tempArchiveChatDataRoutinues.appendString(chatText);

      tempArchiveChatDataRoutinues.appendTag("</imtext>");

      tempArchiveChatDataRoutinues.appendTag("</chatrec>");

      logger.writeToDebugFile(0, "Debug    ", className, "\n buffer length is" + tempArchiveChatDataRoutinues.getStringBuffer().length());
      logger.writeToDebugFile(0, "Debug    ", className, "\n buffer capacity is" + tempArchiveChatDataRoutinues.getStringBuffer().capacity());
      logger.writeToDebugFile(0, "Debug    ", className, "\n buffer capacity is" + tempArchiveChatDataRoutinues.getStringBuffer().capacity());

      // The cache entry records the current place logger name and the loggerServerName passed in;
      // the fixed 0, 0 and "-1" arguments are the same for every line cached here.
      ITCacheArrayEntry cacheEntry = new ITCacheArrayEntry(time, postersName, posterID, tempArchiveChatDataRoutinues.getStringBuffer(), placeName, loggerServerName, iAmPlaceLogger, 0, 0, "-1", chatId, m_currentPlaceLoggerName, logger);

      synchronized (m_cachedHistoryVector)
      {
        m_cachedHistoryVector.InsertByDate(cacheEntry);
      }

    }
    catch (NullPointerException e)
    {
      // Only NullPointerException is caught; any other exception from the cache reaches the
      // caller.
      logger.writeToExceptionFile(e, 10, "Debug    ", className, "null point exception" + e.toString());
      return false;
    }

    logger.writeToDebugFile(0, "Debug    ", className, "Exiting  appendToCache");

    return true;

  }

  /**
   * a user left the room.
   */
  public void userLeft(SectionEvent event)
  {
    // decide if this instance captures the chat
    shouldILog();

    // Handles a departure under m_lockObject: records a Count entry, drops the user's pending
    // data-request tasks and, when logging is on, retires a departing place logger, lowers the
    // user count and writes a Left Place entry.
    logger.writeToDebugFile(6, "Debug    ", className, "********************************************************************************");

    // hold a reference to the user last received
    UserInPlace leftUser = null;

    synchronized (m_lockObject)
    {

      leftUser = event.getUser();

      logger.writeToDebugFile(6, "Debug    ", className, "user that left : " + leftUser.getName() + "and why :" + longToHex(event.getReason(), 8));

      sendToAdmin("User left:  " + m_placeName + " Name:" + leftUser.getName());

      // record the current user count of the place
      String username = "Count";
      String userid = "Count";
      // As in usersEntered, the Count entry stores the section size as text and is pushed
      // regardless of capture.
      String chattext = String.valueOf(Collections.list(m_place.getMySection().getUsers()).size());
      String placeName = m_placeName;
      String LoggerServerName = m_serverName;
      String logArchiveData = m_iAmPlaceLogger;
      long time = (new Date()).getTime();
      int archive = 0;
      int problemType = 0;
      int chatID = -1;
      ITChatEntry chatData = new ITChatEntry(username, userid, chattext, placeName, LoggerServerName, logArchiveData, time, archive, problemType, chatID, m_currentPlaceLoggerName, logger);
      ITDatabaseRequest databaseRequest = new ITDatabaseRequest("WRITECHATTODATABASE", chatID, chatData, m_cachedHistoryVector, logger);
      m_databaseRequestQueue.push(databaseRequest);        

      // remove tasks pending for this user that just left
      removePlaceloggerRequestDataMessageTasks(leftUser.getName());

      boolean isStage = event.getSection().isStage();

      // Everything after the Count entry depends on enableStorageLogging having set m_isLoggingOn.
      if (m_isLoggingOn == true)
      {

        try
        {

          if (leftUser != null)
          {

            String userName = leftUser.getName();

            // check to verify the user name is okay
            if (validUserName(userName) != true)
            {
              logger.writeToDebugFile(6, "Debug    ", className, "Invalid user name encountered in userLeft event : ");
              return;
            }
            // Departures from the server interface place end here without touching counts or
            // history.
            if (leftUser.getPlace().getName().compareTo("ServerInterfacePlace") == 0)
            {
              logger.writeToDebugFile(6, "Debug    ", className, "Found server interface place ");
              return;
            }

            boolean isUserBadPlaceLogger = false;

            // Without the prefix, any name already in placeLoggersInPlace counts as a place
            // logger.
            if (m_isPlaceLoggerPrefixAvailable == false)
            {
              // without the prefix, the known place loggers identify place loggers
              if (placeLoggersInPlace.containsKey(userName) == true)
              {
                isUserBadPlaceLogger = true;
              }
            }

            if (userName.startsWith(m_placeLoggerPrefix) == true || isUserBadPlaceLogger == true)
            {
              logger.writeToDebugFile(6, "Debug    ", className, "User leaving was placelogger : " + userName);

              // we are need to adjust the time to match the passed current time.
              m_waitingForTimeSync = false;

              // The current role is copied into m_iWasPlaceLogger before being dropped, so a later
              // 1105 or 1106 flush can tell whether the role changed; a priority-1 watcher keeps
              // the role.
              if (m_iAmPlaceLogger.compareTo("TRUE") == 0)
              {
                m_iWasPlaceLogger = "TRUE";
              }
              else
              {
                m_iWasPlaceLogger = "FALSE";
              }

              // set to false, if there is another place logger, we want to receive any 
              // chat being cached by other placeloggers.
              if (m_serverLoggingPriority != 1)
              {
                m_iAmPlaceLogger = "FALSE";
              }

              // The departed logger's attribute key, learned through 1305, is removed from the
              // place before its record and table entries are dropped.
              ITPriorityInformation tempPriority = (ITPriorityInformation) m_knownServerLoggingPriorities.get(userName);

              // remove attribute from list of attributes
              if (tempPriority != null && m_place != null)
              {
                m_place.removeAttribute(tempPriority.getAttributeKey());
              }

              m_knownServerLoggingPriorities.remove(userName);
              placeLoggersInPlace.remove(leftUser.getName());
              placeLoggersAttributeInPlace.remove(leftUser.getName());
              
              // enteredUsersInPlace is looked up here by user name; when no entry is stored under
              // that name the miss is only logged.
              ITEnteredPersonInformation tempPersonInformation = (ITEnteredPersonInformation) enteredUsersInPlace.get(userName);

              if (tempPersonInformation == null)
              {
                logger.writeToErrorFile(9, "Debug    ", className, "ITPlaceWatcher.userLeft blnak (null) user name retrieval from enteredUsersInPlace with key: " + userName + ". Place is " + m_placeName);
              }
              else   
              {
                tempPersonInformation.setUserInPlace(false);
                enteredUsersInPlace.put(userName, tempPersonInformation);
              }

              // are we removing the current placelogger
              if (leftUser.getName().compareTo(m_currentPlaceLoggerName) == 0)
              {
                // The current logger left, so the previous fields take its values and this watcher
                // names itself current with its own priority and server.
                logger.writeToDebugFile(9, "Debug    ", className, "User leaving was the current placelogger : " + userName);

                m_previousLoggerServer = m_currentLoggerServer;
                m_previousPlaceLoggerName = m_currentPlaceLoggerName;

                m_currentPlaceLoggerName = m_myself.getName();
                m_currentLoggerPriority = m_serverLoggingPriority;
                m_previousLoggerPriority = m_serverLoggingPriority;
                m_currentLoggerServer = m_serverName;
              }

              UserInPlace[] forwardPlaceLoggers = null;

              synchronized (placeLoggersInPlace)
              {
                Object obj[] = placeLoggersInPlace.values().toArray();

                forwardPlaceLoggers = new UserInPlace[obj.length];

                for (int i = 0; i < obj.length; ++i)
                {
                  forwardPlaceLoggers[i] = (UserInPlace) obj[i];
                }
              }

              // look for the cached chat transactions of the current place logger.
              boolean foundit = false;
              int countit = -1;
              int vectorSize = transactionsGroup.m_nSize;
              for (int i = 0; i < vectorSize; i++)
              {
                try
                {
                  ITStoreChatTransactions temp2 = (ITStoreChatTransactions) transactionsGroup.GetAt(i);
                  if (temp2.m_currentPlaceLoggerName.compareTo(m_currentPlaceLoggerName) == 0)
                  {
                    foundit = true;
                    countit = i;
                  }
                }

                catch (Exception e)
                {
                  logger.writeToExceptionFile(e, 6, "Exception", className, "Exception thrown " + e.getMessage());
                }
              }

              // Every path through this test appends a group: a match sets foundit, and with no
              // match countit stays -1, so countit + 1 differs from any non-zero size. Example:
              // groups [A, B] with current B become [A, B, B].
              if (foundit == true || vectorSize == 0 || ((countit + 1) != vectorSize))
              {
                // put the chat caching for this place logger in it's own group
                ManageCacheArray tempTransactions = new ManageCacheArray();
                transactionsGroup.AddSequential(new ITStoreChatTransactions(m_currentPlaceLoggerName, tempTransactions));
              }

              // The departing user's place-logger task is looked up by user name, cancelled if
              // present, and its key removed.
              ITTaskDeterminePlaceLogger taskToCancel = (ITTaskDeterminePlaceLogger) placeUserEnteredTasks.get(leftUser.getName());

              if (taskToCancel != null)
              {
                taskToCancel.cancel();
              }

              // remove tasks pending for this user that just left
              placeUserEnteredTasks.remove(leftUser.getName());

            }

            // find an index of this place in the watched places
            int index = m_refWatchedPlaces.indexOf(this);

            // The count is clamped at zero, so more departures than counted arrivals leave it at
            // 0.
            numberOfUsersInPlace--;

            if (numberOfUsersInPlace < 0)
            {
              numberOfUsersInPlace = 0;
            }

            // this watched place class still exists, so replace this instance on the watched place vector
            if (index != -1)
            {
              m_refWatchedPlaces.setElementAt(this, index);
            }

            // The Left Place entry is always added to the history cache, but written to the
            // database only when capture is on.
            STUser leaver = event.getUser();
            String leaverName = leaver.getName();
            String ID = leaver.getId().getId();

            String chatText = "=== Left Place ===";
            placeName = m_placeName;
            logger.writeToDebugFile(6, "Debug    ", className, "ITPlaceWatcher.userLeft name: " + leaverName + "from place: " + placeName + " " + longToHex(event.getReason(), 8));
            logger.writeToDebugFile(0, "Debug    ", className, "create ITChatEntry object");

            time = (new Date()).getTime();

            ITChatEntry chatData2 = new ITChatEntry(leaverName, ID, chatText, placeName, m_serverName, m_iAmPlaceLogger, time, 0, 0, -1, m_currentPlaceLoggerName, logger);

            // only log chat if capture is on in this instance
            if (m_IsLoggerEnabled == true)
            {
              logger.writeToDebugFile(0, "Debug    ", className, "push to database request queue");

              ITDatabaseRequest databaseRequest2 = new ITDatabaseRequest("WRITECHATTODATABASE", -1, chatData2, m_cachedHistoryVector, logger);
              m_databaseRequestQueue.push(databaseRequest2);
            }

            // cache history is maintained
            appendToCache(leaverName, ID, chatText, placeName, m_serverName, m_iAmPlaceLogger, time, -1);
          }
        }
        catch (Exception e)
        {
          logger.writeToExceptionFile(e, 10, "Debug    ", className, "Error - ITPlaceWatcher.userLeft " + e.getMessage());
        }
      }
    }
    logger.writeToDebugFile(6, "Debug    ", className, "Exiting  UsersLeft");
    logger.writeToDebugFile(6, "Debug    ", className, "********************************************************************************");
  }

  /**
   * we were unable to send a message to the room.
   */
  public void sendFailed(PlaceMemberEvent event)
  {
    // Only reports the failure to the log and the admin; nothing is retried.
    logger.writeToErrorFile(9, "Debug    ", className, "Sample: sendFailed" + longToHex(event.getReason(), 8));

    sendToAdmin("Send Failed:  " + m_placeName + " Reason:" + longToHex(event.getReason(), 8));
  }

  public void textReceived(MyselfEvent event)
  {
    // Wraps the processing so an exception in one chat callback is logged with the place name
    // instead of reaching the caller.
    try
    {
      processTextReceived(event);
    }
    catch (Exception e)
    {
      logger.writeToExceptionFile(e, 10, "Error", className, "Chat callback failed | room=" + m_placeName);
    }
  }

  /**
   * called when a chat message is received.
   */
  protected void processTextReceived(MyselfEvent event)
  {

    // Re-runs the capture election, then turns one chat line into an ITChatEntry: stamps local
    // time, shifted while waiting for time sync, gives it a random chat id, always adds it to the
    // history cache, and either writes it to the database (capture on) or holds it in the current
    // place logger's transaction group (capture off).
    shouldILog();
    logger.writeToDebugFile(0, "Debug    ", className, "Entering  textReceived");

    logger.writeToDebugFile(0, "Debug    ", className, "ITPlaceWatcher.textReceived");

    sendToAdmin("TextReceived:  " + m_placeName);

    synchronized (m_lockObject)
    {

      // Only senders that are users in the place are handled; any other sender is skipped without
      // a log line.
      PlaceMember poster = event.getSender();

      // so this is part of a user
      if (poster instanceof UserInPlace)
      {

        // The display name, not the login name, is stored as the poster.
        String userName = ((UserInPlace) poster).getDisplayName();
        String userID = ((UserInPlace) poster).getId().getId();

        String scope = null;

        if (event.getScope() == 3)
        {
          scope = "Place    ";
        }
        else if (event.getScope() == 2)
        {
          scope = "Section ";
        }
        else
        {
          scope = "User     ";
        }

        String placeName = m_placeName;

        String chatText = event.getText();

        long time = (new Date()).getTime();

        logger.writeToDebugFile(5, "Debug    ", className, "2 textReceived : " + chatText + " " + time + " " + m_diffenceInCurrentTime);

        // are we expecting the times to be adjusted due to time synchronization
        if (m_waitingForTimeSync == true)
        {
          // set the time to the difference
          if (m_diffenceInCurrentTime > 0)
          {
            // Both branches subtract the stored difference: 2000 moves the time 2 seconds back,
            // -1500 moves it 1.5 seconds forward, and 0 leaves it unchanged.
            time = time - m_diffenceInCurrentTime;
          }
          else if (m_diffenceInCurrentTime < 0)
          {
            time = time - m_diffenceInCurrentTime;
          }
        }

        // Chat ids are drawn from 100000 to 200000000 inclusive; they are random, so two lines can
        // receive the same id.
        int chatId = nextUniformInt(100000, 200000000);

        // The entry starts with an empty server name; the capture-on branch sets it before the
        // write.
        ITChatEntry chatData2 = new ITChatEntry(userName, userID, chatText, placeName, "", m_iAmPlaceLogger, time, 0, 0, chatId, m_currentPlaceLoggerName, logger);

        // when capture is off, cache the chat in the transactions of the current place logger
        if (m_IsLoggerEnabled == false)
        {

          // The cache line is tagged with the current logger's server when known, else this
          // watcher's own server.
          if (m_currentLoggerServer == null)
          {
            logger.writeToDebugFile(5, "Debug    ", className, "3A textReceived : " + chatData2.getChatText());
            appendToCache(userName, userID, chatText, placeName, m_serverName, m_iAmPlaceLogger, time, chatId);
          }
          else
          {
            logger.writeToDebugFile(5, "Debug    ", className, "3B textReceived : " + chatData2.getChatText());
            appendToCache(userName, userID, chatText, placeName, m_currentLoggerServer, m_iAmPlaceLogger, time, chatId);
          }

          logger.writeToDebugFile(5, "Debug    ", className, "4 textReceived : " + chatData2.getChatText());

          // tempcount ends as the index of the last group owned by the current place logger, or -1
          // if there is none.
          int tempcount = -1;
          synchronized (transactionsGroup)
          {

            for (int i = 0; i < transactionsGroup.m_nSize; i++)
            {
              // do we have an array of cached chat entries for this placelogger
              logger.writeToDebugFile(5, "Debug    ", className, "display : " + ((ITStoreChatTransactions) transactionsGroup.GetAt(i)).m_currentPlaceLoggerName + " " + m_currentPlaceLoggerName);
              try
              {
                if (((ITStoreChatTransactions) transactionsGroup.GetAt(i)).m_currentPlaceLoggerName.compareTo(m_currentPlaceLoggerName) == 0)
                {
                  logger.writeToDebugFile(5, "Debug    ", className, "selected display : " + ((ITStoreChatTransactions) transactionsGroup.GetAt(i)).m_currentPlaceLoggerName + " " + m_currentPlaceLoggerName);
                  tempcount = i;
                }
              }
              catch (Exception e)
              {
                logger.writeToExceptionFile(e, 10, "Exception", className, "Exception thrown " + e.getMessage());
              }
            }
            // if no match for place logger we need to create a new group
            if (tempcount == -1)
            {
              // With no match countit stays -1, so a group is appended when groups exist or the
              // list is empty, and the rescan then finds it. Example: groups [A, B] and current C
              // become [A, B, C] with tempcount 2.
              boolean foundit = false;
              int countit = -1;
              int vectorSize = transactionsGroup.m_nSize;
              for (int t = 0; t < vectorSize; t++)
              {
                try
                {
                  ITStoreChatTransactions temp2 = (ITStoreChatTransactions) transactionsGroup.GetAt(t);
                  if (temp2.m_currentPlaceLoggerName.compareTo(m_currentPlaceLoggerName) == 0)
                  {
                    foundit = true;
                    countit = t;
                  }
                }
                catch (Exception e)
                {
                  logger.writeToExceptionFile(e, 10, "Exception", className, "Exception thrown " + e.getMessage());
                }
              }

              if (foundit == true || vectorSize == 0 || ((countit + 1) != vectorSize))
              {
                // put the chat caching for this place logger in it's own group
                ManageCacheArray tempTransactions = new ManageCacheArray();
                transactionsGroup.AddSequential(new ITStoreChatTransactions(m_currentPlaceLoggerName, tempTransactions));
              }

              for (int i = 0; i < transactionsGroup.m_nSize; i++)
              {
                logger.writeToDebugFile(5, "Debug    ", className, "display : " + ((ITStoreChatTransactions) transactionsGroup.GetAt(i)).m_currentPlaceLoggerName + " " + m_currentPlaceLoggerName);
                try
                {

                  if (((ITStoreChatTransactions) transactionsGroup.GetAt(i)).m_currentPlaceLoggerName.compareTo(m_currentPlaceLoggerName) == 0)
                  {
                    tempcount = i;
                  }

                }

                catch (Exception e)
                {
                  logger.writeToExceptionFile(e, 10, "Exception", className, "Exception thrown " + e.getMessage());
                }
              }
            }

            // add the chat to the selected group
            for (int i = 0; i < transactionsGroup.m_nSize; i++)
            {
              // The chat goes only into the group at tempcount, then the loop stops.
              if (tempcount != i)
              {
                logger.writeToDebugFile(5, "Debug    ", className, "6A textReceived : " + chatData2.getChatText() + " " + tempcount + " " + i);
                continue;
              }
              logger.writeToDebugFile(5, "Debug    ", className, "5 textReceived : " + chatData2.getChatText());

              try
              {
                ((ITStoreChatTransactions) transactionsGroup.GetAt(i)).m_chatTransactions.AddSequential(chatData2);
              }
              catch (Exception e)
              {
                logger.writeToExceptionFile(e, 10, "Exception", className, "Exception thrown " + e.getMessage());
              }
              break;
            }
          }

        }
        else
        {

          // use the current place logger server if known, else our own server
          if (m_currentLoggerServer == null)
          {
            // Capture on: the entry takes the current logger's server when known, else this
            // watcher's, then goes to the database with its random chat id.
            chatData2.setServerName(m_serverName);
          }
          else
          {
            chatData2.setServerName(m_currentLoggerServer);
          }

          logger.writeToDebugFile(5, "Debug    ", className, "3 textReceived : " + chatData2.getChatText());

          ITDatabaseRequest databaseRequest2 = new ITDatabaseRequest("WRITECHATTODATABASE", chatId, chatData2, m_cachedHistoryVector, logger);
          m_databaseRequestQueue.push(databaseRequest2);
          logger.writeToDebugFile(5, "Debug    ", className, "push to database request queue");

          if (m_currentLoggerServer == null)
          {
            logger.writeToDebugFile(5, "Debug    ", className, "3A textReceived : " + chatData2.getChatText());
            appendToCache(userName, userID, chatText, placeName, m_serverName, m_iAmPlaceLogger, time, chatId);
          }
          else
          {
            logger.writeToDebugFile(5, "Debug    ", className, "3B textReceived : " + chatData2.getChatText());
            appendToCache(userName, userID, chatText, placeName, m_currentLoggerServer, m_iAmPlaceLogger, time, chatId);
          }
        }

        logger.writeToDebugFile(5, "Debug    ", className, "add formated chat text to chached history");

        try
        {

          if (userName == null)
          {
            logger.writeToErrorFile(9, "Debug    ", className, "\n null poster");
          }
        }
        catch (NullPointerException e)
        {
          logger.writeToExceptionFile(e, 10, "Debug    ", className, "Exception - ITPlaceWatcher.usersEntered " + e.getMessage());
        }

      }
    }

    logger.writeToDebugFile(0, "Debug    ", className, "Exiting  textReceived");

  }

  /**
   * send a data message to a place user to establish the connection
   */
  public void preEstablishUserConnection(UserInPlace userInPlace)
  {
    // Sends a short fixed text as data type 999 to one user; with m_sendDataSynchFlag set, the
    // send holds the session's shared send lock so it cannot run at the same time as other locked
    // sends.
    logger.writeToDebugFile(0, "Debug    ", className, "Entrying  preEstablishUserConnection");

    // the string that is sent
    String msg = "Pre Establish User Connection, please ignore";

    // convert the string to bytes
    byte[] array = msg.getBytes();

    // we will use a data type of "999" for this message.
    int dataType = 999;

    logger.writeToDebugFile(0, "Debug    ", className, "ITPlaceWatcher.preEstablishUserConnection about to send data ");

    logger.writeToDebugFile(0, "Debug    ", className, "ITPlaceWatcher.preEstablishUserConnection about to send data");

    // drop the data into the pipe	
    if (m_sendDataSynchFlag)
    {
      synchronized (m_STSession.m_sendDatalockObject)
      {
        userInPlace.sendData(dataType, array);
      }
    }
    else
    {
      userInPlace.sendData(dataType, array);
    }

    logger.writeToDebugFile(0, "Debug    ", className, "ITPlaceWatcher.preEstablishUserConnection data sent ");

    logger.writeToDebugFile(0, "Debug    ", className, "Exiting  preEstablishUserConnection");

  }

  /**
   * we support the ability to handshake information between place dispatchers
   * using the data channel.
   */
  public boolean parseDataReceived(String entryBuffer, Hashtable parsedStrings, Hashtable parsedStringsTransactions)
  {

    // Splits requester,server,place,placelogger,time[,archive] into parsedStrings; the first field
    // is skipped. Example: x,srvA,Room1,watcherB,12345 gives server srvA, place Room1, logger
    // watcherB, time 12345, no archive. Returns false, possibly with some keys already set, when a
    // field before the time is missing.
    boolean success = false;

    // this will start from the top of the buffer
    int index = -1;
    String parseString = new String(entryBuffer);

    index = parseString.indexOf(',');

    // no match found
    if (index == -1)
    {
      // special condition: a bare archive
      if (entryBuffer.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>< archive><archivesize>"))
      {
        // A buffer without any comma is accepted only when it starts with the fixed archive
        // header; it then becomes ARCHIVEDATA with no place or server.
        parsedStrings.put(ARCHIVEDATA, entryBuffer);
        return true;
      }
      return success;
    }

    // first entry is the login name of the self that generated the request, which is skipped
    parseString = parseString.substring(index + 1);
    index = parseString.indexOf(',');
    // no match found
    if (index == -1)
    {
      return success;
    }

    // second entry is the name of the server
    String actualserverName = parseString.substring(0, index);
    parsedStrings.put(SERVERNAME, actualserverName);
    // get the rest of the parse string on the next index
    parseString = parseString.substring(index + 1);
    index = parseString.indexOf(',');
    // no match found
    if (index == -1)
    {
      return success;
    }

    // third entry is the name of the place
    String placeName = parseString.substring(0, index);
    parsedStrings.put(PLACENAME, placeName);
    // get the rest of the parse string on the next index
    parseString = parseString.substring(index + 1);
    index = parseString.indexOf(',');
    // no match found
    if (index == -1)
    {
      return success;
    }

    // fourth entry is the name of the place logger
    String placeloggerName = parseString.substring(0, index);
    parsedStrings.put(PLACELOGGERNAME, placeloggerName);
    // get the rest of the parse string on the next index
    parseString = parseString.substring(index + 1);
    // After the fourth field, no further comma means the rest is the time; otherwise the time ends
    // at the next comma and everything after it, commas included, is the archive.
    index = parseString.indexOf(',');

    // no match found
    if (index == -1)
    {
      // the time stamp
      String timestamp = parseString;
      parsedStrings.put(LOGGERTIME, timestamp);
    }
    else
    {

      // the time stamp
      String timestamp = parseString.substring(0, index);
      parsedStrings.put(LOGGERTIME, timestamp);

      String archiveData = null;

      // lets start to parse
      if (parsedStringsTransactions != null)
      {
        // When the caller supplies a transactions table, the archive is also broken into chat text
        // and poster pairs for the duplicate test in the 1105 handler.
        archiveData = parseString.substring(index + 1);
        parsedStrings.put(ARCHIVEDATA, archiveData);
        parseTransactionsData(archiveData, parsedStringsTransactions);
      }
      else
      {
        parsedStrings.put(ARCHIVEDATA, parseString.substring(index + 1));
      }
    }

    return true;

  }

  /**
   * we parse chat transaction records here and place the chat text and
   * poster name pairs into a hashtable which will be used by the merge logic
   * for eliminating chat information that has already been placed into our
   * memory cache.
   */
  public void parseTransactionsData(String archiveData, Hashtable transactionsHashTable)
  {
    // Reads the taskIdentifiers section of archiveData and, inside it, alternating chattxt and
    // postername elements, storing text to poster. Identical texts collapse into one key with the
    // last poster read winning, and a text with no following poster ends parsing.
    String chatTextToken = null;
    String postersNameToken = null;

    // lets start to parse
    ITArchiveChatDataRoutinues tempArchiveChatDataRoutinues = new ITArchiveChatDataRoutinues(archiveData);

    String tempString = tempArchiveChatDataRoutinues.getStrBetweenTags("<taskIdentifiers>", "</taskIdentifiers>");

    if (tempString == null)
    {
      logger.writeToDebugFile(6, "Debug    ", className, "No archive information");
      return;
    }

    // walk through the section to get all of the chat record information.
    tempArchiveChatDataRoutinues = new ITArchiveChatDataRoutinues(tempString);

    boolean finishParsing = false;
    // we will continue until we find no more chat records
    while (finishParsing == false)
    {
      // look for the next chat text entry.
      tempString = tempArchiveChatDataRoutinues.getNxtStrBetweenTags("<chattxt>", "</chattxt>");

      if (tempString == null)
      {
        finishParsing = true;
        continue;
      }

      chatTextToken = tempString;

      // lets get the posters name
      tempString = tempArchiveChatDataRoutinues.getNxtStrBetweenTags("<postername>", "</postername>");

      if (tempString == null)
      {
        finishParsing = true;
        continue;
      }

      postersNameToken = tempString;

      transactionsHashTable.put(chatTextToken, postersNameToken);

    }

    return;
  }

  /**
   * main data handler for places we have created/entered
   */
  public void dataReceived(MyselfEvent event)
  {

    // Same guard as textReceived: an exception anywhere in processDataReceived is logged with the
    // place name and goes no further.
    try
    {
      processDataReceived(event);
    }

    catch (Exception e)
    {
      logger.writeToExceptionFile(e, 10, "Error", className, "Data callback failed | room=" + m_placeName);
    }
  }

  /**
   * main data handler for places we have created/entered
   */
  protected void processDataReceived(MyselfEvent event)
  {

    // Dispatches one data message by type under m_lockObject: 200, 205 and 210 queue
    // cached-history requests, 220 returns recent visitors, 400 the local time, 1103 to 1106 run
    // the place-logger request and flush exchange, 1110 to 1265 request or merge archives, and
    // 1300 and 1305 exchange priority attributes.
    shouldILog();

    logger.writeToDebugFile(5, "Debug    ", className, "Entrying  dataReceived");

    // startTime in seconds is only used to log how long queuing a history request took.
    long startTime = System.currentTimeMillis() / 1000;

    PlaceMember poster = event.getSender();

    // A null sender is reported but processing goes on; the instanceof test below then fails and
    // the message is dropped.
    if (null == poster)
    {
      logger.writeToDebugFile(5, "Debug    ", className, ".dataReceived sender is null ");
      logger.writeToDebugFile(5, "Debug    ", className, "ITPlaceWatcher.dataReceived sender is null ");
      sendToAdmin("DataReceived, sender is Null:  " + m_placeName);
    }

    // so this is part of a user
    if (poster instanceof UserInPlace)
    {

      // Messages from a member of any other place are ignored.
      if (((UserInPlace) poster).getPlace().getName().compareTo(m_placeName) == 0)
      {
        logger.writeToDebugFile(5, "Debug    ", className, "dataReceived send from right place : " + ((UserInPlace) poster).getPlace().getName());
      }
      else
      {
        logger.writeToDebugFile(5, "Debug    ", className, "dataReceived send from wrong place : [" + ((UserInPlace) poster).getPlace().getName() + "] by [" + ((UserInPlace) poster).getDisplayName() + "]");
        return;
      }

      String userName = ((UserInPlace) poster).getDisplayName();

      logger.writeToDebugFile(5, "Debug    ", className, " class of sender object " + poster.getClass());
      logger.writeToDebugFile(5, "Debug    ", className, "ITPlaceWatcher.dataReceived: " + "class of sender object " + poster.getClass());

      // tell us what user sent the data
      if (userName != null)
      {
        sendToAdmin("Data Received:  " + m_placeName + " Sender:" + userName);
      }
      else
      {
        sendToAdmin("Data Received:  " + m_placeName + " Sender is null");
        // An empty sender name keeps the compareTo in sendToAlmostEveryPlaceLogger from meeting
        // null.
        userName = "";
      }

      logger.writeToDebugFile(6, "Debug    ", className, "ITPlaceWatcher.dataReceived dataType : " + event.getDataType());

      synchronized (m_lockObject)
      {

        switch (event.getDataType())
        {

          // retrieve the cached history
          case 200:
          {
            // Only a capturing watcher answers. The hours come from the managed place whose UNID
            // equals the sender's place display name; no match, or a value of zero or less, gives
            // the default of 72 hours.
            int hoursCacheToReturn = 0;
            if (m_IsLoggerEnabled == true)
            {
              String retrieveCachePlaceId = ((UserInPlace) poster).getPlace().getDisplayName();
              for (int i = 0; i < m_managedPlaces.size(); i++)
              {
                ITPlaceInfo tempPlaceInfo = (ITPlaceInfo) m_managedPlaces.get(i);
                logger.writeToDebugFile(5, "Debug    ", className, "place dislay name  : " + tempPlaceInfo.getPlaceDisplayName());
                logger.writeToDebugFile(5, "Debug    ", className, "place id : " + tempPlaceInfo.getPlaceUNID());
                if (tempPlaceInfo.getPlaceUNID().compareTo(retrieveCachePlaceId) == 0)
                {
                  hoursCacheToReturn = tempPlaceInfo.getHoursCacheToReturn();
                  break;
                }
              }
              if (hoursCacheToReturn <= 0)
              {
                hoursCacheToReturn = 72;
              }
              logger.writeToDebugFile(6, "Debug    ", className, "create ITRetrieveRequest object");
              displayMemoryCache("200 - RETRIEVE_HISTORY_CACHED for " + m_placeName);
              // The request goes to the inline monitor when one exists; otherwise it is queued and
              // the pool manager is woken with RETRIEVE.
              ITRetrieveRequest retrieveRequest = new ITRetrieveRequest("RETRIEVE_HISTORY_CACHED", (UserInPlace) poster, m_cachedHistoryVector, hoursCacheToReturn, m_serverInterfacePlace, null, null, null, transactionsGroup, logger);
              if (m_myRetrieveMonitor != null)
              {
                logger.writeToDebugFile(9, "Debug    ", className, "Using InLineRetrieveMonitor class for archive retrieval");
                m_myRetrieveMonitor.processRequest(retrieveRequest);
              }
              else
              {
                logger.writeToDebugFile(6, "Debug    ", className, "push onto retrieve request queue");
                long endTime = System.currentTimeMillis() / 1000;
                long diff = endTime - startTime;
                logger.writeToDebugFile(6, "Debug    ", className, "pushed onto retrieve request queue within :" + diff + " seconds");
                // push the request object onto the retrieve queue
                m_retrieveRequestQueue.push(retrieveRequest);
                // notify pool manager that work is waiting.
                m_manageThreadPoolQueue.push("RETRIEVE");
              }
            }
            break;
          }

          // retrieve the cached history as a compressed buffer
          case 205:
          {
            // Same as 200, except the reply is marked for compression.
            int hoursCacheToReturn = 0;
            if (m_IsLoggerEnabled == true)
            {
              String retrieveCachePlaceId = ((UserInPlace) poster).getPlace().getDisplayName();
              for (int i = 0; i < m_managedPlaces.size(); i++)
              {
                ITPlaceInfo tempPlaceInfo = (ITPlaceInfo) m_managedPlaces.get(i);
                logger.writeToDebugFile(5, "Debug    ", className, "place dislay name  : " + tempPlaceInfo.getPlaceDisplayName());
                logger.writeToDebugFile(5, "Debug    ", className, "place id : " + tempPlaceInfo.getPlaceUNID());
                if (tempPlaceInfo.getPlaceUNID().compareTo(retrieveCachePlaceId) == 0)
                {
                  hoursCacheToReturn = tempPlaceInfo.getHoursCacheToReturn();
                  break;
                }
              }
              if (hoursCacheToReturn <= 0)
              {
                hoursCacheToReturn = 72;
              }
              logger.writeToDebugFile(5, "Debug    ", className, "create ITRetrieveRequest object");
              displayMemoryCache("205 - RETRIEVE_HISTORY_CACHED for " + m_placeName);
              ITRetrieveRequest retrieveRequest = new ITRetrieveRequest("RETRIEVE_HISTORY_CACHED", (UserInPlace) poster, m_cachedHistoryVector, hoursCacheToReturn, m_serverInterfacePlace, null, null, null, transactionsGroup, logger);
              retrieveRequest.setArchiveToBeCompressed(true);
              if (m_myRetrieveMonitor != null)
              {
                logger.writeToDebugFile(9, "Debug    ", className, "Using InLineRetrieveMonitor class for archive retrieval");
                m_myRetrieveMonitor.processRequest(retrieveRequest);
              }
              else
              {
                logger.writeToDebugFile(6, "Debug    ", className, "push onto retrieve request queue");
                long endTime = System.currentTimeMillis() / 1000;
                long diff = endTime - startTime;
                logger.writeToDebugFile(6, "Debug    ", className, "pushed onto retrieve request queue within :" + diff + " seconds");
                m_retrieveRequestQueue.push(retrieveRequest);
                m_manageThreadPoolQueue.push("RETRIEVE");
              }
            }
            break;
          }

          // retrieve the cached history with an explicit time range and compression flag
          case 210:
          {
            // Like 200, but the payload may carry isArchiveAgeLimit and compressedArchive
            // elements. Example: 24 and yes give 24 hours compressed; a limit of abc or 0 becomes
            // 72; with no limit element the managed place setting applies, and with no compression
            // element the reply is uncompressed.
            int hoursCacheToReturn = 0;
            if (m_IsLoggerEnabled == true)
            {
              String retrieveCachePlaceId = ((UserInPlace) poster).getPlace().getDisplayName();
              // grab parameters to use for processing the request for archive
              String tempData = new String(event.getData());
              ITArchiveChatDataRoutinues tempArchiveChatDataRoutinues = new ITArchiveChatDataRoutinues(tempData);
              String ageLimitText = tempArchiveChatDataRoutinues.getStrBetweenTags("<isArchiveAgeLimit>", "</isArchiveAgeLimit>");
              String compressedText = tempArchiveChatDataRoutinues.getStrBetweenTags("<compressedArchive>", "</compressedArchive>");
              if (ageLimitText == null)
              {
                for (int i = 0; i < m_managedPlaces.size(); i++)
                {
                  ITPlaceInfo tempPlaceInfo = (ITPlaceInfo) m_managedPlaces.get(i);
                  logger.writeToDebugFile(5, "Debug    ", className, "place dislay name  : " + tempPlaceInfo.getPlaceDisplayName());
                  logger.writeToDebugFile(5, "Debug    ", className, "place id : " + tempPlaceInfo.getPlaceUNID());
                  if (tempPlaceInfo.getPlaceUNID().compareTo(retrieveCachePlaceId) == 0)
                  {
                    hoursCacheToReturn = tempPlaceInfo.getHoursCacheToReturn();
                    break;
                  }
                }
              }
              else
              {
                // specifically use passed time range in archive request
                try
                {
                  hoursCacheToReturn = Integer.parseInt(ageLimitText);
                }
                catch (Exception e)
                {
                  hoursCacheToReturn = 72;
                }
              }
              // reset back to default values
              if (hoursCacheToReturn <= 0)
              {
                hoursCacheToReturn = 72;
              }
              logger.writeToDebugFile(5, "Debug    ", className, "create ITRetrieveRequest object");
              displayMemoryCache("210 - RETRIEVE_HISTORY_CACHED for " + m_placeName);
              ITRetrieveRequest retrieveRequest = new ITRetrieveRequest("RETRIEVE_HISTORY_CACHED", (UserInPlace) poster, m_cachedHistoryVector, hoursCacheToReturn, m_serverInterfacePlace, null, null, null, transactionsGroup, logger);
              // specify if archive is to be compressed.
              retrieveRequest.setArchiveToBeCompressed(false);
              if (compressedText != null)
              {
                // The flag is upper-cased first, so yes, Yes and YES all turn compression on.
                if (compressedText.toUpperCase().compareTo("YES") == 0)
                {
                  retrieveRequest.setArchiveToBeCompressed(true);
                }
              }
              if (m_myRetrieveMonitor != null)
              {
                logger.writeToDebugFile(9, "Debug    ", className, "Using InLineRetrieveMonitor class for archive retrieval");
                m_myRetrieveMonitor.processRequest(retrieveRequest);
              }
              else
              {
                logger.writeToDebugFile(6, "Debug    ", className, "push onto retrieve request queue");
                long endTime = System.currentTimeMillis() / 1000;
                long diff = endTime - startTime;
                logger.writeToDebugFile(6, "Debug    ", className, "pushed onto retrieve request queue within :" + diff + " seconds");
                m_retrieveRequestQueue.push(retrieveRequest);
                m_manageThreadPoolQueue.push("RETRIEVE");
              }
            }
            break;
          }

          // return the list of recent visitors
          case 220:
          {
            // Builds an XML list of recent distinct visitors and returns it as data type 1220; the
            // limit comes from listEnteredUsersLimit and falls back to 5 when missing or not a
            // number.
            if (m_IsLoggerEnabled == true)
            {
              String tempData = new String(event.getData());
              ITArchiveChatDataRoutinues tempArchiveChatDataRoutinues = new ITArchiveChatDataRoutinues(tempData);
              String enteredUserLimitText = tempArchiveChatDataRoutinues.getStrBetweenTags("<listEnteredUsersLimit>", "</listEnteredUsersLimit>");
              if (enteredUserLimitText == null)
              {
                enteredUserLimitText = "5";
              }
              int enteredUserLimit;
              try
              {
                enteredUserLimit = Integer.parseInt(enteredUserLimitText);
              }
              catch (Exception e)
              {
                enteredUserLimit = 5;
              }

              StringBuffer exchange = new StringBuffer();
              // Walks enteredUsersInPlace from the highest key down; each outer round adds at most
              // one new display name, repeats are skipped, and a missing key ends the round.
              // Example: keys 1 to 4 holding A, B, A, C with limit 5 return C, A, B.
              int numUsers = indexOfUsersInPlace;
              exchange.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
              exchange.append("<enteredUsersList>");
              Hashtable sentUsers = new Hashtable();
              Hashtable seenUsers = new Hashtable();
              for (int i = 0; i < enteredUserLimit && numUsers > 0; i++)
              {
                boolean noUserAdded = true;
                while (numUsers > 0)
                {
                  ITEnteredPersonInformation visitor = (ITEnteredPersonInformation) enteredUsersInPlace.get(Integer.valueOf(numUsers--));
                  if (visitor == null)
                  {
                    break;
                  }
                  String userDisplayName = visitor.getUsersDisplayName();
                  if (seenUsers.get(userDisplayName) == null)
                  {
                    seenUsers.put(userDisplayName, userDisplayName);
                    // A null display name is marked as seen but never sent.
                    if (userDisplayName != null && sentUsers.get(userDisplayName) == null)
                    {
                      exchange.append("<enteredUserInfo>");
                      exchange.append("<postername>");
                      exchange.append(userDisplayName);
                      exchange.append("</postername>");
                      exchange.append("<stid>");
                      exchange.append(visitor.getUsersSTId());
                      exchange.append("</stid>");
                      exchange.append("</enteredUserInfo>");
                      sentUsers.put(userDisplayName, "");
                      // we found one for this round
                      noUserAdded = false;
                    }
                  }
                  if (noUserAdded == false)
                  {
                    break;
                  }
                }
              }
              exchange.append("</enteredUsersList>");
              int typeOfData = 1220;
              if (m_sendDataSynchFlag)
              {
                synchronized (m_STSession.m_sendDatalockObject)
                {
                  poster.sendData(typeOfData, exchange.toString().getBytes());
                }
              }
              else
              {
                poster.sendData(typeOfData, exchange.toString().getBytes());
              }
              sendToAdmin("Returned list of recent visitors to: " + userName);
            }
            break;
          }

          // return the current time
          case 400:
          {
            // Only the place logger answers, with the local Date text as data type 500.
            if (userName == null || m_iAmPlaceLogger == "FALSE")
            {
              break;
            }
            poster.sendData(500, (new Date()).toString().getBytes());
            sendToAdmin("Returned current time to: " + userName);
            break;
          }

          // answer a request for data and forward the cache to the requestor
          case 1103:
          {
            // Another watcher asks for data. The 1105 reply echoes the task identifiers and adds
            // this watcher's server, place, name and current time, the layout read by
            // parseDataReceived and parseTaskIdentifier, for example taskIdentifiers
            // block,srvA,Room1,watcherA,12345.
            String tempData = new String(event.getData());
            logger.writeToDebugFile(5, "Debug    ", className, "request 1103 data string" + tempData);
            ITArchiveChatDataRoutinues tempArchiveChatDataRoutinues = new ITArchiveChatDataRoutinues(tempData);
            String taskIdentifiers = tempArchiveChatDataRoutinues.getStrBetweenTags("<taskIdentifiers>", "</taskIdentifiers>");
            if (taskIdentifiers == null)
            {
              logger.writeToDebugFile(5, "Debug    ", className, "request 1103 failed parsing (NO TaskIdentifiers) of data" + tempData);
              break;
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append("<taskIdentifiers>");
            buffer.append(taskIdentifiers);
            buffer.append("</taskIdentifiers>");
            buffer.append(",");
            buffer.append(m_serverName + "," + m_placeName + "," + m_myself.getName());
            buffer.append("," + (new Long((new Date()).getTime())).toString());
            poster.sendData(1105, buffer.toString().getBytes());
            // If the message also names a place logger and a different requestor, and both are
            // known place loggers here, the logger's cached history is forwarded to the requestor;
            // a missing or equal name stops after the reply.
            String placeLoggerName = tempArchiveChatDataRoutinues.getStrBetweenTags("<placeloggername>", "</placeloggername>");
            if (placeLoggerName == null)
            {
              logger.writeToErrorFile(9, "Debug    ", className, "request 1103 failed parsing (NO PlaceLogger name) of data" + tempData);
              break;
            }
            String requestorName = tempArchiveChatDataRoutinues.getStrBetweenTags("<requestorName>", "</requestorName>");
            if (requestorName == null)
            {
              logger.writeToErrorFile(9, "Debug    ", className, "request 1103 failed parsing (NO Requestor name) of data" + tempData);
              break;
            }
            if (placeLoggerName.compareTo(requestorName) == 0)
            {
              logger.writeToErrorFile(9, "Debug    ", className, "request 1103 ignore retrieveCacheAndForward" + tempData);
              break;
            }
            UserInPlace[] forwardTo = new UserInPlace[1];
            UserInPlace placeLogger = (UserInPlace) placeLoggersInPlace.get(placeLoggerName);
            if (placeLogger == null)
            {
              logger.writeToErrorFile(9, "Debug    ", className, "request 1103 lookup failed on PlaceLogger Name of data" + tempData);
              break;
            }
            UserInPlace requestor = (UserInPlace) placeLoggersInPlace.get(requestorName);
            if (requestor == null)
            {
              logger.writeToErrorFile(9, "Debug    ", className, "request 1103 lookup failed on Requestor Name of data" + tempData);
              break;
            }
            forwardTo[0] = requestor;
            retrieveCacheAndForward("1103", placeLogger, forwardTo, buffer.toString());
            break;
          }

          // a place logger answered our data request; sync the time and flush the cached transactions
          case 1105:
          {
            // A place logger answered. Task ids in the reply are cancelled, the clock difference
            // is taken from its time, and transaction groups up to the responder's are flushed:
            // entries are shifted, flagged for logging by role, written when flagged, always
            // cached, and the flushed groups removed.
            m_waitingForTimeSync = false;
            String tempData = new String(event.getData());
            logger.writeToDebugFile(5, "Debug    ", className, "request 1105 data string" + tempData);
            removeRequestDataMessageTask(parseTaskIdentifier(tempData));
            Hashtable parsedStrings = new Hashtable();
            Hashtable parsedStringsTransactions = new Hashtable();
            logger.writeToDebugFile(5, "Debug    ", className, "1105 send data : " + new String(event.getData()));
            if (parseDataReceived(tempData, parsedStrings, parsedStringsTransactions) == false)
            {
              logger.writeToErrorFile(9, "Information", className, "1105 parsing of data received as failed");
              return;
            }
            String placeLoggerName = (String) parsedStrings.get(PLACELOGGERNAME);
            String serverName = (String) parsedStrings.get(SERVERNAME);
            String placeName = (String) parsedStrings.get(PLACENAME);
            String timestamp = (String) parsedStrings.get(LOGGERTIME);
            if (timestamp == null)
            {
              timestamp = (new Long((new Date()).getTime())).toString();
            }
            long timestampValue;
            try
            {
              timestampValue = Long.valueOf(timestamp);
              logger.writeToDebugFile(5, "Debug    ", className, "place pass current time  : " + (new Date(timestampValue)).toString());
            }
            catch (Exception e)
            {
              logger.writeToExceptionFile(e, 10, "Exception", className, "Exception thrown " + e.getMessage());
              return;
            }
            // The difference is local time minus the responder's time: local 10000 and responder
            // 9000 give 1000, and each held entry is then moved 1000 ms back.
            m_diffenceInCurrentTime = (new Date()).getTime() - timestampValue;
            logger.writeToDebugFile(5, "Debug    ", className, "place different current time  : " + m_diffenceInCurrentTime);
            int tempcount = -1;
            displayMemoryCache("before");
            synchronized (transactionsGroup)
            {
              displayTransactionGroups("beforeWAS : " + m_iWasPlaceLogger + "NOW : " + m_iAmPlaceLogger);
              logger.writeToDebugFile(5, "Debug    ", className, "transactionsGroup size  : " + transactionsGroup.m_nSize);
              // tempcount is the first group owned by the responder; -1 leaves every group
              // untouched.
              for (int i = 0; i < transactionsGroup.m_nSize; i++)
              {
                logger.writeToDebugFile(0, "Debug    ", className, "transactionsGroup name  : " + ((ITStoreChatTransactions) transactionsGroup.GetAt(i)).m_currentPlaceLoggerName);
                try
                {
                  if (((ITStoreChatTransactions) transactionsGroup.GetAt(i)).m_currentPlaceLoggerName.compareTo(placeLoggerName) == 0)
                  {
                    tempcount = i;
                    break;
                  }
                }
                catch (Exception e)
                {
                  logger.writeToExceptionFile(e, 10, "Exception", className, "Exception thrown " + e.getMessage());
                }
              }
              // only inspect up to and including the group of the answering place logger
              for (int i = 0; i <= tempcount; i++)
              {
                ManageCacheArray tempTransactionArray;
                try
                {
                  tempTransactionArray = ((ITStoreChatTransactions) transactionsGroup.GetAt(i)).m_chatTransactions;
                }
                catch (Exception e)
                {
                  logger.writeToExceptionFile(e, 6, "Exception", className, "Exception thrown " + e.getMessage());
                  continue;
                }
                logger.writeToDebugFile(6, "Debug    ", className, "transactions size  : " + tempTransactionArray.m_nSize);
                for (int j = 0; j < tempTransactionArray.m_nSize; j++)
                {
                  ITChatEntry tempChatEntry = (ITChatEntry) tempTransactionArray.GetAt(j);
                  if (m_diffenceInCurrentTime > 0)
                  {
                    tempChatEntry.setCreatedTime(tempChatEntry.getCreatedTime() - m_diffenceInCurrentTime);
                  }
                  else if (m_diffenceInCurrentTime < 0)
                  {
                    tempChatEntry.setCreatedTime(tempChatEntry.getCreatedTime() - m_diffenceInCurrentTime);
                  }
                  // Role unchanged and logging: log. Role unchanged and not logging: do not.
                  // Otherwise the role changed, and the entry is logged unless the responder's
                  // transactions list the same text from the same poster; these entries get
                  // problem type 1.
                  if (m_iWasPlaceLogger.compareTo("TRUE") == 0 && m_iAmPlaceLogger.compareTo("TRUE") == 0)
                  {
                    tempChatEntry.setLogArchiveData("TRUE");
                    tempChatEntry.setProblemType(0);
                    logger.writeToDebugFile(6, "Debug    ", className, "LOG chat text1 :" + tempChatEntry.getChatText());
                  }
                  else if (m_iWasPlaceLogger.compareTo("FALSE") == 0 && m_iAmPlaceLogger.compareTo("FALSE") == 0)
                  {
                    tempChatEntry.setLogArchiveData("FALSE");
                    tempChatEntry.setProblemType(0);
                    logger.writeToDebugFile(6, "Debug    ", className, "LOG chat text2 :" + tempChatEntry.getChatText());
                  }
                  else
                  {
                    // the place logger changed; only log what the answering place logger did not have
                    tempChatEntry.setLogArchiveData("TRUE");
                    if (determineIfNeedToLogChat(tempChatEntry.getChatText(), tempChatEntry.getUserName(), parsedStringsTransactions))
                    {
                      tempChatEntry.setLogArchiveData("FALSE");
                    }
                    tempChatEntry.setProblemType(1);
                    logger.writeToDebugFile(6, "Debug    ", className, "LOG chat text3 :" + tempChatEntry.getChatText());
                  }
                  int chatId = -1;
                  // Entries to be logged get the responder's server name when given, else this
                  // watcher's, and a fresh random chat id before the write.
                  if (tempChatEntry.getLogArchiveData().compareTo("TRUE") == 0)
                  {
                    logger.writeToDebugFile(6, "Debug    ", className, "LOG chat text :" + tempChatEntry.getChatText());
                    if (serverName != null && serverName.compareTo("") != 0)
                    {
                      tempChatEntry.setServerName(serverName);
                    }
                    else
                    {
                      tempChatEntry.setServerName(m_serverName);
                    }
                    chatId = nextUniformInt(100000, 200000000);
                    tempChatEntry.setIdentifier(chatId);
                    ITDatabaseRequest databaseRequest2 = new ITDatabaseRequest("WRITECHATTODATABASE", chatId, tempChatEntry, m_cachedHistoryVector, logger);
                    m_databaseRequestQueue.push(databaseRequest2);
                    logger.writeToDebugFile(5, "Debug    ", className, "push to database request queue");
                  }
                  // Every flushed entry, logged or not, goes into the history cache with its
                  // shifted time; unlogged ones keep chat id -1.
                  if (serverName != null && serverName.compareTo("") != 0)
                  {
                    appendToCache(tempChatEntry.getUserName(), tempChatEntry.getUserId(), tempChatEntry.getChatText(), tempChatEntry.getPlaceName(), serverName, m_iAmPlaceLogger, tempChatEntry.getCreatedTime(), chatId);
                  }
                  else
                  {
                    appendToCache(tempChatEntry.getUserName(), tempChatEntry.getUserId(), tempChatEntry.getChatText(), tempChatEntry.getPlaceName(), m_serverName, m_iAmPlaceLogger, tempChatEntry.getCreatedTime(), chatId);
                  }
                }
              }
              displayMemoryCache("after");
              // remove the flushed groups
              for (int i = tempcount; i > -1; i--)
              {
                // Groups are removed from the highest index down, so each removal leaves the lower
                // indexes still valid.
                try
                {
                  ManageCacheArray removedTransactions = ((ITStoreChatTransactions) transactionsGroup.GetAt(i)).m_chatTransactions;
                  transactionsGroup.Remove(i);
                  displayTransactionGroups("Index : " + i + " WAS : " + m_iWasPlaceLogger + "NOW : " + m_iAmPlaceLogger);
                }
                catch (Exception e)
                {
                  logger.writeToExceptionFile(e, 10, "Exception", className, "transactionsGroup remove Exception thrown while removing transactions " + e.getMessage());
                }
              }
              displayTransactionGroups("afterWAS : " + m_iWasPlaceLogger + "NOW : " + m_iAmPlaceLogger);
            }
            // When the responder is another watcher, its logged history for the named place is
            // requested next.
            if (placeLoggerName != null && placeName != null && m_myself.getName().compareTo(placeLoggerName) != 0)
            {
              createHistoryRetrieveRequest(null, poster, placeName);
            }
            break;
          }

          // sync the time, become the place logger and flush the cached transactions
          case 1106:
          {
            // Like 1105, but this watcher first takes the place logger role, and tempcount is the
            // last group owned by the named logger. Entries are logged when this watcher now holds
            // the role, or held it before and no longer does, both with problem type 1; otherwise
            // they are only cached.
            String tempData = new String(event.getData());
            logger.writeToDebugFile(5, "Debug    ", className, "request 1106 data string" + tempData);
            removeRequestDataMessageTask(parseTaskIdentifier(tempData));
            m_waitingForTimeSync = false;
            Hashtable parsedStrings = new Hashtable();
            logger.writeToDebugFile(5, "Debug    ", className, "1106 send data : " + new String(event.getData()));
            if (parseDataReceived(tempData, parsedStrings, new Hashtable()) == false)
            {
              logger.writeToErrorFile(9, "Information", className, "1106 parsing of data received as failed");
              return;
            }
            String placeLoggerName = (String) parsedStrings.get(PLACELOGGERNAME);
            String serverName = (String) parsedStrings.get(SERVERNAME);
            String timestamp = (String) parsedStrings.get(LOGGERTIME);
            if (timestamp == null)
            {
              timestamp = (new Long((new Date()).getTime())).toString();
            }
            long timestampValue;
            try
            {
              timestampValue = Long.valueOf(timestamp);
              logger.writeToDebugFile(5, "Debug    ", className, "place pass current time  : " + (new Date(timestampValue)).toString());
            }
            catch (Exception e)
            {
              logger.writeToExceptionFile(e, 10, "Exception", className, "Exception thrown " + e.getMessage());
              return;
            }
            m_diffenceInCurrentTime = (new Date()).getTime() - timestampValue;
            logger.writeToDebugFile(6, "Debug    ", className, "place different current time  : " + m_diffenceInCurrentTime);
            int tempcount = -1;
            displayMemoryCache("before");
            // forceSelfToBeCurrentPlaceLogger sets m_iAmPlaceLogger to TRUE only when a place is
            // held, so the role tests below read the updated value.
            forceSelfToBeCurrentPlaceLogger();
            synchronized (transactionsGroup)
            {
              logger.writeToDebugFile(5, "Debug    ", className, "transactionsGroup size  : " + transactionsGroup.m_nSize);
              for (int i = 0; i < transactionsGroup.m_nSize; i++)
              {
                logger.writeToDebugFile(5, "Debug    ", className, "transactionsGroup name  : " + ((ITStoreChatTransactions) transactionsGroup.GetAt(i)).m_currentPlaceLoggerName);
                try
                {
                  if (((ITStoreChatTransactions) transactionsGroup.GetAt(i)).m_currentPlaceLoggerName.compareTo(placeLoggerName) == 0)
                  {
                    tempcount = i;
                  }
                }
                catch (Exception e)
                {
                  logger.writeToExceptionFile(e, 10, "Exception", className, "Exception thrown " + e.getMessage());
                }
              }
              for (int i = 0; i <= tempcount; i++)
              {
                ManageCacheArray tempTransactionArray;
                try
                {
                  tempTransactionArray = ((ITStoreChatTransactions) transactionsGroup.GetAt(i)).m_chatTransactions;
                }
                catch (Exception e)
                {
                  logger.writeToExceptionFile(e, 10, "Exception", className, "Exception thrown " + e.getMessage());
                  continue;
                }
                logger.writeToDebugFile(5, "Debug    ", className, "transactions size  : " + tempTransactionArray.m_nSize);
                for (int j = 0; j < tempTransactionArray.m_nSize; j++)
                {
                  ITChatEntry tempChatEntry = (ITChatEntry) tempTransactionArray.GetAt(j);
                  if (m_diffenceInCurrentTime > 0)
                  {
                    tempChatEntry.setCreatedTime(tempChatEntry.getCreatedTime() - m_diffenceInCurrentTime);
                  }
                  else if (m_diffenceInCurrentTime < 0)
                  {
                    tempChatEntry.setCreatedTime(tempChatEntry.getCreatedTime() - m_diffenceInCurrentTime);
                  }
                  if (m_iAmPlaceLogger.compareTo("TRUE") == 0)
                  {
                    tempChatEntry.setLogArchiveData("TRUE");
                    tempChatEntry.setProblemType(1);
                  }
                  else
                  {
                    tempChatEntry.setLogArchiveData("FALSE");
                  }
                  if (m_iWasPlaceLogger.compareTo("TRUE") == 0 && m_iAmPlaceLogger.compareTo("FALSE") == 0)
                  {
                    tempChatEntry.setLogArchiveData("TRUE");
                    tempChatEntry.setProblemType(1);
                  }
                  else if (m_iAmPlaceLogger.compareTo("TRUE") != 0)
                  {
                    tempChatEntry.setLogArchiveData("FALSE");
                  }
                  int chatId = -1;
                  if (tempChatEntry.getLogArchiveData().compareTo("TRUE") == 0)
                  {
                    logger.writeToDebugFile(5, "Debug    ", className, "LOG 1105 chat text :" + tempChatEntry.getChatText());
                    if (serverName != null && serverName.compareTo("") != 0)
                    {
                      tempChatEntry.setServerName(serverName);
                    }
                    else
                    {
                      tempChatEntry.setServerName(m_serverName);
                    }
                    chatId = nextUniformInt(100000, 200000000);
                    tempChatEntry.setIdentifier(chatId);
                    ITDatabaseRequest databaseRequest2 = new ITDatabaseRequest("WRITECHATTODATABASE", chatId, tempChatEntry, m_cachedHistoryVector, logger);
                    m_databaseRequestQueue.push(databaseRequest2);
                    logger.writeToDebugFile(0, "Debug    ", className, "push to database request queue");
                  }
                  if (serverName != null && serverName.compareTo("") != 0)
                  {
                    appendToCache(tempChatEntry.getUserName(), tempChatEntry.getUserId(), tempChatEntry.getChatText(), tempChatEntry.getPlaceName(), serverName, m_iAmPlaceLogger, tempChatEntry.getCreatedTime(), chatId);
                  }
                  else
                  {
                    appendToCache(tempChatEntry.getUserName(), tempChatEntry.getUserId(), tempChatEntry.getChatText(), tempChatEntry.getPlaceName(), m_serverName, m_iAmPlaceLogger, tempChatEntry.getCreatedTime(), chatId);
                  }
                }
              }
            }
            displayMemoryCache("after");
            // remove the flushed groups
            for (int i = tempcount; i > -1; i--)
            {
              try
              {
                ManageCacheArray removedTransactions = ((ITStoreChatTransactions) transactionsGroup.GetAt(i)).m_chatTransactions;
                transactionsGroup.Remove(i);
                displayTransactionGroups("Index : " + i + " WAS : " + m_iWasPlaceLogger + "NOW : " + m_iAmPlaceLogger);
              }
              catch (Exception e)
              {
                logger.writeToExceptionFile(e, 10, "Exception", className, "transactionsGroup remove Exception thrown while removing transactions " + e.getMessage());
              }
            }
            displayTransactionGroups("afterWAS : " + m_iWasPlaceLogger + "NOW : " + m_iAmPlaceLogger);
            break;
          }

          // These types are accepted and ignored.
          case 1107:
          case 9999:
            break;

          // request the logged history of a place
          case 1110:
          {
            // Requests the logged history of the place named in the message; without a place name
            // nothing is requested.
            Hashtable parsedStrings = new Hashtable();
            if (parseDataReceived(new String(event.getData()), parsedStrings, null) == false)
            {
              logger.writeToErrorFile(9, "Information", className, "1110 parsing of data received as failed");
              return;
            }
            String placeName = (String) parsedStrings.get(PLACENAME);
            if (placeName != null)
            {
              createHistoryRetrieveRequest(null, poster, placeName);
            }
            break;
          }

          case 1200:
          {
            // Merges a plain archive into the cache and retrieves it. A bare archive without
            // commas names no place, so this watcher's own place name is used.
            boolean parsed = false;
            Hashtable parsedStrings = new Hashtable();
            parsed = parseDataReceived(new String(event.getData()), parsedStrings, null);
            if (parsed == false)
            {
              logger.writeToErrorFile(9, "Information", className, "1200 parsing of data received as failed : " + event.getData());
              return;
            }
            String archiveData = (String) parsedStrings.get(ARCHIVEDATA);
            logger.writeToErrorFile(9, "Information", className, "data type 1200 : " + archiveData);
            if (archiveData == null)
            {
              logger.writeToErrorFile(9, "Information", className, "parsing of archive data as failed : " + event.getData());
              return;
            }
            String placeName = (String) parsedStrings.get(PLACENAME);
            if (placeName != null)
            {
              createMergeRetrieveRequest(archiveData, poster, placeName);
              break;
            }
            createMergeRetrieveRequest(archiveData, poster, m_placeName);
            break;
          }

          // merge a compressed archive
          case 1205:
          {
            // Same as 1200 after decompression; a failed decompression yields a one-byte buffer
            // that parses as false. Without a place name null is passed, which retrieveRequest
            // turns into its first managed place.
            Hashtable parsedStrings = new Hashtable();
            if (parseDataReceived(new String(decompressArchiveData(event.getData())), parsedStrings, null) == false)
            {
              logger.writeToDebugFile(5, "Information", className, "1205 parsing of data received as failed : " + new String(decompressArchiveData(event.getData())));
              return;
            }
            String archiveData = (String) parsedStrings.get(ARCHIVEDATA);
            logger.writeToErrorFile(9, "Information", className, "data type 1205 : " + archiveData);
            if (archiveData == null)
            {
              logger.writeToErrorFile(9, "Information", className, "parsing of archive data as failed : " + new String(decompressArchiveData(event.getData())));
              return;
            }
            String placeName = (String) parsedStrings.get(PLACENAME);
            if (placeName != null)
            {
              createMergeRetrieveRequest(archiveData, poster, placeName);
              break;
            }
            createMergeRetrieveRequest(archiveData, poster, null);
            break;
          }

          // merge an archive and pass it on to the other place loggers
          case 1250:
          {
            // Relays the raw bytes to the other place loggers as 1260, then merges without
            // retrieving.
            String tempData = new String(event.getData());
            if (tempData == null)
            {
              logger.writeToErrorFile(9, "Information", className, "1250 no data received has failed ");
              return;
            }
            logger.writeToErrorFile(9, "Information", className, "data type 1250 : " + tempData);
            sendToAlmostEveryPlaceLogger(userName, false, event.getData());
            createMergeAndDoNotRetrieveRequest(tempData, poster, null);
            break;
          }

          // merge a compressed archive and pass it on to the other place loggers
          case 1255:
          {
            // The bytes are relayed still compressed as 1265; the length test rejects the one-byte
            // failure result of decompressArchiveData.
            String tempData = new String(decompressArchiveData(event.getData()));
            if (tempData != null && tempData.length() > 1)
            {
              logger.writeToErrorFile(9, "Information", className, "data type 1255 : " + tempData);
              sendToAlmostEveryPlaceLogger(userName, true, event.getData());
              createMergeAndDoNotRetrieveRequest(tempData, poster, null);
              break;
            }
            logger.writeToErrorFile(9, "Information", className, "1255 decompressing of data received has failed ");
            return;
          }

          // merge an archive passed on by another place logger
          case 1260:
          {
            // A relayed archive is merged only and not relayed again, so forwarding stops after
            // one hop.
            String tempData = new String(event.getData());
            if (tempData == null)
            {
              logger.writeToErrorFile(9, "Information", className, "1260 no data received has failed ");
              return;
            }
            logger.writeToErrorFile(9, "Information", className, "data type 1260 : " + tempData);
            createMergeAndDoNotRetrieveRequest(tempData, poster, null);
            break;
          }

          // merge a compressed archive passed on by another place logger
          case 1265:
          {
            String tempData = new String(decompressArchiveData(event.getData()));
            if (tempData != null && tempData.length() > 1)
            {
              logger.writeToErrorFile(9, "Information", className, "data type 1265 : " + tempData);
              createMergeAndDoNotRetrieveRequest(tempData, poster, null);
              break;
            }
            logger.writeToErrorFile(9, "Information", className, "1265 decompressing of data received has failed ");
            return;
          }

          // a place logger asks for our priority attribute
          case 1300:
          {
            // Replies with data type 1305 carrying the ten-digit key text and the attribute text
            // this watcher publishes, built as in entered(). Example:
            // 1616142701,PL_PLOGGER01_2_srvA_12345.
            logger.writeToDebugFile(5, "Debug    ", className, "request 1300 from sender : " + userName);
            new STExtendedAttribute(ATTRIBUTEKEY, getServerLoginName());
            // build placeloggername that will be used
            String placeUserName = m_placeLoggerPrefix + "_" + getServerLoginName();
            char[] digits = getServerLoginName().toCharArray();
            int holderOfDigits = -1;
            StringBuffer onlyDigits = new StringBuffer();
            for (int i = 0; i < digits.length; i++)
            {
              holderOfDigits = Character.getNumericValue(digits[i]);
              if (holderOfDigits < 0)
              {
                logger.writeToDebugFile(5, "Debug    ", className, "not good:      " + digits[i]);
              }
              else
              {
                onlyDigits.append(holderOfDigits);
              }
            }
            // the last ten digits make the attribute key
            String keyString = onlyDigits.substring(onlyDigits.length() - 10);
            int mainAttributeKey = Long.valueOf(keyString).intValue();
            logger.writeToDebugFile(5, "Debug    ", className, "converted to int : " + mainAttributeKey);
            StringBuffer buffer = new StringBuffer();
            buffer.append(keyString);
            buffer.append(",");
            buffer.append(placeUserName);
            buffer.append("_");
            buffer.append(getServerLoggingPriority());
            buffer.append("_");
            buffer.append(getServerName());
            buffer.append("_");
            buffer.append((new Long((new Date()).getTime())).toString());
            poster.sendData(1305, buffer.toString().getBytes());
            break;
          }

          // a place logger sent its priority attribute
          case 1305:
          {
            // Splits the reply at the first comma into key and attribute text, parses the text
            // into login, priority, server and time, and updates the known priority record for
            // that login.
            String receivedData = new String(event.getData());
            logger.writeToDebugFile(5, "Debug    ", className, "received 1305 " + receivedData + " from sender : " + userName);
            int offset = receivedData.indexOf(',');
            if (offset == -1)
            {
              logger.writeToErrorFile(9, "Debug    ", className, "received 1305 but problem parsing" + receivedData + " from sender : " + userName);
              return;
            }
            String attributeText = receivedData.substring(offset + 1);
            String[] attributeTokens = new String[5];
            // token positions filled by parseAttribute
            int loginNameIndex = 0;
            int priorityIndex = 1;
            int serverNameIndex = 2;
            int timestampIndex = 3;
            int keyIndex = 4;
            // A key that is not a number throws from Long.valueOf here, outside the inner try, and
            // is caught by dataReceived.
            if (parseAttributeFromDataChannel(Long.valueOf(receivedData.substring(0, offset)).intValue(), attributeText, attributeTokens))
            {
              int serverPriority;
              int attribute;
              long attributeTimeStamp;
              try
              {
                serverPriority = Integer.valueOf(attributeTokens[priorityIndex]);
                attribute = Integer.valueOf(attributeTokens[keyIndex]);
                attributeTimeStamp = Long.valueOf(attributeTokens[timestampIndex]);
              }
              catch (Exception err)
              {
                logger.writeToExceptionFile(err, 6, "Exception", className, "received 1305 exception thrown during conversion : " + receivedData);
                return;
              }
              // A first record for the login is created from the tokens, and its attribute count
              // set to one.
              if (m_knownServerLoggingPriorities.containsKey(attributeTokens[loginNameIndex]) == false)
              {
                logger.writeToDebugFile(6, "Debug    ", className, "create new priority record : " + serverPriority + " " + attributeTokens[loginNameIndex] + " " + attributeTokens[serverNameIndex]);
                ITPriorityInformation tempPriority = new ITPriorityInformation(attributeTokens[serverNameIndex], attributeTokens[loginNameIndex], serverPriority, attribute);
                tempPriority.setAttributeCreatedTime(attributeTimeStamp);
                m_knownServerLoggingPriorities.put(attributeTokens[loginNameIndex], tempPriority);
                // update the fact attribute count exists
                if (tempPriority.getAttributeCount() == 0)
                {
                  tempPriority.incrementAttributeCount();
                }
              }
              else
              {
                logger.writeToDebugFile(6, "Debug    ", className, "priority record already exists, updating : " + serverPriority + " " + attributeTokens[loginNameIndex] + " " + attributeTokens[serverNameIndex]);
                ITPriorityInformation tempPriority = (ITPriorityInformation) m_knownServerLoggingPriorities.get(attributeTokens[loginNameIndex]);
                tempPriority.setServerName(attributeTokens[serverNameIndex]);
                if (tempPriority.getAttributeCount() == 0)
                {
                  tempPriority.incrementAttributeCount();
                }
                // A record created on arrival has time -1 and adopts the reply. Otherwise the
                // newer time wins: an older stored attribute is removed from the place and
                // replaced, and an older or equal reply has its own key removed. Example: stored
                // 100, received 200 replaces; stored 200, received 100 removes the reply's key.
                if (tempPriority.getAttributeCreatedTime() == -1)
                {
                  tempPriority.setAttributeCreatedTime(attributeTimeStamp);
                  tempPriority.setAttributeKey(attribute);
                  tempPriority.setPriorityValue(serverPriority);
                }
                else
                {
                  if (tempPriority.getAttributeCount() == 0)
                  {
                    tempPriority.incrementAttributeCount();
                  }
                  if (tempPriority.getAttributeCreatedTime() < attributeTimeStamp)
                  {
                    logger.writeToDebugFile(6, "Debug    ", className, "priority record is old, need to replace and delete out of date attribute: " + tempPriority.getAttributeCreatedTime() + " " + tempPriority.getPriorityValue() + " " + tempPriority.getLoginName() + " " + tempPriority.getServerName());
                    m_place.removeAttribute(tempPriority.getAttributeKey());
                    tempPriority.setServerName(attributeTokens[serverNameIndex]);
                    tempPriority.setAttributeCreatedTime(attributeTimeStamp);
                    tempPriority.setAttributeKey(attribute);
                    tempPriority.setPriorityValue(serverPriority);
                    logger.writeToDebugFile(6, "Debug    ", className, "priority record is updated : " + tempPriority.getAttributeCreatedTime() + " " + tempPriority.getPriorityValue() + " " + tempPriority.getLoginName() + " " + tempPriority.getServerName());
                  }
                  else
                  {
                    logger.writeToDebugFile(6, "Debug    ", className, "attribute is old, : " + attributeTokens[timestampIndex] + " " + serverPriority + " " + attributeTokens[loginNameIndex] + " " + attributeTokens[serverNameIndex]);
                    // remove from place and do not replace in priority
                    m_place.removeAttribute(attribute);
                  }
                }
                m_knownServerLoggingPriorities.put(attributeTokens[loginNameIndex], tempPriority);
              }
              UserInPlace[] placeLoggers = null;
              synchronized (placeLoggersInPlace)
              {
                Object obj[] = placeLoggersInPlace.values().toArray();
                placeLoggers = new UserInPlace[obj.length];
                for (int j = 0; j < obj.length; ++j)
                {
                  placeLoggers[j] = (UserInPlace) obj[j];
                }
              }
            }
            break;
          }

          default:
          {
            logger.writeToErrorFile(9, "Debug    ", className, "ITPlaceWatcher.dataReceived datatype is not known: " + event.getDataType());
            break;
          }
        } // end of dispatch switch block
      }

    }
    else
    {
      logger.writeToDebugFile(5, "Debug    ", className, "ITPlaceWatcher.dataReceived user was not in place so don't send data");
    }

    logger.writeToDebugFile(5, "Debug    ", className, "Exiting  dataReceived");
    logger.writeToDebugFile(5, "Debug    ", className, "ITPlaceWatcher.dataReceived exiting dataReceived");

  }

  /**
   * pass an archive on to all place loggers except ourselves and the sender
   */
  public void sendToAlmostEveryPlaceLogger(String anotherPlaceLoggerPlaceUserName, boolean compressed, byte[] returnedBuffer)
  {
    // Relays bytes unchanged to each known place logger except the sender and this watcher; the
    // compressed flag only picks type 1265 over 1260, so nothing is re-encoded.
    for (Enumeration e = placeLoggersInPlace.elements(); e.hasMoreElements();)
    {
      UserInPlace tempPlaceLogger = (UserInPlace) e.nextElement();
      String tempPlaceLoggerName = tempPlaceLogger.getName();

      if (tempPlaceLoggerName.compareTo(anotherPlaceLoggerPlaceUserName) == 0 || tempPlaceLoggerName.compareTo(m_myself.getName()) == 0)
      {
        continue;
      }

      if (compressed == false)
      {
        tempPlaceLogger.sendData(1260, returnedBuffer);
      }
      else
      {
        tempPlaceLogger.sendData(1265, returnedBuffer);
      }
    }

  }

  /**
   * returns true if the user is one of the known place loggers
   */
  public boolean verifyNotPlaceLogger(String userName)
  {
    // getLastVistors uses a false result here to keep a name as a visitor.
    UserInPlace tempUser = null;

    for (Enumeration e = placeLoggersInPlace.elements(); e.hasMoreElements();)
    {
      tempUser = (UserInPlace) e.nextElement();
      if (tempUser.getName().compareTo(userName) == 0)
      {
        return true;
      }
    }

    return false;
  }

  /**
   * returns true if the chat text was posted by the poster in the given transactions
   */
  public boolean determineIfNeedToLogChat(String chatText, String posterName, Hashtable enteredDataHashTable)
  {
    // True only when the table maps this exact text to this exact poster; the 1105 handler then
    // marks the entry as not to be logged.
    String archivePoster = (String) enteredDataHashTable.get(chatText);

    if (archivePoster != null)
    {
      if (archivePoster.compareTo(posterName) == 0)
      {
        return true;
      }
    }

    return false;

  }

  public void displayMemoryCache(String methodName)
  {
    // Logs server, problem type, text and date of every history cache entry at debug level 4.
    logger.writeToDebugFile(4, "Debug    ", className, "********************************************************************************");
    logger.writeToDebugFile(4, "Debug    ", className, "Entrying  displayMemoryCache");
    logger.writeToDebugFile(4, "Debug    ", className, "displayMemoryCache() : " + methodName);

    ITCacheArrayEntry cacheEntry;

    for (int i = 0; i < m_cachedHistoryVector.m_nSize; i++)
    {
      cacheEntry = (ITCacheArrayEntry) m_cachedHistoryVector.GetAt(i);
      logger.writeToDebugFile(4, "Debug    ", className, "ITPlaceWatcher chat entry  : " + cacheEntry.getServerName() + " " + cacheEntry.getProblemType() + " " + cacheEntry.getChatText() + " " + cacheEntry.getCreatedDate());
    }

    logger.writeToDebugFile(4, "Debug    ", className, "Exiting displayMemoryCache");
    logger.writeToDebugFile(4, "Debug    ", className, "********************************************************************************");
  }

  /**
   * collect the last distinct visitors from the cached history
   */
  public int getLastVistors(int maxVisitors, Hashtable visitors)
  {
    // Walks the history cache from its end toward index 0 and keeps up to maxVisitors distinct
    // posters, skipping place loggers and entered-place lines, keyed by cache index. It returns
    // the cache size, which callers store as indexOfUsersInPlace. Example: with 5 stored, the
    // sixth distinct name returns at once.
    int countOfCachedEntries = m_cachedHistoryVector.m_nSize;
    
    ITCacheArrayEntry cacheEntry = null;

    String userName;
    Hashtable seenUsers = new Hashtable();

    int lastvisitorsLimit = 1;

    if (m_cachedHistoryVector.GetDataPtr() != null)
    {
      for (int i = countOfCachedEntries; i >= 0; i--)
      {
        try
        {
          cacheEntry = (ITCacheArrayEntry) m_cachedHistoryVector.GetAt(i);
          if (cacheEntry != null)
          {
            userName = cacheEntry.getUserName();

            // skip place loggers, "entered place" messages and users already added
            if (userName != null && verifyNotPlaceLogger(userName) == false
                    && cacheEntry.getChatText().toString().startsWith("=== Entered Place ===") == false
                    && seenUsers.containsKey(userName) == false)
            {
              seenUsers.put(userName, userName);

              if (lastvisitorsLimit > maxVisitors)
              {
                // already have enough
                return countOfCachedEntries;
              }

              // Keys are cache positions, so the stored keys can have gaps, and the 220 handler
              // ends a round at each gap.
              visitors.put(Integer.valueOf(i), new ITEnteredPersonInformation(userName, cacheEntry.getUserId(), true));
              lastvisitorsLimit++;
            }
          }
        }
        catch (Exception e)
        {
          logger.writeToExceptionFile(e, 10, "Exception", className, "Exception thrown " + e.getMessage());
        }
      }
    }

    return countOfCachedEntries;

  }

  /*
   * merge archived data with the in memory data and retrieve it.
   */
  public void createMergeRetrieveRequest(String archiveData, PlaceMember poster, String placeName)
  {

    // Each of the three wrappers here only fixes the request type handed to retrieveRequest.
    logger.writeToDebugFile(6, "Debug    ", className, "Entering  createMergeRetrieveRequest)");

    retrieveRequest("RETRIEVE_MERGELOGGEDHISTORY_CACHED", archiveData, poster, placeName);

  }

  /*
   * retrieve the logged history only.
   */
  public void createHistoryRetrieveRequest(String archiveData, PlaceMember poster, String placeName)
  {
    // Used by the 1105 and 1110 handlers to ask for logged history of a named place.
    logger.writeToDebugFile(6, "Debug    ", className, "Entering  createHistoryRetrieveRequest)");

    retrieveRequest("RETRIEVE_LOGGEDHISTORY_CACHED", archiveData, poster, placeName);

  }

  /*
   * merge archived data without retrieving it.
   */
  public void createMergeAndDoNotRetrieveRequest(String archiveData, PlaceMember poster, String placeName)
  {
    // Used by the 1250 to 1265 handlers for relayed archives.
    logger.writeToDebugFile(6, "Debug    ", className, "Entering  createMergeAndDoNotRetrieveRequest)");

    retrieveRequest("RETRIEVE_MERGEONLYLOGGEDHISTORY_CACHED", archiveData, poster, placeName);
  }

  public void retrieveRequest(String requestType, String archiveData, PlaceMember poster, String placeNameDisplayName)
  {

    // Uses the first managed place whose UNID equals the given name, or simply the first when the
    // name is null, and returns after it; with no match nothing is queued. The request is sent
    // only if a watcher of that place is in a usable status.
    ITPlaceWatcher tempPlaceWatcher = null;
    ITPlaceInfo tempPlaceInfo = null;

    int hoursCacheToReturn = -1;

    for (int i = 0; i < m_managedPlaces.size(); i++)
    {
      tempPlaceInfo = (ITPlaceInfo) m_managedPlaces.get(i);
      logger.writeToDebugFile(0, "Debug    ", className, "place display name  : " + tempPlaceInfo.getPlaceDisplayName());
      logger.writeToDebugFile(0, "Debug    ", className, "place id : " + tempPlaceInfo.getPlaceUNID());

      // without a place name the first managed place is used
      if ((placeNameDisplayName != null) && (tempPlaceInfo.getPlaceUNID().compareTo(placeNameDisplayName) != 0))
      {
        continue;
      }

      hoursCacheToReturn = tempPlaceInfo.getHoursCacheToReturn();

      // A zero or negative setting falls back to 72 hours.
      if (hoursCacheToReturn <= 0)
      {
        hoursCacheToReturn = 72;
      }

      logger.writeToDebugFile(0, "Debug    ", className, "create ITRetrieveRequest object");

      UserInPlace[] forwardToUsers = null;

      // Only with a named place are other place loggers added as forward targets; the array keeps
      // the full table size, so when this watcher's own login is skipped the last slot stays null.
      if (placeNameDisplayName != null)
      {
        synchronized (placeLoggersInPlace)
        {
          Object obj[] = placeLoggersInPlace.values().toArray();

          forwardToUsers = new UserInPlace[obj.length];

          int count = 0;
          for (int j = 0; j < obj.length; ++j)
          {
            if (((UserInPlace) obj[j]).getName().compareTo(m_serverLoginName) != 0)
            {
              // avoid forwarding to ourselves.
              forwardToUsers[count++] = (UserInPlace) obj[j];
            }
          }
        }
      }

      displayMemoryCache("retrieveRequest with request type : " + requestType + " from sender [" + ((UserInPlace) poster).getName() + "] in place [" + ((UserInPlace) poster).getPlace().getName() + "] for [" + m_placeName + "] plus archive data [" + archiveData + "]");

      ITRetrieveRequest retrieveRequest = new ITRetrieveRequest(requestType, (UserInPlace) poster, m_cachedHistoryVector, hoursCacheToReturn, m_serverInterfacePlace, archiveData, forwardToUsers, null, transactionsGroup, logger);

      // Every request built here is marked for compression.
      retrieveRequest.setArchiveToBeCompressed(true);

      // look thru all of places to get the place watcher of the place (this place when no name is given)
      for (int j = 0; j < m_refWatchedPlaces.size(); j++)
      {
        tempPlaceWatcher = (ITPlaceWatcher) m_refWatchedPlaces.get(j);

        // Watchers with monitor flag 999 are never chosen for a retrieval.
        if (tempPlaceWatcher.getWhoWillMonitorFlag() == 999)
        {
          tempPlaceWatcher = null;
          continue;
        }

        // Without a place name, the watcher of this watcher's own place is chosen.
        if (tempPlaceWatcher.m_placeName.compareTo(placeNameDisplayName != null ? placeNameDisplayName : m_placeName) != 0)
        {
          tempPlaceWatcher = null;
          continue;
        }

        if (tempPlaceWatcher.m_placeStatus == null)
        {
          logger.writeToDebugFile(0, "Debug    ", className, "\t SydaVexMonitor Place has null status " + tempPlaceWatcher.m_placeName);

          logger.writeToDebugFile(0, "Debug    ", className, "\t SydaVexMonitor try to enter and create place " + tempPlaceWatcher.m_placeName);

          tempPlaceWatcher.getPlaceServiceReference();
          tempPlaceWatcher.enterPlace();
          tempPlaceWatcher = null;
          break;
        }

        // if places has failed at entering place
        if ((tempPlaceWatcher.m_placeStatus.compareTo("ENTERPLACEFAILED") == 0) || (tempPlaceWatcher.m_placeStatus.compareTo("LEFTPLACE") == 0))
        {
          // try entering the place again by re-sending this request to the thread.
          String enterRequestType = "ENTERPLACE";

          logger.writeToDebugFile(0, "Debug    ", className, "RequestType:" + enterRequestType + " " + tempPlaceWatcher.m_placeName);

          if (determineIfAlreadyInArchiveRequestQueue(tempPlaceWatcher.m_archiveRequestQueue, tempPlaceWatcher.m_placeName) == false)
          {

            ITArchiveRequest archiveRequest = new ITArchiveRequest(enterRequestType, tempPlaceWatcher.m_placeName, tempPlaceWatcher.m_placeName, tempPlaceWatcher.m_placeType, tempPlaceWatcher.m_placeMonitorType, tempPlaceWatcher.m_archiveRequestQueue, null, null, null, 0, logger);

            // push the request onto the archive queue.
            tempPlaceWatcher.m_archiveRequestQueue.push(archiveRequest);
            // notify pool manager that work is waiting.
            m_manageThreadPoolQueue.push("ARCHIVE");
            tempPlaceWatcher = null;
            break;
          }
          else
          {
            logger.writeToDebugFile(0, "Debug    ", className, "already in queue, RequestType:" + enterRequestType + " " + tempPlaceWatcher.m_placeName);
          }
          // If a re-entry is already queued, the search moves on; a later watcher with the same
          // name may still be used.
          continue;
        }

        // we found a place
        break;
      }

      // if the place is not being monitored then do not do any actions for retrieval on this place.
      if (tempPlaceWatcher != null)
      {
        // The inline monitor handles the request in this thread; otherwise it goes to the retrieve
        // queue with a RETRIEVE wake-up.
        if (m_myRetrieveMonitor != null)
        {                                       
          logger.writeToDebugFile(9, "Debug    ", className, "Using InLineRetrieveMonitor class for archive retrieval");
          m_myRetrieveMonitor.processRequest(retrieveRequest);                  
          return;
        }
        logger.writeToDebugFile(0, "Debug    ", className, "push onto retrieve request queue");
        m_retrieveRequestQueue.push(retrieveRequest);
        // notify pool manager that work is waiting.
        m_manageThreadPoolQueue.push("RETRIEVE");    
      }

      return;
    }
  }

  public String[] parseTaskIdentifier(String parseString)
  {

    // Reads up to m_loopLimit + 1 identifiers from the identifiers elements inside
    // taskIdentifiers; unused slots stay null. Example: the buffer from buildTaskIdentifierBuffer
    // with watcherB_7 gives [watcherB_7, null, null].
    String parsedString = null;
    ITArchiveChatDataRoutinues tempArchiveChatDataRoutinues = new ITArchiveChatDataRoutinues(parseString);
    // lets start to parse
    parsedString = tempArchiveChatDataRoutinues.getStrBetweenTags("<taskIdentifiers>", "</taskIdentifiers>");

    tempArchiveChatDataRoutinues = new ITArchiveChatDataRoutinues(parsedString);

    String taskIdentifierToken;
    String[] taskIdentifiers = new String[m_loopLimit + 1];
    int count = 0;
    boolean finishParsing = false;
    // we will continue until we find no more identifiers, or the array is full.
    while (finishParsing == false)
    {
      taskIdentifierToken = tempArchiveChatDataRoutinues.getNxtStrBetweenTags("<identifiers>", "</identifiers>");

      if (taskIdentifierToken == null)
      {
        finishParsing = true;
        continue;
      }

      taskIdentifiers[count++] = new String(taskIdentifierToken);

      // Stops once the array is full, so further identifiers in the message are ignored.
      if (count > m_loopLimit)
      {
        finishParsing = true;
        continue;
      }

      taskIdentifierToken = null;

    }

    return taskIdentifiers;
  }

  public void testParsing(StringBuffer strBuffer)
  {
    // Walks each chatrec inside the spaced archive wrapper and reads its username and imtext in
    // turn, keeping nothing; it returns when no further record is found.
    ITArchiveChatDataRoutinues tempArchiveChatDataRoutinues = new ITArchiveChatDataRoutinues(strBuffer);

    // this should get everything between the tags
    String returnedString = tempArchiveChatDataRoutinues.getStrBetweenTags("< archive>", "< /archive>");
    if (returnedString == null)
    {
      return;
    }

    String tempToken = null;
    boolean resumeParsing = true;
    boolean canParse = true;
    String tempXMLToken = "txt";
    // lets try re-parsing now.
    tempArchiveChatDataRoutinues = new ITArchiveChatDataRoutinues(returnedString);

    while (resumeParsing == true)
    {
      // get tokens
      if ((tempXMLToken = tempArchiveChatDataRoutinues.getNxtStrBetweenTags("<chatrec>", "</chatrec>")) == null)
      {
        // we are finished parsing.
        return;
      }

      // only if we find chat record should we continue parsing.
      ITArchiveChatDataRoutinues tempArchiveChatDataRoutinues2 = new ITArchiveChatDataRoutinues(tempXMLToken);

      while (canParse == true)
      {
        tempToken = tempArchiveChatDataRoutinues2.getNxtStrBetweenTags("<username>", "</username>");
        if (tempToken == null)
        {
          canParse = false;
          break;
        }

        tempToken = tempArchiveChatDataRoutinues2.getNxtStrBetweenTags("<imtext>", "</imtext>");
        if (tempToken == null)
        {
          canParse = false;
          break;
        }

        // we are finished parsing for this chat record
        canParse = false;
        break;
      }

      // lets continue back to the top of the loop
      canParse = true;

    }

    return;
  }

  public void addAllowedUsersFailed(SectionEvent event)
  {

  }

  public void removeAllowedUsersFailed(SectionEvent event)
  {

  }

  public void removeAttributeFailed(PlaceMemberEvent event)
  {

  }

  /**
   * parse a place logger attribute of the form prefix_loginname_priority_servername_time
   * into the login name, priority, server name and time tokens.
   */
  public boolean parseAttribute(String notesStoredAttribute, String[] tokenArray)
  {
    // Splits prefix_login_priority_server_time into tokens 0 to 3. Example with prefix PL:
    // PL_watcher1_2_srvA_12345 gives watcher1, 2, srvA and 12345. Each earlier token ends at the
    // next '_', so the time token gets everything after the third; text without the prefix_ start
    // returns false.
    boolean returnStatus = false;
    String placeAttributeParseString = null;

    // tokenArray needs at least four slots; the 1305 handler passes five, the fifth holding the
    // key.
    if (notesStoredAttribute == null || m_placeLoggerPrefix == null || tokenArray == null || tokenArray.length < 4)
    {
      // minimum amount of information must exist.
      return false;
    }
    // lets get the name of the place user
    if (notesStoredAttribute.startsWith(m_placeLoggerPrefix + "_") == true)
    {
      try
      {
        placeAttributeParseString = notesStoredAttribute.substring((m_placeLoggerPrefix + "_").length());
      }
      catch (Exception e1)
      {
        logger.writeToErrorFile(9, "Debug    ", className, "parseAttribute: failed to parse attribute: [" + notesStoredAttribute + "]");
        return returnStatus;
      }

      final int LOGINNAME = 0;
      final int PRIORITY = 1;
      final int SERVERNAME_INDEX = 2;
      final int TIMESTAMP = 3;

      int placeLoginNameParseStringIndex = placeAttributeParseString.indexOf('_');
      if (placeLoginNameParseStringIndex == -1)
      {
        logger.writeToErrorFile(9, "Debug    ", className, "login name not found: " + placeAttributeParseString);
        return returnStatus;
      }

      try
      {
        tokenArray[LOGINNAME] = placeAttributeParseString.substring(0, placeLoginNameParseStringIndex);
        String priorityParseString = placeAttributeParseString.substring(placeLoginNameParseStringIndex + 1);
        int placePriorityParseStringIndex = priorityParseString.indexOf('_');
        if (placePriorityParseStringIndex == -1)
        {
          logger.writeToDebugFile(0, "Debug    ", className, "priority attribute not found: " + priorityParseString);
          return returnStatus;
        }

        tokenArray[PRIORITY] = priorityParseString.substring(0, placePriorityParseStringIndex);

        String serverParseString = priorityParseString.substring(placePriorityParseStringIndex + 1);
        int placeServerParseStringIndex = serverParseString.indexOf('_');
        if (placeServerParseStringIndex == -1)
        {
          logger.writeToDebugFile(0, "Debug    ", className, "priority attribute not found: " + priorityParseString);
          return returnStatus;
        }

        tokenArray[SERVERNAME_INDEX] = serverParseString.substring(0, placeServerParseStringIndex);
        tokenArray[TIMESTAMP] = serverParseString.substring(placeServerParseStringIndex + 1);
        returnStatus = true;
      }
      catch (Exception e)
      {
        logger.writeToExceptionFile(e, 10, "Exception", className, "attribute is: " + notesStoredAttribute);
        return returnStatus;
      }

    }

    if (returnStatus == false)
    {
      logger.writeToDebugFile(0, "Information", className, "attribute is: " + notesStoredAttribute);
    }

    return returnStatus;

  }

  public boolean parseAttributeFromEvent(PlaceMemberEvent event, String[] tokenArray)
  {
    boolean returnStatus = false;
    // Writes the event attribute's numeric key into slot 4, then parses its text; a shorter array
    // makes that write throw, which is caught, and false is returned.
    final int KEY = 4;
    int attributeKey = -1;

    try
    {
      STExtendedAttribute tempAttr = event.getAttribute();
      if (tempAttr == null)
      {
        return returnStatus;
      }

      String attributeText = tempAttr.getString();
      logger.writeToDebugFile(0, "Information", className, " step 3 ");
      attributeKey = tempAttr.getKey();
      tokenArray[KEY] = String.valueOf(attributeKey);
      logger.writeToDebugFile(0, "Information", className, " step 4 ");
      returnStatus = parseAttribute(attributeText, tokenArray);
      if (returnStatus == false)
      {
        logger.writeToDebugFile(0, "Information", className, " step 5 ");
        logger.writeToDebugFile(0, "Information", className, " numeric key: " + attributeKey + "attribute is: " + attributeText);
      }

    }
    catch (Exception e)
    {
      logger.writeToExceptionFile(e, 10, "Exception", className, " parseAttributeFromEvent exception getting attribute key" + e.toString());
    }

    return returnStatus;
  }

  public boolean parseAttributeFromDataChannel(int attributeKey, String attributeText, String[] tokenArray)
  {

    // Same as parseAttributeFromEvent, with key and text taken from a 1305 message.
    boolean returnStatus = false;
    final int KEY = 4;

    try
    {
      tokenArray[KEY] = String.valueOf(attributeKey);
      logger.writeToDebugFile(0, "Information", className, " step 4 ");
      returnStatus = parseAttribute(attributeText, tokenArray);
      if (returnStatus == false)
      {
        logger.writeToDebugFile(0, "Information", className, " step 5 ");
        logger.writeToDebugFile(0, "Information", className, " numeric key: " + attributeKey + "attribute is: " + attributeText);
      }

    }
    catch (Exception e)
    {
      logger.writeToDebugFile(0, "Exception", className, " parseAttributeFromEvent exception getting attribute key" + e.toString());
    }

    return returnStatus;
  }

  public void rollupCurrentCachedTransactions(StringBuffer manualStringArchiveData)
  {
    // Appends a spaced archive block with a chattxt and postername pair for each held entry in
    // groups 0 through the first group of the current place logger; tempcount starts at 0, so
    // group 0 is included even with no match.
    int tempcount = 0;

    manualStringArchiveData.append("< archive>");
    synchronized (transactionsGroup)
    {

      displayTransactionGroups("rollupCurrentCachedTransactions before");

      logger.writeToDebugFile(0, "Debug    ", className, "transactionsGroup size in rollupCurrentCachedTransactions : " + transactionsGroup.m_nSize);

      for (int i = 0; i < transactionsGroup.m_nSize; i++)
      {
        logger.writeToDebugFile(0, "Debug    ", className, "transactionsGroup name  : " + ((ITStoreChatTransactions) transactionsGroup.GetAt(i)).m_currentPlaceLoggerName);
        try
        {
          if (((ITStoreChatTransactions) transactionsGroup.GetAt(i)).m_currentPlaceLoggerName.compareTo(m_currentPlaceLoggerName) == 0)
          {
            tempcount = i;
            break;
          }
        }
        catch (Exception e)
        {
          logger.writeToExceptionFile(e, 10, "Exception", className, "Exception thrown in rollupCurrentCachedTransactions 1" + e.getMessage());
        }
      }

      // only inspect up to and including the current place logger group.
      ManageCacheArray tempTransactionArray;

      for (int i = 0; i <= tempcount; i++)
      {
        try
        {
          tempTransactionArray = ((ITStoreChatTransactions) transactionsGroup.GetAt(i)).m_chatTransactions;
        }
        catch (Exception e)
        {
          logger.writeToExceptionFile(e, 6, "Exception", className, "Exception thrown in rollupCurrentCachedTransactions 2" + e.getMessage());
          continue;
        }
        logger.writeToDebugFile(6, "Debug    ", className, "transactions size in rollupCurrentCachedTransactions: " + tempTransactionArray.m_nSize);
        for (int j = 0; j < tempTransactionArray.m_nSize; j++)
        {
          ITChatEntry tempChatEntry = (ITChatEntry) tempTransactionArray.GetAt(j);
          manualStringArchiveData.append("<chattxt>");
          manualStringArchiveData.append(tempChatEntry.getChatText());
          manualStringArchiveData.append("</chattxt>");
          manualStringArchiveData.append("<postername>");
          manualStringArchiveData.append(tempChatEntry.getUserName());
          manualStringArchiveData.append("</postername>");
        }
      }
    }
    manualStringArchiveData.append("< /archive>");

  }

  public void buildTaskIdentifierBuffer(StringBuffer buf, String id)
  {
    // add task identifier to the buffer
    buf.append("<taskIdentifiers>");
    // Wraps a single identifier in the form that parseTaskIdentifier and the 1103 handler read
    // back.
    buf.append("<identifiers>");
    buf.append(id);
    buf.append("</identifiers>");
    buf.append("</taskIdentifiers>");
  }

  public void forceSelfToBeCurrentPlaceLogger()
  {

    // Does nothing until a place is held. It looks up this watcher's own priority record, moves
    // the current logger server and priority into the previous fields, takes its own values as
    // current, sets the role flag and queues a STARTPLACELOGGING marker.
    logger.writeToDebugFile(0, "Error      ", className, " forceSelfToBeCurrentPlaceLogger - was " + m_previousPlaceLoggerName);

    if (m_place != null)
    {

      // Without an own priority record, the current server and priority keep their values.
      String tempLoggerServer = m_currentLoggerServer;
      int tempLoggerPriority = m_currentLoggerPriority;

      // get our own known priority
      synchronized (m_knownServerLoggingPriorities)
      {

        Enumeration e = m_knownServerLoggingPriorities.elements();

        while (e.hasMoreElements())
        {

          ITPriorityInformation tempPlacePriority = (ITPriorityInformation) e.nextElement();
          if (tempPlacePriority.getLoginName().compareTo(m_myself.getName()) == 0)
          {
            tempLoggerServer = tempPlacePriority.getServerName();
            tempLoggerPriority = tempPlacePriority.getPriorityValue();
          }

        }
      }

      logger.writeToDebugFile(0, "Information", className, " am I Place Logger before - " + m_previousPlaceLoggerName + " " + m_currentPlaceLoggerName + " " + m_previousLoggerServer + " " + m_currentLoggerServer + " " + m_previousLoggerPriority + " " + m_currentLoggerPriority + " ");

      // assign current to previous logger
      m_previousPlaceLoggerName = m_currentPlaceLoggerName;
      m_previousLoggerServer = m_currentLoggerServer;
      m_currentLoggerServer = tempLoggerServer;
      m_previousLoggerPriority = m_currentLoggerPriority;
      m_currentLoggerPriority = tempLoggerPriority;

      logger.writeToDebugFile(0, "Information", className, " am I Place Logger after - " + m_previousPlaceLoggerName + " " + m_currentPlaceLoggerName + " " + m_previousLoggerServer + " " + m_currentLoggerServer + " " + m_previousLoggerPriority + " " + m_currentLoggerPriority + " ");

      // I am now a place logger
      m_iAmPlaceLogger = "TRUE";

      // The marker uses the id of the current logger's entry in placeLoggersInPlace; the current
      // logger name itself is not changed here.
      placeLoggerInPlace = (UserInPlace) placeLoggersInPlace.get(m_currentPlaceLoggerName);

      // write a start of place logging marker
      ITChatEntry chatData2 = new ITChatEntry(m_appParameters.getShortPlaceWatcherName(), placeLoggerInPlace.getId().getId(), "STARTPLACELOGGING", m_placeName, m_appParameters.getNotesServerName(), "", (new Date()).getTime(), 1, 0, -1, m_currentPlaceLoggerName, logger);

      // The marker has archive value 1 and goes as WRITEMARKERTODATABASE rather than as a chat
      // line.
      ITDatabaseRequest databaseRequest2 = new ITDatabaseRequest("WRITEMARKERTODATABASE", -1, chatData2, m_cachedHistoryVector, logger);

      m_databaseRequestQueue.push(databaseRequest2);

    }
  }

  public void retrieveCacheAndForward(String type, UserInPlace poster, UserInPlace[] forwardToUsers, String archiveData)
  {
    // Builds a compressed RETRIEVE_LOGGEDHISTORY_CACHED request for 72 hours naming the given
    // poster and forward list, with archiveData in its own slot, then queues it on the retrieve
    // queue of this place's watcher; the inline monitor is not used.
    displayMemoryCache(type + "- RETRIEVE_LOGGEDHISTORY_CACHED");
    int hoursCacheToReturn = 72;
    // send back cached data      
    ITRetrieveRequest retrieveRequest = new ITRetrieveRequest("RETRIEVE_LOGGEDHISTORY_CACHED", poster, m_cachedHistoryVector, hoursCacheToReturn, m_serverInterfacePlace, null, forwardToUsers, archiveData, transactionsGroup, logger);

    retrieveRequest.setArchiveToBeCompressed(true);
    ITPlaceWatcher tempPlaceWatcher = null;

    for (int i = 0; i < m_refWatchedPlaces.size(); i++)
    {
      tempPlaceWatcher = (ITPlaceWatcher) m_refWatchedPlaces.get(i);

      // skip over the place manager monitor places
      if (tempPlaceWatcher.getWhoWillMonitorFlag() == 999)
      {
        // The watcher search matches retrieveRequest: monitor watchers and other places are
        // skipped, and a null or failed status starts a re-entry instead.
        tempPlaceWatcher = null;
        continue;
      }

      if (tempPlaceWatcher.m_placeName.compareTo(m_placeName) != 0)
      {
        tempPlaceWatcher = null;
        continue;
      }

      if (tempPlaceWatcher.m_placeStatus == null)
      {
        logger.writeToDebugFile(0, "Debug    ", className, "\t SydaVexMonitor Place has null status " + tempPlaceWatcher.m_placeName);
        logger.writeToDebugFile(0, "Debug    ", className, "\t SydaVexMonitor try to enter and create place " + tempPlaceWatcher.m_placeName);
        tempPlaceWatcher.getPlaceServiceReference();
        tempPlaceWatcher.enterPlace();
        tempPlaceWatcher = null;
        break;
      }

      // if places has failed at entering place
      if ((tempPlaceWatcher.m_placeStatus.compareTo("ENTERPLACEFAILED") == 0) || (tempPlaceWatcher.m_placeStatus.compareTo("LEFTPLACE") == 0))
      {
        // try entering the place again by re-sending this request to the thread.
        String enterRequestType = "ENTERPLACE";
        logger.writeToDebugFile(0, "Debug    ", className, "RequestType:" + enterRequestType + " " + tempPlaceWatcher.m_placeName);

        if (determineIfAlreadyInArchiveRequestQueue(tempPlaceWatcher.m_archiveRequestQueue, tempPlaceWatcher.m_placeName) == false)
        {
          ITArchiveRequest archiveRequest = new ITArchiveRequest(enterRequestType, tempPlaceWatcher.m_placeName, tempPlaceWatcher.m_placeName, tempPlaceWatcher.m_placeType, tempPlaceWatcher.m_placeMonitorType, tempPlaceWatcher.m_archiveRequestQueue, null, null, null, 0, logger);
          // push the request onto the archive queue.
          tempPlaceWatcher.m_archiveRequestQueue.push(archiveRequest);
          // notify pool manager that work is waiting.
          m_manageThreadPoolQueue.push("ARCHIVE");
          tempPlaceWatcher = null;
          break;
        }
        else
        {
          logger.writeToDebugFile(0, "Debug    ", className, "already in queue, RequestType:" + enterRequestType + " " + tempPlaceWatcher.m_placeName);
        }
        continue;
      }

      // we found a place
      break;
    }

    // if the place is not being monitored then do not do any actions for retrieval on this place.
    if (tempPlaceWatcher != null)
    {
      // The request goes to the found watcher's own retrieve queue.
      logger.writeToDebugFile(0, "Debug    ", className, "push onto retrieve request queue for place : [" + m_placeName + "] found [" + tempPlaceWatcher.getPlaceName() + "]");
      tempPlaceWatcher.m_retrieveRequestQueue.push(retrieveRequest);
      // notify pool manager that work is waiting.
      m_manageThreadPoolQueue.push("RETRIEVE");  
    }

  }

  public void attributeChanged(PlaceMemberEvent event)
  {

  }

  public void attributeRemoved(PlaceMemberEvent event)
  {

  }

  public void queryAttrContentFailed(PlaceMemberEvent event)
  {

  }

  public void changeAttributeFailed(PlaceMemberEvent event)
  {

  }

  public void changeSectionFailed(MyselfEvent event)
  {

  }

  /**
   * section changed event
   */
  public void sectionChanged(MyselfEvent event)
  {
    // Moves the section listener from the old section to the new one and empties m_users, so
    // section events keep coming from whichever section this watcher is in.
    logger.writeToDebugFile(0, "Debug    ", className, "Entry: Section changed");

    // get rid of the old list of users
    m_users.clear();

    // stop listening to the old section
    m_mySection.removeSectionListener(this);

    // change to the new section
    m_mySection = event.getSection();
    m_mySection.addSectionListener(this);

    logger.writeToDebugFile(0, "Debug    ", className, "Exiting: Section changed");

  }

  /**
   * Convert the reason codes to a hex string
   */
  public String longToHex(long reasonCode, int desiredCharLength)
  {
    // Writes the low desiredCharLength hex digits of reasonCode, most significant first,
    // zero-padded. Example: 255 with length 4 gives 00FF; -1 with length 8 gives FFFFFFFF, as the
    // mask and unsigned shift read two's complement bits.
    String stringHex = "0123456789ABCDEF";

    // default to an invalid character return length
    if (desiredCharLength < 1)
    {
      // A length below 1 returns a fixed message instead of a hex string.
      return "Failed to Convert event reason ";
    }

    char[] eventHexReason = new char[desiredCharLength];
    int i;

    for (i = desiredCharLength - 1; i >= 0; --i)
    {
      eventHexReason[i] = stringHex.charAt((int) (reasonCode & 0xf));
      reasonCode >>>= 4;
    }

    return new String(eventHexReason);
  }

  /**
   * this routine will clear the listeners if the object needs to be destroyed
   */
  public void clearListener()
  {
    // Detaches this watcher from its section, self and place, each step skipped when its reference
    // is null; it nulls the section and self references but keeps m_place.
    logger.writeToDebugFile(0, "Debug    ", className, "Entrying  cleanListener");

    if (m_mySection != null)
    {
      m_mySection.removeSectionListener(this);
      m_mySection = null;
    }

    // remove listeners
    if (m_myself != null)
    {
      m_myself.removeMyMsgListener(this);
      m_myself.removeMySectionListener(this);
      m_myself = null;
    }

    // remove the place listener
    if (m_place != null && m_placeAdapter != null)
    {
      m_place.removePlaceListener(m_placeAdapter);
    }

    logger.writeToDebugFile(0, "Debug    ", className, "Exiting  cleanListener");
  }

  /**
   * decompress an archive buffer; returns a one byte array on failure.
   */
  public byte[] decompressArchiveData(byte[] compressedData)
  {
    // Create the decompressor and give it the data to decompress
    Inflater decompressor = new Inflater();
    // Inflates a zlib buffer in 1024-byte steps; every failure returns a one-byte array, which the
    // 1205, 1255 and 1265 handlers reject.
    decompressor.setInput(compressedData);

    // Create an expandable byte array to hold the decompressed data
    ByteArrayOutputStream bos = new ByteArrayOutputStream(compressedData.length);

    // Decompress the data
    byte[] buf = new byte[1024];
    while (!decompressor.finished())
    {
      try
      {
        // A zero-byte step that needs more input or a dictionary would repeat forever on truncated
        // data, so it ends with the failure result.
        int count = decompressor.inflate(buf);
        // truncated or incomplete data can never finish
        if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary()))
        {
          decompressor.end();
          return new byte[1];
        }
        bos.write(buf, 0, count);
      }
      catch (Exception e)
      {
        decompressor.end();
        return new byte[1];
      }
    }
    // end releases the Inflater's native memory on the success path as well as on each failure
    // path.
    decompressor.end();

    try
    {
      bos.close();
    }
    catch (Exception e)
    {
      logger.writeToExceptionFile(e, 10, "Exception", className, "Exception thrown " + e.getMessage());
      return new byte[1];
    }

    // Get the decompressed data
    return bos.toByteArray();

  }

  protected void handleAsIfUserJustEntered(String userName)
  {

    // Applies arrival bookkeeping for a user known by name: a zero user count becomes one; once
    // user and attribute counts are both non-zero, the role flags reset and a group is added for
    // the current logger; with logging on, an Entered Place entry is written or held from the
    // visitor record stored under that name.
    if (validUserName(userName) != true)
    {
      return;
    }

    boolean countafterentered = false;
    ITPriorityInformation tempPriorityInformation = null;
    if (m_knownServerLoggingPriorities.containsKey(userName) == false)
    {
      tempPriorityInformation = new ITPriorityInformation(null, userName, -1, -1);
      tempPriorityInformation.incrementUserCount();
      m_knownServerLoggingPriorities.put(userName, tempPriorityInformation);
    }
    else
    {
      tempPriorityInformation = (ITPriorityInformation) m_knownServerLoggingPriorities.get(userName);
      // if the user count is zero, update the count to accurately reflect a user in place
      if (tempPriorityInformation.getUserCount() == 0)
      {
        tempPriorityInformation.incrementUserCount();
        m_knownServerLoggingPriorities.put(userName, tempPriorityInformation);
      }
    }

    if (tempPriorityInformation.getUserCount() != 0 && tempPriorityInformation.getAttributeCount() != 0)
    {
      // the user is in place and its priority attribute is known
      countafterentered = true;
    }
    else
    {
      countafterentered = false;
    }

    if (countafterentered == true)
    {

      // we are need to adjust the time to match the passed current time.
      m_waitingForTimeSync = false;

      if (m_iAmPlaceLogger.compareTo("TRUE") == 0)
      {
        m_iWasPlaceLogger = "TRUE";
      }
      else
      {
        m_iWasPlaceLogger = "FALSE";
      }
      // set to false, if there is another place logger, we want to receive any 
      // chat being cached by other placeloggers.

      if (m_serverLoggingPriority != 1)
      {
        m_iAmPlaceLogger = "FALSE";
      }

      UserInPlace[] tempPlaceLoggers = null;

      synchronized (placeLoggersInPlace)
      {
        Object obj[] = placeLoggersInPlace.values().toArray();

        tempPlaceLoggers = new UserInPlace[obj.length];

        for (int i = 0; i < obj.length; ++i)
        {
          tempPlaceLoggers[i] = (UserInPlace) obj[i];
        }
      }

      // look for the cached chat transactions of the current place logger.
      boolean foundit = false;
      int countit = -1;
      int vectorSize = transactionsGroup.m_nSize;
      for (int i = 0; i < vectorSize; i++)
      {
        try
        {
          ITStoreChatTransactions temp2 = (ITStoreChatTransactions) transactionsGroup.GetAt(i);
          if (temp2.m_currentPlaceLoggerName.compareTo(m_currentPlaceLoggerName) == 0)
          {
            countit = i;
          }
        }
        catch (Exception e)
        {
          logger.writeToExceptionFile(e, 10, "Exception", className, "Exception thrown " + e.getMessage());
        }
      }

      // A group is appended when the list is empty or the last group owned by the current logger
      // is not the final one. Example: [A, B] with current B stays; with current A it becomes [A,
      // B, A].
      if (foundit == true || vectorSize == 0 || ((countit + 1) != vectorSize))
      {
        // put the chat caching for this place logger in it's own group
        ManageCacheArray tempTransactions = new ManageCacheArray();
        transactionsGroup.AddSequential(new ITStoreChatTransactions(m_currentPlaceLoggerName, tempTransactions));
      }

    }
      
    if (m_isLoggingOn == true)
    {

      try
      {
        if (enteredUsersInPlace == null)
        {
          return;
        }

        // find an index of this place in the watched places
        int index = m_refWatchedPlaces.indexOf(this);

        // Only visitor entries stored under the user name as key are found here.
        ITEnteredPersonInformation visitor = (ITEnteredPersonInformation) enteredUsersInPlace.get(userName);
        if (visitor != null)
        {

          // this watched place class still exists, so replace this instance on the watched place vector
          if (index != -1)
          {
            m_refWatchedPlaces.setElementAt(this, index);
          }

          // used to format the chat text entry for write to database
          String displayName = visitor.getUsersDisplayName();
          String posterID = visitor.getUsersSTId();
          String chatText = "=== Entered Place ===";
          String placeName = m_placeName;

          if (displayName.equals(""))
          {
            logger.writeToErrorFile(9, "Debug    ", className, "ITPlaceWatcher.usersEntered blnak user name place is " + m_placeName);
            return;
          }

          logger.writeToDebugFile(0, "Debug    ", className, "ITPlaceWatcher.usersEntered  user name and place is " + displayName + " " + m_placeName);

          logger.writeToDebugFile(0, "Debug    ", className, "create ITChatEntry object");

          long time = (new Date()).getTime();

          ITChatEntry chatData2 = new ITChatEntry(displayName, posterID, chatText, placeName, m_serverName, m_iAmPlaceLogger, time, 0, 0, -1, m_currentPlaceLoggerName, logger);

          // the place logger writes the entry, others cache it for the current place logger
          if (m_iAmPlaceLogger == "TRUE")
          {
            // As place logger the entry is written and cached; otherwise it joins each group whose
            // owner name equals m_currentLoggerServer.
            if (chatData2.getLogArchiveData().compareTo("TRUE") == 0)
            {
              ITDatabaseRequest databaseRequest2 = new ITDatabaseRequest("WRITECHATTODATABASE", -1, chatData2, m_cachedHistoryVector, logger);

              logger.writeToDebugFile(6, "Debug    ", className, "push to database request queue");

              m_databaseRequestQueue.push(databaseRequest2);
            }
            appendToCache(displayName, posterID, chatText, placeName, m_serverName, m_iAmPlaceLogger, time, -1);
          }
          else
          {
            for (int i = 0; i < transactionsGroup.m_nSize; i++)
            {
              try
              {
                ITStoreChatTransactions temp = (ITStoreChatTransactions) transactionsGroup.GetAt(i);
                if (temp.m_currentPlaceLoggerName.compareTo(m_currentLoggerServer) == 0)
                {
                  temp.m_chatTransactions.AddSequential(chatData2);
                }
              }
              catch (Exception e)
              {
                logger.writeToExceptionFile(e, 10, "Exception", className, "Exception thrown " + e.getMessage());
              }
            }
          }
        }
        else
        {
          logger.writeToErrorFile(9, "Debug    ", className, "ITPlaceWatcher.usersEntered blnak user name place is " + m_placeName);
        }
      }
      catch (Exception e)
      {
        logger.writeToExceptionFile(e, 10, "Debug    ", className, "Error - ITPlaceWatcher.usersEntered " + e.getMessage());
      }
    }
  }

  /**
   * clean up the listeners when the object is destroyed.
   */
  @Override
  protected void finalize() throws Throwable
  {
    // clearListener runs when this watcher is finalized, and super.finalize runs even if it
    // throws.
    try
    {
      clearListener();
    }
    finally
    {
      super.finalize();
    }

  }

  public void displayTransactionGroups(String methodName)
  {

    // Logs each transaction group's owner name, size and chat texts.
    logger.writeToDebugFile(6, "Debug    ", className, "********************************************************************************");

    logger.writeToDebugFile(6, "Debug    ", className, "Entrying  displayTransactionGroups :" + methodName);

    logger.writeToDebugFile(6, "Debug    ", className, "groups transactions size  : " + transactionsGroup.m_nSize);

    for (int i = 0; i < transactionsGroup.GetSize(); i++)
    {
      ManageCacheArray tempTransactionArray;
      String placeLoggerName;
      try
      {
        placeLoggerName = ((ITStoreChatTransactions) transactionsGroup.GetAt(i)).m_currentPlaceLoggerName;
        logger.writeToDebugFile(6, "Debug    ", className, "groups transactions name  : " + placeLoggerName);
        tempTransactionArray = ((ITStoreChatTransactions) transactionsGroup.GetAt(i)).m_chatTransactions;
      }
      catch (Exception e)
      {
        logger.writeToExceptionFile(e, 6, "Exception", className, "Exception thrown " + e.getMessage());
        continue;
      }
      logger.writeToDebugFile(6, "Debug    ", className, "transactions size  : " + tempTransactionArray.m_nSize);
      for (int j = 0; j < tempTransactionArray.m_nSize; j++)
      {

        ITChatEntry tempChatEntry = (ITChatEntry) tempTransactionArray.GetAt(j);
        String tempChatText = tempChatEntry.getChatText();
        logger.writeToDebugFile(0, "Debug    ", className, "Transaction chat : " + tempChatText);
      }
    }

    logger.writeToDebugFile(6, "Debug    ", className, "Exiting  displayTransactionGroups");

  }

  public Hashtable getKnownServerLoggingPriorities()
  {
    // Returns the live table, not a copy, so changes by the caller affect this watcher.
    return m_knownServerLoggingPriorities;
  }

  public void setKnownServerLoggingPriorities(Hashtable knownServerLoggingPriorities)
  {
    this.m_knownServerLoggingPriorities = knownServerLoggingPriorities;
  }

  private void sendToAdmin(String statusMessage)
  {
    // Status text goes to the admin IM only when the session has one; otherwise the message is
    // dropped.
    Im admin = m_STSession.getPlaceWatcherAdminReference();
    if (admin != null)
    {
      admin.sendText(false, statusMessage);
    }
  }

  public Place getPlace()
  {
    return m_place;
  }

  public void setPlace(Place place)
  {
    this.m_place = place;
  }

  public String getServerLoginName()
  {
    return m_serverLoginName;
  }

  public void setServerLoginName(String serverLoginName)
  {
    this.m_serverLoginName = serverLoginName;
  }

  public int getPriorityAttributeKey()
  {
    return m_priorityAttributeKey;
  }

  public void setPriorityAttributeKey(int priorityAttributeKey)
  {
    this.m_priorityAttributeKey = priorityAttributeKey;
  }

  public String getServerName()
  {
    return m_serverName;
  }

  public void setServerName(String serverName)
  {
    this.m_serverName = serverName;
  }

  public int getServerLoggingPriority()
  {
    return m_serverLoggingPriority;
  }

  public void setServerLoggingPriority(int serverLoggingPriority)
  {
    this.m_serverLoggingPriority = serverLoggingPriority;
  }

  public String getPlaceName()
  {
    return m_placeName;
  }

  public void setPlaceName(String placeName)
  {
    this.m_placeName = placeName;
  }

  public MyselfInPlace getMyself()
  {
    return m_myself;
  }

  public void setMyself(MyselfInPlace myself)
  {
    this.m_myself = myself;
  }

  public int getTaskRequestDataMessageIdentifier()
  {
    // Reads under the same lock that the setter and incTaskRequestDataMessageIdentifier use.
    synchronized (m_taskRequestDataMessageIdentifierLock)
    {
      return m_taskRequestDataMessageIdentifier;
    }
  }

  public void setTaskRequestDataMessageIdentifier(int taskRequestDataMessageIdentifier)
  {
    synchronized (m_taskRequestDataMessageIdentifierLock)
    {
      this.m_taskRequestDataMessageIdentifier = taskRequestDataMessageIdentifier;
    }
  }

  public int incTaskRequestDataMessageIdentifier()
  {
    synchronized (m_taskRequestDataMessageIdentifierLock)
    {
      // Returns the incremented value, so concurrent callers each get a different number.
      m_taskRequestDataMessageIdentifier++;
      return m_taskRequestDataMessageIdentifier;
    }
  }

  public Hashtable getPlaceLoggersInPlace()
  {
    return placeLoggersInPlace;
  }

  public void setPlaceLoggersInPlace(Hashtable placeLoggersInPlace)
  {
    // Replaces the table; methods that synchronise on placeLoggersInPlace then lock the new
    // object.
    this.placeLoggersInPlace = placeLoggersInPlace;
  }

  public String getPlaceArchiveStatus()
  {
    return m_placeArchiveStatus;
  }

  public void setPlaceArchiveStatus(String placeArchiveStatus)
  {
    this.m_placeArchiveStatus = placeArchiveStatus;
  }

  private boolean validUserName(String userName)
  {
    // Rejects null and empty names and logs which case occurred; validUserID below follows the
    // same rule.
    boolean flag = true;

    // Return false if the string is null or blank.
    if (userName == null)
    {
      flag = false;
      logger.writeToErrorFile(9, "Debug    ", className, "ITPlaceWatcher.userName is null place is " + m_placeName);
    }
    else if (userName.equals(""))
    {
      flag = false;
      logger.writeToErrorFile(9, "Debug    ", className, "ITPlaceWatcher.userName is blank place is " + m_placeName);
    }

    return flag;
  }

  private boolean validUserID(String userID)
  {
    boolean flag = true;

    // Return false if the string is null or blank.
    if (userID == null)
    {
      flag = false;
      logger.writeToErrorFile(9, "Debug    ", className, "ITPlaceWatcher.userId is null place is " + m_placeName);
    }
    else if (userID.equals(""))
    {
      flag = false;
      logger.writeToErrorFile(9, "Debug    ", className, "ITPlaceWatcher.userId is blank place is " + m_placeName);
    }

    return flag;
  }
  
  /**
   * capture is enabled only when the number after the prefix in our login name
   * is the lowest among the place loggers in the section; on failure capture is enabled.
   */
  private void shouldILog()
  {

    // Elects the capturing instance. Each member whose id, name or display name starts with the
    // prefix, ignoring case, adds that value cut at the first '/'; the number after the prefix is
    // parsed and the smallest kept. Capture is on when this watcher's login suffix equals it as
    // text.
    try
    {
      Vector placeloggerRoleAttribute = new Vector();
      Enumeration listMySection = m_place.getMySection().getUsers();
      while (listMySection.hasMoreElements())
      {
        UserInPlace tempUip = (UserInPlace) listMySection.nextElement();
        String id = tempUip.getId().getId();
        try
        {
          if (id.toLowerCase().startsWith(m_placeLoggerPrefix.toLowerCase()))
          {
            if (id.indexOf("/") > -1)
            {
              id = id.substring(0, id.indexOf("/"));
            }
            placeloggerRoleAttribute.add(id);
          }
        }
        catch (Exception e)
        {
          logger.writeToDebugFile(9, "Debug    ", className, "shouldILog(): ID is null: " + e.toString());
        }
        try
        {
          if (tempUip.getName().toLowerCase().startsWith(m_placeLoggerPrefix.toLowerCase()))
          {
            String tempCN = tempUip.getName();
            if (tempCN.indexOf("/") > -1)
            {
              tempCN = tempCN.substring(0, tempCN.indexOf("/"));
            }
            placeloggerRoleAttribute.add(tempCN);
          }
        }
        catch (Exception e)
        {
          logger.writeToDebugFile(9, "Debug    ", className, "shouldILog(): Name is null: " + e.toString());
        }
        try
        {
          if (tempUip.getDisplayName().toLowerCase().startsWith(m_placeLoggerPrefix.toLowerCase()))
          {
            String tempDisplayName = tempUip.getDisplayName();
            if (tempDisplayName.indexOf("/") > -1)
            {
              tempDisplayName = tempDisplayName.substring(0, tempDisplayName.indexOf("/"));
            }
            placeloggerRoleAttribute.add(tempDisplayName);
          }
        }
        catch (Exception e)
        {
          logger.writeToDebugFile(9, "Debug    ", className, "shouldILog(): display name is null: " + e.toString());
        }
      }

      // smallVal stays 100 when no place logger is in the section. Example: prefix PL and members
      // PL3/Org and PL7 give 3, so login PL3/Org is enabled and PL7 is not.
      int smallVal = 100;
      logger.writeToDebugFile(9, "Debug    ", className, "shouldILog(): Vector size " + placeloggerRoleAttribute.size());
      if (placeloggerRoleAttribute.size() > 0)
      {
        // A suffix that is not a number throws here and lands in the catch, which turns capture
        // on.
        smallVal = Integer.valueOf(placeloggerRoleAttribute.elementAt(0).toString().substring(m_placeLoggerPrefix.length(), placeloggerRoleAttribute.elementAt(0).toString().length()));
        logger.writeToDebugFile(9, "Debug    ", className, "shouldILog(): First value: " + smallVal);
      }

      // find the lowest number
      for (int i = 0; i < placeloggerRoleAttribute.size(); i++)
      {
        String placeLoggerName = placeloggerRoleAttribute.elementAt(i).toString();
        int curVal = Integer.valueOf(placeLoggerName.substring(m_placeLoggerPrefix.length(), placeLoggerName.length()));
        if (smallVal > curVal)
        {
          smallVal = curVal;
        }
      }

      // This trims the stored m_serverLoginName at the first '/' for good, so later uses see the
      // short form.
      if (m_serverLoginName.indexOf("/") > -1)
      {
        m_serverLoginName = m_serverLoginName.substring(0, m_serverLoginName.indexOf("/"));
      }
      logger.writeToDebugFile(9, "Debug    ", className, "shouldILog(): Value to check: " + m_serverLoginName.substring(m_placeLoggerPrefix.length(), m_serverLoginName.length()));
      // The test is textual against Integer.toString, so a suffix with a leading zero such as 03
      // never equals 3.
      if (m_serverLoginName.substring(m_placeLoggerPrefix.length(), m_serverLoginName.length()).equals(Integer.toString(smallVal)))
      {
        m_IsLoggerEnabled = true;
      }
      else
      {
        m_IsLoggerEnabled = false;
      }
      logger.writeToDebugFile(9, "Debug    ", className, "shouldILog(): Status: " + m_IsLoggerEnabled + ":" + smallVal);
    }
    catch (Exception e)
    {
      // Any failure in the election turns capture on.
      logger.writeToExceptionFile(e, 9, "Error", className, "Logger election failed; falling back to capture enabled for room=" + m_placeName);
      m_IsLoggerEnabled = true;
    }
  }

  public void leavePlace()
  {
    // Rebuilds the recent visitors from the cache, then asks the place to leave; m_placeStatus is
    // not changed here, and nothing happens when the places service is missing or unavailable.
    logger.writeToDebugFile(6, "Debug    ", className, "********************************************************************************");

    logger.writeToDebugFile(6, "Debug    ", className, "ITPlaceWatcher.leavePlace() ");

    if (m_placesService == null)
    {
      logger.writeToErrorFile(9, "Debug    ", className, "ITPlaceWatcher.leavePlace: place service reference is null");
      return;
    }

    if (m_placesService.isServiceAvailable() == false)
    {
      logger.writeToErrorFile(9, "Debug    ", className, "ITPlaceWatcher.leavePlace: place service not available.");
      return;
    }

    // get last visitors who entered place
    indexOfUsersInPlace = getLastVistors(MAX_PARSEDSTRINGSSZ, enteredUsersInPlace);

    // leave the place
    if (m_place != null)
    {
      m_place.leave(0);
    }

    logger.writeToDebugFile(6, "Debug    ", className, "ITPlaceWatcher.leavePlace: Exiting leavePlace ");

    logger.writeToDebugFile(6, "Debug    ", className, "********************************************************************************");
  }
}
