/*
 * Bundles what one archive retrieval needs: a request type, the requesting user in a place, the
 * history cache to fill, an hours limit, a place used as server interface, archive data, users to
 * forward to, a combined server, place and time string, and a transactions group. The full
 * constructor sets all of these. The default one leaves them null with a 72-hour limit. Both
 * constructors log through the given logger at once, so it must be non-null. Fields are protected,
 * so same-package code and subclasses can set them directly. Getters cover only some fields, and
 * setters cover just the cache and the compression flag.
 */
package sydavex;

import com.lotus.sametime.places.Place;
import com.lotus.sametime.places.UserInPlace;

/**
 * This is a container class for information that is needed to perform
 * a retrieval function.
 */

public class ITRetrieveRequest {

    private Log4JWrapper logger = null;
    private static final String className =
            ITRetrieveRequest.class.getName();


    protected String m_placeID;
    protected String m_userName;
    protected UserInPlace m_userInPlace;
    protected ManageCacheArray m_cachedHistoryReference;
    protected String m_requestType = null;
    /**
     * The 72 default holds only with the one-argument constructor. The full constructor overwrites
     * it with the caller's value, without a check.
     */
    protected int m_hoursLimitOnReturnedArchives = 72;
    protected Place m_serverInterfacePlace = null;
    protected String m_archiveData = null;
    protected UserInPlace[] m_forwardToUsers = null;
    protected String m_serverAndPlaceNameAndCurrentTime = null;
    protected ManageCacheArray m_transactionsGroup = null;

    /**
     * Starts false in both constructors, and only setArchiveToBeCompressed changes it through a
     * method.
     */
    protected boolean archiveToBeCompressed = false;



    public ITRetrieveRequest (Log4JWrapper logger) {


		// The logger is stored before anything else because the next line logs through this field.
		this.logger = logger;
        this.logger.writeToDebugFile(0,"Debug    ", className , "Entering constructor ITRetrieveRequest.");
		
        System.out.println("Entrying: default constructor ITRetrieveRequest ");

               // everyone needs a placeID
        m_placeID = null;
               // caller needs a owner
        m_userName = null;
               // who needs the archive eventually
        m_userInPlace = null;
               // this is the where the newly retrieved archive info gets cached
        m_cachedHistoryReference = null;

        this.logger.writeToDebugFile(0,"Debug    ", className , "Entering constructor ITRetrieveRequest.");
      
    }

    // Overloaded Constructor ...
    public ITRetrieveRequest (String requestType, UserInPlace userInPlace, ManageCacheArray cachedHistoryReference,
                              int hoursLimitOnReturnedArchives, Place serverInterfacePlace, String archiveData,
                              UserInPlace[] forwardToUsers, String serverAndPlaceNameAndCurrentTime,
                              ManageCacheArray transactionsGroup, Log4JWrapper logger) {
        // Place id and user name are not parameters here, so they stay null unless code in the
        // package or a subclass sets the fields.
        this.logger = logger;
        this.logger.writeToDebugFile(0,"Debug    ", className , "Entering constructor ITRetrieveRequestUserInPlace myUserInPlace, ITVector cachedHistoryReference).");
        m_userInPlace = userInPlace;
        m_cachedHistoryReference = cachedHistoryReference;
        m_requestType = requestType;
        m_hoursLimitOnReturnedArchives = hoursLimitOnReturnedArchives;
        m_serverInterfacePlace = serverInterfacePlace;
        m_archiveData = archiveData;
        m_forwardToUsers = forwardToUsers;
        m_serverAndPlaceNameAndCurrentTime = serverAndPlaceNameAndCurrentTime;
        m_transactionsGroup = transactionsGroup;
        this.logger.writeToDebugFile(0,"Debug    ", className , "Entering constructor ITRetrieveRequest.");
    }

    public String getPlaceID () {
               return m_placeID;
    }

    public String getUserName() {
               return m_userName;
    }

    public UserInPlace getUserInPlace() {
               return m_userInPlace;
    }

    public ManageCacheArray getcachedHistoryReference () {
               return m_cachedHistoryReference;
    }

    /**
     * Only the reference is replaced, and the previous cache object is left as it was.
     */
    public void setcachedHistoryReference (ManageCacheArray cachedHistoryReference) {
               m_cachedHistoryReference = cachedHistoryReference;
    }

    public boolean isArchiveToBeCompressed () {
        return archiveToBeCompressed;
    }

    public void setArchiveToBeCompressed (boolean archiveStatus) {
        archiveToBeCompressed = archiveStatus;
    }




}
