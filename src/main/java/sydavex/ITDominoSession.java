/*
 * Wraps a Domino session on a Notes thread. The session stores chat messages and markers as
 * documents, loads watched places and archived chat history, and matches chat text against alert
 * keywords. connectDominoSession must run first: it keeps the application parameters and binds the
 * database and the views that every later read and write uses, and testDominoConnection rechecks
 * them before each database operation. Once started, runNotes takes requests from the queue given
 * to setMonitorVector and routes each to saveChatEntry, writeLoggingMarker or loadAlertCollection
 * until stopRunning clears its flag. A saved chat whose text contains a keyword is posted to an
 * alert agent URL over HTTP, and cleanupDomino releases the database, the session and the thread's
 * Notes runtime.
 */
package sydavex;

import com.lotus.sametime.core.comparch.STSession;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Session;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.ViewEntryCollection;

/**
 * Domino database access for the place watcher: chat storage, place loading and alert loading.
 *
 */
public class ITDominoSession extends NotesThread implements ITArchiveChatDataConstants {
    /**
     * Set by the logging constructor or by setLogger; almost every method writes to it without a
     * null check, so an instance built with the no-argument constructor needs setLogger before
     * other calls.
     */
    private Log4JWrapper logger = null;
    private static final String className = ITDominoSession.class.getName();
    // Counter of successfully saved chat records; safe for concurrent threads.
    private static final AtomicLong savedChatRecords = new AtomicLong();

    /**
     * The counter is static, so it covers every instance in the JVM. saveChatEntry raises it only
     * after a ChatItem document saves, not for skipped entries, Count documents or logging
     * markers.
     */
    public static long getSavedChatRecordCount() {
        return savedChatRecords.get();
    }

    // Returns the entry count of the configured places view, or -1 when the
    // session, database or view is not available.
    public int probeConfiguredRoomCount() throws NotesException {
        // The conditions run left to right, so isOpen is called only once the database reference
        // is known to be non-null. The count comes from the places view bound in
        // connectDominoSession.
        if (m_dominoSession != null && m_dominoDB != null &&
            m_viewAvailablePlaces != null && m_dominoDB.isOpen())
            return m_viewAvailablePlaces.getEntryCount();
        // -1 is kept apart from a real count of zero, which an empty but bound view would return.
        return -1;
    }

    /**
     * Captured once when the class loads, in epoch milliseconds; no shown method refreshes it.
     */
    public static long current = System.currentTimeMillis();
    /**
     * These three values are static, so every instance shares them; connectDominoSession takes its
     * server, user and password as arguments rather than reading these fields.
     */
    static public String m_dominoServer;
    static public String m_dominoUsername;
    static public String m_dominoPassword;
    /**
     * Bound by connectDominoSession and recycled by cleanupDomino; testDominoConnection requires
     * it to be non-null and open before any read or write goes ahead.
     */
    protected Database m_dominoDB = null;
    /**
     * Places view named by m_strPlaceViewName, read by loadPlacesToMonitor and searched by
     * queryNotesDirectory; testDominoConnection treats it as required.
     */
    protected View m_viewAvailablePlaces = null;
    /**
     * The ChatItems view, whose entries writePlaceHistoryToCache looks up by place key.
     */
    protected View m_archiveView = null;
    /**
     * Both constructors set it to 1000 ms; the methods here do not read it.
     */
    public long m_interval;
    public Vector m_referenceToWatchedPlaces = null;
    public Vector m_referenceToManagedPlaces = null;
    public STSession m_session = null;
    /**
     * Volatile so that a stopRunning call made on another thread is seen by the runNotes loop,
     * which tests the flag only before taking the next request.
     */
    protected volatile boolean m_keepRunning = true;
    /**
     * Source of the requests runNotes processes; it stays null until setMonitorVector is called.
     */
    protected ITQueue m_vectorQueue;
    protected Session m_dominoSession = null;
    /**
     * Name of the places view that connectDominoSession binds into m_viewAvailablePlaces.
     */
    public String m_strPlaceViewName = "chatplaceID";
    /**
     * Default database file name. connectDominoSession replaces it only when given a non-null
     * name, and setDominoDBName changes it without reopening anything.
     */
    public String m_dominoDatabasename = "chatmana.nsf";
    public String m_templateViewName = "Templates";
    /**
     * connectDominoSession overwrites this with its server argument before the database is opened.
     */
    public String m_dominoServerName = "domino.example";
    /**
     * Raised once for every request runNotes takes, including requests that later fail.
     */
    public long m_iCounter = 0;
    private int m_monitorWhatFlag = 1;
    /**
     * setThreadIntervalInSeconds stores seconds times 1000 here, so the default of 60000 reads
     * back as 60.
     */
    public long m_threadPollingInterval = 60000; // one minute (in ms)
    private ITAppParameters m_appParameters = null;
    /**
     * Compared with the places view's entry count so that loadPlacesToMonitor can skip a rebuild.
     * It is zero at start and again after clearLastPlacesCount.
     */
    private long m_lastPlacesCount = 0; // Count of places last cycle
    /**
     * Keywords that checkForAlertKeywords matches against. The logging constructor seeds it, and
     * each run of loadAlertCollection replaces it with a new collection.
     */
    private ITAlertCollection m_alertKeywordCollection = null;
    /**
     * This view and the next are bound only when alerts are enabled at connect time.
     * loadAlertCollection reads trigger alerts from this one and user-defined alerts from
     * m_MyalertView.
     */
    protected View m_alertView = null;
    protected View m_MyalertView = null;
    /**
     * Leaves the logger, the keyword collection and the queue null, so setLogger and
     * setMonitorVector must be called before the methods that use them.
     */
    public ITDominoSession() {
        super();
        m_interval = 1 * 1000;
    }

    /**
     * Seeds three fixed keywords so that alert matching has entries before any alert view is read.
     * The keyword objects get the logger argument directly because the logger field is only
     * assigned further down.
     */
    public ITDominoSession(Log4JWrapper logger) {
        super();
        // Each seeded keyword has alert type 1, and each stays in use only until the first
        // loadAlertCollection replaces the collection.
        ITAlertKeyword ghostKeyword = new ITAlertKeyword("Casper", "1", "Ghost", logger);
        ITAlertKeyword goodDogKeyword = new ITAlertKeyword("good", "1", "GoodDog", logger);
        ITAlertKeyword bigDogKeyword = new ITAlertKeyword("dog", "1", "BigDog", logger);
        m_alertKeywordCollection = new ITAlertCollection("AlertVector", logger);
        m_alertKeywordCollection.add(ghostKeyword);
        m_alertKeywordCollection.add(goodDogKeyword);
        m_alertKeywordCollection.add(bigDogKeyword);
        this.logger = logger;
        this.logger.writeToDebugFile(0, "Debug    ", className, "Entering constructor ITDominoSession.");
        m_interval = 1 * 1000;
        this.logger.writeToDebugFile(0, "Debug    ", className, "Entering constructor ITDominoSession.");
    }

    /**
     * The only way to supply a logger after the no-argument constructor.
     */
    public void setLogger(Log4JWrapper log) {
        logger = log;
    }

    /**
     * Stores the flag for getMonitorFlag; no other shown method reads it.
     */
    public void setMonitorFlag(int flag) {
        m_monitorWhatFlag = flag;
    }

    public int getMonitorFlag() {
        return (m_monitorWhatFlag);
    }

    /**
     * Must be called before the thread starts, because runNotes pops from this queue on every pass
     * and has no null check.
     */
    public void setMonitorVector(ITQueue queue) {
        logger.writeToDebugFile(0, "Debug    ", className, "Entering setMonitorVector.");
        this.m_vectorQueue = queue;
        logger.writeToDebugFile(0, "Debug    ", className, "Exitng setMonitorVector.");
    }

