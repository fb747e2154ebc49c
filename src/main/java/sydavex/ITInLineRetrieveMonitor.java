/*
 * Builds an XML-style archive of a place's cached chat entries, drops entries older than the
 * request's hour limit, optionally compresses it, and sends it with a numeric send type through
 * the place API, either to the requester or to a list of forward users. For merge requests it then
 * parses an incoming archive into a new cache, sorts index arrays over both caches, walks them
 * together to find entries the shared cache lacks, and inserts those by date. The shared cache
 * object is locked while it is copied and while it is merged. When the synchronize-send flag is
 * set, every send holds the session's send lock. The logger is used by nearly every method, so it
 * must be set through the full constructor or setLogger before anything else is called.
 */
package sydavex;

import com.lotus.sametime.im.Im;
import com.lotus.sametime.places.UserInPlace;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.Deflater;

/**
 * Answers one retrieve request per processRequest call. The other public methods are the parsing,
 * comparing, compressing and debug-dump steps that processRequest and its merge path rely on.
 */
public class  ITInLineRetrieveMonitor implements ITArchiveChatDataConstants
{
	
	/**
	 * Null after the no-argument constructor; nearly every method writes to it, so it must be set
	 * before they run.
	 */
	private Log4JWrapper logger =null;
	private static final String className = ITInLineRetrieveMonitor.class.getName();
	private ITAppParameters m_appParameters = null;
	String m_serverName = null;
	/**
	 * Supplies the lock object that guards sends and the admin IM that sendToAdmin reports to.
	 */
	ITSametimeServerSession 	m_STSession = null;
	boolean	m_keepRunning = true;
	
	/**
	 * Read once in the constructor from the parameters. When true, every sendData call in
	 * processRequest runs inside a synchronized block on m_STSession.m_sendDatalockObject, so it
	 * is serialised with any other code holding that lock.
	 */
	boolean m_sendDataSynchFlag = false;
	
	/**
	 * Assigned only through setMonitorVector.
	 */
	protected 	ITQueue	 m_vectorQueue ;
	
	private String m_placeLoggerPrefix = null;
	/**
	 * Incremented at the start of each processRequest call and included in a debug line. It is not
	 * guarded by any lock.
	 */
	public long m_iCounter = 0;
	
	
	/**
	 * Leaves the logger, session and parameters null, so setLogger has to be called before any
	 * method that logs.
	 */
	public  ITInLineRetrieveMonitor()
	{
		
	}
	
	/**
	 * Stores the references it is given and copies two settings from appParameters. loggerObj and
	 * appParameters must be non-null, because both are dereferenced here.
	 */
	public  ITInLineRetrieveMonitor(ITAppParameters appParameters, ITSametimeServerSession stSession, String serverName, Log4JWrapper loggerObj)
	{
		logger = loggerObj;
		logger.writeToDebugFile( 6, "Debug    ", className ,"Entering  constructor ITInLineRetrieveMonitor(LogActivity logActivity).");
		m_STSession = stSession;
		m_appParameters = appParameters;
		m_serverName = serverName;
		m_placeLoggerPrefix = m_appParameters.getPlaceLoggerPrefix();
		m_sendDataSynchFlag = m_appParameters.getSynchronizeSendData();
		logger.writeToDebugFile( 6, "Debug    ", className , "Exiting  constructor.");	
	}
	
