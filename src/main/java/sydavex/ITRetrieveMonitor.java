/*
 * Runs a background thread that pops retrieve requests from an ITQueue one at a time. It answers
 * each request by turning its cached chat history into XML-style archive text, optionally
 * compressing it, and sending it over Sametime to the request's forward users or to the requesting
 * user. For RETRIEVE_MERGELOGGEDHISTORY_CACHED requests it then parses the archive text carried in
 * the request and sorts index arrays for it and for the cached history with the same call. It then
 * walks both to find incoming entries the cache lacks and inserts those by date. The history array
 * is shared: run locks it while copying a snapshot and for the whole merge, and it can also hold
 * the session's send lock around each send. The logger and queue must be set, through the
 * constructor, setLogger and setMonitorVector, before start; the remaining methods parse archive
 * text, compare entry times and write debug traces of the arrays.
 */
package sydavex;

import com.lotus.sametime.im.Im;
import com.lotus.sametime.places.UserInPlace;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.Deflater;

/**
 * Because it is a Thread, all request handling happens on the thread begun by start(). One request
 * is finished, sends included, before the next is popped, so a slow send delays every request
 * behind it.
 */
public class ITRetrieveMonitor extends Thread implements ITArchiveChatDataConstants   {
	/**
	 * Every method logs through this field without a null check. It must therefore be set by the
	 * four-argument constructor or by setLogger before any other method runs.
	 */
	private Log4JWrapper logger   = null;
	private static final String className = ITRetrieveMonitor.class.getName();

	/**
	 * Read only in the constructor, for the place logger prefix and the send-synchronization
	 * switch. A null value makes that constructor throw.
	 */
	private ITAppParameters          m_appParameters = null;
	String                               m_serverName = null;
	/**
	 * Supplies the lock object used when m_sendDataSynchFlag is set and the admin Im used by
	 * sendToAdmin. The no-argument constructor leaves it null, and no setter here fills it.
	 */
	ITSametimeServerSession   m_STSession          = null;

	/**
	 * Within this class it is cleared only by run, when it pops an
	 * EXIT_RETRIEVE_MONITOR_THREAD_NOW request. Queuing that request is how the loop is ended, and
	 * requests queued ahead of it are still handled first.
	 */
	boolean         m_keepRunning      = true;
    /**
     * When true, each sendData call in run is made while holding m_STSession.m_sendDatalockObject,
     * so sends from this thread never overlap those of any other thread holding the same lock.
     * When false, sends are made without it.
     */
    boolean         m_sendDataSynchFlag=false;
	// Queue containing the retrieve requests
	    protected ITQueue m_vectorQueue;
	
	private String  m_placeLoggerPrefix  = null;

	/**
	 * Counts passes of the run loop, including passes whose request fails or is skipped. It is
	 * written only by the monitor thread and shows in the debug log.
	 */
	public long m_iCounter = 0L;

	// constructor
	public ITRetrieveMonitor()
	{
		// Leaves the logger, session, parameters and queue null. setLogger and setMonitorVector
		// can fill two of them, but with m_STSession null, any send path in run that reaches
		// sendToAdmin throws and ends up in one of run's catch blocks.
		return;
	}
	
	public ITRetrieveMonitor(ITAppParameters appParameters,
			                 ITSametimeServerSession STSession, String serverName,
			                 Log4JWrapper   logger) 
	{
		// The logger is stored and used before any other field is set, so a null logger throws
		// here at once.
		this.logger   = logger;
		this.logger.writeToDebugFile(6, "Debug    ", className, "Entering  constructor ITRetrieveMonitor(LogActivity logActivity).");

		m_STSession = STSession;
		m_appParameters = appParameters;
		m_serverName = serverName;
		// The prefix and the sync flag are copied once, so later changes held by appParameters do
		// not reach this monitor.
		m_placeLoggerPrefix = m_appParameters.getPlaceLoggerPrefix();
        m_sendDataSynchFlag = m_appParameters.getSynchronizeSendData();
		logger.writeToDebugFile(6, "Debug    ", className, "Exiting  constructor.");

		return;
	}

	//**********************************************************************
	//**********************************************************************