    /**
     * Entry point that NotesThread runs on the new thread. m_appParameters is read before the
     * loop's try block, so connectDominoSession must already have been called; an exception here
     * ends the thread before any request is handled.
     */
    public void runNotes() {
        logger.writeToDebugFile(9, "Debug    ", className, "Entrying runNotes.");
        logger.writeToDebugFile(0, "Debug    ", className, "ITDominoSession.runNotes() is starting.");
        // The alert views are bound only when alerts were enabled at connect time, so the initial
        // load is gated by the same flag.
        if (m_appParameters.getEnableAlerts()) {
            loadAlertCollection(m_alertKeywordCollection);
        }
        while (m_keepRunning) {
            try {
                m_iCounter++;
                logger.writeToDebugFile(0, "Debug    ", className, "ITDominoSession.runNotes() database update is running." + m_iCounter);
                logger.writeToDebugFile(0, "Debug    ", className, "ITDominoSession.runNotes() database update look for  request ");
                // Whatever ITQueue.pop returns is cast to ITDatabaseRequest. A failed cast, or any
                // other exception during the request, falls to the catch at the end of the loop.
                ITDatabaseRequest writeRequest = (ITDatabaseRequest) m_vectorQueue.pop();
                logger.writeToDebugFile(0, "Debug    ", className, "ITDominoSession.runNotes() database update after look for  request ");
                // Type strings are compared exactly and case-sensitively. REFRESHALERTS rebuilds
                // the keyword list, so alert changes in the database take effect without
                // restarting the thread.
                if (writeRequest.m_requestType.compareTo("REFRESHALERTS") == 0) {
                    loadAlertCollection(m_alertKeywordCollection);
                    continue;
                }
                // The request's cached history travels with its chat entry. The boolean that
                // saveChatEntry returns is not checked here, so a failed save is visible only in
                // the log.
                if (writeRequest.m_requestType.compareTo("WRITECHATTODATABASE") == 0) {
                    ITChatEntry chatEntry = writeRequest.m_chatEntry;
                    logger.writeToDebugFile(0, "Debug    ", className, " calling saveChatEntry ");
                    saveChatEntry(chatEntry, writeRequest.m_cachedHistory);
                    logger.writeToDebugFile(0, "Debug    ", className, " return from calling saveChatEntry ");
                    continue;
                }
                /*
                 Any other request type is written as a logging marker
                 */
                writeLoggingMarker(writeRequest.m_chatEntry);
            } catch (Exception ex) {
                // Catching inside the loop keeps one bad request from ending the thread; the next
                // pass pops the following request.
                logger.writeToExceptionFile(ex, 10, "Exception", className, "ITDominoSession.runNotes database update got a propblem! ");
            }
        }
        logger.writeToDebugFile(9, "Debug    ", className, "Exiting ITDominoSession.runNotes() database update");
    } //end run

    /**
     * Builds a DateTime from the keyword Today and returns its local-time text. An empty string
     * comes back both when there is no session and when Notes throws, so callers cannot tell those
     * cases apart by the value.
     */
    public String getLocalTime() {
        lotus.domino.DateTime today = null;
        String msg = "";
        String localTime = null;
        if (m_dominoSession == null) {
            logger.writeToDebugFile(6, "Debug    ", className, "ERROR - ITDominoSession.getLocalTime() Session is not open.");
            msg = "";
            return "";
        }
        try {
            today = m_dominoSession.createDateTime("Today");
            localTime = today.getLocalTime();
            // Recycled at once because a Domino DateTime holds native memory that Java garbage
            // collection does not release.
            today.recycle();
        } catch (lotus.domino.NotesException ex) {
            msg = "  (Notes Exception in ITDominoSession.getLocalTime Error - " + ex.id + " " + ex.text + ")";
            logger.writeToExceptionFile(ex, 10, "Debug    ", className, "Error - " + ex.id + " " + ex.text);
            localTime = "";
        }
        return (localTime);
    }

    /**
     * Reports how many requests runNotes has taken so far.
     */
    public synchronized long getCycleCounter() {
        return m_iCounter;
    }

    /**
     * The loop exits only after it finishes the request in hand and next tests its condition.
     */
    public void stopRunning() {
        m_keepRunning = false;
    }

    /**
     * connectDominoSession connects to the Domino session
     * @param appPrams - application parameters
     * @param dominoServerName - name of Domino server to connect to
     * @param dominoDatabaseName - database to open; the current name is kept when null
     * @param userName - username for login to Domino server; when empty only the password is passed
     * @param password - password used to authenticate user
     *
     * @return boolean - true when the session, the database and the needed views are available.
     *
     */
    public boolean connectDominoSession(ITAppParameters appPrams, String dominoServerName, String dominoDatabaseName, String userName, String password) {
        logger.writeToDebugFile(9, "Debug    ", className, "Entering ITDominoSession.connectDominoSession.");
        logger.writeToDebugFile(0, "Debug    ", className, "ITDominoSession.connectDominoSession is starting");
        String msg = "Unable to establish a session to Domino.";
        String lname = null;
        String domName = null;
        // Stored before any check, so runNotes and the write methods can read the parameters even
        // when this call later returns false.
        m_appParameters = appPrams;
        m_dominoServerName = dominoServerName;
        // A null name keeps the current default instead of clearing it.
        if (dominoDatabaseName != null)
            m_dominoDatabasename = dominoDatabaseName;
        try {
            // Initialize the Domino runtime for this thread; stermThread is called on cleanup.
            sinitThread();
            logger.writeToDebugFile(9, "Debug    ", className, "ITDominoSession.Connect() just server name if used, user name, password. " + dominoServerName + " " + userName + " " + "[redacted]");
            // A null or empty user name selects the password-only form. Both forms pass a null
            // host, so the server name is used only when the database is opened below.
            if (userName != null && userName.compareTo("") != 0 ) {
                logger.writeToDebugFile(9, "Debug    ", className, "ITDominoSession.Connect() with username and password. [" + dominoServerName + "] [" + userName + "] " + "[redacted]");
                m_dominoSession = NotesFactory.createSession((String) null, userName, password);
            } else {
                logger.writeToDebugFile(9, "Debug    ", className, "ITDominoSession.Connect() just password." + dominoServerName + " " + userName + " " + "[redacted]");
                m_dominoSession = NotesFactory.createSession((String) null, (String) null, password);
            }
            if (m_dominoSession == null) {
                logger.writeToErrorFile(9, "Error", className, "Domino connection failed: session is not open.");
                return false;
            }
            // check the server's platform
            String serverPlatform = m_dominoSession.getPlatform();
            // Platform and user name are only logged; a Notes error from either call is handled by
            // the catch at the end and returns false.
            logger.writeToDebugFile(6, "Debug    ", className, "INFO: The Domino server is running on " + serverPlatform);
            // Show the session user name.
            logger.writeToDebugFile(6, "Debug    ", className, "Username: " + m_dominoSession.getUserName());
            // A database that cannot be opened shows up through isOpen rather than an exception.
            // Fields assigned before an early return stay assigned, which is why
            // testDominoConnection rechecks them before later use.
            m_dominoDB = m_dominoSession.getDatabase(m_dominoServerName, m_dominoDatabasename);
            if (!m_dominoDB.isOpen()) {
                logger.writeToErrorFile(9, "Error", className, "ERROR - Database was not opened - " + m_dominoDatabasename + " on server " + m_dominoServerName);
                msg += " (" + m_dominoDatabasename + " was not successfully opened.)\n";
                return false;
            }
            logger.writeToDebugFile(0, "Debug    ", className, "INFO - getView");
            // Required view: if it is missing the connection fails, and testDominoConnection also
            // refuses to proceed without it.
            m_viewAvailablePlaces = m_dominoDB.getView(m_strPlaceViewName);
            if (m_viewAvailablePlaces == null) {
                logger.writeToErrorFile(9, "Error", className, "ERROR - Could not locate the template view - " + m_strPlaceViewName);
                msg += " (The view " + m_strPlaceViewName + " was not found in " + m_dominoDatabasename + ".)\n";
                return false;
            }
        
        // Required here even though testDominoConnection does not check it, because
        // writePlaceHistoryToCache reads its entries.
        m_archiveView = m_dominoDB.getView("ChatItems");
        if (m_archiveView == null) {
            logger.writeToErrorFile(9, "Error", className, "ERROR - Could not bind to chatitems view - " + m_strPlaceViewName);
            msg += " (The view chatitems was not found in " + m_dominoDatabasename + ".)\n";
            return false;
        }
        // With alerts disabled the connection succeeds without binding the two alert views, which
        // stay null. runNotes and saveChatEntry gate all alert work on the same flag.
        if (!m_appParameters.getEnableAlerts()) {
            // No need to proceed if alerts are disabled.
            return true;
         }
          // Both alert views are required once alerts are enabled; the MyAlerts view holds the
          // user-defined alerts that loadAlertCollection adds after the trigger alerts.
          m_alertView = m_dominoDB.getView("ITS_View_TriggerAlerts");
        if (m_alertView == null) {
            logger.writeToErrorFile(9, "Error", className, "ERROR - Could not bind to alert view - ");
            msg += " (The view ITS_View_TriggerAlerts was not found in " + m_dominoDatabasename + ".)\n";
            return false;
        }

        m_MyalertView = m_dominoDB.getView("MyAlerts");
        if (m_MyalertView == null) {
            logger.writeToErrorFile(9, "Error", className, "ERROR - Could not bind to MyAlerts view - ");
            msg += " (The view MyAlerts was not found in " + m_dominoDatabasename + ".)\n";
            return false;
        }

        // Reached only when all four views are bound.
        return true;
        } catch (lotus.domino.NotesException ne) {
            // Any Notes error raised while creating the session, opening the database or looking
            // up a view returns false; the text built in msg goes only to the log.
            msg = "  (Check the log for more information. Error - " + ne.id + " " + ne.text + ")";
            logger.writeToExceptionFile(ne, 10, "Debug    ", className, "Exception ITDominoSession.connectDominoSession." + msg);
            return false;
        }
    }
    /**
     * Takes effect at the next connectDominoSession call that passes a null database name; the
     * database already bound is left as it is. Always returns true.
     */
    public boolean setDominoDBName(String newVal) {
        m_dominoDatabasename = newVal;
        return true;
    }