	/**
	 * Handles one request in two stages: building and sending the archive for every type except
	 * the merge-only type, then merging for the merge type. Send failures are caught per user and
	 * per send block. Any other exception is caught at the end and only logged, so callers never
	 * see an exception and no reply is sent after an early failure.
	 */
	public void 	processRequest( ITRetrieveRequest currentRequest )
	{
		logger.writeToDebugFile( 6, "Debug    ", className , "Entrying processRequest.");
		
		logger.writeToDebugFile(  6, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() is starting.");
		
		int stepFlag = 0;
		long startDisplay = 0;
		long startLooping = 0;
		long endLooping = 0;
		StringBuffer sb = null;
		try {	
			m_iCounter++;
			startDisplay = 0;
			startLooping = 0;
			endLooping = 0;
			logger.writeToDebugFile(  9, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() is running." + m_iCounter);
			
			logger.writeToDebugFile(  9, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() look for  request .");
		
			logger.writeToDebugFile(  9, "Debug    ", className , "ITRetrieveRequest request type: " + currentRequest.m_requestType );
			// Requests of this type skip building and sending entirely; only the later merge check
			// still runs for them.
			if (currentRequest.m_requestType.compareTo("RETRIEVE_MERGEONLYLOGGEDHISTORY_CACHED") == 0)
			{
				
			}
			else {
				
				// Handle History
				long startTime = 0;
				long refusedHistoryAsTooOld = 0;
				long acceptedHistory = 0;
				long nullHistory = 0;
				startTime = (System.currentTimeMillis())/1000;
				logger.writeToDebugFile(  6, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() found a  request .");
				long maxAgeMillis = 0;
				// The request limit is in hours and is widened to milliseconds in long arithmetic,
				// because maxAgeMillis is a long. For example, 24 hours becomes 24*60*60*1000 =
				// 86,400,000 ms, and the cutoff is now minus that. A limit of 0 puts the cutoff at
				// the current moment, so every cached entry is refused.
				maxAgeMillis = currentRequest.m_hoursLimitOnReturnedArchives;
				maxAgeMillis = maxAgeMillis * 60 * 60 * 1000;
				java.util.Date nowDate = new java.util.Date();
				java.util.Date cutOffDate = new java.util.Date( nowDate.getTime() - maxAgeMillis );
				
				logger.writeToDebugFile(  6, "Debug    ", className , "do not return chats before this date ["+cutOffDate.toString()+"]");
				
				UserInPlace myUserInPlace = currentRequest.m_userInPlace;  


				// A requester without a usable name ends the call before any archive is built, and
				// nobody is sent a reply.
				if ((myUserInPlace == null) || (myUserInPlace.getName() == null) || (myUserInPlace.getName().equals(""))) {
					logger.writeToDebugFile(  9, "Debug    ", className , "Invalid myUserInPlace data in ITRetrieveRequest");

					return;
				}
	
				// If the request has no cache, the GetSize call below throws, and the outer
				// handler ends the request.
				ManageCacheArray cachedHistoryReference = currentRequest.getcachedHistoryReference();
				logger.writeToDebugFile(  9, "Debug    ", className , "cache history ref size in ITRetrieveRequest" + cachedHistoryReference.GetSize());
				
				sb = new StringBuffer();
				StringBuffer archiveDataRobust = new StringBuffer();
				StringBuffer chatBuffer = new StringBuffer();
				StringBuffer sizeBuffer = new StringBuffer();
		
				// For logged-history requests the payload begins with the server, place and time
				// text plus a comma, placed before the XML declaration. A receiver of that type
				// has to strip this prefix before it parses the XML.
				if (currentRequest.m_requestType.compareTo("RETRIEVE_LOGGEDHISTORY_CACHED") == 0) {
					if (currentRequest.m_serverAndPlaceNameAndCurrentTime != null)
					{        
						sb.append(currentRequest.m_serverAndPlaceNameAndCurrentTime + "," );
					}	
				}
				
				sb.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
				// The root tag is written with a space after the bracket, and it is closed further
				// down as "< /archive>". testParsing searches for exactly these two strings.
				sb.append( "< archive>" );
				
				
				
				Object[] cArray;
				
				ITCacheArrayEntry temp = null;
				// The array is sized from m_nSize and filled while the cache is locked, so its
				// length and contents come from the same moment. The loop below then reads this
				// snapshot without holding the lock.
				synchronized (cachedHistoryReference) 
				{
					cArray = new Object[cachedHistoryReference.m_nSize];
					cachedHistoryReference.loadCurrentCachedData(cArray);
	             
				}
				int numOfEntries = 0;
				// Only a ClassCastException is caught for each entry. Any other exception leaves
				// the loop through the outer handler, and nothing is sent.
				for (int i = 0; i < cArray.length; i++)
				{
					// Counts every slot, refused ones included. The number sent as the archive
					// size is acceptedHistory instead.
					numOfEntries++;
					try {
						temp = (ITCacheArrayEntry) cArray[i];
						String chatData = temp.getChatText().toString();

						Date chatDate = new Date((temp.getCreatedDate()));
						// The creation time is written as a decimal count of epoch milliseconds.
						// parseArchiveData reads it back with a Long conversion.
						String createTime = String.valueOf( temp.getCreatedDate() );

						if (chatDate != null) {
							// An entry older than the cutoff is left out completely, header and
							// chat text alike, because the continue skips the append of chatData
							// below.
							if (chatDate.before(cutOffDate))
							{
									refusedHistoryAsTooOld++;
									continue;
							}
							else
							{
								// parseArchiveData reads these header tags in this same order,
								// from createtime to placeloggername.
								chatBuffer.append("<chatheader>");
								
								chatBuffer.append("<createtime>");
								chatBuffer.append( createTime );
								chatBuffer.append("</createtime>");
								
								chatBuffer.append("<postername>");
								chatBuffer.append( temp.getUserName() );
								chatBuffer.append("</postername>");
								
								chatBuffer.append("<placename>");
								chatBuffer.append( temp.getPlaceName() );
								chatBuffer.append("</placename>");
								chatBuffer.append("<servername>");
								chatBuffer.append( temp.getServerName() );
								chatBuffer.append("</servername>");
								chatBuffer.append("<islogged>");
								chatBuffer.append( temp.getIslogged() );
								chatBuffer.append("</islogged>");
								
								chatBuffer.append("<recordtype>");
								chatBuffer.append( temp.getRecordType() );
								chatBuffer.append("</recordtype>");
								chatBuffer.append("<problemtype>");
								chatBuffer.append( temp.getProblemType() );
								chatBuffer.append("</problemtype>");
								chatBuffer.append("<notesuniqueid>");
								chatBuffer.append( temp.getNotesUniqueId() );
								chatBuffer.append("</notesuniqueid>");
														
								chatBuffer.append("<placeloggername>");
								chatBuffer.append( temp.getPlaceLoggerName() );
								chatBuffer.append("</placeloggername>");
											
								chatBuffer.append("</chatheader>");
								acceptedHistory++;
							}
						}
						else {
							nullHistory++;
						}
						// The stored chat text is itself a chatrec fragment, and it follows its
						// header directly. parseArchiveData pairs each header with the next
						// chatrec it finds.
						chatBuffer.append( chatData );
						
						temp = null;
						chatData = null;
					
					}
					catch (ClassCastException e1)
					{
						logger.writeToExceptionFile(  e1, 10, "Debug    ", className , "EXCEPTION ITInLineRetrieveMonitor.processRequest() ClassCastException ");
						
						logger.writeToDebugFile(  6, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() - numOfEntries " + numOfEntries + ")");
						logger.writeToDebugFile(  6, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() - " + e1.toString() + ")" );
						logger.writeToDebugFile(  6, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() - temp " + temp + ")" );
						
					} 
					
				}	

				// The accepted count becomes the archivesize value. parseArchiveData uses that
				// value to size the cache it fills.
				long activeCount = acceptedHistory;		
				
				chatBuffer.append("< /archive>");
				
				sizeBuffer.append("<archivesize>");
				sizeBuffer.append( String.valueOf(activeCount) );
				sizeBuffer.append("</archivesize>");
				

				// The nested appends produce, in order: the optional prefix, the XML declaration,
				// the root tag, the archivesize element, then each header and chat pair, then the
				// closing root tag. For example, with two accepted entries the result is the
				// declaration, "< archive>", "<archivesize>2</archivesize>", header1, chat1,
				// header2, chat2, "< /archive>".
				archiveDataRobust.append(sb.append(sizeBuffer.append(chatBuffer)));
				
				// Writes the entire payload to the debug log, so the log grows with the size of
				// the archive.
				logger.writeToDebugFile( 6, "Debug    ", className , "extracted archiveData " + archiveDataRobust.toString());
				
				logger.writeToDebugFile( 6, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() place history entries " + numOfEntries );
				
				if (stepFlag == 0){
					stepFlag++;
				}
		
				try
				{
					// These are the send types passed to sendData. Logged-history replies use 100
					// when compression is off, 1200 when compression was requested but failed, and
					// 1205 when it succeeded. Other types use 1250 or 1255, except
					// RETRIEVE_HISTORY_CACHED, which uses 1200 or 1205.
					int placeListDataNotCompressed = 100;		
					int placeListDataNotCompressedNoHistory = 1205;
					int placeListDataLoggedNotCompressed = 1200;
		
					int placeListDataLoggedCompressed = 1205;					
					int placeRetrieveNotCompressed = 1250;
					int placeRetrieveCompressed = 1255;
					
					
					logger.writeToDebugFile(  6, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() calling send data ");
					// Logged-history replies go to each user in m_forwardToUsers. Every other type
					// is answered to the requesting user only.
					if (currentRequest.m_requestType.compareTo("RETRIEVE_LOGGEDHISTORY_CACHED") == 0) {
						
						
						if (currentRequest.isArchiveToBeCompressed()) {

							// Compression here goes through ITArchiveRetrieveRoutinues, not
							// through this class's CompressArchiveData. A null result makes the
							// code fall back to sending the uncompressed UTF-8 bytes.
							ITArchiveRetrieveRoutinues archiveRetrieveRoutinues = new ITArchiveRetrieveRoutinues();
							byte[] compressedPlaceListData = archiveRetrieveRoutinues.compressArchiveData(	  archiveDataRobust.toString().getBytes("UTF8") );

							if (compressedPlaceListData == null) {

								logger.writeToDebugFile(  0, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() problem compressing the archive data ");
								UserInPlace[] forwardUsers = currentRequest.m_forwardToUsers;
								if (forwardUsers != null) {
									String sendTo = currentRequest.m_userInPlace.getName();
								
									for(int i = 0; i < forwardUsers.length; i++)
									{
										// Null slots in the forward list are skipped. Each user
										// has its own try block, so a failed send is logged and
										// the remaining users are still served.
										if ( forwardUsers[i] != null) {
					
											try {
								
									    		logger.writeToDebugFile(  0, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() step 5 NOT COMPRESSED");						
												// Users whose place is named "ServerInterfacePlace"
												// get no copy of the reply.
												if (forwardUsers[i].getPlace().getName().compareTo("ServerInterfacePlace") != 0) {
									
										logger.writeToDebugFile(  0, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() step 6 NOT COMPRESSED");						
									
												logger.writeToDebugFile(  0, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() step 7 NOT COMPRESSED and send to [ "+forwardUsers[i].getName() + "] [" + forwardUsers[i].getPlace().getName() + "]");						
						
												logger.writeToDebugFile(  0, "Debug    ", className , "send type : " + placeListDataLoggedNotCompressed);
												if (m_sendDataSynchFlag) {
													synchronized( m_STSession.m_sendDatalockObject)
													{
														// The payload string is encoded to UTF-8 again for
														// each user and each send.
														forwardUsers[i].sendData( placeListDataLoggedNotCompressed, archiveDataRobust.toString().getBytes("UTF8") );
													}
												}
												else {
													forwardUsers[i].sendData( placeListDataLoggedNotCompressed, archiveDataRobust.toString().getBytes("UTF8") );
												}
												// The admin IM is told about each send that returned
												// without an exception.
												sendToAdmin("Sent ITPLACE_LOGGEDARCHIVEDDATA response to: "+forwardUsers[i].getName());

												}
											}
											catch (Exception e)
											{
												logger.writeToExceptionFile(  e, 10, "Exception", className , "Exception thrown " + e.getMessage());
											}
										
										}
									
									}
								}  

								}
							else {
								// Compression succeeded: the same compressed byte array is sent to
								// every eligible forward user, with type 1205.
								UserInPlace[] forwardUsers = currentRequest.m_forwardToUsers;
								if (forwardUsers != null) {
									String sendTo = currentRequest.m_userInPlace.getName();
								
									for(int i = 0; i < forwardUsers.length; i++)
									{
										if ( forwardUsers[i] != null) {
											try {
								
									    		logger.writeToDebugFile(  0, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() step 5 COMPRESSED");						
												if (forwardUsers[i].getPlace().getName().compareTo("ServerInterfacePlace") != 0) {

											logger.writeToDebugFile(  0, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() step 6 COMPRESSED");						
									
												logger.writeToDebugFile(  0, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() step 7 COMPRESSED send to" + forwardUsers[i].getName() );						
												logger.writeToDebugFile(  0, "Debug    ", className , "send type : " + placeListDataLoggedCompressed);
												if ( m_sendDataSynchFlag) {
													synchronized( m_STSession.m_sendDatalockObject)
													{
														forwardUsers[i].sendData( placeListDataLoggedCompressed, compressedPlaceListData );
													}
												}
												else {
													forwardUsers[i].sendData( placeListDataLoggedCompressed, compressedPlaceListData );
												}
												sendToAdmin("Sent ITPLACE_LOGGEDARCHIVEDATACOMPRESSED response to: "+forwardUsers[i].getName());
												}
											}
											catch (Exception e)
											{
												logger.writeToExceptionFile(  e, 10, "Exception", className , "Exception thrown " + e.getMessage());
											}
										
										}
									
									}
								}												
								
									
							}
						}
						else {
							// Compression was not requested, so the forward users receive the
							// plain UTF-8 payload with type 100.
							UserInPlace[] forwardUsers = currentRequest.m_forwardToUsers;
							if (forwardUsers != null) {
								String sendTo = currentRequest.m_userInPlace.getName();
							
								for(int i = 0; i < forwardUsers.length; i++)
								{
									if ( forwardUsers[i] != null) {
				
										try {
							
								    		logger.writeToDebugFile(  0, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() step 5 NOT COMPRESSED");						
											if (forwardUsers[i].getPlace().getName().compareTo("ServerInterfacePlace") != 0) {
								
									logger.writeToDebugFile(  0, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() step 6 NOT COMPRESSED");						
								
											logger.writeToDebugFile(  0, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() step 7 NOT COMPRESSED and send to [ "+forwardUsers[i].getName() + "] [" + forwardUsers[i].getPlace().getName() + "]");						
					
											logger.writeToDebugFile(  0, "Debug    ", className , "send type : " + placeListDataNotCompressed);
											if (m_sendDataSynchFlag) {
												synchronized( m_STSession.m_sendDatalockObject)
												{
													forwardUsers[i].sendData( placeListDataNotCompressed, archiveDataRobust.toString().getBytes("UTF8") );
												}
											}
											else {
												forwardUsers[i].sendData( placeListDataNotCompressed, archiveDataRobust.toString().getBytes("UTF8") );
											}
											sendToAdmin("Sent ITPLACE_ARCHIVEDATA response to: "+forwardUsers[i].getName());

											}
										}
										catch (Exception e)
										{
											logger.writeToExceptionFile(  e, 10, "Exception", className , "Exception thrown " + e.getMessage());
										}
									
									}
								
								}
							}
						}
					}
					else {
						if (currentRequest.m_requestType.compareTo("RETRIEVE_MERGEONLYLOGGEDHISTORY_CACHED") == 0) {
							
						}
						else {

						logger.writeToDebugFile(  6, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() step 9 ");						
					
							// Every non-logged type is answered to the requesting user,
							// myUserInPlace, which was already checked for a name above.
							if (currentRequest.isArchiveToBeCompressed()) {

								ITArchiveRetrieveRoutinues archiveRetrieveRoutinues = new ITArchiveRetrieveRoutinues();
								byte[] compressedPlaceListData = archiveRetrieveRoutinues.compressArchiveData(	  archiveDataRobust.toString().getBytes("UTF8") );

								if (compressedPlaceListData == null) {
						logger.writeToDebugFile(  6, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() step 10 NOT COMPRESSED");						
						
								logger.writeToDebugFile(  6, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() problem compressing the archive data send to and send to [ "+myUserInPlace.getName() + "] [" + myUserInPlace.getPlace().getName() + "]");						
				
									// RETRIEVE_HISTORY_CACHED is answered with the logged-archive
									// codes, other types with the retrieve codes; both send UTF-8
									// bytes, as the XML declaration says.
									if (currentRequest.m_requestType.compareTo("RETRIEVE_HISTORY_CACHED") != 0) {
										logger.writeToDebugFile(  6, "Debug    ", className , "send type : " + placeRetrieveNotCompressed);
										if (m_sendDataSynchFlag) {
											// lock send data
											synchronized( m_STSession.m_sendDatalockObject)
											{
												myUserInPlace.sendData( placeRetrieveNotCompressed, archiveDataRobust.toString().getBytes("UTF8") );
											}
										}
										else {
												myUserInPlace.sendData( placeRetrieveNotCompressed, archiveDataRobust.toString().getBytes("UTF8") );
										}
										sendToAdmin("Sent ITPLACE_RETRIEVEDARCHIVEDATA response to: "+myUserInPlace.getName());

									}
									else {
										logger.writeToDebugFile(  6, "Debug    ", className , "send type : " + placeListDataLoggedNotCompressed);
					
										if (m_sendDataSynchFlag) {
											synchronized( m_STSession.m_sendDatalockObject)
											{
												myUserInPlace.sendData( placeListDataLoggedNotCompressed, archiveDataRobust.toString().getBytes("UTF8")  );  
											}
										}
										else {
												myUserInPlace.sendData( placeListDataLoggedNotCompressed, archiveDataRobust.toString().getBytes("UTF8") );
										}
										sendToAdmin("Sent ITPLACE_LOGGEDARCHIVEDATA response to: "+myUserInPlace.getName());
									}
								}
								else {
								logger.writeToDebugFile(  6, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() step 11 COMPRESSED "+myUserInPlace.getName());													
								logger.writeToDebugFile(  6, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() problem compressing the archive data send to and send to [ "+myUserInPlace.getName() + "] [" + myUserInPlace.getPlace().getName() + "]");						
				
									// The compressed reply is sent with type 1255, or with 1205
									// when the request is RETRIEVE_HISTORY_CACHED.
									if (currentRequest.m_requestType.compareTo("RETRIEVE_HISTORY_CACHED") != 0) {
										logger.writeToDebugFile(  6, "Debug    ", className , "send type : " + placeRetrieveCompressed);
										if (m_sendDataSynchFlag) {
											synchronized( m_STSession.m_sendDatalockObject)
											{
												myUserInPlace.sendData( placeRetrieveCompressed, compressedPlaceListData );
											}
										}
										else {
												myUserInPlace.sendData( placeRetrieveCompressed, compressedPlaceListData );
										}
										sendToAdmin("Sent ITPLACE_RETRIEVEDARCHIVEDATA response to: "+myUserInPlace.getName());
									}
									else {
										logger.writeToDebugFile(  6, "Debug    ", className , "send type : " + placeListDataLoggedCompressed);
										if (m_sendDataSynchFlag) {
											synchronized( m_STSession.m_sendDatalockObject)
											{
												myUserInPlace.sendData( placeListDataLoggedCompressed, compressedPlaceListData );
											}
										}
										else {
												myUserInPlace.sendData( placeListDataLoggedCompressed, compressedPlaceListData );
										}
										sendToAdmin("Sent ITPLACE_LOGGEDARCHIVEDATA response to: "+myUserInPlace.getName());
									
									}
								}
							}
							else {
									// Compression was not requested: the plain bytes go out with
									// type 1250, or with 1200 for RETRIEVE_HISTORY_CACHED.
									logger.writeToDebugFile(  6, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() step 12 NOT COMPRESSED "+myUserInPlace.getName());	
									logger.writeToDebugFile(  6, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() problem compressing the archive data send to and send to [ "+myUserInPlace.getName() + "] [" + myUserInPlace.getPlace().getName() + "]");						
		
									if ( currentRequest.m_requestType.compareTo("RETRIEVE_HISTORY_CACHED") != 0) {

										logger.writeToDebugFile(  6, "Debug    ", className , "send type : " + placeRetrieveNotCompressed);
										
										if (m_sendDataSynchFlag) {
												synchronized( m_STSession.m_sendDatalockObject)
												{
													myUserInPlace.sendData( placeRetrieveNotCompressed, archiveDataRobust.toString().getBytes("UTF8") );
												}
										}
										else {
												myUserInPlace.sendData( placeRetrieveNotCompressed, archiveDataRobust.toString().getBytes("UTF8") );
										}
										sendToAdmin("Sent ITPLACE_RETRIEVEDARCHIVEDATA response to: "+myUserInPlace.getName());
									}
									else {
										logger.writeToDebugFile(  6, "Debug    ", className , "send type : " + placeListDataLoggedNotCompressed);
										if (m_sendDataSynchFlag) {
											synchronized( m_STSession.m_sendDatalockObject)
											{
												myUserInPlace.sendData( placeListDataLoggedNotCompressed, archiveDataRobust.toString().getBytes("UTF8") );
											}
										}
										else {
												myUserInPlace.sendData( placeListDataLoggedNotCompressed, archiveDataRobust.toString().getBytes("UTF8") );
										}
										sendToAdmin("Sent ITPLACE_LOGGEDARCHIVEDATA response to: "+myUserInPlace.getName());
									}
								}
							}
						} 
				}
				catch (Exception e)
				{
					// Catches failures in compressing, encoding or sending that occur outside the
					// per-user blocks. The counters below are still logged afterwards.
					logger.writeToExceptionFile(  e, 10, "Debug    ", className , "EXCEPTION ITInLineRetrieveMonitor.processRequest() got exception during send data " + e.toString());
				}
				
				
				// For example, with 10 cached entries, of which 3 are older than the cutoff, this
				// logs 10 retrieved, 3 refused and 7 accepted.
				logger.writeToDebugFile( 6,  "Debug    ", className , "\t place id  = " + currentRequest.getPlaceID());
				logger.writeToDebugFile( 6,  "Debug    ", className , "\t retrievd # chats = " + numOfEntries);
				
				logger.writeToDebugFile( 6,  "Debug    ", className , "\t refused as to old # chats = " + refusedHistoryAsTooOld);
				logger.writeToDebugFile( 6,  "Debug    ", className , "\t accepted # chats = " + activeCount);
				logger.writeToDebugFile( 6,  "Debug    ", className , "\t null # chats = " + nullHistory);

				archiveDataRobust = null;
		
				logger.writeToDebugFile(  6, "Debug    ", className, "ITInLineRetrieveMonitor.processRequest() returned send data "); 
				
			}
			// The merge runs after the reply has been sent, so for this type the reply reflects
			// the cache as it was before the incoming archive was merged.
			if (currentRequest.m_requestType.compareTo("RETRIEVE_MERGELOGGEDHISTORY_CACHED") == 0) {
				// add the archive chats that are missing from the cache into the cache
				ManageCacheArray cacheReference = currentRequest.m_cachedHistoryReference;
				// The whole merge, from snapshot to insertion, holds the cache's lock, so other
				// code that locks the same object never sees a half-merged cache.
				synchronized (cacheReference)
				{
					ManageCacheArray currentCache = new ManageCacheArray();
					// The incoming archive text is turned into entries in a new cache. The shared
					// cache is not touched until mergeArchiveData runs.
					parseArchiveData(currentCache, currentRequest.m_archiveData );
					logger.writeToDebugFile( 4, "Debug    ", className, "****************************************");
					proveSortDone1( currentCache, "sendArchive" );
					logger.writeToDebugFile( 4, "Debug    ", className, "****************************************");
					// Sorting works on an index array that starts as 0..n-1. The entries stay
					// where they are, and only the index order shows the sorted sequence.
					int newIndex[] = new int[currentCache.m_nSize];
					for(int i = 0; i < newIndex.length; i++)
					{
						newIndex[i] = i;
					}
					
					currentCache.SortIndexByPlaceUserNameChatDate( newIndex, 1 );

					logger.writeToDebugFile( 4, "Debug    ", className, "****************************************");
					proveSortDone2(  currentCache, "sendArchive", newIndex );
					logger.writeToDebugFile( 4, "Debug    ", className, "****************************************");
					
					ManageCacheArray addCache = new ManageCacheArray();
					ManageCacheArray cCache = null;

					// When the shared cache has no data array, an empty cache stands in for it, so
					// the comparison sees nothing existing and every incoming entry is added.
					if (cacheReference.GetDataPtr() == null) {
						cCache = new ManageCacheArray();
					}
					else {						
						cCache = new ManageCacheArray(cacheReference.GetDataPtr(), cacheReference.m_nSize);
					}
					logger.writeToDebugFile( 4, "Debug    ", className , "RETRIEVE_MERGELOGGEDHISTORY_CACHED ****************************************");
					proveSortDone1(  cCache, "snapshotArchive" );
					logger.writeToDebugFile( 4, "Debug    ", className , "****************************************");
					int cIndex[] = new int[cCache.m_nSize];
					
					for(int i = 0; i < cIndex.length; i++)
					{
						cIndex[i] = i;
					}
					
					cCache.SortIndexByPlaceUserNameChatDate( cIndex, 1 );
					logger.writeToDebugFile( 4, "Debug    ", className , "****************************************");
					proveSortDone2(  cCache, "snapshotArchive", cIndex );
					logger.writeToDebugFile( 4, "Debug    ", className , "****************************************");
					
					// Fills addCache with the incoming entries that have no counterpart in the
					// existing cache. Both index arrays must already be sorted before this call.
					determineArchiveDataToMerge( addCache, newIndex, currentCache, cIndex, cCache );
					int addIndex[] = new int[addCache.m_nSize];
					
					for(int i = 0; i < addIndex.length; i++)
					{
						addIndex[i] = i;
					}
					
					// addIndex is used only by the dump that follows. mergeArchiveData walks
					// addCache in its own order.
					addCache.SortIndexByPlaceUserNameChatDate( addIndex, 1 );
				
					logger.writeToDebugFile(  6, "Debug    ", className , "****************************************");
					proveSortDone2(  addCache, "mergeArchive", addIndex);
					logger.writeToDebugFile(  6, "Debug    ", className , "****************************************");
					
					logger.writeToDebugFile(  6, "Debug    ", className , "RETRIEVE_MERGELOGGEDHISTORY_CACHED ****************************************");
					mergeArchiveData( addCache, cacheReference ); 
		  
					// Returning here only skips the closing debug lines; the merge has already
					// finished.
					if (currentRequest.m_forwardToUsers == null)
					{
						logger.writeToDebugFile(  0, "Debug    ", className , "No users in forward list");	
						return;
					}
				}	
			}
		}
		catch (Exception e) {
			logger.writeToExceptionFile(  e, 10, "Debug    ", className , "EXCEPTION ITInLineRetrieveMonitor.processRequest() Exception " + e.toString());		
		}
		logger.writeToDebugFile( 9, "Debug    ", className , "ITInLineRetrieveMonitor.processRequest() is ending ");
		
		logger.writeToDebugFile( 9, "Debug    ", className , "Exiting processRequest.");

	}
	
	
	
	/**
	 * Appends a header and a chatrec for each chat entry in the request's transaction group,
	 * adding one to activeCountArray[0] for each. The single-element array lets the method raise
	 * the caller's count. It returns at once when the request has no transaction group.
	 */
	public void appendAnyTransactionChats(  StringBuffer chatBuffer, ITRetrieveRequest currentRequest, long activeCountArray[] )
	{
		if (currentRequest.m_transactionsGroup == null)
			return;
		
		synchronized( currentRequest.m_transactionsGroup)
		{
			int iSize = currentRequest.m_transactionsGroup.m_nSize;
			
			ManageCacheArray transactions = null;
			ITChatEntry current = null;
			// the loop is bounded by transactionCount, which stays 0
			int transactionCount = 0;
			for(int ii = 0; ii < transactionCount; ii++)
			{
				try {
					
					// A group member that is not a transaction holder is logged and skipped.
					transactions = ((ITStoreChatTransactions)currentRequest.m_transactionsGroup.GetAt(ii)).m_chatTransactions ;
				}
				catch (Exception e)
				{
					logger.writeToExceptionFile(  e, 10, "Exception", className , "Exception thrown " + e.getMessage());
					continue;
				}
				logger.writeToDebugFile(  4, "Debug    ", className , "transactions size  : " + transactions.m_nSize);
				
				for(int jj = 0; jj < transactions.m_nSize; jj++)
				{
					// Marks each transaction entry itself as not logged, with problem type 0 and
					// notes id "-1". The header written below carries the same values.
					activeCountArray[0]++;
					current = (ITChatEntry)transactions.GetAt(jj);
					current.setLogArchiveData("FALSE");
					current.setProblemType(0);
					current.setNotesUniqueId("-1");
					
					chatBuffer.append("<chatheader>");
	
					String createTime = null;
			        
					try {
						// The createtime here holds Date.toString text, not the millisecond number
						// that processRequest writes.
						createTime = new java.util.Date( current.getCreatedTime() ).toString();
					}
					catch (Exception e)
					{
						logger.writeToExceptionFile(  e, 10, "Exception", className , "convering createdTime: ");
			        }
			        // If the time cannot be converted, the header falls back to the current time.
			        if (createTime == null) {
			        	createTime = new java.util.Date().toString();
			        }
					
					chatBuffer.append("<createtime>");
					chatBuffer.append( createTime );
					chatBuffer.append("</createtime>");
					
					chatBuffer.append("<postername>");
					chatBuffer.append( current.getUserName() );
					chatBuffer.append("</postername>");
					
					chatBuffer.append("<placename>");
					chatBuffer.append( current.getPlaceName() );
					chatBuffer.append("</placename>");
					chatBuffer.append("<servername>");
					chatBuffer.append( current.getServerName() );
					chatBuffer.append("</servername>");
					chatBuffer.append("<islogged>");
					chatBuffer.append( "FALSE" );
					chatBuffer.append("</islogged>");
										
					chatBuffer.append("<recordtype>");
					chatBuffer.append( current.getRecordType() );
					chatBuffer.append("</recordtype>");
					chatBuffer.append("<problemtype>");
					chatBuffer.append( current.getProblemType() );
					chatBuffer.append("</problemtype>");
					chatBuffer.append("<notesuniqueid>");
					chatBuffer.append( current.getNotesUniqueId() );
					chatBuffer.append("</notesuniqueid>");
											
					chatBuffer.append("<placeloggername>");
					chatBuffer.append( current.getPlaceLoggerName() );
					chatBuffer.append("</placeloggername>");
					
					chatBuffer.append("</chatheader>");
					StringBuffer buf = new StringBuffer();
				
					
					// The chatrec fragment is built the same way as stored chat text: time, user
					// name and chat text, each inside its own tag.
					ITArchiveChatDataRoutinues archiveChatData = new ITArchiveChatDataRoutinues(buf);
					archiveChatData.appendTag("<chatrec>");
					
					// TIME
					String chatTime = null;
					try {
						chatTime = new java.util.Date( current.getCreatedTime() ).toString();
					}
					catch (Exception e)
					{
						logger.writeToExceptionFile(  e, 10, "Exception", className , "convering createdTime: ");
			        }
			        if (chatTime == null) {
			        	chatTime = new java.util.Date().toString();
			        }
					
					//TIME
					archiveChatData.appendTag("<time>");	
					archiveChatData.appendString( chatTime );
					archiveChatData.appendTag("</time>");
					
					//POSTER 
					archiveChatData.appendTag("<username>");	
					archiveChatData.appendString( current.getUserName() );
					archiveChatData.appendTag("</username>");			
					
					//CHAT TEXT
					archiveChatData.appendTag("<imtext>");	
					archiveChatData.appendString(current.getChatText());
					archiveChatData.appendTag("</imtext>");
					
					archiveChatData.appendTag("</chatrec>");		
					
					chatBuffer.append( archiveChatData.getStringBuffer().toString()  );
			      
				}
				
			}
		}
	}
	
	/**
	 * Dumps the cache in storage order. Every slot up to m_nSize must hold a non-null
	 * ITCacheArrayEntry, because nothing here catches a failed cast or a null entry.
	 */
	public void displayMemoryCache( ManageCacheArray cacheReference, String caller)
	{		
	
		logger.writeToDebugFile(  0, "Debug    ", className, "displayMemoryCache() : " + caller); 
		for(int i = 0; i < cacheReference.m_nSize; i++)
		{
			ITCacheArrayEntry current = ((ITCacheArrayEntry)cacheReference.GetAt(i));
			logger.writeToDebugFile(  4, "Debug    ", className, "ITInLineRetrieveMonitor displayMemoryCache chat entry  : " + current.getServerName() + " " + current.getProblemType() + " " + current.getChatText()); 
		}
	}		
	
	/**
	 * Dumps the entries in storage order, showing place logger name, chat text, user, notes id and
	 * creation time. It stops at the first null entry. An exception on one entry is logged, and
	 * the dump moves on to the next one.
	 */
	public void proveSortDone1(  ManageCacheArray currentCache, String label )
	{
		logger.writeToDebugFile(  4, "Debug    ", className, "********************************************************************************");
		
		logger.writeToDebugFile(  4, "Debug    ", className, "Entrying proveSortDone1 : " + label  + " " + currentCache.m_nSize);
		
		logger.writeToDebugFile(  4, "Debug    ", className, "proveSortDone1 : " + label  + " " + currentCache.m_nSize);
		for(int i = 0; i < currentCache.m_nSize; i++)
		{
			ITCacheArrayEntry current = (ITCacheArrayEntry)currentCache.GetAt(i);
			if (current == null) {
				logger.writeToDebugFile(  4, "Debug    ", className, "proveSortDone1 : " + label  + " found null");
				break;
			}
			try
			{
				String userName = current.getUserName();
				if (userName == null) {
					userName = "";
				}
				
				if (current.getChatText() == null) {
					userName = "";
				}
				
				ITArchiveChatDataRoutinues archiveRoutinues = new ITArchiveChatDataRoutinues(current.getChatText());
				// Shows only the text inside the imtext tag, not the whole chatrec fragment.
				String chatData = archiveRoutinues.getStrBetweenTags( "<imtext>", "</imtext>" );
				logger.writeToDebugFile(  4, "Debug    ", className, "ITInLineRetrieveMonitor new chat entry  : " + current.getPlaceLoggerName() + " [" + chatData + "] [" + userName + "] [" + current.getNotesUniqueId() + " ]" + current.getCreatedDate()); 
			}
			catch (Exception e)
			{
				logger.writeToExceptionFile(  e, 4, "Debug    ", className, "sorted entry display exception " + i + " " + e.toString());
			}
		}	
	}
	
	/**
	 * Same dump as proveSortDone1 but walks sortIndex, showing the sorted order. Each index must lie
	 * within currentCache.
	 */
	public void proveSortDone2(  ManageCacheArray currentCache, String label, int sortIndex[] )
	{
		logger.writeToDebugFile(  4, "Debug    ", className, "********************************************************************************");
		logger.writeToDebugFile(  4, "Debug    ", className, "Entrying proveSortDone2 : " + label  + " " + currentCache.m_nSize + " "+ sortIndex.length );
	
		for(int i = 0; i < sortIndex.length; i++)
		{
			// sortIndex is walked in order, so entries are shown in sorted order, not storage
			// order.
			int pointer = sortIndex[i];
			ITCacheArrayEntry current = ((ITCacheArrayEntry)currentCache.GetAt(pointer));
			if (current == null) {
				logger.writeToDebugFile(  4, "Debug    ", className, "proveSortDone()2 : " + label  + " found null");
				break;
			}
			
			try
			{
				String userName = current.getUserName();
				if (userName == null) {
					userName = "";
				}
				
				if (current.getChatText() == null) {
					userName = "";
				}
				
				ITArchiveChatDataRoutinues archiveRoutinues = new ITArchiveChatDataRoutinues(current.getChatText());
				String chatData = archiveRoutinues.getStrBetweenTags( "<imtext>", "</imtext>" );
				logger.writeToDebugFile(  4, "Debug    ", className, "ITInLineRetrieveMonitor proveSortDone chat entry  : " + current.getPlaceLoggerName() + " [" + chatData + "] [" + userName + "] [" + current.getNotesUniqueId() + " ]" + current.getCreatedDate()); 
			}
			catch (Exception e)
			{
				logger.writeToExceptionFile(  e, 4, "Debug    ", className, "sorted entry display exception " + i + " " + e.toString());
			}
		}	
		logger.writeToDebugFile(  4, "Debug    ", className, "Exiting proveSortDone2");
		logger.writeToDebugFile(  4, "Debug    ", className, "********************************************************************************");
	}
		
	/**
	 * Compresses the input with java.util.zip.Deflater at best compression, producing zlib-format
	 * data that an Inflater can restore. The output stream starts with room for the input length,
	 * since compressed data is normally no larger than that.
	 */
	public byte[] CompressArchiveData(  byte[] inputBuffer )
	{
		Deflater compresser = new Deflater();
		
		compresser.setLevel(Deflater.BEST_COMPRESSION);
		
		compresser.setInput( inputBuffer );
		// finish() has to come before the loop, because without it deflate keeps waiting for more
		// input and finished() never turns true.
		compresser.finish();
		
		ByteArrayOutputStream byteOS = new ByteArrayOutputStream(inputBuffer.length);
		
		byte[] compressedArray = new byte[1024];
		
		// Output comes out in chunks of up to 1024 bytes. For example, 5,000 compressed bytes take
		// at least five deflate calls before finished() becomes true.
		while (!compresser.finished()) {
			int count = compresser.deflate(compressedArray);	
	      
			byteOS.write(compressedArray, 0, count);
		  
		}
		// end() frees the native memory that the Deflater holds.
		compresser.end();
		
		try {
			// Closing a ByteArrayOutputStream has no effect, so in practice the null return is
			// never taken.
			byteOS.close();
		}
		catch (Exception e) {
			logger.writeToExceptionFile(  e, 10, "Exception", className , "Exception thrown " + e.getMessage());
			return null;
		}
		
		return byteOS.toByteArray();
	}
	
	/**
	 * Parses the first <time> value, written by Date.toString, with the pattern
	 * "EEE MMM dd HH:mm:ss zzz yyyy" in English. It returns null when the tag is missing or the
	 * text does not match.
	 */
	public java.util.Date parseOutChatCreateTime( String chatXml )
	{
		java.util.Date dateTime = null;
		
		ITArchiveChatDataRoutinues archiveRoutinues = new ITArchiveChatDataRoutinues(chatXml);
	
		String timeText = archiveRoutinues.getNxtStrBetweenTags("<time>", "</time>");
			if (timeText == null) {
				dateTime = null;
			}	
			else {
				// A new formatter is built on every call, since SimpleDateFormat instances are not
				// thread-safe. Locale.US keeps the day and month names in English.
				SimpleDateFormat formatter = 
					new SimpleDateFormat ("EEE MMM dd HH:mm:ss zzz yyyy", java.util.Locale.US);
				try {
					dateTime = formatter.parse(timeText );
				}
				catch (Exception e) {
					logger.writeToExceptionFile(  e, 10, "Exception", className , "Exception thrown " + e.getMessage());
					dateTime = null;
				}
			}
		return dateTime;
	}
	
	
	
	
	
	/**
	 * Finds the incoming entries that the existing cache lacks and adds them to addCache.
	 * currentCache holds the parsed incoming entries and newIndex indexes them; cCache is the
	 * existing cache and cIndex indexes it. Both index arrays must already be sorted the same way,
	 * because this is a single forward walk that never goes back.
	 */
	public void determineArchiveDataToMerge( ManageCacheArray addCache, int newIndex[], ManageCacheArray currentCache, int cIndex[], ManageCacheArray cCache )
	{
	
		String cChat = null;
		String nChat = null;
		int cc = 0;

		ITCacheArrayEntry current =  null;
		
		String cUserName = null;
		
		int ncLimit = 0;
		
		String nPlaceLoggerName = null;
		String cPlaceLoggerName = null;
		
		int match_found = 0; 

		int currentPosition = 0; 
	
		String cServerName = null;
		String nServerName = null;
	
		ITCacheArrayEntry nCurrent = null;
		
		String cNoteId = null;
		String nNoteId = null;
		long cDate = -1;
		long nDate = -1;
		int iRC = 0;
		int fuzzyMatch = 0;
		
		// Walks the incoming entries in sorted order. currentPosition records where each scan of
		// the existing entries starts, and it only moves forward.
		ncLimit = newIndex.length;
			
		for(int ii = 0; ii < ncLimit; ii++)
		{
					
			match_found = 0;
			
			nCurrent = ((ITCacheArrayEntry)currentCache.GetAt( newIndex[ii] ));
			nChat = nCurrent.getChatText().toString();
		
		logger.writeToDebugFile( 0, "Debug    ", className , "ITInLineRetrieveMonitor determineArchiveDataToMerge new chat entry  : " + nCurrent.getNotesUniqueId()+ " "+ nCurrent.getPlaceLoggerName() + " " + nCurrent.getCreatedDate() + " " + nChat + " " + nCurrent.getServerName() + " " + nCurrent.getProblemType()); 
	
			nPlaceLoggerName = nCurrent.getPlaceLoggerName();
      	
			// Once currentPosition has reached the end of the existing entries, this incoming
			// entry and every later one take the else branch and are added.
			cc = cIndex.length;
	
			if ( currentPosition < cc) {
      		
				int jj;
				// Existing entries that compare lower than the incoming one fall through the empty
				// branches, so the scan moves past them.
				for(jj = currentPosition; jj < cc; jj++)
				{	
				
					current = (ITCacheArrayEntry)cCache.GetAt(cIndex[jj]);
			
					// A null existing entry is logged and stepped over without any comparison.
					if (current == null) {
						logger.writeToDebugFile( 0, "Debug    ", className , "current chat entry  : is null and index is " + jj); 
					}
					else {
						try
						{
							logger.writeToDebugFile( 0, "Debug    ", className , "ITInLineRetrieveMonitor current chat entry  : " + current.getNotesUniqueId()+ " "+ current.getPlaceLoggerName() + " " + current.getCreatedDate() + " " +current.getChatText() + " " + current.getServerName() + " " + current.getProblemType()); 
						}
						catch (Exception e)
						{
							logger.writeToExceptionFile(  e, 10, "Debug    ", className , "current chat entry  : is null");
						}
			
						try 
						{
							cPlaceLoggerName = current.getPlaceLoggerName();
						}
			      	
						catch (Exception e)
						{
							logger.writeToExceptionFile(  e, 10, "Debug    ", className , "current chat entry  : is null");
						}
						// check for additional data, break out of loop adding new member to cache
						iRC = nPlaceLoggerName.compareTo(cPlaceLoggerName);
						
						// An incoming place logger name that sorts before the existing one means
						// the existing list holds no such entry. The incoming entry is added, and
						// currentPosition stays on jj so the next incoming entry starts at this
						// same existing entry.
						if ( iRC < 0) {
							match_found = 1;
							addCache.AddSequential(nCurrent);
							logger.writeToDebugFile( 0, "Debug    ", className , "no match 2 ****************************************"); 
							currentPosition = jj;
							break;
							
						}
						else if ( iRC > 0) { 
						}
						else {
							// Only the imtext content is compared, so differences in the
							// surrounding tags or in time formats do not count.
							nChat = parseForChatText( nCurrent.getChatText().toString() ); 
							logger.writeToDebugFile( 0, "Debug    ", className , "nChat[" + nChat + "]");
							cChat = parseForChatText( current.getChatText().toString() ); 
							logger.writeToDebugFile( 0, "Debug    ", className , "cChat[" + cChat + "]");
							iRC = nChat.compareTo(cChat);
							
							// With equal place logger names, lower chat text again means a missing
							// entry, handled the same way as above.
							if ( iRC < 0) {
								match_found = 1;
								addCache.AddSequential(nCurrent);
								logger.writeToDebugFile( 0, "Debug    ", className , "no match 3 ****************************************"); 
								currentPosition = jj;
								break;							
							}
							else if (iRC > 0) {
								
							}
							else {					
								cUserName = current.getUserName();
								
								iRC = nCurrent.getUserName().compareTo(cUserName);
								// Lower user name with equal place and chat text also means a
								// missing entry.
								if ( iRC < 0) {
									match_found = 1;
									addCache.AddSequential(nCurrent);
									logger.writeToDebugFile( 0, "Debug    ", className , "no match 2 1 ****************************************"); 
									currentPosition = jj;
									break;							
								}
								else if (iRC > 0) {
								}
								else {
									// user and chat text match; equal non-empty notes unique ids make it a match

									nNoteId = nCurrent.getNotesUniqueId();		
									cNoteId = current.getNotesUniqueId();
									
									// Both ids must be non-empty, so two entries without an id
									// never match through this test. On a match, currentPosition
									// moves past jj, so this existing entry is not matched again.
									if ((nNoteId.compareTo("") != 0) && (cNoteId.compareTo("") != 0) && (nNoteId.compareTo(cNoteId) == 0)) {
										match_found = 1;
										currentPosition = jj;											
										logger.writeToDebugFile( 0, "Debug    ", className , "matched A0 ****************************************"); 
										currentPosition++;
										break;
									}
									// otherwise compare the dates and server names
									nDate = nCurrent.getCreatedDate();
									cDate = current.getCreatedDate();
									nServerName = nCurrent.getServerName();
			      					cServerName = current.getServerName();
									// Equal creation times count as a match whatever the server
									// names are. When both names are non-empty and differ, the
									// conflict is only logged, and the break skips the position
									// update, so the next incoming entry rescans from the earlier
									// position.
									if ( cDate == nDate ) {      		
										match_found = 1;
										try {
											if ((nServerName.compareTo("") != 0) && (cServerName.compareTo("") != 0) && (nServerName.compareTo(cServerName) != 0 )) 
											{
												logger.writeToDebugFile( 0, "Debug    ", className , "new conflict0 : " + nCurrent.getNotesUniqueId()+ " " + nCurrent.getNotesUniqueId()+ " "+ nCurrent.getPlaceLoggerName() + " "  + nCurrent.getUserName() + " " + nCurrent.getChatText() + " " + nCurrent.getCreatedDate() + " " + nCurrent.getServerName() + " " + nCurrent.getProblemType()); 	
												logger.writeToDebugFile( 0, "Debug    ", className , "current conflict0 : " + nCurrent.getNotesUniqueId()+ " " + current.getNotesUniqueId()+ " "+ current.getPlaceLoggerName() + " "  + current.getUserName() + " " + current.getChatText() + " " + current.getCreatedDate() + " " + current.getServerName() + " " + current.getProblemType()); 
												break;
											}
										}
										catch (Exception e) {
											logger.writeToExceptionFile(  e, 10, "Exception", className , "Exception thrown " + e.getMessage());
										}
										logger.writeToDebugFile( 0, "Debug    ", className , "matched A1 ****************************************"); 
										currentPosition = jj;
										currentPosition++;
										break;
									}
									else { 
										// The window is 20,000 ms, that is 20 seconds on either
										// side. For example, nDate 1,000,015,000 against cDate
										// 1,000,000,000 gives a range of 999,980,000 to
										// 1,000,020,000, so it matches. The same nDate against
										// cDate 1,000,040,000 gives a range starting at
										// 1,000,020,000, so it does not.
										fuzzyMatch = 20000;
										fuzzyMatch = (fuzzyDateMatch( nDate, cDate, fuzzyMatch ) ? 1 : 0);
										
										// A near-equal time counts as a match, and the position
										// moves past jj. Differing server names are only logged.
										if (fuzzyMatch == 1) {
											cServerName = current.getServerName();
											match_found = 1;
											try {
												if ((nServerName.compareTo("") != 0) && (cServerName.compareTo("") != 0) && (nServerName.compareTo(cServerName) != 0 )) 
												{
													logger.writeToDebugFile( 0, "Debug    ", className , "new conflict1 : " + nCurrent.getNotesUniqueId()+ " " + nCurrent.getNotesUniqueId()+ " "+ nCurrent.getPlaceLoggerName() + " "  + nCurrent.getUserName() + " " + nCurrent.getChatText() + " " + nCurrent.getCreatedDate() + " " + nCurrent.getServerName() + " " + nCurrent.getProblemType()); 	
													logger.writeToDebugFile( 0, "Debug    ", className , "current conflict1 : " + nCurrent.getNotesUniqueId()+ " " + current.getNotesUniqueId()+ " "+ current.getPlaceLoggerName() + " "  + current.getUserName() + " " + current.getChatText() + " " + current.getCreatedDate() + " " + current.getServerName() + " " + current.getProblemType()); 	
													
												}
											}
											catch (Exception e) {
												logger.writeToExceptionFile(  e, 10, "Exception", className , "Exception thrown " + e.getMessage());
											}
											currentPosition = jj;
											currentPosition++;
											logger.writeToDebugFile( 0, "Debug    ", className , "matched  B ****************************************"); 
											break;
										}
										// Searches the existing entries after jj for the same user
										// and full chat text within the same 20-second window. On
										// a hit, currentPosition stays at jj rather than at the
										// entry found, so the entries in between remain candidates
										// for later incoming entries.
										fuzzyMatch = (checkForFuzzyDateMatch( cIndex, cCache, nDate, nCurrent, jj, 20000 ) ? 1 : 0);
										
										if ( fuzzyMatch == 1) {
											match_found = 1;
											
											if ((nServerName.compareTo("") != 0) && (cServerName.compareTo("") != 0) && (nServerName.compareTo(cServerName) != 0 )) 
											{
												logger.writeToDebugFile( 0, "Debug    ", className , "new conflict2 : " + nCurrent.getNotesUniqueId()+ " " + nCurrent.getNotesUniqueId()+ " "+ nCurrent.getPlaceLoggerName() + " "  + nCurrent.getUserName() + " " + nCurrent.getChatText() + " " + nCurrent.getCreatedDate() + " " + nCurrent.getServerName() + " " + nCurrent.getProblemType()); 	
												logger.writeToDebugFile( 0, "Debug    ", className , "current conflict2 : " + nCurrent.getNotesUniqueId()+ " " + current.getNotesUniqueId()+ " "+ current.getPlaceLoggerName() + " "  + current.getUserName() + " " + current.getChatText() + " " + current.getCreatedDate() + " " + current.getServerName() + " " + current.getProblemType()); 	
												
											}
											
											logger.writeToDebugFile( 0, "Debug    ", className , "matched C ****************************************"); 
							      		
											currentPosition = jj;
											break;
										}
										else {
											// No exact, near or later match exists, so the
											// incoming entry is treated as missing and added.
											match_found = 1;
											addCache.AddSequential(nCurrent);
											logger.writeToDebugFile( 0, "Debug    ", className , "no match 4 ****************************************"); 
											currentPosition = jj;
											break;
										}
									}
								}
							}
						}
					}
				} // for
				// The inner loop ran to its end without deciding, because every remaining existing
				// entry compared lower or was null. jj now equals the existing count, so from here
				// on every later incoming entry is added without a scan.
				if (match_found == 0)
				{
					currentPosition = jj;
					addCache.AddSequential(nCurrent);
					logger.writeToDebugFile( 0, "Debug    ", className , "no match 5 ****************************************"); 
				}
			}
			else {
				match_found = 1;
				addCache.AddSequential(nCurrent);
				logger.writeToDebugFile( 0, "Debug    ", className , "no match 1 ****************************************");  
			}
		}
	}  // determineArchiveDataToMerge
	
	
	/**
	 * Looks past position k for an existing entry with the same user, the same full chat text and
	 * a date within fuzzyMatch of nDate. It returns at the first hit. The do/while(false) lets
	 * each break skip to the check at the bottom of the loop.
	 */
	public boolean checkForFuzzyDateMatch(  int cIndex[], ManageCacheArray cCache, long nDate, ITCacheArrayEntry nCurrent, int k, long fuzzyMatch )
	{
		long cDate = -1;
		String cUserName = null;
		String nUserName = null;
		
		String cChat = null;
		String nChat = null;
		
		boolean fuzzyMatchFlag = false;
		// Scans every remaining existing entry, not only neighbouring ones, so the cost grows with
		// the number of entries after k.
		for(int ll = k + 1; ll < cIndex.length; ll++)
		{
			do {
				ITCacheArrayEntry currentEntry = ((ITCacheArrayEntry)cCache.GetAt( cIndex[ll] ));
				
				nUserName = nCurrent.getUserName();
				cUserName = currentEntry.getUserName(); 
			
				if (nUserName.compareTo(cUserName) != 0) {
					break;
				}
			
			// possible match,  user and chat text 
				nChat = nCurrent.getChatText().toString();
				cChat = currentEntry.getChatText().toString();
			
				if (nChat.compareTo(cChat) != 0) {
					break;
				}
			// user and chat text match, using fuzzy date comparison
				cDate = currentEntry.getCreatedDate();
			
				if ( cDate == nDate) {
					fuzzyMatchFlag = true;
					break;
				}
			
				// The result for this entry carries to the check below. A false result lets the
				// scan go on to the next entry.
				fuzzyMatchFlag = fuzzyDateMatch( nDate, cDate, fuzzyMatch );
			
			} while ( false );
		
		
			if ( fuzzyMatchFlag ) {
				return fuzzyMatchFlag;
			}
		}
		
		return fuzzyMatchFlag;
	}
	
	/**
	 * True when date1 lies in the inclusive range from date2 minus match to date2 plus match. For
	 * example, date2 = 100,000 and match = 20,000 accept any date1 from 80,000 to 120,000, both
	 * ends included.
	 */
	public boolean fuzzyDateMatch( long date1, long date2, long match )
	{
		long min = date2 - match;
		long max = date2 + match;
		
		boolean fuzzyMatchFlag = false;
		
		logger.writeToDebugFile( 0, "Debug    ", className , date1 + ">=" + min + " " + date1 + "<=" + min + " ");
		
		if ( date1 >= min ) {
			
		
			if (date1 <= max) {
			
				fuzzyMatchFlag = true;
			}
		}
		
		return fuzzyMatchFlag;
	}
	
	/**
	 * Inserts each entry of addCache into currentCache through InsertByDate, in addCache's storage
	 * order, with a dump before and after. In processRequest, currentCache is the shared cache,
	 * and its lock is held during the call.
	 */
	public void mergeArchiveData( ManageCacheArray addCache, ManageCacheArray currentCache )
	{
		logger.writeToDebugFile( 0, "Debug    ", className , "mergeArchiveData ****************************************"); 
		logger.writeToDebugFile( 0, "Debug    ", className , "****************************************"); 
		logger.writeToDebugFile( 0, "Debug    ", className , "merge cache size" + addCache.m_nSize); 
		logger.writeToDebugFile( 0, "Debug    ", className , "****************************************"); 
		
		proveSortDone1( currentCache, "currentArchiveBeforeMerge" );
	
		for(int i = 0; i < addCache.m_nSize; i++)
		{ 
			currentCache.InsertByDate( (ITCacheArrayEntry) addCache.GetAt(i) );
		}
		logger.writeToDebugFile( 0, "Debug    ", className , "****************************************"); 
		proveSortDone1( currentCache, "currentArchiveAfterMerge" );
		logger.writeToDebugFile( 0, "Debug    ", className , "****************************************"); 
		logger.writeToDebugFile( 0, "Debug    ", className , "mergeArchiveData ****************************************"); 
	}
	
	
	
	/**
	 * Returns whatever getStrBetweenTags finds between the first imtext tags, the same value that
	 * the dumps display.
	 */
	public String parseForChatText( String chatXml )
	{
		ITArchiveChatDataRoutinues archiveRoutinues = new ITArchiveChatDataRoutinues(chatXml);
		
		return archiveRoutinues.getStrBetweenTags( "<imtext>", "</imtext>" ); 
	}
	
	
	
	/**
	 * Rebuilds cache entries from archive text in the form processRequest produces, pairing each
	 * header with the chatrec that follows it. The call returns with nothing added when
	 * archivesize is missing, and a non-numeric archivesize throws out of the call.
	 */
	public void parseArchiveData( ManageCacheArray cacheArray, String archiveXml )
	{
		
		long finishTime = (System.currentTimeMillis())/1000;
		String archiveSize = new ITArchiveChatDataRoutinues(archiveXml).getStrBetweenTags("<archivesize>", "</archivesize>");
			logger.writeToDebugFile( 0, "Debug    ", className , "****************************************");
		logger.writeToDebugFile( 0, "Debug    ", className , "archive Size " + archiveSize);
		logger.writeToDebugFile( 0, "Debug    ", className , "****************************************");
		int numberOfEntries = -1;
		
		if (archiveSize == null ) {
			return;
		}
		else {
			numberOfEntries = Integer.valueOf(archiveSize).intValue(); 
		}
		// every entry carries a chat header, so the archive text bounds the entry count
		int maxEntries = archiveXml.length() / "<chatheader>".length();
		// The "<chatheader>" tag is 12 characters long. For example, 1,200 characters of archive
		// text allow at most 100 entries: a declared size of 500 is cut to 100, and a size of -3
		// becomes 0.
		if (numberOfEntries < 0) {
			numberOfEntries = 0;
		}
		else if (numberOfEntries > maxEntries) {
			numberOfEntries = maxEntries;
		}
		cacheArray.SetSize(cacheArray.m_nSize, numberOfEntries);
		
		String cfileData = null;
		
		String createTimeData = null;
		String recordTypeData = null;
		String problemTypeData = null;
		
		int parsing  = 1;
		int parsingHeader = 1;
		int parsingChat = 0;
		int parseFlag = 1;
		int retry = 1;
		String server = null;
		String username = null;
		String islogged = null;
		long createTime = -1;
		
		String placeName = null;
		String notesUniqueIdData = null;
		String placeLoggerName = null;
		
		ITArchiveChatDataRoutinues archiveRoutinues = new ITArchiveChatDataRoutinues(archiveXml);
		
		while ( parsing == 1) {
			// Headers and chatrecs are read from one cursor over the archive, so each chatrec
			// taken below is the one that follows the header just read.
			String chatHeaderData = archiveRoutinues.getNxtStrBetweenTags("<chatheader>", "</chatheader>");
			if (chatHeaderData == null) {
				parsing = 0;
				continue;
			}
								
			ITArchiveChatDataRoutinues chatHeaderRoutinues = new ITArchiveChatDataRoutinues(chatHeaderData);
			
			// retry is 1, so the block runs exactly once, and break is used to leave it as soon as
			// a tag is missing.
			do {			
				createTimeData = chatHeaderRoutinues.getNxtStrBetweenTags("<createtime>", "</createtime>");
				if (createTimeData == null) {
					parsingHeader = 0;
					break;
				}	
				else {
					try {
						// A createtime that is not a number is logged and replaced by the current
						// time, so the entry is kept.
						createTime = new Long(createTimeData).longValue();
					}
					catch (Exception e)
					{
						logger.writeToExceptionFile(  e, 10, "Exception", className , "Exception thrown " + e.getMessage());
						createTime = new java.util.Date().getTime();
					}
				} 

				username = chatHeaderRoutinues.getNxtStrBetweenTags("<postername>", "</postername>");
				if  (username == null) {
					parsingHeader = 0;
					break;
				}
				placeName = chatHeaderRoutinues.getNxtStrBetweenTags("<placename>", "</placename>");
				if (placeName == null) {
					parsingHeader = 0;
					break;
				}							
				server = chatHeaderRoutinues.getNxtStrBetweenTags("<servername>", "</servername>");
				if  (server == null) {
					parsingHeader = 0;
					break;
				}
			
				islogged = chatHeaderRoutinues.getNxtStrBetweenTags("<islogged>", "</islogged>" );
				if (islogged == null) {
					parsingHeader = 0;
					break;
				}
			
				recordTypeData = chatHeaderRoutinues.getNxtStrBetweenTags("<recordtype>", "</recordtype>" );
				if (recordTypeData == null) {
					parsingHeader = 0;
					break;
				}	
						
				problemTypeData = chatHeaderRoutinues.getNxtStrBetweenTags("<problemtype>", "</problemtype>" );
				if (problemTypeData == null) {
					parsingHeader = 0;
					break;
				}
				notesUniqueIdData = chatHeaderRoutinues.getNxtStrBetweenTags("<notesuniqueid>", "</notesuniqueid>" );
				if (notesUniqueIdData == null) {
					parsingHeader = 0;
					break;
				}
				else {
					placeLoggerName = chatHeaderRoutinues.getNxtStrBetweenTags("<placeloggername>", "</placeloggername>" );
					if (placeLoggerName == null) {
						parsingHeader = 0;
						break;
					}
				}
			} while ( retry == 0);
		
			// A header that lacks any tag stops parsing the whole archive. Entries added before it
			// stay in the cache.
			if ( parsingHeader == 0) {
				parsing = 0;
				break;
			}
			
		
			// getNxtStrBetweenTags returns only the inner text, so the chatrec tags are wrapped
			// around it again to give the stored form that parseForChatText and the dumps expect.
			cfileData = archiveRoutinues.getNxtStrBetweenTags("<chatrec>", "</chatrec>" );
			if (cfileData == null) {
				parsing = 0;
			}
			else {
				StringBuffer buf = new StringBuffer();
				
				ITArchiveChatDataRoutinues archiveChatData = new ITArchiveChatDataRoutinues(buf);
				
				archiveChatData.appendTag("<chatrec>");								

				archiveChatData.appendString( cfileData );
				
				archiveChatData.appendTag("</chatrec>");
				
				parseFlag = 1;
				if ( parseFlag == 1) {
								parsingChat = 1;
						// A recordtype or problemtype that is not a number makes Integer.valueOf
						// throw, which ends the parse and leaves the call.
						cacheArray.AddSequential( 
								new ITCacheArrayEntry( 
																	  createTime, username, "NOT SPECIFIED", buf, placeName, server, islogged,
									Integer.valueOf(recordTypeData).intValue(), Integer.valueOf(problemTypeData).intValue(), notesUniqueIdData, -1, placeLoggerName, logger  ) );
				}
				else {
					parsing = 0;
					parsingChat = 0;
				}
			}  
		}
		
		
		return ;
	}
	
	/**
	 * Does nothing when the session has no admin IM reference.
	 */
	private void sendToAdmin(String message) {
		Im adminIm = m_STSession.getRetrieveMonitorAdminReference();
		if(null != adminIm) {
			adminIm.sendText( false, message);
		}
	}
	
	/**
	 * Logs the first username and imtext of each chatrec found between the root tags that
	 * processRequest writes, and then the elapsed time. The times are whole seconds from integer
	 * division, so a run under one second usually shows 0.
	 */
	public void testParsing( StringBuffer logFileData )
	{
		long finishTime = (System.currentTimeMillis())/1000;
		
		String cData = new ITArchiveChatDataRoutinues(logFileData.toString()).getStrBetweenTags("< archive>", "< /archive>");
	
		if (cData == null ) {
			return;
		}
		
    	String cfileData = null;
    
    	int parsing  = 1;
    	int parsingChatRecords = 0;

    	ITArchiveChatDataRoutinues archiveChatRoutinues = new ITArchiveChatDataRoutinues(cData);
    	
    	while ( parsing == 1) {
    		// Returns null when no further chatrec follows, which ends the outer loop.
    		cfileData = archiveChatRoutinues.getNxtStrBetweenTags("<chatrec>", "</chatrec>" );
    		if (cfileData == null) {
    			parsing = 0;
    		}
    		else {
				ITArchiveChatDataRoutinues archiveRoutinues = new ITArchiveChatDataRoutinues( cfileData );
				
	    		parsingChatRecords = 1;
	 			while ( parsingChatRecords == 1) {
					cData = archiveRoutinues.getNxtStrBetweenTags("<username>", "</username>");
								    	
				    	if ( cData == null ) {
					    	parsingChatRecords = 0;
				    	}
				    	else {
				    		logger.writeToDebugFile( 0, "Debug    ", className, "ITInLineRetrieveMonitorstring poster" + cData);
				    		
				    		cData = archiveRoutinues.getNxtStrBetweenTags("<imtext>", "</imtext>");
				    		
					    	if ( cData == null ) {
								parsingChatRecords = 0;
						    }
					    	else {
						    	logger.writeToDebugFile( 0, "Debug    ", className, "ITInLineRetrieveMonitor string chat text" + cData);
						    	// The loop stops after the first username and imtext pair, even if
						    	// the chatrec holds more.
						    	parsingChatRecords = 0;
						    }
				    	}
				}
	    	}
    	}
    	
    	finishTime = (System.currentTimeMillis())/1000 - finishTime;
	
		logger.writeToDebugFile( 0, "Debug    ", className, "testing parsing of archive data send done within :" + finishTime   + " seconds");
	}
	
	public void setLogger( Log4JWrapper logger)
	{
		this.logger = logger;
	}	
	
	/**
	 * Logs before and after the assignment, so a logger has to be set first.
	 */
	public void setMonitorVector(ITQueue monitorVector) 
	{
		logger.writeToDebugFile( 0, "Debug    ", className , "Entering setMonitorVector.");
		m_vectorQueue = monitorVector;
		logger.writeToDebugFile( 0, "Debug    ", className , "Exitng setMonitorVector.");
	}
	
}