	@Override
	public void run() {

	    // Each pass pops one request and dispatches on its type string. The exit type stops the
	    // loop, every type other than RETRIEVE_MERGEONLYLOGGEDHISTORY_CACHED builds and sends an
	    // archive of the cached history, and RETRIEVE_MERGELOGGEDHISTORY_CACHED afterwards also
	    // merges the archive carried in the request. A RETRIEVE_MERGEONLYLOGGEDHISTORY_CACHED
	    // request matches neither step.
	    logger.writeToDebugFile(6, "Debug    ", className, "Entrying runNotes.");
	    logger.writeToDebugFile(6, "Debug    ", className, "ITRetrieveMonitor.runNotes() is starting.");

		int        flag          = 0;

		// Holds the requesting user for the current pass; it is reassigned from each request
		// before use.
		UserInPlace  myUserInPlace  = null;

		while (m_keepRunning) {
			// Everything for one request sits in this try. An exception from the queue, a bad cast
			// or the merge is logged by the catch at the end of the loop body, and the loop goes
			// on to the next request instead of ending the thread.
			try {
				m_iCounter++;

				logger.writeToDebugFile(6, "Debug    ", className, "ITRetrieveMonitor.runNotes() is running."+m_iCounter);
				logger.writeToDebugFile(6, "Debug    ", className, "ITRetrieveMonitor.runNotes() look for  request .");
			    // The queue is read on every pass, so setMonitorVector must be called before
			    // start. With a null queue, each pass throws into the outer catch and the loop
			    // keeps repeating.
			    logger.writeToDebugFile(6, "Debug    ", className, "ITRetrieveRequest number of request in queue: "+m_vectorQueue.length());
				
				// The request is cast from whatever the queue holds. Anything other than an
				// ITRetrieveRequest throws ClassCastException, which the outer catch logs before
				// the next pass.
				ITRetrieveRequest currRequest = (ITRetrieveRequest)m_vectorQueue.pop();
				logger.writeToDebugFile(6, "Debug    ", className, "ITRetrieveRequest request type current in queue: "+currRequest.m_requestType);

				// compareTo returning 0 is an exact, case-sensitive string match; every type test
				// in run works this way.
				if (currRequest.m_requestType.compareTo("EXIT_RETRIEVE_MONITOR_THREAD_NOW") == 0) {
					// Clearing the flag ends the loop after this pass. The merge test below still
					// runs but cannot match the exit type.
					m_keepRunning = false;
				}
				else if (currRequest.m_requestType.compareTo("RETRIEVE_MERGEONLYLOGGEDHISTORY_CACHED")!=0){
					
						// These counters are logged after the send. They count snapshot entries
						// dropped as older than the cutoff, entries kept, and entries with no
						// date; only acceptedCount is written into the archive.
						long refusedCount  = 0;
						long acceptedCount  = 0;
						long nullDateCount  = 0;
					logger.writeToDebugFile(6, "Debug    ", className, "ITRetrieveMonitor.runNotes() found a  request .");

						// Converts hours to milliseconds in long arithmetic: 24 hours gives 86,400
						// s, then 86,400,000 ms.
						long maxAgeMillis = currRequest.m_hoursLimitOnReturnedArchives * 60L * 60; // change to secs
						maxAgeMillis = maxAgeMillis * 1000;  // change to milliseconds
						
						Date nowDate = new Date();
						// Entries created strictly before this cutoff are counted in refusedCount and
						// left out. A limit of 0 puts the cutoff at now, so nearly everything is
						// left out.
						Date cutOffDate = new Date(nowDate.getTime() - maxAgeMillis);
					logger.writeToDebugFile(6, "Debug    ", className, "do not return chats before this date ["+cutOffDate.toString()+"]");
	                myUserInPlace = currRequest.m_userInPlace;
	                // A request without a named user is dropped here. Because continue jumps
	                // straight to the next pass, a RETRIEVE_MERGELOGGEDHISTORY_CACHED request with
	                // such a user skips its merge as well.
	                if (myUserInPlace == null || myUserInPlace.getName() == null || myUserInPlace.getName().equals("")) {
	                    logger.writeToDebugFile(6, "Debug    ", className, "Invalid myUserInPlace data in ITRetrieveRequest");
	                    continue;
	                }
					ManageCacheArray  currArray = currRequest.getcachedHistoryReference();
					// The size is logged before the lock below is taken, so it can differ from the
					// length of the snapshot actually archived.
					logger.writeToDebugFile(6, "Debug    ", className, "cache history ref size in ITRetrieveRequest"+currArray.GetSize());

	                // The four buffers are joined at the end as header, then size, then data,
	                // because the size is known only after the loop.
	                StringBuffer   archiveData   = new StringBuffer();
	                StringBuffer   archiveHeader = new StringBuffer(); 
	                StringBuffer   placEntry     = new StringBuffer();
	                StringBuffer   archiveSize   = new StringBuffer();
		            // Only RETRIEVE_LOGGEDHISTORY_CACHED archives carry the request's server,
		            // place and time prefix plus a comma ahead of the XML declaration. A null
		            // prefix is left out.
		            if(currRequest.m_requestType.compareTo("RETRIEVE_LOGGEDHISTORY_CACHED")==0){
	                if (currRequest.m_serverAndPlaceNameAndCurrentTime != null) {
	                	archiveHeader.append(currRequest.m_serverAndPlaceNameAndCurrentTime + ",");
	                }
	            }
	                archiveHeader.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	                // The opening "< archive>" and the closing "< /archive>" both contain a space.
	                // testParsing searches for exactly these strings, so they must change
	                // together.
	                archiveHeader.append("< archive>");

	                int iSize = 0;
	                ITCacheArrayEntry  temp    = null;
					Object[]             tempOrdered;

					// take a snapshot of the cached history
					synchronized (currArray)  {
							// The snapshot array is sized from m_nSize and filled by
							// loadCurrentCachedData while the lock is held. The loop below then
							// works on this fixed array of slots, and the lock is not held while
							// the archive text is built.
							tempOrdered = new Object[currArray.m_nSize];
							currArray.loadCurrentCachedData(tempOrdered);
					}

							// iSize counts every slot, including skipped and failed ones; only
							// acceptedCount feeds <archivesize>.
							for (int j = 0; j < tempOrdered.length; j++) {
								iSize = iSize + 1;
	                          // Only ClassCastException is handled per entry. Any other exception,
	                          // such as one from a null slot, leaves the loop for the outer catch,
	                          // and nothing is sent for this request.
	                          try {
	                            temp = (ITCacheArrayEntry) tempOrdered[j];
	                            String chatText = temp.getChatText().toString();
    						      // createTime is the raw millisecond count as decimal text, so
    						      // 1500 is written as "1500". parseArchiveData reads it back with
    						      // a numeric parse.
    						      Date createdDate =  new Date(temp.getCreatedDate());
    						      String createTime = String.valueOf(temp.getCreatedDate());

	                            if(createdDate != null) {
	    					      // Refused entries skip both the header and the chat text, since
	    					      // continue jumps past the append below.
	    					      if (createdDate.before(cutOffDate)) {
	    					        refusedCount++;
	    					      continue;
	    					    }
	    					   // Header fields are written in the order parseArchiveData reads
	    					   // them back: createtime, postername, placename, servername,
	    					   // islogged, recordtype, problemtype, notesuniqueid,
	    					   // placeloggername. Reordering them here or there breaks the read.
	    					   archiveData.append("<chatheader>");

	    					      archiveData.append("<createtime>");
	    					      archiveData.append(createTime);
	    					      archiveData.append("</createtime>");

	                              archiveData.append("<postername>");
	                              archiveData.append(temp.getUserName()
	                                  );
	    					      archiveData.append("</postername>");

	                              archiveData.append("<placename>");
	                              archiveData.append(temp.getPlaceName());
	    					      archiveData.append("</placename>");

	                              archiveData.append("<servername>");
	                              archiveData.append(temp.getServerName());
	    					      archiveData.append("</servername>");

	                              archiveData.append("<islogged>");
	                              archiveData.append(temp.getIslogged());
	    					      archiveData.append("</islogged>");
	    					      
	                              archiveData.append("<recordtype>");
	                              archiveData.append(temp.getRecordType());
	    					      archiveData.append("</recordtype>");

	                              archiveData.append("<problemtype>");
	                              archiveData.append(temp.getProblemType());
	    					      archiveData.append("</problemtype>");

	                              archiveData.append("<notesuniqueid>");
	                              archiveData.append(temp.getNotesUniqueId());
	    					      archiveData.append("</notesuniqueid>");

	                              archiveData.append("<placeloggername>");
	                              archiveData.append(temp.getPlaceLoggerName());
	    					      archiveData.append("</placeloggername>");
	    					      archiveData.append("</chatheader>");
	    						  acceptedCount++;
	                            }
	                            else {
	                            	nullDateCount++;
	                            }

	                                 // Each kept entry's chat text follows its header directly.
	                                 // parseArchiveData expects a <chatrec> element after each
	                                 // <chatheader>, so the chat text must hold one for the entry
	                                 // to be read back.
	                                 archiveData.append(chatText);

	                                 temp = null;
								
							    } catch (ClassCastException e) {
								 // The exception is logged with the slot count so far and the
								 // entry, and the loop moves on to the next slot.
								 logger.writeToExceptionFile(e,10, "Debug    ", className, "EXCEPTION ITRetrieveMonitor.runNotes() ClassCastException ");
								 logger.writeToDebugFile(
									6, "Debug    ", className, 
									"ITRetrieveMonitor.runNotes() - numOfEntries " + iSize + ")");
								 logger.writeToDebugFile(
									6, "Debug    ", className,
									"ITRetrieveMonitor.runNotes() - " +
									e.toString() +
									")");
								 logger.writeToDebugFile(
									6, "Debug    ", className, "ITRetrieveMonitor.runNotes() - temp " +
									temp + ")");
								}
							}

	                  // The size element counts only kept entries. For example, a snapshot of 10
	                  // slots with 3 older than the cutoff gives iSize 10 and
	                  // <archivesize>7</archivesize>.
	                  long numOfCacheEntries = acceptedCount;

	    			   archiveData.append("< /archive>");
	 	                              archiveSize.append("<archivesize>");
	                      archiveSize.append(String.valueOf(numOfCacheEntries));
	                      archiveSize.append("</archivesize>");

	                      // Each append returns its own buffer. archiveSize first gains
	                      // archiveData, then archiveHeader gains that combined text, so placEntry
	                      // ends up as header, size element, chat entries and closing tag; the
	                      // inner buffers are changed along the way.
	                      placEntry.append(archiveHeader.append(archiveSize.append(archiveData)));
	                      
			                  // The whole archive text goes into the debug log, so this line grows
			                  // with the size of the history.
			                  logger.writeToDebugFile(6, "Debug    ",
								  className,
			                     "extracted archiveData " + placEntry.toString());

							logger.writeToDebugFile(6, "Debug    ",
									 className,
							     "ITRetrieveMonitor.runNotes() place history entries " + iSize);
							if (flag == 0) {
									flag = flag + 1;
							}
							
							// send data to the user place
							
							int sendTypeUnCompressed          = 100;
							int sendTypeCompressedBAB         = 1205;
							int sendTypeLoggedUnCompressed    = 1200;
							int sendTypeLoggedCompressed      = 1205;
							int sendTypeRetrieveUnCompressed  = 1250;
							int sendTypeRetrieveCompressedBAB = 1255;
							
							logger.writeToDebugFile(6, "Debug    ", className, "ITRetrieveMonitor.runNotes() calling send data ");
							// One try covers every send. A failure in the requester path,
							// including UTF-8 encoding or compression, skips the rest of the
							// sending but still reaches the counter logging and the merge step
							// below.
							try {
								if(currRequest.m_requestType.compareTo("RETRIEVE_LOGGEDHISTORY_CACHED")==0) {
									// Compression comes from ITArchiveRetrieveRoutinues. A null
									// result counts as failure, and the archive is then forwarded
									// uncompressed with type 1200 instead of being dropped.
									if (currRequest.isArchiveToBeCompressed()) {
									  ITArchiveRetrieveRoutinues retrieveRoutinues = new ITArchiveRetrieveRoutinues();
									  // The archive is encoded as UTF-8 before compressing, so
									  // receivers get the compressed bytes of that encoding.
									  byte[] compressedArchive = retrieveRoutinues.compressArchiveData(placEntry.toString().getBytes("UTF8"));
									  if (compressedArchive == null) {
										logger.writeToDebugFile(0, "Debug    ", className, "ITRetrieveMonitor.runNotes() problem compressing the archive data ");
										// Forwarding goes to every non-null user in
										// m_forwardToUsers, and the requesting user is not sent to
										// in this branch. A null array means nothing is sent.
										UserInPlace[] forwardToUsers = currRequest.m_forwardToUsers;
	                                    if (forwardToUsers != null ) {
	                                        currRequest.m_userInPlace.getName();
	                                        for (int i=0 ; i < forwardToUsers.length; i++) {
	                                           if (forwardToUsers[i] != null) {
	        	                                try {
	        	                                    logger.writeToDebugFile(0, "Debug    ", className, "ITRetrieveMonitor.runNotes() step 5 NOT COMPRESSED");
	        	                                    // Users in the place named ServerInterfacePlace are
	        	                                    // skipped, so the archive goes only to users in
	        	                                    // other places.
	        	                                    if (forwardToUsers[i].getPlace().getName().compareTo("ServerInterfacePlace") != 0) {
	        	                                        logger.writeToDebugFile(0, "Debug    ", className, "ITRetrieveMonitor.runNotes() step 6 NOT COMPRESSED");
    							                        logger.writeToDebugFile(0, "Debug    ", className,"ITRetrieveMonitor.runNotes() step 7 NOT COMPRESSED and send to [ " +forwardToUsers[i].getName() + "] [" + forwardToUsers[i].getPlace().getName()+"]");
        	                                            logger.writeToDebugFile(0, "Debug    ", className, "send type : "+sendTypeLoggedUnCompressed);

	                                            // When the sync flag is set, the send runs inside
	                                            // the session's send lock. Either way the same type
	                                            // and bytes are sent.
	                                            if(m_sendDataSynchFlag){
                                                       synchronized(m_STSession.m_sendDatalockObject){
	        	                                            forwardToUsers[i].sendData(sendTypeLoggedUnCompressed,
	        	                                                                   placEntry.toString().getBytes("UTF8"));
                                                      }
	                                            }
	                                            else {
	        	                                            forwardToUsers[i].sendData(sendTypeLoggedUnCompressed,
                                                               placEntry.toString().getBytes("UTF8"));
	                                            }
	                                           // The admin notice is sent only after sendData
	                                           // returns without throwing.
	                                           sendToAdmin("Sent ITPLACE_LOGGEDARCHIVEDDATA response to: " + forwardToUsers[i].getName());
	        	                                    }
	        	                                }
	        	                                catch (Exception e) {
	        		                               // Each forward user has its own try, so one failed
	        		                               // send is logged and the loop continues with the
	        		                               // next user.
	        		                               logger.writeToExceptionFile(e,10, "Exception", className, "Exception thrown " + e.getMessage());
	        	                                }
	                                           }
	                                       }
	                                    }
									  }
									  else {
									  // send the compressed data
									  UserInPlace[] forwardToUsers = currRequest.m_forwardToUsers;
	                                  if (forwardToUsers != null) {
	                                      currRequest.m_userInPlace.getName();
	                                      for (int i=0 ; i < forwardToUsers.length; i++) {
	                                         if (forwardToUsers[i] != null) {
	                                         try {
	                                             logger.writeToDebugFile(0, "Debug    ", className, "ITRetrieveMonitor.runNotes() step 5 COMPRESSED");
	                                             if (forwardToUsers[i].getPlace().getName().compareTo("ServerInterfacePlace") != 0) {
    							                     logger.writeToDebugFile(0, "Debug    ", className, "ITRetrieveMonitor.runNotes() step 6 COMPRESSED");
    							                     logger.writeToDebugFile(0, "Debug    ", className, "ITRetrieveMonitor.runNotes() step 7 COMPRESSED send to"+forwardToUsers[i].getName());
                                                    logger.writeToDebugFile(0, "Debug    ", className, "send type : "+sendTypeLoggedCompressed);

                                                    if(m_sendDataSynchFlag) {
                                                        synchronized(m_STSession.m_sendDatalockObject){
      	                                                  forwardToUsers[i].sendData(sendTypeLoggedCompressed, compressedArchive);
                                                       }
                                                    }
                                                    else {
     	                                                  forwardToUsers[i].sendData(sendTypeLoggedCompressed, compressedArchive);
                                                    }
	                                                sendToAdmin("Sent ITPLACE_LOGGEDARCHIVEDATACOMPRESSED response to: " + forwardToUsers[i].getName());
                                                 }
                                                 }
                                                 catch (Exception e) {
                                                     logger.writeToExceptionFile(e,10, "Exception", className, "Exception thrown " + e.getMessage());
                                                 }
                                               }
                                           }
	                                  }
									  }
								}
								else {
								// With no compression requested, forwarded copies use type 100
								// rather than 1200, which is the type used when compression was
								// requested but failed.
								UserInPlace[] forwardToUsers = currRequest.m_forwardToUsers;
                                if (forwardToUsers != null ) {
                                    currRequest.m_userInPlace.getName();
                                    for (int i=0 ; i < forwardToUsers.length; i++) {
                                       if (forwardToUsers[i] != null) {
                                           try {
                                               logger.writeToDebugFile(0, "Debug    ", className, "ITRetrieveMonitor.runNotes() step 5 NOT COMPRESSED");
                                               if (forwardToUsers[i].getPlace().getName().compareTo("ServerInterfacePlace") != 0) {
    							                  logger.writeToDebugFile(0, "Debug    ", className, "ITRetrieveMonitor.runNotes() step 6 NOT COMPRESSED");
    							                   logger.writeToDebugFile(0, "Debug    ", className,"ITRetrieveMonitor.runNotes() step 7 NOT COMPRESSED and send to [ " +forwardToUsers[i].getName() + "] ["+forwardToUsers[i].getPlace().getName()+"]");
                                                  logger.writeToDebugFile(0, "Debug    ", className, "send type : "+sendTypeUnCompressed);

                                                  if(m_sendDataSynchFlag) {
                                                      synchronized(m_STSession.m_sendDatalockObject){
       	                                            forwardToUsers[i].sendData(sendTypeUnCompressed,placEntry.toString().getBytes("UTF8"));
                                                  }
                                                  }
                                                  else {
                                               forwardToUsers[i].sendData(sendTypeUnCompressed,placEntry.toString().getBytes("UTF8"));
                                                  }
                                               sendToAdmin("Sent ITPLACE_ARCHIVEDATA response to: " + forwardToUsers[i].getName());
          	                                    }
          	                                }
          	                                catch (Exception e) {
          		                               logger.writeToExceptionFile(e,10, "Exception", className, "Exception thrown " + e.getMessage());
          	                                }
                                         }
                                     }
                                }
                            }
								}
								else if (currRequest.m_requestType.compareTo("RETRIEVE_MERGEONLYLOGGEDHISTORY_CACHED") != 0) {
									// The enclosing branch has already excluded the merge-only
									// type. So every request other than
									// RETRIEVE_LOGGEDHISTORY_CACHED arrives here and is answered
									// to the requesting user alone.
									logger.writeToDebugFile(6, "Debug    ", className, "ITRetrieveMonitor.runNotes() step 9 ");
									if (currRequest.isArchiveToBeCompressed()) {
									  ITArchiveRetrieveRoutinues retrieveRoutinues = new ITArchiveRetrieveRoutinues();
									  byte[] compressedArchive = retrieveRoutinues.compressArchiveData(placEntry.toString().getBytes("UTF8"));
									  // As in the forward path, a null compression result falls
									  // back to sending the uncompressed UTF-8 bytes.
									  if (compressedArchive == null) {
										logger.writeToDebugFile(6, "Debug    ", className, "ITRetrieveMonitor.runNotes() step 10 NOT COMPRESSED");
										logger.writeToDebugFile(6, "Debug    ", className, "ITRetrieveMonitor.runNotes() problem compressing the archive data send to and send to [ " + myUserInPlace.getName() + "] [" + myUserInPlace.getPlace().getName() + "]");
										// RETRIEVE_HISTORY_CACHED gets the logged types 1200 or
										// 1205. Any other type, including
										// RETRIEVE_MERGELOGGEDHISTORY_CACHED, gets 1250 or 1255.
										if (currRequest.m_requestType.compareTo("RETRIEVE_HISTORY_CACHED") != 0) {
											logger.writeToDebugFile(6, "Debug    ", className, "send type : " + sendTypeRetrieveUnCompressed);
											if (m_sendDataSynchFlag) {
												synchronized (m_STSession.m_sendDatalockObject) {
													myUserInPlace.sendData(sendTypeRetrieveUnCompressed, placEntry.toString().getBytes("UTF8"));
												}
											}
											else {
												myUserInPlace.sendData(sendTypeRetrieveUnCompressed, placEntry.toString().getBytes("UTF8"));
											}
											sendToAdmin("Sent ITPLACE_RETRIEVEDARCHIVEDATA response to: " + myUserInPlace.getName());
										}
										else {
											logger.writeToDebugFile(6, "Debug    ", className, "send type : " + sendTypeLoggedUnCompressed);
											if (m_sendDataSynchFlag) {
												synchronized (m_STSession.m_sendDatalockObject) {
													myUserInPlace.sendData(sendTypeLoggedUnCompressed, placEntry.toString().getBytes("UTF8"));
												}
											}
											else {
												myUserInPlace.sendData(sendTypeLoggedUnCompressed, placEntry.toString().getBytes("UTF8"));
											}
											sendToAdmin("Sent ITPLACE_LOGGEDARCHIVEDATA response to: " + myUserInPlace.getName());
										}
									  }
									  else {
										logger.writeToDebugFile(6, "Debug    ", className, "ITRetrieveMonitor.runNotes() step 11 COMPRESSED " + myUserInPlace.getName());
										logger.writeToDebugFile(6, "Debug    ", className, "ITRetrieveMonitor.runNotes() problem compressing the archive data send to and send to [ " + myUserInPlace.getName() + "] [" + myUserInPlace.getPlace().getName() + "]");
										if (currRequest.m_requestType.compareTo("RETRIEVE_HISTORY_CACHED") != 0) {
											logger.writeToDebugFile(6, "Debug    ", className, "send type : " + sendTypeRetrieveCompressedBAB);
											if (m_sendDataSynchFlag) {
												synchronized (m_STSession.m_sendDatalockObject) {
													myUserInPlace.sendData(sendTypeRetrieveCompressedBAB, compressedArchive);
												}
											}
											else {
												myUserInPlace.sendData(sendTypeRetrieveCompressedBAB, compressedArchive);
											}
											sendToAdmin("Sent ITPLACE_RETRIEVEDARCHIVEDATA response to: " + myUserInPlace.getName());
										}
										else {
											logger.writeToDebugFile(6, "Debug    ", className, "send type : " + sendTypeLoggedCompressed);
											if (m_sendDataSynchFlag) {
												synchronized (m_STSession.m_sendDatalockObject) {
													myUserInPlace.sendData(sendTypeLoggedCompressed, compressedArchive);
												}
											}
											else {
												myUserInPlace.sendData(sendTypeLoggedCompressed, compressedArchive);
											}
											sendToAdmin("Sent ITPLACE_LOGGEDARCHIVEDATA response to: " + myUserInPlace.getName());
										}
									  }
									}
									else {
										// With no compression requested, the same type rule
										// applies using only the uncompressed types 1200 and 1250.
										logger.writeToDebugFile(6, "Debug    ", className, "ITRetrieveMonitor.runNotes() step 12 NOT COMPRESSED " + myUserInPlace.getName());
										logger.writeToDebugFile(6, "Debug    ", className, "ITRetrieveMonitor.runNotes() problem compressing the archive data send to and send to [ " + myUserInPlace.getName() + "] [" + myUserInPlace.getPlace().getName() + "]");
										if (currRequest.m_requestType.compareTo("RETRIEVE_HISTORY_CACHED") != 0) {
											logger.writeToDebugFile(6, "Debug    ", className, "send type : " + sendTypeRetrieveUnCompressed);
											if (m_sendDataSynchFlag) {
												synchronized (m_STSession.m_sendDatalockObject) {
													myUserInPlace.sendData(sendTypeRetrieveUnCompressed, placEntry.toString().getBytes("UTF8"));
												}
											}
											else {
												myUserInPlace.sendData(sendTypeRetrieveUnCompressed, placEntry.toString().getBytes("UTF8"));
											}
											sendToAdmin("Sent ITPLACE_RETRIEVEDARCHIVEDATA response to: " + myUserInPlace.getName());
										}
										else {
											logger.writeToDebugFile(6, "Debug    ", className, "send type : " + sendTypeLoggedUnCompressed);
											if (m_sendDataSynchFlag) {
												synchronized (m_STSession.m_sendDatalockObject) {
													myUserInPlace.sendData(sendTypeLoggedUnCompressed, placEntry.toString().getBytes("UTF8"));
												}
											}
											else {
												myUserInPlace.sendData(sendTypeLoggedUnCompressed, placEntry.toString().getBytes("UTF8"));
											}
											sendToAdmin("Sent ITPLACE_LOGGEDARCHIVEDATA response to: " + myUserInPlace.getName());
										}
									}
								}
						}
						catch(Exception e) {
							// Send failures are logged here and the request is not retried. The
							// counters are still logged, and for a merge request the merge below
							// still runs.
							logger.writeToExceptionFile(e,10, "Debug    ", className, "EXCEPTION ITRetrieveMonitor.runNotes() got exception during send data " + e.toString());
						}

						logger.writeToDebugFile(6, "Debug    ", className, "" + "\t place id  = " + currRequest.getPlaceID());
						// The retrieved figure is iSize, every slot in the snapshot, while
						// accepted is what the archive's size element holds.
						logger.writeToDebugFile(6, "Debug    ", className, "" + "\t retrievd # chats = " + iSize);
						logger.writeToDebugFile(6, "Debug    ", className, "" + "\t refused as to old # chats = " + refusedCount);
						logger.writeToDebugFile(6, "Debug    ", className, "" + "\t accepted # chats = " + numOfCacheEntries);
						logger.writeToDebugFile(6, "Debug    ",className, "" + "\t null # chats = " + nullDateCount);
	                    placEntry  = null;
						logger.writeToDebugFile(6, "Debug    ",
								 className,
								 "ITRetrieveMonitor.runNotes() returned send data ");

				}
		    	// This runs after the archive has been built and sent. A merge request therefore
		    	// first answers the requester with the history as it stood, and the entries merged
		    	// here are not in that reply.
		    	if(currRequest.m_requestType.compareTo("RETRIEVE_MERGELOGGEDHISTORY_CACHED")==0) {
		    		ManageCacheArray  currLoggedArray = currRequest.m_cachedHistoryReference;
		    		// The whole merge holds this array's monitor. A later snapshot taken under the
		    		// same lock sees either none or all of the inserted entries.
		    		synchronized (currLoggedArray)  {
		    			ManageCacheArray currentArchiveCacheData = new ManageCacheArray();
		            	// The request's archive text is parsed into a fresh array. Because
		            	// parseArchiveData stops at the first malformed header, only the entries
		            	// before it take part.
		            	parseArchiveData(currentArchiveCacheData,currRequest.m_archiveData);
		                logger.writeToDebugFile(4, "Debug    ",
									 className, "****************************************");						
		                proveSortDone1(currentArchiveCacheData, "sendArchive");
		                logger.writeToDebugFile(4, "Debug    ",
									 className, "****************************************");
						// An identity index 0..n-1 is built and handed to the sort, and
						// determineArchiveDataToMerge then reads entries through that index.
						int[] archiveSortedIndex = new int[currentArchiveCacheData.m_nSize];
						for(int index=0;index<archiveSortedIndex.length;index++){
							archiveSortedIndex[index]=index;
						}

						currentArchiveCacheData.SortIndexByPlaceUserNameChatDate(archiveSortedIndex, 1);
						logger.writeToDebugFile(4, "Debug    ",
									 className, "****************************************");						
		                proveSortDone2(currentArchiveCacheData, "sendArchive",archiveSortedIndex);
		                logger.writeToDebugFile(4, "Debug    ",
									 className, "****************************************");						
						ManageCacheArray mergeArchiveData = new ManageCacheArray();
						ManageCacheArray currentServerCache = null;
		    			// With no data pointer, an empty array stands in for the cache, so every
		    			// incoming entry ends up in the merge list.
		    			if(currLoggedArray.GetDataPtr() == null) {
		    			currentServerCache = new ManageCacheArray();
		    		}
		    		else {
		    			// The cache array is built from currLoggedArray's data pointer and size.
		    			// Whether it shares storage with the live history depends on
		    			// ManageCacheArray.
		    			currentServerCache = new ManageCacheArray(currLoggedArray.GetDataPtr(),currLoggedArray.m_nSize);
		    		}
  		                logger.writeToDebugFile(4, "Debug    ",
									 className, "RETRIEVE_MERGELOGGEDHISTORY_CACHED ****************************************");						
						proveSortDone1(currentServerCache, "snapshotArchive");
		                logger.writeToDebugFile(4, "Debug    ",
									 className, "****************************************");						
						int[] cacheSortedIndex = new int[currentServerCache.m_nSize];
						for(int index=0;index<cacheSortedIndex.length;index++){
							cacheSortedIndex[index]=index;
						}
						// The cache side must be ordered by the same sort call, because the merge
						// walk moves a single cursor forward through the cache and relies on both
						// sides sharing one key order.
						currentServerCache.SortIndexByPlaceUserNameChatDate(cacheSortedIndex, 1);
		                logger.writeToDebugFile(4, "Debug    ",
									 className, "****************************************");						
						proveSortDone2(currentServerCache, "snapshotArchive",cacheSortedIndex);
		                logger.writeToDebugFile(4, "Debug    ",
									 className, "****************************************");						
						// Fills mergeArchiveData with the incoming entries judged absent from the
						// cache.
						determineArchiveDataToMerge(mergeArchiveData,archiveSortedIndex,currentArchiveCacheData,cacheSortedIndex,currentServerCache);
						int[] mergeSortedIndex = new int[mergeArchiveData.m_nSize];
						for(int index=0;index<mergeSortedIndex.length;index++){
							mergeSortedIndex[index]=index;
						}
						// This sorted index feeds only the proveSortDone2 log. mergeArchiveData
						// inserts entries in their stored order.
						mergeArchiveData.SortIndexByPlaceUserNameChatDate(mergeSortedIndex, 1);
						logger.writeToDebugFile(6, "Debug    ",
									 className, "****************************************");						
						proveSortDone2(mergeArchiveData, "mergeArchive",mergeSortedIndex);
						logger.writeToDebugFile(6, "Debug    ",
									 className, "****************************************");						
						logger.writeToDebugFile(6, "Debug    ",
									 className, "RETRIEVE_MERGELOGGEDHISTORY_CACHED ****************************************");						
						// Each new entry is inserted by date into the live history while its lock
						// is still held.
						mergeArchiveData(mergeArchiveData,currLoggedArray);
						UserInPlace[] forwardToUsers = currRequest.m_forwardToUsers;
						// The forward list is only checked and logged here; nothing is sent after
						// the merge.
						if (forwardToUsers == null) {
							logger.writeToDebugFile(0, "Debug    ",
									 className, "No users in forward list");
						}
		    		}
	           }
			} catch (Exception e) {
				logger.writeToExceptionFile(e,10, "Debug    ", className, "EXCEPTION ITRetrieveMonitor.runNotes() Exception " + e.toString());
			}

		}

	logger.writeToDebugFile(9, "Debug    ",
					 className, "ITRetrieveMonitor.runNotes() is ending ");
    logger.writeToDebugFile(9, "Debug    ", className, "Exiting runNotes.");

  }