    public String getDominoDBName() {
        return m_dominoDatabasename;
    }
    /**
     * 
     * Saves a logging marker record (a ChatItem document) for the given entry.
     */
    public boolean writeLoggingMarker(ITChatEntry currEntry) {
        // With all database writes disabled, the call reports success without touching Domino, the
        // same as saveChatEntry.
        if(m_appParameters.getDisableAllDbWrites())
             return true;
        logger.writeToDebugFile(0, "Debug    ", className, "Entrying writeLoggingMarker.");
        String sender = null;
        String senderid = null;
        String chatText = null;
        String placeID = null;
        String serverlogger = null;
        String messageTime = null;
        String recordtype = null;
        String incidentTypeID = null;
        try {
            sender = currEntry.getUserName();
            senderid = currEntry.getUserId();
            chatText = currEntry.getChatText();
            placeID = currEntry.getPlaceName();
            serverlogger = currEntry.getServerName();
            // Written as decimal epoch milliseconds, the form that writePlaceHistoryToCache parses
            // back with Long.valueOf.
            messageTime = new Long(currEntry.getCreatedTime()).toString();
            if (serverlogger == null)
                serverlogger = "";
            recordtype = String.valueOf(currEntry.getRecordType());
            incidentTypeID = String.valueOf(currEntry.getProblemType());
        } catch (ClassCastException cce) {
            // A failure while reading the entry leaves the remaining fields null. If the user name
            // was never read, the check below returns true without writing.
            logger.writeToExceptionFile(cce, 10, "Debug    ", className, "writeLoggingMarker ClassCastException ");
        } catch (Exception e1) {
            logger.writeToExceptionFile(e1, 10, "Debug    ", className, "Exception ITDominoSession.writeLoggingMarker.");
        }
        // A missing or empty user name means there is nothing to store, and the call reports
        // success.
        if (sender == null || sender.equals("")) {
            logger.writeToDebugFile(9, "Debug    ", className, "ITDominoSession.writeLoggingMarker username is null so don't save the chat");
            return true;
        }
        String errMsg = "";
        boolean isOK = testDominoConnection();
        if (isOK == false) {
            logger.writeToErrorFile(9, "Error", className, "Logging marker not saved: Domino connection validation failed.");
            return (false);
        }
        /*
         *now, build the record
         */
        if (isOK) {
            lotus.domino.Document docToSave = null;
            try {

                // Builds a ChatItem document with the same item names saveChatEntry uses, except
                // that it adds ProblemType and leaves out PlaceLoggerName.
                docToSave = m_dominoDB.createDocument();
                docToSave.replaceItemValue("Form", "ChatItem");
                docToSave.replaceItemValue("IMTEXT", chatText);
                docToSave.replaceItemValue("Poster", sender);
                docToSave.replaceItemValue("PosterId", senderid);
                // The place name is written to both UniqueChatPlaceID and PlaceName.
                docToSave.replaceItemValue("UniqueChatPlaceID", placeID);
                docToSave.replaceItemValue("ServerLogger", serverlogger);
                docToSave.replaceItemValue("PlaceName", placeID);
                docToSave.replaceItemValue("CreatedDateTime", messageTime);
                docToSave.replaceItemValue("RecordType", recordtype);
                docToSave.replaceItemValue("ProblemType", incidentTypeID);
                // save reports some failures by returning false rather than throwing, so both
                // branches recycle the document before they return.
                if (!docToSave.save()) {
                    logger.writeToDebugFile(9, "Debug    ", className, "Chat storage failed in ITDominoSession.writeLoggingMarker : ");
                    docToSave.recycle();
                    return (false);
                } else {
                    logger.writeToDebugFile(0, "Debug    ", className, "INFO - Logging header was logged");
                    docToSave.recycle();
                    return (true);
                }
            } catch (lotus.domino.NotesException ne) {
                // A Notes error returns false after a best-effort recycle of the document; a
                // failing recycle is logged but does not change the result.
                errMsg = "Notes Error  (Check the log for more information. Error - " + ne.id + " " + ne.text + ")";
                logger.writeToExceptionFile(ne, 10, "Debug    ", className, errMsg);
                logger.writeToExceptionFile(ne, 10, "Debug    ", className, "Exception ITDominoSession.writeLoggingMarker." + errMsg);
                try {
                    // in any case, a failure ..... must step through and recycle the objects.
                    if (docToSave != null) {
                        docToSave.recycle();
                    }
                } catch (lotus.domino.NotesException ne2) {
                    errMsg = "Notes Error  while calling doc recycle (Check the log for more information. Error - " + ne2.id + " " + ne2.text + ")";
                    logger.writeToExceptionFile(ne, 10, "Debug    ", className, errMsg);
                    logger.writeToExceptionFile(ne, 10, "Debug    ", className, "Exception ITDominoSession.writeLoggingMarker." + errMsg);
                } catch (Exception e2) {
                    logger.writeToExceptionFile(e2, 10, "Debug    ", className, "Exception ITDominoSession.writeLoggingMarker.");
                }
                return (false);
            } catch (Exception e1) {
                // A non-Notes exception is logged and the method goes on to return true from its
                // last line.
                logger.writeToExceptionFile(e1, 10, "Debug    ", className, "Exception ITDominoSession.writeLoggingMarker.");
                isOK = false;
            }
        }
        logger.writeToDebugFile(0, "Debug    ", className, "Exiting saveChatEntry ");
        return (true);
    } //end writeLoggingMarker
    /**
     * Loads the stored chat history of a place into the cache, then writes a logging marker for the place.
     *
     * @param PlaceKey - key of the place in the archive view
     * @param cacheHistory - cache to fill
     * @param hoursOfHistory - hours of history to load; 72 when not positive
     */
    public boolean writePlaceHistoryToCache(String PlaceKey, ManageCacheArray cacheHistory, int hoursOfHistory) {
        // Fills the cache with records from the archive view. It keeps chat records (type 0)
        // created within the requested window, skips the others, and then writes a logging marker
        // for the place.
        logger.writeToDebugFile(0, "Debug    ", className, "Entering writePlaceHistoryToCache.");
        logger.writeToDebugFile(6, "Debug    ", className, "FreeMemory entering writePlaceHistoryToCache = " + Runtime.getRuntime().freeMemory());
        int problemType = 0;
        String msg;
        lotus.domino.Document doc = null;
        lotus.domino.Base delme = null;
        long cutOffTime = 0;
        long skippedChats = 0;
        long saveChats = 0;
        // Tested once before the read. This value is also what the method returns unless the walk
        // completes, at which point isOK is set to true.
        boolean isOK = testDominoConnection();
        int readChatCount = 0;
        int skipped = 0;
        ViewEntryCollection vc = null;
        // Convert the requested hours to a cutoff time.
        Date currentTime = new Date();
        // Zero or a negative value falls back to 72 hours.
        if (hoursOfHistory <= 0)      // Default when no positive value was given.
            hoursOfHistory = 72;       // Set length of backfill in hours, not days
        cutOffTime = currentTime.getTime();
        // 60L makes the product a long, so a large hour count does not overflow int. With the
        // default of 72 hours the cutoff is 72 × 3,600,000 = 259,200,000 ms before now.
        cutOffTime -= hoursOfHistory * 60L * 60 * 1000;   // Convert hours to milliseconds
        Date cutOffDate = new Date(cutOffTime);
        if (isOK) {
            try {
                // false requests a partial key match rather than an exact one.
                vc = m_archiveView.getAllEntriesByKey(PlaceKey, false);
                // Returning here skips both the recycle of the collection and the logging marker
                // at the end.
                if (vc == null) {
                    return (isOK);
                }
                // The count is read for logging and again to decide whether to walk the entries.
                // An empty collection still reaches the recycle and the marker below.
                long entryCount = vc.getCount();
                logger.writeToDebugFile(0, "Debug    ", className, "ITDominoSession.writePlaceHistoryToCache number message = " + entryCount);
                if (vc.getCount() > 0) {
                    ViewEntry next;
                    logger.writeToDebugFile(6, "Debug    ", className, "ITDominoSession.writePlaceHistoryToCache Entering main loop:  current cache size " + cacheHistory.GetSize());
                    // getNextEntry advances the collection's own position, so each entry is
                    // recycled only after the next one has been fetched.
                    next = vc.getFirstEntry();
                    readChatCount = 0;
                    while (next != null) {
                        try {
                            readChatCount++;
                            doc = next.getDocument();
                            /**
                             * Filter by recordtype
                             */
                            String strgMsgType = doc.getItemValueString("RecordType");
                            if (strgMsgType == null) {
                                strgMsgType = "0";
                            }
                            // A missing RecordType counts as type 0. A non-numeric value throws
                            // into the per-entry catch, which moves on to the next entry.
                            int msgtype = Integer.valueOf(strgMsgType);
                            // Only chat records (type 0) go into the cache.
                            if (msgtype != 0) {
                                doc.recycle();
                                delme = next;
                                next = vc.getNextEntry();
                                delme.recycle();
                                delme = null;
                                continue;
                            }
                            String sender;
                            String senderid;
                            String chatText;
                            String placeID;
                            String serverlogger;
                            String messageTime;
                            String incidentTypeID = null;
                            String uniqueid;
                            sender = doc.getItemValueString("Poster");
                            senderid = doc.getItemValueString("PosterId");
                            // When an item comes back null, PosterId becomes UNKNOWN, the place
                            // logger name becomes unknown, the text becomes a single space and the
                            // problem type becomes 0.
                            if (senderid == null) {
                                senderid = "UNKNOWN";
                            }
                            placeID = doc.getItemValueString("PlaceName");
                            serverlogger = doc.getItemValueString("ServerLogger");
                            messageTime = doc.getItemValueString("CreatedDateTime");
                            // Domino item names are not case-sensitive, so problemType and IMText
                            // read the ProblemType and IMTEXT items that the write methods create.
                            incidentTypeID = doc.getItemValueString("problemType");
                            String placeLoggerName = doc.getItemValueString("PlaceLoggerName");
                            chatText = doc.getItemValueString("IMText");
                            // The document's universal ID goes into the cache entry; a null ID is
                            // replaced by an empty string.
                            uniqueid = doc.getUniversalID();
                            if (chatText == null) {
                                chatText = " ";
                            }
                            if (uniqueid == null) {
                                uniqueid = "";
                            }
                            if (placeLoggerName == null) {
                                placeLoggerName = "unknown";
                            }
                            if (incidentTypeID == null) {
                                incidentTypeID = "0";
                            }
                            // A non-numeric problem type is logged and replaced with 0, so the
                            // record is still cached.
                            try {
                                problemType = Integer.valueOf(incidentTypeID);
                            } catch (Exception ee) {
                                logger.writeToDebugFile(5, "Debug    ", className, "ITDominoSession.writePlaceHistoryToCache problem with problem type field, original value was [" + incidentTypeID + "] set to default value of [0]");
                                problemType = 0;
                            }
                            Date createdDate = null;
                            long createdTime = -1;
                            /**
                             * Use CreatedDateTime when present, otherwise the document creation time.
                             */
                            if (messageTime == null) {
                                DateTime docCreated;
                                docCreated = doc.getCreated();
                                createdDate = docCreated.toJavaDate();
                                docCreated.recycle();
                                docCreated = null;
                                createdTime = createdDate.getTime();
                            } else {
                                // CreatedDateTime holds the epoch milliseconds that saveChatEntry
                                // writes. A non-numeric value throws into the per-entry catch and
                                // the record is skipped.
                                createdTime = Long.valueOf(messageTime).longValue();
                                createdDate = new Date(createdTime);
                            }
                            // Records created strictly before the cutoff are counted as skipped
                            // and not cached; a record created exactly at the cutoff is kept.
                            if (createdDate.before(cutOffDate)) {
                                skippedChats++;
                                doc.recycle();
                                delme = next;
                                next = vc.getNextEntry();
                                delme.recycle();
                                delme = null;
                                continue;
                            }
                            // Date.toString renders the time in the JVM's default time zone, and
                            // that text is what goes into the time element.
                            String recordDateTime = createdDate.toString();
                            //Construct the chat record for insertion into the cache
                            StringBuffer nextChat = new StringBuffer(1000);
                            try {
                                // Build the chat record as XML
                                if (sender != null) {
                                    nextChat.append("<chatrec>");
                                    nextChat.append("<time>");
                                    nextChat.append(recordDateTime);
                                    nextChat.append("</time>");
                                    nextChat.append("<username>");
                                    nextChat.append(sender);
                                    nextChat.append("</username>");
                                    nextChat.append("<imtext>");
                                    nextChat.append(chatText);
                                    nextChat.append("</imtext>");
                                    nextChat.append("</chatrec>");
                                    logger.writeToDebugFile(0, "Debug    ", className, "ITDominoSession.writePlaceHistoryToCache add to cacheHistory " + nextChat.toString());
                                    // Each cache entry carries the creation time in milliseconds,
                                    // the sender and sender ID, the XML text, the place and server
                                    // fields, the record and problem types, and the universal ID.
                                    cacheHistory.AddSequential(new ITCacheArrayEntry(createdTime, sender, senderid, nextChat, placeID, serverlogger, "TRUE", msgtype, problemType, uniqueid, -1, placeLoggerName, logger));
                                }

                            } catch (NullPointerException e) {
                                logger.writeToExceptionFile(e, 10, "Debug    ", className, "ITDominoSession.writePlaceHistoryToCache() Notes Error - " + e.getMessage());
                                logger.writeToExceptionFile(e, 10, "Debug    ", className, "\n numberOfEntries" + readChatCount);
                            } catch (Exception e) {
                                logger.writeToExceptionFile(e, 10, "Debug    ", className, "ITDominoSession.writePlaceHistoryToCache() Not An Notes Error1 - " + e.getMessage());
                            }

                            // Counted once the type and age filters pass, whether or not the
                            // record reached the cache.
                            saveChats++;
                            if (doc != null) {
                                doc.recycle();
                            }
                            if (vc != null) {
                                delme = next;
                                next = vc.getNextEntry();
                                delme.recycle();
                                delme = null;
                                continue;
                            } else {
                                next.recycle();
                                next = null;
                            }
                        } catch (Exception e) {
                            // An exception on one entry is logged and the walk still advances, so
                            // a single bad document does not end the load.
                            logger.writeToExceptionFile(e, 10, "Debug    ", className, "ITDominoSession.writePlaceHistoryToCache() Not An Notes Error3 - " + e.getMessage());
                            try {
                                if (doc != null) {
                                    doc.recycle();
                                }
                                if (vc != null) {
                                    delme = next;
                                    next = vc.getNextEntry();
                                    delme.recycle();
                                    delme = null;
                                    continue;
                                } else {
                                    next.recycle();
                                    next = null;
                                }
                            } catch (Exception e2) {
                                // If advancing also fails, the current entry is recycled and next
                                // is set to null, which ends the loop.
                                logger.writeToExceptionFile(e2, 10, "Debug    ", className, "ITDominoSession.writePlaceHistoryToCache() Not An Notes Error4 - " + e2.getMessage());
                                next.recycle();
                                next = null;
                            }
                        }
                    } //end while next entry
                    logger.writeToDebugFile(6, "Debug    ", className, "ITDominoSession.writePlaceHistoryToCache End of main loop:  current cache size " + cacheHistory.GetSize());
                } //if some items were in the view
                // Set only when the walk finishes. An exception outside the per-entry handling
                // leaves isOK at the connection-test result.
                isOK = true;
            } //end try
            catch (lotus.domino.NotesException ne) {
                logger.writeToExceptionFile(ne, 10, "Debug    ", className, "ITCominoSession.getPlaceHistory() Notes Error - " + ne.id + " " + ne.text + ")");
                logger.writeToExceptionFile(ne, 10, "Debug    ", className, "Exception ITDominoSession.writePlaceHistoryToCache." + ne.id + " " + ne.text + ")");
                // A text note with the entry number is added to the cache, so the cache shows
                // where loading stopped.
                cacheHistory.Add("Notes Exception during processing of chat record, entry number " + readChatCount);
                try {
                    if (doc != null) {
                        doc.recycle();
                    }
                } catch (lotus.domino.NotesException ne2) {
                    msg = "Notes Error  while calling doc/viewentry recycle (Check the log for more information. Error - " + ne2.id + " " + ne2.text + ")";
                    logger.writeToExceptionFile(ne2, 10, "Debug    ", className, msg);
                    logger.writeToExceptionFile(ne2, 10, "Debug    ", className, "Exception ITDominoSession.writePlaceHistoryToCache." + msg);
                }
            } catch (Exception e1) {
                logger.writeToExceptionFile(e1, 10, "Debug    ", className, "ITDominoSession.writePlaceHistoryToCache() Not An Notes Error2 - " + e1.getMessage());
            }
        } else {
            logger.writeToDebugFile(9, "Debug    ", className, "ITDominoSession.getPlaceHistory isOK failed");
        }
        logger.writeToDebugFile(0, "Debug    ", className, "retrievd # chats = " + readChatCount);
        logger.writeToDebugFile(0, "Debug    ", className, "refused as to old # chats = " + skippedChats);
        logger.writeToDebugFile(0, "Debug    ", className, "accepted # chats = " + saveChats);
        logger.writeToDebugFile(0, "Debug    ", className, "Exiting writePlaceHistoryToCache.");
        try {
            // Released after the counts are logged, whether or not the walk succeeded.
            if (vc != null) {
                vc.recycle();
                vc = null;
            }
        } catch (lotus.domino.NotesException ne2) {
            msg = "Notes Error  while calling vec recycle (Check the log for more information. Error - " + ne2.id + " " + ne2.text + ")";
            logger.writeToExceptionFile(ne2, 10, "Debug    ", className, msg);
            logger.writeToExceptionFile(ne2, 10, "Debug    ", className, "Exception ITDominoSession.writePlaceHistoryToCache." + msg);
        }
        try {
            // A marker for the place is written on every path that does not return early at the
            // empty lookup, including loads with no entries. Its result does not affect the return
            // value.
            writeLoggingMarker(new ITChatEntry(m_appParameters.getShortPlaceWatcherName(), "LOADINGPLACESFORLOGGING", "LOADINGPLACESFORLOGGING", PlaceKey, m_appParameters.getNotesServerName(), "", new Date().getTime(), 1, 0, -1, "UnknownAtTime", logger));
        } catch (Exception e1)
        {
            logger.writeToExceptionFile(e1, 10, "Debug    ", className, "Exception ITDominoSession.writePlaceHistoryToCache. - startLoggingChatEntry - writeLoggingMarker");
        }
        logger.writeToDebugFile(6, "Debug    ", className, "FreeMemory leaving writePlaceHistoryToCache:  = " + Runtime.getRuntime().freeMemory());
        // False only when the initial connection test failed; Notes errors during the walk are
        // logged and the method still returns true.
        return (isOK);
    }

    /**
     * Zero or negative input keeps the previous interval but still returns true; an input of 5
     * seconds is stored as 5000 ms.
     */
    public boolean setThreadIntervalInSeconds(long newVal) {
        System.out.print("\tITDominoSession.setThreadIntervalInSeconds = " + newVal);
        if (newVal > 0) {
            m_threadPollingInterval = newVal * 1000;
        }
        return (true);
    }

    /**
     * Integer division truncates, so 1500 ms reads back as 1 second; a non-positive value returns
     * 0.
     */
    public long getThreadIntervalInSeconds() {
        if (m_threadPollingInterval > 0) {
            return (m_threadPollingInterval / 1000);
        }
        return (0);
    }

    /**
     * Adds one ITPlaceInfo per document in the places view to the given collection and returns how
     * many were read. When the view's size matches the previous call, it instead returns the
     * previous count without adding anything.
     */
    public long loadPlacesToMonitor(ITPlaceCollection placeCollection) {
        logger.writeToDebugFile(6, "Debug    ", className, "loadPlacesToMonitor Entering loadPlacesToMonitor.");
        logger.writeToDebugFile(6, "Debug    ", className, "FreeMemory  = " + Runtime.getRuntime().freeMemory());
        long dominoPlaceCount = 0;
        StringBuffer msg = new StringBuffer();
        lotus.domino.Document doc = null;
        lotus.domino.Document delme = null;
        boolean isOK = testDominoConnection();
        if (isOK) {
            logger.writeToDebugFile(0, "Debug    ", className, "ITDominoSession.loadPlacesToMonitor - read view");
            try {
                ViewEntryCollection placeEntries = m_viewAvailablePlaces.getAllEntries();
                // Optimization:  If the count of places returned from Domino matches
                // the count of places found last cycle, skip the rebuild for this 
                // cycle.
                if (placeEntries.getCount() == m_lastPlacesCount ) {
                    // m_lastPlacesCount starts at 0, so an empty view also returns here, and a
                    // view whose places changed but kept the same count is not reread.
                    // clearLastPlacesCount forces a rebuild on the next call.
                    placeEntries.recycle();
                    return m_lastPlacesCount;
                } else {
                    placeEntries.recycle();
                }

                // getNextDocument(doc) needs the current document, so each document is recycled
                // only after the next one has been fetched.
                doc = m_viewAvailablePlaces.getFirstDocument();
                while (doc != null) {
                    // Doc not null.  Get attributes of the place
                    String name = null;
                    String groupid = null;
                    String place_id = null;
                    String strPlaceType = null;
                    int nPlaceType = 10000;
                    String strMonitorType = null;
                    int nMonitorType = 1;
                    String placeDefaultHoursToReturn = null;
                    int defaultHours = 12;
                    String placeDescription = null;
                    name = doc.getItemValueString("txtChatPlaceDisplayName");
                    place_id = doc.getItemValueString("UniqueChatPlaceID");
                    strPlaceType = doc.getItemValueString("placeType");
                    placeDefaultHoursToReturn = doc.getItemValueString("placeDefaultHoursToReturn");
                    placeDescription = doc.getItemValueString("placeDescription");
                    strMonitorType = doc.getItemValueString("placeMonitorType");
                    // An empty or missing place type becomes 10000 and a missing monitor type
                    // becomes 1; a missing hours value leaves the default of 12.
                    if (strPlaceType == null || strPlaceType.compareTo("") == 0) {
                        logger.writeToDebugFile(7, "Debug    ", className, "ITDominoSession.loadPlacesToMonitor, PLACE TYPE, is null, will set the place type to 0");
                        strPlaceType = "10000";
                    }
                    if (strMonitorType == null) {
                        logger.writeToDebugFile(7, "Debug    ", className, "ITDominoSession.loadPlacesToMonitor, Monitor Flag, is null, will set the monitor Flag to 1");
                        strMonitorType = "1";
                    }
                    // parseInt throws NumberFormatException on non-numeric text. Only
                    // NotesException is caught below, so such a value ends the method without
                    // updating m_lastPlacesCount.
                    if (placeDefaultHoursToReturn != null) {
                        defaultHours = Integer.parseInt(placeDefaultHoursToReturn);
                    }
                    if (strPlaceType != null) {
                        nPlaceType = Integer.parseInt(strPlaceType);
                    }
                    if (strMonitorType != null) {
                        nMonitorType = Integer.parseInt(strMonitorType);
                    }
                    ITPlaceInfo placeInfoNotes = new ITPlaceInfo(logger);
                    placeInfoNotes.setPlaceDisplayName(name);
                    placeInfoNotes.setPlaceUNID(place_id);
                    placeInfoNotes.setPlaceType(nPlaceType);
                    placeInfoNotes.setPlaceDescription(placeDescription);
                    placeInfoNotes.setWhoWillMonitorFlag(nMonitorType);
                    placeInfoNotes.setHoursCacheToReturn(defaultHours);
                    // Every place read here gets false for the server-interface setting.
                    placeInfoNotes.setServerInterfacePlace(false);
                    // The collection is locked for each add, so other code that synchronizes on
                    // the same object does not see it partway through an update.
                    synchronized (placeCollection) {
                        placeCollection.addPlace(placeInfoNotes);
                    } //synchronize on placeCollection
                    // Counts the documents read in this call, not the size of the collection.
                    dominoPlaceCount++;
                    logger.writeToDebugFile(5, "Debug    ", className, "\tget from db: " + name + " \t" + place_id + "\t" + nPlaceType + "\t" + strMonitorType);
                    delme = doc;
                    doc = m_viewAvailablePlaces.getNextDocument(doc);
                    delme.recycle();
                    delme = null;
                }
            } catch (lotus.domino.NotesException ne) {
                // After a Notes error, the places added so far stay in the collection and their
                // count is stored as the last count below.
                msg.append("Notes Error  while calling doc/viewentry recycle (Check the log for more information. Error - " + ne.id + " " + ne.text + ")");
                logger.writeToDebugFile(10, "Debug    ", className, "\t loadplacestoMonitor notes exception " + msg);
                logger.writeToExceptionFile(ne, 10, "Debug    ", className, "Exception ITDominoSession.loadPlacesToMonitor." + msg);
            }

        }
        if (doc != null) {
            doc = null;
        }
        logger.writeToDebugFile(6, "Debug    ", className, "\t loadplacestoMonitor total places found view " + dominoPlaceCount);
        logger.writeToDebugFile(6, "Debug    ", className, "Exiting loadPlacesToMonitor.");
        logger.writeToDebugFile(6, "Debug    ", className, "FreeMemory  = " + Runtime.getRuntime().freeMemory());
        //Keep track of last places count
        m_lastPlacesCount = dominoPlaceCount;
        // Also reached when the connection test fails, in which case the stored count becomes 0.
        return dominoPlaceCount;
    }