  //*********************************************************************************************************

public void appendAnyTransactionChats(StringBuffer archiveData,
	ITRetrieveRequest currRequest,long[] totalHistTransactions) {

  // Appends a header and a <chatrec> for every chat entry in each transaction group of the
  // request, and adds one to totalHistTransactions[0] per entry. The caller therefore passes a
  // one-element array and reads the total back from it. A null group returns at once with nothing
  // appended.
  if(currRequest.m_transactionsGroup == null) {
	  return;
  }
	// The group is locked for the whole walk, and its size is read once inside the lock, so items
	// are read against a fixed count.
	synchronized(currRequest.m_transactionsGroup) {
		ITStoreChatTransactions currItem  = null;
		int size = currRequest.m_transactionsGroup.m_nSize;
		int j=0;

		for (int i=0;i<size;i++){
			ManageCacheArray  chatTransactions = null;
			try {
  		      // A group item that is not an ITStoreChatTransactions, or whose read throws, is
  		      // logged and skipped without adding to the count.
  		      currItem = (ITStoreChatTransactions)currRequest.m_transactionsGroup.GetAt(i);
			  chatTransactions = currItem.m_chatTransactions;
			}
			catch(Exception  e){
				logger.writeToExceptionFile(e,10, "Exception", className, "Exception thrown " + e.getMessage());
				continue;
			}

			logger.writeToDebugFile(4, "Debug    ",
		                 className, "transactions size  : "+chatTransactions.m_nSize);
			for(j=0;j<chatTransactions.m_nSize;j++){
				totalHistTransactions[0]++;
				ITChatEntry temp = (ITChatEntry)chatTransactions.GetAt(j);
				// The entry itself is changed before it is written: the log-archive flag becomes
				// FALSE, the problem type 0 and the unique id "-1". These values appear in the
				// header and stay on the entry afterwards.
				temp.setLogArchiveData("FALSE");
				temp.setProblemType(0);
			    temp.setNotesUniqueId("-1");
	    					   		archiveData.append("<chatheader>");

			    		    String          createTime          = null;
	                      try{
			    		    // createtime here is Date.toString text, not the millisecond number
			    		    // run writes. parseArchiveData's numeric parse of such a value fails
			    		    // and substitutes the time of parsing.
			    		    Date             tempDate =  new Date(temp.getCreatedTime());
			    		    createTime = tempDate.toString();
	                      }
	                      catch(Exception e) {
		                           		logger.writeToExceptionFile(e,10, "Exception", className,
		                                                       "convering createdTime: ");
	                      }
			    		    // A null createTime falls back to the current time, so every header
			    		    // carries a value.
			    		    if(createTime == null)
			    		    createTime = (new Date()).toString();

	    					      archiveData.append("<createtime>");
	    					      archiveData.append(createTime);
	    					      archiveData.append("</createtime>");
	
		                              archiveData.append("<postername>");
		                              archiveData.append(temp.getUserName()
		                                  );
	    					      archiveData.append("</postername>");
	
		                              archiveData.append("<placename>");
		                              archiveData.append(temp.getPlaceName());
	    					      archiveData.append("</placename>");
	
		                              archiveData.append("<servername>");
		                              archiveData.append(temp.getServerName());
	    					      archiveData.append("</servername>");
	
		                              archiveData.append("<islogged>");
		                              // islogged is written as FALSE whatever the entry holds.
		                              archiveData.append("FALSE");
	    					      archiveData.append("</islogged>");
	    					      
		                              archiveData.append("<recordtype>");
		                              archiveData.append(temp.getRecordType());
	    					      archiveData.append("</recordtype>");
	
		                              archiveData.append("<problemtype>");
		                              archiveData.append(temp.getProblemType());
	    					      archiveData.append("</problemtype>");
	
		                              archiveData.append("<notesuniqueid>");
		                              archiveData.append(temp.getNotesUniqueId());
	    					      archiveData.append("</notesuniqueid>");
	
		                              archiveData.append("<placeloggername>");
		                              archiveData.append(temp.getPlaceLoggerName());
	    					      archiveData.append("</placeloggername>");
	    					      archiveData.append("</chatheader>");
							  StringBuffer  placEntry = new StringBuffer();
							  // The chat record is built in its own buffer through
							  // ITArchiveChatDataRoutinues and then copied in, so it follows its
							  // header as parseArchiveData expects.
							  ITArchiveChatDataRoutinues archiveRoutinues = new ITArchiveChatDataRoutinues(placEntry);
							  archiveRoutinues.appendTag("<chatrec>");
							  String chatTime = null;
		                      try{
							   // The <time> value uses the same Date.toString form that
							   // parseOutChatCreateTime parses back.
							   chatTime = new Date(temp.getCreatedTime()).toString();
		                      }
		                      catch(Exception e) {
			                           		logger.writeToExceptionFile(e,10, "Exception", className,
			                                                       "convering createdTime: ");
		                      }
			    		    if(chatTime == null)
			    		       chatTime = (new Date()).toString();
	
							   archiveRoutinues.appendTag("<time>");
							   archiveRoutinues.appendString(chatTime);
							   archiveRoutinues.appendTag("</time>");
	
							   archiveRoutinues.appendTag("<username>");                                               
							   archiveRoutinues.appendString(temp.getUserName());
							   archiveRoutinues.appendTag("</username>");
					                               
							   archiveRoutinues.appendTag("<imtext>");                                               
							   archiveRoutinues.appendString(temp.getChatText()); 
							   archiveRoutinues.appendTag("</imtext>");
							   archiveRoutinues.appendTag("</chatrec>");
	
								archiveData.append(archiveRoutinues.getStringBuffer().toString());
					    }
		} 
	}	
    return;
  }
//  *********************************************************************************************************