    /**
     * Rebuilds m_alertKeywordCollection from both alert views and returns the number of keywords
     * added. Trigger alerts split their keyword text on the configured delimiter, giving one
     * keyword per token; each user alert becomes a single keyword holding its whole text. For
     * example, fire;smoke with delimiter ; gives two keywords from the trigger view but one from
     * the MyAlerts view.
     */
    private long loadAlertCollection(ITAlertCollection itAlertKeywordCollection) {
        // The user-name lookup has its own catch, so a failure there does not stop the rest of the
        // load.
        try {
            logger.writeToDebugFile(6, "Debug    ", className, "Notes Username: " + m_dominoSession.getUserName());
        } catch  (Exception e) {
            logger.writeToDebugFile(6, "Debug    ", className, "Notes Username: Error: " + e.toString());
        }
        logger.writeToDebugFile(6, "Debug    ", className, "loadAlertCollection Entering loadAlertCollection.");
        logger.writeToDebugFile(6, "Debug    ", className, "FreeMemory  = " + Runtime.getRuntime().freeMemory());
        long dominoAlertCount = 0;
        StringBuffer msg = new StringBuffer();
        lotus.domino.Document doc = null;
        lotus.domino.Document delme = null;
        boolean isOK = testDominoConnection();

        if (isOK) {
            logger.writeToDebugFile(6, "Debug    ", className, "ITDominoSession.loadAlertCollection - read view");
            try {
                ViewEntryCollection alertEntries = m_alertView.getAllEntries();
                logger.writeToDebugFile(6, "Debug    ", className, "ITDominoSession.loadAlertCollection - View Count: " + alertEntries.getCount());
                // The entry collection exists only to log the view's count and is released at
                // once.
                alertEntries.recycle();
                doc = m_alertView.getFirstDocument();
                // Read once per load, so a change to the delimiter takes effect at the next
                // refresh.
                String delim = m_appParameters.getAlertKeywordDelim();
                // A new collection replaces the field before any reading. This discards the seeded
                // keywords and any earlier load; if reading fails partway, the field keeps the
                // partial list.
                m_alertKeywordCollection = new ITAlertCollection("AlertVector", logger);
                while (doc != null) {
                    // Doc not null.  Get attributes of the alert
                    String alertname = doc.getItemValueString("ITSAlertNameTX");
                    logger.writeToDebugFile(6, "Debug    ", className, "ITDominoSession.loadAlertCollection - Alert Name: " + alertname);
                    String alerttype = doc.getItemValueString("AlertTypeTX");
                    String alertkws = doc.getItemValueString("AlertTriggerKeywordTX");

                    // Empty keyword text yields no tokens, so such an alert adds no keywords.
                    StringTokenizer alertvecitems = new StringTokenizer(alertkws, delim);
                    while (alertvecitems.hasMoreTokens()) {
                        ITAlertKeyword alertKeyword = new ITAlertKeyword(alertvecitems.nextToken(), alerttype, alertname, logger);
                        m_alertKeywordCollection.add(alertKeyword);
                        dominoAlertCount++;
                    }

                    logger.writeToDebugFile(6, "Debug    ", className, "\tget from db: " + alertname + " \t" + alerttype + "\t" + alertkws);
                    delme = doc;
                    doc = m_alertView.getNextDocument(doc);
                    delme.recycle();
                    delme = null;
                    
                }
                // Add the user defined alerts
                ViewEntryCollection myAlertEntries = m_MyalertView.getAllEntries();
                logger.writeToDebugFile(6, "Debug    ", className, "ITDominoSession.loadAlertCollection - My Alert View Count: " + myAlertEntries.getCount());
                myAlertEntries.recycle();
                // A missing first document is only logged, and the user view then adds nothing.
                doc = m_MyalertView.getFirstDocument();
                if (doc == null)
                    logger.writeToDebugFile(6, "Debug    ", className, "ITDominoSession.loadAlertCollection - My Alert View Count: first document is null");
                while (doc != null) { 
                    // Doc not null.  Get attributes of the alert
                    String alertname = doc.getItemValueString("ITSAlertNameTX");
                    logger.writeToDebugFile(6, "Debug    ", className, "ITDominoSession.loadAlertCollection - Alert Name: " + alertname);
                    String alerttype = doc.getItemValueString("AlertTypeTX");
                    String alertkws = doc.getItemValueString("AlertTriggerKeywordTX");

                    // The whole keyword text becomes one keyword here, without splitting on the
                    // delimiter.
                    ITAlertKeyword alertKeyword = new ITAlertKeyword(alertkws, alerttype, alertname, logger);
                    m_alertKeywordCollection.add(alertKeyword);
                    dominoAlertCount++;

                    logger.writeToDebugFile(6, "Debug    ", className, "\tget from db: " + alertname + " \t" + alerttype + "\t" + alertkws);
                    delme = doc;
                    doc = m_MyalertView.getNextDocument(doc);
                    delme.recycle();
                    delme = null;
                    
                }
            } catch (Exception ne) {
                // Any exception, whether from Notes or not, is logged, and the count accumulated
                // up to that point is returned.
                msg.append("Notes Error  while calling doc/viewentry recycle (Check the log for more information. Error - ex.id " + ne.toString() + ")");
                logger.writeToDebugFile(10, "Debug    ", className, "\t loadAlerts notes exception " + msg);
                logger.writeToExceptionFile(ne, 10, "Debug    ", className, "Exception ITDominoSession.loadAlerts." + msg);
            }

        }
        if (doc != null) {
            doc = null;
        }
        logger.writeToDebugFile(6, "Debug    ", className, "\t loadAlerts total places found view " + dominoAlertCount);
        logger.writeToDebugFile(6, "Debug    ", className, "Exiting loadAlerts.");
        logger.writeToDebugFile(6, "Debug    ", className, "FreeMemory  = " + Runtime.getRuntime().freeMemory());

        // Counts keywords, not alert documents: one trigger alert with three tokens adds 3.
        return dominoAlertCount;
    }
    
    /**
     * Public form that rebuilds the keywords directly instead of through a REFRESHALERTS request.
     */
    public long loadAlertCollection() {
        return loadAlertCollection (m_alertKeywordCollection);
    }
    
    /**
     * Returns 0 when no collection exists yet, because the exception from the null field is
     * swallowed.
     */
    public long getAlertCount() {
        long alertCount = 0;
        try {
            alertCount = m_alertKeywordCollection.size();
        } 
        catch (Exception e) {
        }
        return alertCount;
    }

    /**
     * Stores a chat as a ChatItem document, or stores a participant count as an ITSLog document
     * when the user name is Count. A saved chat whose text matches a keyword also fires an alert.
     * Returns true for skipped entries and successful saves, and false when the connection check,
     * the save or a Notes call fails.
     */
    public boolean saveChatEntry(ITChatEntry chatEntry, ManageCacheArray cacheHistory) {
        if(m_appParameters.getDisableAllDbWrites())
             return true;
        logger.writeToDebugFile(0, "Debug    ", className, "Entrying saveChatEntry.");
        String sender = null;
        String senderid = null;
        String chatText = null;
        String placeID = null;
        String serverlogger = null;
        String messageTime = null;
        String recordtype = null;
        String placeLoggerName = null;
        try {
            sender = chatEntry.getUserName();
            senderid = chatEntry.getUserId();
            chatText = chatEntry.getChatText();
            placeID = chatEntry.getPlaceName();
            serverlogger = chatEntry.getServerName();
            // Written as decimal epoch milliseconds, so writePlaceHistoryToCache can parse it back
            // into a Date.
            messageTime = new Long(chatEntry.getCreatedTime()).toString();
            recordtype = String.valueOf(chatEntry.getRecordType());
            placeLoggerName = chatEntry.getPlaceLoggerName();
            if (serverlogger == null)
                serverlogger = "";
        } catch (ClassCastException cce) {
            // Only ClassCastException is caught here. A null chat entry, or any other exception
            // from its getters, propagates to the caller; in runNotes it is logged and the loop
            // continues.
            logger.writeToExceptionFile(cce, 10, "Debug    ", className, "saveChatEntry, ClassCastException ");
        }
        if (sender == null || sender.equals("")) {
            logger.writeToDebugFile(9, "Debug    ", className, "ITDominoSession.saveChatEntry username is null so don't save the chat");
            return true;
        }
        String errMsg = "";
        int counter = 0;
        if (cacheHistory != null) {
            if (cacheHistory.GetDataPtr() == null)
                counter++;
        }
        lotus.domino.Document docToSave = null;
        boolean isOK = testDominoConnection();
        if (isOK == false) {
            logger.writeToErrorFile(9, "Error", className, "Chat not saved: Domino connection validation failed.");
            return (false);
        }
        /*
         *now, build the record
         */
        if (isOK) {
            try {
                // The database is rechecked even though testDominoConnection just tested it; a
                // closed database returns false.
                if (m_dominoDB.isOpen() == false) {
                    logger.writeToDebugFile(9, "Debug    ", className, "ERROR - SaveChatEntry. Database was not opened - " + m_dominoServerName + " " + m_dominoDatabasename);
                    return false;
                }
                isOK = true;
                // A user name of "Count" marks a participant count message; it is stored as an ITSLog document.
                lotus.domino.Document docCount = null;

                try {
                    if (chatEntry.getUserName().equals("Count")) {
                        docCount = m_dominoDB.createDocument();
                        docCount.replaceItemValue("Form", "ITSLog");
                        // The chat text goes into both the summary and the participant count. The
                        // save result is returned without raising the saved-record counter or
                        // checking alerts.
                        docCount.replaceItemValue("ITSLog_Summary", chatEntry.getChatText());
                        docCount.replaceItemValue("ITSLog_PlaceID", chatEntry.getPlaceName());
                        docCount.replaceItemValue("ITSLog_Status", "Count Change");
                        docCount.replaceItemValue("ITSLog_LogType", "3");
                        docCount.replaceItemValue("ITSLog_ParticipantCount", chatEntry.getChatText());
                        boolean countSaved = docCount.save();
                        docCount.recycle();
                        return countSaved;
                    }
                }
                catch (Exception ex3) {
                    // A failure in the count branch returns false after recycling any document it
                    // created.
                    logger.writeToErrorFile(9, "Debug    ", className, "Failure to save Count in ITDominoSession.logPlaceChat: " + ex3.toString());
                    try {
                        if (docCount != null) {
                            docCount.recycle();
                            docCount = null;
                        }
                        return false;
                     } catch (lotus.domino.NotesException ne2) {
                        errMsg = "Notes Error  while calling doc recycle after failure storing count:Error - " + ne2.id + " " + ne2.toString();
                        logger.writeToExceptionFile(ne2, 10, "Debug    ", className, errMsg);
                        return false;
                     }
                    
                }

                // Uses the same item names as writeLoggingMarker, but writes PlaceLoggerName
                // instead of ProblemType.
                docToSave = m_dominoDB.createDocument();
                docToSave.replaceItemValue("Form", "ChatItem");
                docToSave.replaceItemValue("IMTEXT", chatText);
                docToSave.replaceItemValue("Poster", sender);
                docToSave.replaceItemValue("PosterId", senderid);
                docToSave.replaceItemValue("UniqueChatPlaceID", placeID);
                docToSave.replaceItemValue("ServerLogger", serverlogger);
                docToSave.replaceItemValue("PlaceName", placeID);
                docToSave.replaceItemValue("CreatedDateTime", messageTime);
                docToSave.replaceItemValue("RecordType", recordtype);
                docToSave.replaceItemValue("PlaceLoggerName", placeLoggerName);
                if (!docToSave.save()) {
                    logger.writeToErrorFile(9, "Debug    ", className, "Chat storage failed in ITDominoSession.logPlaceChat" + sender + " " + senderid + " " + chatText + " " + placeID + " " + serverlogger + " " + messageTime + " " + recordtype + " " + placeLoggerName);
                    docToSave.recycle();
                    docToSave = null;
                    return false;
                } else {
                    // Raised only after save returns true.
                    savedChatRecords.incrementAndGet();
                    logger.writeToDebugFile(6, "Debug", className,
                            "Chat saved | sender=" + sender + " | logger=" + placeLoggerName + " | room=" + placeID);
                    // If the body triggers an alert, fire it
                    if (m_appParameters.getEnableAlerts()) {
                        // checkForAlertKeywords returns null for text containing alert :, so the
                        // null check means such text sends nothing.
                        ITAlertCollection currentWatchedAlerts = checkForAlertKeywords(m_alertKeywordCollection, chatText);
                        if (currentWatchedAlerts != null && currentWatchedAlerts.size() > 0) {
                            // Here is where the triggered alert will actually get sent.
                            sendAlert(currentWatchedAlerts, chatEntry);
                        }
                    }
                    docToSave.recycle();
                    docToSave = null;
                    return true;
                }
            } catch (lotus.domino.NotesException ne) {
                // A Notes error anywhere in the save path logs the full record, recycles any
                // document created, and returns false.
                errMsg = "Notes Error  (Check the log for more information. Error - " + ne.id + " " + ne.text + ")";
                logger.writeToExceptionFile(ne, 10, "Debug    ", className, errMsg);
                logger.writeToExceptionFile(ne, 10, "Debug    ", className, "Exception ITDominoSession.saveChatEntry." + errMsg);
                logger.writeToErrorFile(9, "Debug    ", className, "Chat storage failed in ITDominoSession.logPlaceChat" + sender + " " + senderid + " " + chatText + " " + placeID + " " + serverlogger + " " + messageTime + " " + recordtype + " " + placeLoggerName);

                try {
                    // in any case, a failure ..... must step through and recycle the objects.
                    if (docToSave != null) {
                        docToSave.recycle();
                        docToSave = null;
                    }
                } catch (lotus.domino.NotesException ne3) {
                    errMsg = "Notes Error  while calling doc recycle (Check the log for more information. Error - " + ne3.id + " " + ne3.text + ")";
                    logger.writeToExceptionFile(ne3, 10, "Debug    ", className, errMsg);
                    logger.writeToExceptionFile(ne3, 10, "Debug    ", className, "Exception ITDominoSession.saveChatEntry." + errMsg);
                }

                return false;
            } //end catch
        }
        logger.writeToDebugFile(0, "Debug    ", className, "Exiting saveChatEntry ");
        return (isOK);
    }