 public void displayMemoryCache(ManageCacheArray loggedChats,String title) {

		// Logs one line per entry with the server name, problem type and chat text. Every slot up
		// to m_nSize must hold a non-null ITCacheArrayEntry, or the cast or a getter throws out of
		// the method.
		logger.writeToDebugFile(0, "Debug    ",
					 className, "displayMemoryCache() : "+title);

			for (int j = 0; j < loggedChats.m_nSize; j++) {
					ITCacheArrayEntry temp = (ITCacheArrayEntry)loggedChats.GetAt(j);

	                logger.writeToDebugFile(4, "Debug    ",
								 className,
								 "ITRetrieveMonitor displayMemoryCache chat entry  : "+
								 temp.getServerName()+" "+temp.getProblemType()+" "+
								 temp.getChatText());
			}

}

  //***************************************************************************
  public void proveSortDone1(ManageCacheArray currentCacheDataOrig,String title)
  {
 		// Logs each entry in stored order with its place logger name, <imtext> text, user name,
 		// unique id and create time, to trace the merge. The walk stops at the first null slot, so
 		// entries after it are not shown. An exception while formatting one entry is logged and
 		// the walk continues.
 		ITCacheArrayEntry  temp          = null;

	logger.writeToDebugFile(4, "Debug    ",
				 className, "********************************************************************************");						
	logger.writeToDebugFile(4, "Debug    ",
		   className, "Entrying proveSortDone1 : "+title+" "+currentCacheDataOrig.m_nSize);						
	logger.writeToDebugFile(4, "Debug    ",
				 className, "proveSortDone1 : "+title+" "+currentCacheDataOrig.m_nSize);						
    for (int j = 0; j < currentCacheDataOrig.m_nSize; j++) {

		temp = (ITCacheArrayEntry)currentCacheDataOrig.GetAt(j);
		if(temp == null) {
		 logger.writeToDebugFile(4, "Debug    ",
								 className, "proveSortDone1 : "+title+" found null");						
		 break;							
		}
		try {
		  String userName = temp.getUserName();
		  String imText ;
		  // A null user name is logged as an empty string, so the bracketed field is still
		  // printed.
		  if(userName == null)
			userName = "";
		  if(temp.getChatText() == null)
		   userName = "";
		  ITArchiveChatDataRoutinues chatData = new ITArchiveChatDataRoutinues(temp.getChatText());   
		  imText = chatData.getStrBetweenTags("<imtext>","</imtext>");  
		  logger.writeToDebugFile(4, "Debug    ",
								 className,
								 "ITRetrieveMonitor new chat entry  : "+
								 temp.getPlaceLoggerName()+" ["+imText+"] ["+userName+"] ["+temp.getNotesUniqueId()+" ]"+temp.getCreatedDate());

		}

	    catch (Exception e) { 
			logger.writeToExceptionFile(e,4, "Debug    ", className, "sorted entry display exception "+j+" "+e.toString()); 
		}
	}

  }
  //***************************************************************************
  public void proveSortDone2(ManageCacheArray currentCacheDataOrig,String title,int[] sortIndex)
  {
	    // Gives the same output as proveSortDone1 but visits entries through sortIndex, so the log
	    // shows the sorted order. Every sortIndex value must be a valid position in the array.
	    ITCacheArrayEntry temp = null;

	logger.writeToDebugFile(4, "Debug    ",
			className, "********************************************************************************");						
	logger.writeToDebugFile(4, "Debug    ",
				className, "Entrying proveSortDone2 : "+title+" "+currentCacheDataOrig.m_nSize+" "+sortIndex.length);						
    for (int j = 0; j < sortIndex.length; j++) {

		temp = (ITCacheArrayEntry)currentCacheDataOrig.GetAt(sortIndex[j]);
			if(temp == null) {
			logger.writeToDebugFile(4, "Debug    ",
									className, "proveSortDone()2 : "+title+" found null");						
			break;							
		}
		try {
			  String userName = temp.getUserName();
			  String imText ;
			  if(userName == null)
				userName = "";
			  if(temp.getChatText() == null)
				userName = "";
			  ITArchiveChatDataRoutinues chatData = new ITArchiveChatDataRoutinues(temp.getChatText());  
			  imText = chatData.getStrBetweenTags("<imtext>","</imtext>");  
			  logger.writeToDebugFile(4, "Debug    ",
									 className,
									 "ITRetrieveMonitor proveSortDone chat entry  : "+
									 temp.getPlaceLoggerName()+" ["+imText+"] ["+userName+"] ["+temp.getNotesUniqueId()+" ]"+temp.getCreatedDate());
	
			}
	
		    catch (Exception e) { 
				logger.writeToExceptionFile(e,4, "Debug    ", className, "sorted entry display exception "+j+" "+e.toString()); 
			}

	}
	logger.writeToDebugFile(4, "Debug    ",
				 className, "Exiting proveSortDone2");						
	logger.writeToDebugFile(4, "Debug    ",
				 className, "********************************************************************************");						

  }
  //***************************************************************************
  public  byte[] CompressArchiveData(byte[] input) {
		// Compresses the whole input in one pass with Deflater at best compression. The output is
		// in the zlib format that java.util.zip.Inflater expands; a null input throws.
		Deflater compresser = new Deflater();
		compresser.setLevel(Deflater.BEST_COMPRESSION); 

		compresser.setInput(input);
		// finish must come before the deflate loop so that finished() turns true once all input is
		// written out; without it the loop below would not end.
		compresser.finish();
		/* Create an expandable byte array to hold the compressed data */
		ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);