    /**
     * Checks the session, then the database reference, then that the database is open, then that
     * the places view is bound, returning false at the first failure. The archive and alert views
     * are not checked, so true does not mean every view is present.
     */
    public boolean testDominoConnection() {
        logger.writeToDebugFile(0, "Debug    ", className, "Entrying testDominoConnection.");
        StringBuffer msg = new StringBuffer();
        String errorPrefix = "An error was encountered querying the view for the text of ";
        // Each failure writes its reason only to the debug log; callers see just false.
        if (m_dominoSession == null) {
            msg.append(" (Domino session could not be opened.)\n");
            logger.writeToDebugFile(9, "Debug    ", className, msg.toString());
            logger.writeToDebugFile(9, "Debug    ", className, "ERROR " + msg);
            logger.writeToDebugFile(9, "Debug    ", className, "Exiting testDominoConnection.");
            return false;
        }
        if (m_dominoDB == null) {
            msg.append(" (Domino Database  not be opened.)\n");
            logger.writeToDebugFile(9, "Debug    ", className, msg.toString());
            logger.writeToDebugFile(9, "Debug    ", className, "ERROR " + msg);
            logger.writeToDebugFile(9, "Debug    ", className, "Exiting testDominoConnection.");
            return false;
        }
        try {
            // isOpen can throw, and that case is also reported as false.
            if (m_dominoDB.isOpen() == false) {
                msg.append(errorPrefix + " (" + m_dominoServerName + " " + m_dominoDatabasename + " was not successfully opened.)\n");
                logger.writeToDebugFile(9, "Debug    ", className, msg.toString());
                logger.writeToDebugFile(9, "Debug    ", className, "ERROR " + msg);
                logger.writeToDebugFile(9, "Debug    ", className, "Exiting testDominoConnection.");
                return false;
            }
        } catch (NotesException ne) {
            logger.writeToDebugFile(9, "Debug    ", className, "ERROR exception thrown");
            logger.writeToDebugFile(9, "Debug    ", className, "Exiting testDominoConnection.");
            return false;
        }
        if (m_viewAvailablePlaces == null) {
            msg.append(errorPrefix + " (The view " + m_strPlaceViewName + " was not found in " + m_dominoDatabasename + ".)\n");
            logger.writeToDebugFile(9, "Debug    ", className, msg.toString());
            logger.writeToDebugFile(9, "Debug    ", className, "ERROR " + msg);
            logger.writeToDebugFile(9, "Debug    ", className, "Exiting testDominoConnection.");
            return false;
        }
        logger.writeToDebugFile(0, "Debug    ", className, "Exiting testDominoConnection.");
        return true;
    }

    /**
     * Looks up a key in the places view and, for each matching document, returns a line break
     * followed by its mapping document name and selected template separated by a space. Two
     * matches give a newline, a.xml t1.xsl, a newline, then b.xml t2.xsl. Precheck failures and an
     * empty match return a message instead, and exceptions append a message to whatever was
     * already gathered.
     */
    public String queryNotesDirectory(String lookupstr) {
        logger.writeToDebugFile(0, "Debug    ", className, "Entrying queryNotesDirectory.");
        logger.writeToDebugFile(0, "Debug    ", className, "queryNotesDirectory now starting..textToLocate is:" + lookupstr);
        logger.writeToDebugFile(0, "Debug    ", className, "queryNotesDirectory now starting..textToLocate is:" + lookupstr);
        StringBuffer strQuery = new StringBuffer();
        //query holds the documents matching the lookup string
        DocumentCollection query = null;
        //dc holds all entries of the places view
        ViewEntryCollection dc = null;
        lotus.domino.Document nmFile = null;
        String message = null;
        String errorPrefix = "An error was encountered querying the view for the text of " + lookupstr;
        try {
            // Precheck messages are returned on their own rather than appended to the result.
            if (m_dominoSession == null) {
                message = " (Domino session could not be opened.)\n";
                logger.writeToDebugFile(9, "Debug    ", className, message);
                logger.writeToDebugFile(9, "Debug    ", className, "ERROR " + message);
                return message;
            }
            if (m_dominoDB.isOpen() == false) {
                message = errorPrefix + " (" + m_dominoServerName + " " + m_dominoDatabasename + " was not successfully opened.)\n";
                logger.writeToDebugFile(9, "Debug    ", className, message);
                logger.writeToDebugFile(9, "Debug    ", className, "ERROR " + message);
                return message;
            }
            if (m_viewAvailablePlaces == null) {
                message = errorPrefix + " (The view " + m_strPlaceViewName + " was not found in " + m_dominoDatabasename + ".)\n";
                logger.writeToDebugFile(9, "Debug    ", className, message);
                return message;
            }
            // Partial key match, the same as in writePlaceHistoryToCache.
            query = m_viewAvailablePlaces.getAllDocumentsByKey(lookupstr, false);
            logger.writeToDebugFile(0, "Debug    ", className, "\tNumber of document entries in DocumentCollection (dc)" + query.getCount());
            // Both full entry collections exist only to log the view's size and are recycled
            // immediately.
            m_viewAvailablePlaces.getAllEntries().recycle();
            dc = m_viewAvailablePlaces.getAllEntries();
            logger.writeToDebugFile(0, "Debug    ", className, "Number of document entries in ViewEntryCollection= " + dc.getCount());
            dc.recycle();
            // No match returns a message instead of an empty string.
            if (query.getCount() == 0) {
                message = "No match found for the search string " + lookupstr;
                logger.writeToDebugFile(9, "Debug    ", className, "ERROR " + message);
                query.recycle();
                query = null;
                return message;
            }
            if (query.getCount() > 0) {
                nmFile = query.getFirstDocument();
                while (nmFile != null) {
                    String xmlFile = nmFile.getItemValueString("mapping_DocumentName");
                    String xslFile = nmFile.getItemValueString("Mapping_SelectedTemplate");
                    strQuery.append("\n" + xmlFile + " " + xslFile);
                    logger.writeToDebugFile(0, "Debug    ", className, "INFO - " + "\n" + xmlFile + " " + "\n" + xslFile);
                    logger.writeToDebugFile(0, "Debug    ", className, "\n" + xmlFile + " " + "\n" + xslFile);
                    nmFile.recycle();
                    // The no-argument getNextDocument follows the collection's own position rather
                    // than taking the current document.
                    nmFile = query.getNextDocument();
                }
                query.recycle();
                query = null;
            }
        } catch (lotus.domino.NotesException ne) {
            message = "  (Check the log for more information. Error - " + ne.id + " " + ne.text + ")";
            logger.writeToExceptionFile(ne, 10, "Debug    ", className, "Error - " + ne.id + " " + ne.text);
            ne.printStackTrace(System.out);
            logger.writeToExceptionFile(ne, 10, "Debug    ", className, "EXCEPTION " + message);
            strQuery.append("\n Notes Exception " + message);
        } catch (Exception e) {
            message = "  (Check the log for more information. Error - " + e.toString() + ")";
            logger.writeToExceptionFile(e, 10, "Debug    ", className, "EXCEPTION " + message);
            strQuery.append("\n General Exception " + message);
        }
        logger.writeToDebugFile(0, "Debug    ", className, "Exiting queryNotesDirectory.");
        // After an exception, the text holds any pairs gathered before it plus the error message.
        return strQuery.toString();
    }