		/* Compress the data */
		byte[] buf = new byte[1024];
		// Output is pulled in 1024-byte pieces. For example, 2500 compressed bytes take three
		// deflate calls writing 1024, 1024 and 452 bytes.
		while (!compresser.finished()) {
		    int count = compresser.deflate(buf);
		    bos.write(buf, 0, count);
		}
		// end releases the deflater's native memory; the deflater is not touched after this.
		compresser.end();
		/* Get the compressed data */
		try {
		   bos.close();
		} catch (Exception e) {
            logger.writeToExceptionFile(e,10, "Exception", className, "Exception thrown " + e.getMessage());
		    return null;
		}
		return bos.toByteArray();

  }
  //***************************************************************************
	
  public Date parseOutChatCreateTime(String cachedTime) {
	  // Reads the first <time> element of the text and parses it. Returns null when there is no
	  // such element or when its text does not match the format.
	  String createTime = null;
	  ITArchiveChatDataRoutinues xml = new ITArchiveChatDataRoutinues(cachedTime);
	  createTime = xml.getNxtStrBetweenTags("<time>","</time>");
	  if(createTime == null)
		 return null;
	  // The text is the Date.toString form, with English day and month names: day of week,
	  // abbreviated month, day, 24-hour time, zone name and four-digit year, in that order.
	  SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", java.util.Locale.US);
	  Date finalTime = null;
	  try {
		  // The SimpleDateFormat is created per call, so concurrent callers never share one, which
		  // matters because that class is not thread-safe.
		  finalTime =  formatter.parse(createTime);		  
	  }
	  catch(Exception  e) {
          logger.writeToExceptionFile(e,10, "Exception", className, "Exception thrown " + e.getMessage());
          return null;
	  }
	  return finalTime;
  }

 //***************************************************************************
  public void determineArchiveDataToMerge(ManageCacheArray mergeArchiveData,
		                                    int[] archiveSortedIndex,ManageCacheArray currArchiveData,int[] cacheSortedIndex,ManageCacheArray inputCacheData) {
	  // Walks the incoming archive (archiveSortedIndex over currArchiveData) against the server cache
	  // (cacheSortedIndex over inputCacheData). Each incoming entry not found in the cache is added to
	  // mergeArchiveData. The keys are compared in turn: place logger name, then <imtext> text,
	  // then user name; after that the unique id or the create time decides.
	  int archiveStart = 0;
	  String loggedPlaceName = null;
	  int cacheSize = cacheSortedIndex.length;
	  int archiveSize = archiveSortedIndex.length;
 	  for (int j = 0; j <archiveSize; j++)  {
   	    	boolean found = false;

              ITCacheArrayEntry tempEntry1    = (ITCacheArrayEntry)currArchiveData.GetAt(archiveSortedIndex[j]);
              // getChatText must be non-null, since toString is called on it before any
              // comparison.
              String testdata = tempEntry1.getChatText().toString();
              logger.writeToDebugFile(0, "Debug    ",
   					 className, "ITRetrieveMonitor determineArchiveDataToMerge new chat entry  : "+tempEntry1.getNotesUniqueId()+" "+tempEntry1.getPlaceLoggerName()+" "+tempEntry1.getCreatedDate()+" "+testdata+" "+
   					 tempEntry1.getServerName()+" "+tempEntry1.getProblemType());
               String placeName = tempEntry1.getPlaceLoggerName();
               // Once the cursor has passed the last cache entry, every remaining incoming entry
               // is added without comparison.
               if(archiveStart < cacheSize) {
               int k;
               for(k=archiveStart;k<cacheSize;k++){
                ITCacheArrayEntry chatEntry = (ITCacheArrayEntry)inputCacheData.GetAt(cacheSortedIndex[k]);
               // Null cache slots are skipped and do not move the cursor.
               if(chatEntry == null) {
              		logger.writeToDebugFile(0, "Debug    ",
   					 className, "current chat entry  : is null and index is "+k);
              		continue;
               }
              	try{
         		  logger.writeToDebugFile(0, "Debug    ",
    					 className, "ITRetrieveMonitor current chat entry  : "+chatEntry.getNotesUniqueId()+" "+chatEntry.getPlaceLoggerName()+" "+chatEntry.getCreatedDate()+" "+chatEntry.getChatText()+" "+
    					 chatEntry.getServerName()+" "+chatEntry.getProblemType());
              	}
              	catch(Exception e){
              		logger.writeToExceptionFile(e,10, "Debug    ",className, "current chat entry  : is null");
              	}
              	try{
              	 // If reading the place name throws, loggedPlaceName keeps its value from the
              	 // previous cache entry.
              	 loggedPlaceName = chatEntry.getPlaceLoggerName();
              	}
              	catch(Exception e){
              		logger.writeToExceptionFile(e,10, "Debug    ",className, "current chat entry  : is null");
              	}

           		// A negative result means the incoming place sorts before this cache entry, so the
           		// entry is added. The cursor stays at k because the next incoming entry may still
           		// match this cache entry.
           		int placeCompare = placeName.compareTo(loggedPlaceName);
           		if(placeCompare < 0) {
           			found = true;
           			mergeArchiveData.AddSequential(tempEntry1);
               logger.writeToDebugFile(0, "Debug    ",
   					 className, "no match 2 ****************************************");
           			archiveStart = k;
           			break;
           		}
           		else if (placeCompare <= 0 ){
           			 // The texts compared are the <imtext> contents, not the whole stored text. If
           			 // parseForChatText yields null on either side, compareTo throws and the merge
           			 // for this request ends in run's outer catch.
           			 String nChat = parseForChatText(tempEntry1.getChatText().toString());
             		logger.writeToDebugFile(0, "Debug    ",
   					 className, "nChat["+nChat+"]");
           			String cChat = parseForChatText(chatEntry.getChatText().toString());
             		logger.writeToDebugFile(0, "Debug    ",
   					 className, "cChat["+cChat+"]");

           			int chatCompare = nChat.compareTo(cChat);
               		if(chatCompare <0){
               			found = true;
               			mergeArchiveData.AddSequential(tempEntry1);
                  logger.writeToDebugFile(0, "Debug    ",
       					 className, "no match 3 ****************************************");
               			archiveStart = k;
               			break;
               		}
               		else  if (chatCompare <= 0 ){
               			// User names decide only after place and text are equal. A greater name
               			// again moves on to the next cache entry.
               			int userNameCompare = (tempEntry1.getUserName()).compareTo(chatEntry.getUserName());
               			if(userNameCompare < 0){
                   			found = true;
                   			mergeArchiveData.AddSequential(tempEntry1);
                      logger.writeToDebugFile(0, "Debug    ",
           					 className, "no match 2 1 ****************************************");
                   			archiveStart = k;
                   			break;
               			}
                   			else if(userNameCompare <= 0 ){
                   				String notesEntry = tempEntry1.getNotesUniqueId();
                   				String dataEntry = chatEntry.getNotesUniqueId();
                   				// A matching non-empty unique id on both sides is a match, and the
                   				// cursor moves past that cache entry. Differing or empty ids fall
                   				// through to the time checks rather than ruling out a match.
                   				if(notesEntry.compareTo("") != 0 && dataEntry.compareTo("") != 0 ) {
	        				          if(notesEntry.compareTo(dataEntry)==0) {
	        					    		found = true;
                                              k++;
	        				    			 archiveStart = k;
	        		                      logger.writeToDebugFile(0, "Debug    ",
	        		      					 className, "matched A0 ****************************************");
	        		      					break;
	        				          }
                   				}
                                 long newEntryTime = tempEntry1.getCreatedDate();
                                 long cachedEntryTime = chatEntry.getCreatedDate();
                                 String newServerName = tempEntry1.getServerName();
                                 String cachedServerName = chatEntry.getServerName();
                                 // Equal create times are a match, and the cursor moves past the
                                 // cache entry. The exception is when both server names are
                                 // non-empty and differ: the conflict is logged and the loop ends
                                 // with the cursor left at its earlier value.
                                 if(newEntryTime == cachedEntryTime){
                                	 found = true;
                                     try{ 
                                      if(!(newServerName.compareTo("") == 0 ||  cachedServerName.compareTo("") == 0 )) {
                                    	  if(!(newServerName.compareTo(cachedServerName) == 0 )){
                                    		  logger.writeToDebugFile(0, "Debug    ",
           						      					 className, "new conflict0 : "+tempEntry1.getNotesUniqueId()+" "+tempEntry1.getNotesUniqueId()+" "+
          						      					 tempEntry1.getPlaceLoggerName()+" "+tempEntry1.getUserName()+" "+tempEntry1.getChatText()+" "+tempEntry1.getCreatedDate()+" "+tempEntry1.getServerName()+" "+tempEntry1.getProblemType());
          					    		 logger.writeToDebugFile(0, "Debug    ",
           						      					 className, "current conflict0 : "+tempEntry1.getNotesUniqueId()+" "+chatEntry.getNotesUniqueId()+" "+
          						      					 chatEntry.getPlaceLoggerName()+" "+chatEntry.getUserName()+" "+chatEntry.getChatText()+" "+chatEntry.getCreatedDate()+" "+chatEntry.getServerName()+" "+chatEntry.getProblemType());
      								    break;
                                    	  }
                                         }
                                     }
                                     catch(Exception e){
                		  					logger.writeToExceptionFile(e,10, "Exception", className, "Exception thrown " + e.getMessage());
                                     }
		                                      logger.writeToDebugFile(0, "Debug    ",
		       		      					 className, "matched A1 ****************************************");
                                      k++;
	        				    			 archiveStart = k;
		      								break;						    				
	        				          }					    			
	        				          else{
	        				        	  // Times within 20000 ms, 20 seconds, either way count as
	        				        	  // a match. A cache entry at 1,015,000 ms accepts
	        				        	  // incoming times from 995,000 to 1,035,000 inclusive.
	        				        	  long fuzzyTime = 20000L;
	        				        	  
	        				        	  boolean result = fuzzyDateMatch(newEntryTime, cachedEntryTime,fuzzyTime);
	        				        	  if(result == true) {
	        				        		  found = true;
                                           try{ 
	        				        		  // Unlike the equal-time case, a server-name conflict
	        				        		  // here is only logged, and the cursor still moves
	        				        		  // past the cache entry.
	        				        		  if(!(newServerName.compareTo("") == 0 ||  cachedServerName.compareTo("") == 0 )) {
	        						          if(!(newServerName.compareTo(cachedServerName) == 0 )){
	        						    			logger.writeToDebugFile(0, "Debug    ",
		           						      					 className, "new conflict1 : "+tempEntry1.getNotesUniqueId()+" "+tempEntry1.getNotesUniqueId()+" "+
	    						      					 tempEntry1.getPlaceLoggerName()+" "+tempEntry1.getUserName()+" "+tempEntry1.getChatText()+" "+tempEntry1.getCreatedDate()+" "+tempEntry1.getServerName()+" "+tempEntry1.getProblemType());
	           					    		 logger.writeToDebugFile(0, "Debug    ",
		           						      					 className, "current conflict1 : "+tempEntry1.getNotesUniqueId()+" "+chatEntry.getNotesUniqueId()+" "+
	    						      					 chatEntry.getPlaceLoggerName()+" "+chatEntry.getUserName()+" "+chatEntry.getChatText()+" "+chatEntry.getCreatedDate()+" "+chatEntry.getServerName()+" "+chatEntry.getProblemType());
	        						          }
	        				        		  }
                                            }
                                            catch(Exception e){
                				  					logger.writeToExceptionFile(e,10, "Exception", className, "Exception thrown " + e.getMessage());
                                            }
	                                        k++;
	        				    			 archiveStart = k;
		                                      logger.writeToDebugFile(0, "Debug    ",
		       		      					 className, "matched  B ****************************************");
		      								  break;						    				        					    				        				  
	        				        	  }
	        				        	  else {
	        				        		  // When both time tests fail, later cache entries
	        				        		  // with the same user and stored text are searched
	        				        		  // for a time within the window. A hit counts as a
	        				        		  // match but leaves the cursor at k rather than past
	        				        		  // it.
	        				        		  result = checkForFuzzyDateMatch(cacheSortedIndex,inputCacheData,newEntryTime,tempEntry1,k,fuzzyTime);
		        				        	  if(result == true) {
 	        					    		 found = true;
                                               if(!(newServerName.compareTo("") == 0 ||  cachedServerName.compareTo("") == 0 )) {
		        						          if(!(newServerName.compareTo(cachedServerName) == 0 )){
		        						    			logger.writeToDebugFile(0, "Debug    ",
			           						      					 className, "new conflict2 : "+tempEntry1.getNotesUniqueId()+" "+tempEntry1.getNotesUniqueId()+" "+
		    						      					 tempEntry1.getPlaceLoggerName()+" "+tempEntry1.getUserName()+" "+tempEntry1.getChatText()+" "+tempEntry1.getCreatedDate()+" "+tempEntry1.getServerName()+" "+tempEntry1.getProblemType());
		           					    		 logger.writeToDebugFile(0, "Debug    ",
			           						      					 className, "current conflict2 : "+tempEntry1.getNotesUniqueId()+" "+chatEntry.getNotesUniqueId()+" "+
		    						      					 chatEntry.getPlaceLoggerName()+" "+chatEntry.getUserName()+" "+chatEntry.getChatText()+" "+chatEntry.getCreatedDate()+" "+chatEntry.getServerName()+" "+chatEntry.getProblemType());
		        						          }
                                               }
			        		                      logger.writeToDebugFile(0, "Debug    ",
			        		      					 className, "matched C ****************************************");
			        				    			 archiveStart = k;
			      								break;							        				        
		        				        	  }
			        					    	else {
			        					    		 // With no match anywhere, the incoming entry is new;
			        					    		 // it is added and the cursor stays at k.
			        					    		 found = true;
		        				                      mergeArchiveData.AddSequential(tempEntry1);
		        		                            logger.writeToDebugFile(0, "Debug    ",
		    						   					 className, "no match 4 ****************************************");
			        					    			 archiveStart = k;
		                        					break;
		 								            }
	        				        	  }

	        				          }
                   				}
                			}
               	}
               } 
                // Reaching the end of the cache without a decision adds the entry and parks the
                // cursor at cacheSize. Every later incoming entry is then added directly.
                if(found == false) {
                	archiveStart = k;
            		mergeArchiveData.AddSequential(tempEntry1);
                    logger.writeToDebugFile(0, "Debug    ",
   						 className, "no match 5 ****************************************");
               }
               }
               else {
            		mergeArchiveData.AddSequential(tempEntry1);
                    logger.writeToDebugFile(0, "Debug    ",
   						 className, "no match 1 ****************************************");
               }
       
 	  }    
  }
  //***************************************************************************
  public boolean checkForFuzzyDateMatch(int[] cacheSortedIndex, ManageCacheArray inputCacheData, long chatTime1,ITCacheArrayEntry chatEntry,int archiveIdx,long fuzzyTime) {
     // Looks at every cache entry after position archiveIdx in sorted order. Returns true at the
     // first one whose user name and full stored chat text equal the incoming entry's and whose
     // time is equal or within fuzzyTime; place names are not compared here.
     ITCacheArrayEntry  cachedEntry = null;
     long chatTime2;
      int k;
 	boolean currentResult = false;
	for(k=archiveIdx+1;k<cacheSortedIndex.length;k++){
	   	    	// The do-while(false) runs its body once per k, so break leaves only that body and
	   	    	// the for loop moves on. An entry that differs therefore does not end the search.
	   	    	do {
	   				cachedEntry = (ITCacheArrayEntry)inputCacheData.GetAt(cacheSortedIndex[k]);
	   			    		if(chatEntry.getUserName().compareTo(cachedEntry.getUserName()) != 0
	   			    				|| chatEntry.getChatText().toString().compareTo(cachedEntry.getChatText().toString()) != 0) {
	   			    			break;
	   			    		}
	   		   				chatTime2 = cachedEntry.getCreatedDate();
	   		   				if(chatTime1 == chatTime2) {
	   		   					currentResult = true;
	   		   					break;
	   		   				}
	           			   currentResult = fuzzyDateMatch(chatTime1, chatTime2,fuzzyTime);
	        		  	}
	   	    	while (false);
	   	    	if(currentResult)
	   	    		return currentResult;
	}
	return currentResult; 
   
  }

 //***************************************************************************
  public boolean fuzzyDateMatch(long chatTime1, long chatTime2, long fuzzyTime) {
	// The window is centred on chatTime2 and includes both ends. With fuzzyTime 20000 and
	// chatTime2 50,000, chatTime1 values of 30,000 and 70,000 match while 70,001 does not.
	boolean found = false; 
	  long fuzzyMinus = chatTime2 - fuzzyTime ;
	  long fuzzyPlus = chatTime2 + fuzzyTime ;
      logger.writeToDebugFile(0, "Debug    ",
				 className, chatTime1+">="+fuzzyMinus+" "+chatTime1+"<="+fuzzyPlus+" ");						

	  if(chatTime1 >= fuzzyMinus &&  chatTime1 <= fuzzyPlus)
		found = true;  
	return found;
  }


  //***************************************************************************
  public void mergeArchiveData(ManageCacheArray fileHistoryArray ,ManageCacheArray inputCacheData) {

	  // Inserts each entry of fileHistoryArray, in stored order, into inputCacheData through
	  // InsertByDate, logging the target before and after. The caller holds the target's lock;
	  // this method takes none of its own.
	  ITCacheArrayEntry chatEntry = null;
      logger.writeToDebugFile(0, "Debug    ",
				 className, "mergeArchiveData ****************************************");						
      logger.writeToDebugFile(0, "Debug    ",
				 className, "****************************************");						
         logger.writeToDebugFile(0, "Debug    ",
				 className, "merge cache size"+fileHistoryArray.m_nSize);						
          logger.writeToDebugFile(0, "Debug    ",
				 className, "****************************************");						
	 proveSortDone1(inputCacheData, "currentArchiveBeforeMerge");

	 for(int i=0;i<fileHistoryArray.m_nSize;i++) {
				chatEntry = (ITCacheArrayEntry)fileHistoryArray.GetAt(i);
    		  inputCacheData.InsertByDate(chatEntry);
   }
	 logger.writeToDebugFile(0, "Debug    ",
			 className, "****************************************");						
	 proveSortDone1(inputCacheData, "currentArchiveAfterMerge");
	 logger.writeToDebugFile(0, "Debug    ",
			 className, "****************************************");						
	 logger.writeToDebugFile(0, "Debug    ",
			 className, "mergeArchiveData ****************************************");						

  }
  //***************************************************************************
  public String parseForChatText(String inputChat) {
    // Returns the text between the first <imtext> and </imtext>; determineArchiveDataToMerge
    // compares entries on this value.
    ITArchiveChatDataRoutinues chatData = new ITArchiveChatDataRoutinues(inputChat);  
    return chatData.getStrBetweenTags("<imtext>","</imtext>");  
  }	
  //******************************************************************************
  public void parseArchiveData(ManageCacheArray currentCacheDataOrig,String inputArchiveData
	      ) {
	   // Parses archive text in the layout run builds and appends one ITCacheArrayEntry per
	   // complete header-and-record pair. The <archivesize> value only sizes the array; the loop
	   // itself stops at the first missing header field or record.
	   long currentRecordDate = -1;
	   String currParse = null;
	   String userName = null;
	   String placeName = null;
	   String serverName = null;
	   String recordType = null;
	   String problemType = null;
	   String notesId = null;
	   String loggingPlaceName = null;
	   String loggedFlag = null;
	   ITArchiveChatDataRoutinues performXMLRoutines = new ITArchiveChatDataRoutinues(inputArchiveData);  

		currParse  =
			 performXMLRoutines.getStrBetweenTags(
					 "<archivesize>","</archivesize>");  
		logger.writeToDebugFile(0, "Debug    ", className, "****************************************");
		logger.writeToDebugFile(0, "Debug    ", className, "archive Size " + currParse);
		logger.writeToDebugFile(0, "Debug    ", className, "****************************************");
		 // Without a size element nothing is added. A size that is not a whole number makes
		 // Integer.valueOf throw NumberFormatException out of the method.
		 if(currParse == null)
			 return;
		 int numOfCacheEntries  = Integer.valueOf(currParse);
		 int headerCount = countOccurrences(inputArchiveData, "<chatheader>");
		 // The declared count is clamped to the range from 0 to the number of <chatheader> tags. A
		 // claimed size of 500 with 3 headers sizes for 3, and a negative size sizes for 0.
		 if (numOfCacheEntries < 0) {
			 numOfCacheEntries = 0;
		 }
		 if (numOfCacheEntries > headerCount) {
			 numOfCacheEntries = headerCount;
		 }
	     int oldSize = currentCacheDataOrig.m_nSize;
	     currentCacheDataOrig.SetSize(oldSize,numOfCacheEntries);         		
	     boolean   notDone = true;
		 String currTransParse = null;
		  // Two readers walk the same text. This one steps through headers and the <chatrec> after
		  // each, while a fresh inner reader reads the fields inside one header.
		  ITArchiveChatDataRoutinues performCurrTransXMLRoutines = new ITArchiveChatDataRoutinues(inputArchiveData);  
		 boolean  errorReturned = true;

		 while(notDone) {
			 currTransParse = performCurrTransXMLRoutines.getNxtStrBetweenTags("<chatheader>","</chatheader>");
			 if(currTransParse == null) {
					notDone = false;		      				
					continue;
			}
					
			  ITArchiveChatDataRoutinues performInnerCurrTransXMLRoutines = new ITArchiveChatDataRoutinues(currTransParse);  
			 // one pass over the header fields; any missing field stops the parse
			 while(true) {
	 				// Fields are read with getNxtStrBetweenTags in the order run writes them.
	 				currParse  = performInnerCurrTransXMLRoutines.getNxtStrBetweenTags("<createtime>","</createtime>");
	 			    if(currParse == null) {
				    	errorReturned = false;
						break;
	 			    }
	 			  try {
					// A createtime that is not a whole number, such as the Date.toString text
					// appendAnyTransactionChats writes, is logged and replaced by the current
					// time.
					currentRecordDate = new Long(currParse).longValue();
	 			  }
	 			  catch (Exception e) {
		 			   logger.writeToExceptionFile(e,10, "Exception", className, "Exception thrown " + e.getMessage());							   
		 			   currentRecordDate = new Date().getTime();
	 			  }
			   	 // A missing field clears errorReturned and ends the whole parse. Entries after a
			   	 // bad header are dropped too, not only that one.
			   	 userName  = performInnerCurrTransXMLRoutines.getNxtStrBetweenTags("<postername>","</postername>");  
				 if(userName == null) {
				  errorReturned = false;				
					break;
				}
				 placeName  = performInnerCurrTransXMLRoutines.getNxtStrBetweenTags("<placename>","</placename>");  
				 if(placeName == null) {
					errorReturned = false;
					break;
				}
						 serverName     = performInnerCurrTransXMLRoutines.getNxtStrBetweenTags("<servername>","</servername>");  
				 if(serverName == null) {
						errorReturned = false;
						break;
				}
							 loggedFlag         = performInnerCurrTransXMLRoutines.getNxtStrBetweenTags("<islogged>","</islogged>");  
					 if(loggedFlag == null) {
						errorReturned = false;
						break;
					}
					 recordType         = performInnerCurrTransXMLRoutines.getNxtStrBetweenTags("<recordtype>","</recordtype>");  
					 if(recordType == null) {
						errorReturned = false;
						break;
					}
				     problemType         = performInnerCurrTransXMLRoutines.getNxtStrBetweenTags("<problemtype>","</problemtype>");  
					 if(problemType == null) {
						errorReturned = false;
						break;
					}
					notesId         = performInnerCurrTransXMLRoutines.getNxtStrBetweenTags("<notesuniqueid>","</notesuniqueid>");  
					 if(notesId == null) {
						errorReturned = false;
						break;
					}
					loggingPlaceName    = performInnerCurrTransXMLRoutines.getNxtStrBetweenTags("<placeloggername>","</placeloggername>");  
					 if(loggingPlaceName == null) {
						 // A missing placeloggername only sets the flag, because the break that
						 // follows happens either way.
						 errorReturned = false;
					}
					break;
			}
		 
			 if(errorReturned == false) {
					notDone = false;
	 					 	continue;
				}

			  // The record comes from the outer reader, so it is the first <chatrec> after the
			  // header just read. A missing record ends the parse.
			  currTransParse = performCurrTransXMLRoutines.getNxtStrBetweenTags("<chatrec>","</chatrec>");  
			 if(currTransParse == null) {
					notDone = false;
						   			 continue;
			 }  
			  
				 boolean displayValid = true;
			 
			 StringBuffer             currImChatSB           = new StringBuffer();
			  ITArchiveChatDataRoutinues archiveCDR                = new ITArchiveChatDataRoutinues(currImChatSB);
			  
 			 // The record body is wrapped in <chatrec> tags again, so the stored chat text
 			 // includes that element.
 			 archiveCDR.appendTag("<chatrec>");
			 archiveCDR.appendString(currTransParse);
			 archiveCDR.appendTag("</chatrec>");

 			 if (errorReturned == true && displayValid == true){
				// recordType and problemType must be whole numbers, or Integer.valueOf throws out
				// of the method and leaves the entries already added in place. "NOT SPECIFIED" and
				// -1 fill fields the archive does not carry.
				currentCacheDataOrig.AddSequential(new ITCacheArrayEntry(currentRecordDate,userName,"NOT SPECIFIED",                          currImChatSB,placeName,serverName,loggedFlag,Integer.valueOf(recordType),Integer.valueOf(problemType),
                              notesId,-1,loggingPlaceName,logger));			
				continue;
		    }
 			 notDone = false;

	 }						

  }
  
  
  //******************************************************************************
  private static int countOccurrences(String text, String tag) {
	  // Counts non-overlapping occurrences by resuming each search after the previous match:
	  // "abab" holds "ab" twice, and "aaaa" holds "aa" twice, not three times. Null text, a null
	  // tag or an empty tag give 0; an empty tag would otherwise never advance the search.
	  int count = 0;
	  if (text == null || tag == null || tag.length() == 0) {
		  return 0;
	  }
	  int idx = text.indexOf(tag);
	  while (idx >= 0) {
		  count++;
		  idx = text.indexOf(tag, idx + tag.length());
	  }
	  return count;
  }

  //******************************************************************************
  private void sendToAdmin(String message)
  {
   // Sends the message as text over the admin Im that the session provides; with no admin Im the
   // message is dropped. m_STSession must be non-null.
   Im adminIm = m_STSession.getRetrieveMonitorAdminReference();
   if(adminIm!=null)
   {
  	 adminIm.sendText(false,message);	
   }
  }
  //	*******************************************************************************
  public  void testParsing(StringBuffer archiveData) {
	   // Times a walk over the <chatrec> elements between "< archive>" and "< /archive>", logging
	   // each record's user name and chat text. It only logs and changes nothing.
	   long timeNow   = System.currentTimeMillis();
		 // Both times are cut to whole seconds before subtracting, so the result can be off by up
		 // to a second. A start at 12,999 ms and an end at 13,001 ms report 1 second.
		 timeNow        = timeNow / 1000;
		 String currArchiveData = (new ITArchiveChatDataRoutinues(archiveData.toString())).getStrBetweenTags("< archive>", "< /archive>");
		 if(currArchiveData == null)
			 return;
		 String currTransParse = null;
		 boolean   notDone = true;
		 ITArchiveChatDataRoutinues performCurrTransXMLRoutines = new ITArchiveChatDataRoutinues(currArchiveData);  
		 while(notDone) {
			 currTransParse = performCurrTransXMLRoutines.getNxtStrBetweenTags("<chatrec>","</chatrec>");  
			 if(currTransParse == null) {
					notDone = false;		      				
					continue;
					}
			  ITArchiveChatDataRoutinues performInnerXMLRoutines = new ITArchiveChatDataRoutinues(currTransParse);  
			  boolean notInnerDone = true;
			  // Every path sets notInnerDone to false, so at most one user name and chat text are
			  // read per record.
			  while(notInnerDone) {
			  String   userName              = performInnerXMLRoutines.getNxtStrBetweenTags("<username>","</username>");                 
			  if(userName == null) {
				  notInnerDone = false;
				  continue;
			  }
              logger.writeToDebugFile(0, "Debug    ",
					 className, "ITRetrieveMonitorstring poster"+userName);
			  String   chatText              = performInnerXMLRoutines.getNxtStrBetweenTags("<imtext>","</imtext>");                               
			  if(chatText == null) {
				  notInnerDone = false;
				  continue;
			  }
              logger.writeToDebugFile(0, "Debug    ",
					 className, "ITRetrieveMonitorstring chat text"+chatText);
			  notInnerDone = false;
			  }

			 }
		
		 long totalTime =  (System.currentTimeMillis() / 1000) - timeNow;
         logger.writeToDebugFile(0, "Debug    ",
 				 className, "testing parsing of archive data send done within :"+totalTime+" seconds");						
				
	  }




public void   setLogger(Log4JWrapper log)								
	{
	// Replaces the logger used by all methods. It is needed after the no-argument constructor, and
	// it must come before setMonitorVector, which logs.
	logger = log;
	}

  public void setMonitorVector(ITQueue monitorVector)
  {
	// Must be called before start, because run reads m_vectorQueue on every pass. It logs first,
	// so the logger must already be set.
	logger.writeToDebugFile(0, "Debug    ", className, "Entering setMonitorVector.");
    m_vectorQueue = monitorVector;
	logger.writeToDebugFile(0, "Debug    ", className, "Exitng setMonitorVector.");
  }
}