    /**
     * The next loadPlacesToMonitor call then rereads the view unless the view has zero entries,
     * which still matches the reset count.
     */
    public void clearLastPlacesCount() {
        m_lastPlacesCount = 0;
        return;
    }

    /**
     * Returns, in collection order, every keyword whose lowercase form appears anywhere in the
     * lowercase chat text. Text containing alert : gives null and null text gives an empty
     * collection. Matching is by substring, so with keywords good and dog the chat My Good Dogs
     * matches both and returns both.
     */
    public ITAlertCollection checkForAlertKeywords(ITAlertCollection itAlertKeywordCollection, String chatText) {
        // Text containing "alert :" is not checked.
        if (chatText != null && chatText.toLowerCase().indexOf("alert :") > -1)
            return null;
        ITAlertCollection matchedAlerts = new ITAlertCollection();
        if (chatText == null)
            return matchedAlerts;
        int i = 0;
        Object arrayItem = null;
        boolean isSame = false;
        String lowerCaseChatText = chatText.toLowerCase();
        // A keyword collection with no backing vector yields an empty result.
        if (itAlertKeywordCollection.getVector() != null) {
            for (i = 0; i < itAlertKeywordCollection.size(); i++) {
                try {
                    arrayItem = itAlertKeywordCollection.get(i);
                    isSame = false;
                    if (arrayItem != null) {
                        //Case insensitve search for keyword
                        ITAlertKeyword thisAlertKeyword = (ITAlertKeyword) arrayItem;
                        if (lowerCaseChatText.indexOf(thisAlertKeyword.getKeyword().toLowerCase()) > -1) {
                            isSame = true;
                        }
                    }
                    if (isSame) {
                        ITAlertKeyword thisAlertKeyword = (ITAlertKeyword) arrayItem;
                        if (matchedAlerts.size() > 0) {
                            arrayItem = null;
                            for (int j = 0; j < matchedAlerts.size(); j++) {
                                try {
                                    arrayItem = matchedAlerts.get(j);
                                    ITAlertKeyword prevAlertKeyword = (ITAlertKeyword) arrayItem;
                                    if (arrayItem != null) {
                                        if (lowerCaseChatText.indexOf(prevAlertKeyword.getKeyword().toLowerCase()) > 0) {
                                            isSame = true;
                                        }
                                    }
                                } catch (Exception e) {
                                    logger.writeToExceptionFile(e, 10, "Exception in alert check previous match logic", className, "Exception thrown " + e.getMessage());
                                    continue;
                                }
                            }
                        }
                        // Every keyword that matched is added here, so each hit appears once per
                        // matching keyword entry.
                        matchedAlerts.add(thisAlertKeyword);
                    }
                } catch (Exception e) {
                    logger.writeToExceptionFile(e, 10, "Exception in alert check logic", className, "Exception thrown " + e.getMessage());
                    continue;
                }
            }
        }
        return matchedAlerts;
    }

    // Posts the matched keywords of a chat to the alert agent URL.
    private boolean sendAlert(ITAlertCollection currentWatchedAlerts, ITChatEntry chatEntry){
        String alertKeywords = new String();
        String delim = m_appParameters.getAlertKeywordDelim();
        // Each keyword is followed by the delimiter, so good and dog with delimiter ; become
        // good;dog;, trailing separator included.
        for (int i=0; i<currentWatchedAlerts.size(); i++) {
            ITAlertKeyword thisKw = (ITAlertKeyword) currentWatchedAlerts.get(i);
            alertKeywords += thisKw.getKeyword() + delim;
        }
        
        String sendvalue = null;
        try {
            // Keywords and place are URL-encoded as UTF-8, so ; becomes %3B, while the separator
            // is appended as it is. If encoding throws, sendvalue stays null.
            sendvalue = "Keywords=" + URLEncoder.encode(alertKeywords,"UTF-8") + "&PlaceID=" + URLEncoder.encode(chatEntry.getPlaceName(), "UTF-8") + "&requestType=INTEGRATED" + "&separator=" + delim;
        } catch (Exception e) {
        }
        // The agent URL is read from the application parameters on every call; a malformed URL
        // throws and the method returns false.
        String alertsurl = m_appParameters.getAlertAgentURL();
        HttpURLConnection urlc = null;
        OutputStreamWriter wr = null;
        BufferedReader rd = null;

        try {
            // With setDoOutput(true), HttpURLConnection sends a POST carrying the form body.
            // Redirects are not followed, so a redirect response is not chased to another URL.
            URL url = new URL(alertsurl);
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setInstanceFollowRedirects(false);
            urlc.setDoOutput(true);
            wr = new OutputStreamWriter(urlc.getOutputStream());
            wr.write(sendvalue);
            // Send the data
            wr.flush();
            urlc.connect();
            // Get the response
            rd = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
            return true;
            
       } catch (Exception e) {
            logger.writeToExceptionFile(e, 10, "Exception in sendAlert", className, "Exception thrown " + e.getMessage());
            return false;
        } finally {
            // Streams are closed and the connection is dropped on every path, including after an
            // exception.
            try {
                if (wr != null) wr.close();
                if (rd != null) rd.close();
            } catch (Exception e) {
            }
            if (urlc != null) urlc.disconnect();
        }
    }

    /**
     * Runs when the garbage collector reclaims the object. It recycles the session and ends the
     * Notes runtime only if the session is still set, so after cleanupDomino has cleared it,
     * stermThread is not called a second time.
     */
    @Override
    public void finalize() {
        try {
            if (m_dominoSession != null) {
                try {
                    m_dominoSession.recycle();
                    m_dominoSession = null;
                } catch (Exception ex1) {
                    logger.writeToExceptionFile(ex1, 10, "Exception in finalize1", className, "Exception thrown " + ex1.toString());
                }
                try {
                    stermThread();
                } catch (Exception ex2) {
                    logger.writeToExceptionFile(ex2, 10, "Exception in finalize2", className, "Exception thrown " + ex2.toString());
                }
            }
        } catch (Exception ex) {
            logger.writeToExceptionFile(ex, 10, "Exception in finalize3", className, "Exception thrown " + ex.toString());
        }
    }

    /**
     * Recycles the database, then the session, then ends the Notes runtime that sinitThread
     * started in connectDominoSession. Each step has its own catch, so one failure does not skip
     * the next. Nothing happens when the session is already null, and the views are not recycled
     * here.
     */
    public void cleanupDomino(){
        try {
            if (m_dominoSession != null) {
                try {
                    // The database is recycled before the session that created it; if this throws,
                    // the error is logged and the session is still released.
                    m_dominoDB.recycle();
                } catch (Exception ex1) {
                    logger.writeToExceptionFile(ex1, 10, "Exception in cleanupDomino1", className, "Exception thrown " + ex1.toString());
                }
                try {
                    m_dominoSession.recycle();
                    m_dominoSession = null;
                } catch (Exception ex1) {
                    logger.writeToExceptionFile(ex1, 10, "Exception in cleanupDomino2", className, "Exception thrown " + ex1.toString());
                }
                try {
                    stermThread();
                } catch (Exception ex2) {
                    logger.writeToExceptionFile(ex2, 10, "Exception in cleanupDomino3", className, "Exception thrown " + ex2.toString());
                }
            }
        } catch (Exception ex) {
            logger.writeToExceptionFile(ex, 10, "Exception in finalize", className, "Exception thrown " + ex.toString());
        }
    }
} // end of ITDominoSession class
