/*
 * Periodically purges cached chat history from every managed place, removing entries whose
 * recorded time is older than a cut-off. Each pass of run() first sleeps, either for the shortest
 * per-place cache lifetime in hours or until the next occurrence of a configured clock time. It
 * then waits up to eleven minutes while the shared archive request queue is non-empty, and hands
 * each place's cache to cleanupCachedPlaceHistory. That method locks the cache's data array and
 * asks determineIfCachRemovalNeeded, which parses the time tag of each chat record, whether to
 * drop the entry. run() is synchronized so that its wait calls hold this object's monitor.
 */
package sydavex;

import com.lotus.sametime.core.comparch.STSession;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Vector;

/**
 * This thread periodically removes cached history chats that are older than the configured number of hours.
 */
public class ThreadPeriodicallyCachedHistoryCleanup extends Thread  implements ITArchiveChatDataConstants
{
	Vector myWatchedPlaces   = null;
	STSession mySession      = null;
	ITPlaceInfo myPlaceInfo  = null;
	ITPlaceCollection myPlaceCollection = null;
	String runWhenTime       = null;
	Date   runWhenDate       = null;

	/**
	 * Shared request queue; run() only checks its length, to hold off purging while requests are
	 * pending.
	 */
	ITQueue myArchiveRequests  = null;
	
	/**
	 * Bit mask ANDed with each place's monitor flag to choose the places whose own cache hours
	 * count.
	 */
	int  myMonitorFlag        = 0;
	
	long  id;
	String threadID;	
	
	private Log4JWrapper logger  = null;
	private static final String className = ThreadPeriodicallyCachedHistoryCleanup.class.getName();
	private static final boolean loggerInitialized=false;

	protected boolean   m_keepRunning   = true;
	protected boolean   m_firstTime     = true;
	/**
	 * Set to 0 or 86,400,000 each time a clock-time run is scheduled.
	 */
	protected int       adjustMillisSeconds = 0;

	/**
	 * Fixed purge age in hours. Above zero it applies to every place not flagged 999; at zero or
	 * below, each matching place uses its own hours.
	 */
	protected int    m_hoursLimitOnCachedArchives  = 72;
	/**
	 * Latest purge age in milliseconds, overwritten for each place that is purged.
	 */
	long             purgeInMillieSeconds    = 0;
	
/**
 * inMonitorFlag is a bit mask that is ANDed with each place's monitor flag. If
 * inHoursLimitOnCachedArchives is zero or less, each place's own cache hours set its purge age. A
 * null inRunWhenTime makes the thread run on an interval rather than at a clock time.
 */
public ThreadPeriodicallyCachedHistoryCleanup( 
		long             inId, 
		ITPlaceCollection inPlaceCollection,
		ITQueue           inArchiveRequests,
		int              inMonitorFlag,
		Log4JWrapper     inLogger,
		String           inRunWhenTime,
		int              inHoursLimitOnCachedArchives ) 
{
	super();
	
	logger        = inLogger;
	logger.writeToDebugFile( 6, "Debug    ", className, "Entering constructor ThreadPeriodicallyCachedHistoryCleanup. " + inId );
		   
	myArchiveRequests    = inArchiveRequests;
	myMonitorFlag        = inMonitorFlag;
	myPlaceCollection    = inPlaceCollection;
	runWhenTime          = inRunWhenTime;
	
	id                   = inId;
	threadID             = Long.toString(id);
	
	m_hoursLimitOnCachedArchives = inHoursLimitOnCachedArchives;	
	
	logger.writeToDebugFile( 6, "Debug    ", className, "Exiting constructor ThreadPeriodicallyCachedHistoryCleanup. " + threadID );

} // public ThreadPeriodicallyCachedHistoryCleanup(..)




/**
 * Each pass schedules a wait, waits for the archive queue, then purges. Any exception in a pass is
 * logged and followed by a one-minute wait before the next pass.
 */
public synchronized void run() 
{
	logger.writeToDebugFile(6, "Debug    ", className, "ThreadPeriodicallyCachedHistoryCleanup Entering  run." + threadID );

	// hoursCacheToReturn and waitHours are declared outside the loop, so both carry over between
	// passes. waitHours starts at 24 and only ever shrinks toward the smallest cache lifetime
	// seen.
	int hoursCacheToReturn    = 24;
	int dayToClean2MainDB    = 0;
	int waitHours            = 24;
	int defaultCacheHours    = 24;
	int maxDaysToClean1      = 24;
	int count                = 0;
	int tempHistIndex        = 0;
	ManageCacheArray cachedPlaceHist = null;
	long             stopWaitingFlag   = 0;
	
	while( m_keepRunning)
	{
		try
		{
			Date now       = new Date();
			
			System.out.println("****************************************");				
			System.out.println("current time ["+ now.toGMTString() + "]");				
			System.out.println("****************************************");				
			// This enumeration is consumed only in interval mode; the purge step later takes a
			// fresh one.
			Enumeration en = myPlaceCollection.getManagedPlaces().elements();
						
			// ------------------------------------------------------------------------
			// work out how long to wait before the next purge.
			// ------------------------------------------------------------------------
			int placeMonitorFlag = 0;			
			logger.writeToDebugFile(6, "Debug    ", className, "loop and purge archive history." );
			
			if( runWhenTime == null )
			{	
				count = 0;
				while( en.hasMoreElements() ) 
				{
				    ITPlaceInfo currentPlace = (ITPlaceInfo) en.nextElement();

				    placeMonitorFlag = currentPlace.getWhoWillMonitorFlag() ;
				    // A flag of 999 excludes the place from both the wait calculation and the
				    // purge.
				    if( placeMonitorFlag == 999 )
				    {
				    	continue;  // skip this place.
				    	
				    } // if( placeMonitorFlag == 999 )
				    
					if( ( placeMonitorFlag & myMonitorFlag ) != 0 ) 
					{
						// A place whose flag does not match the mask leaves hoursCacheToReturn at
						// its previous value, which is still compared below. With places set to 48
						// and 12 hours, waitHours becomes 12 and the wait is 43,200,000 ms.
						hoursCacheToReturn = currentPlace.getHoursCacheToReturn();
						if( hoursCacheToReturn < 1 ) hoursCacheToReturn = defaultCacheHours;
						
					} // if( ( placeMonitorFlag & myMonitorFlag ) != 0 )
		
					if( waitHours > hoursCacheToReturn )
					{
						waitHours = hoursCacheToReturn;	
						
					} // if( waitHours > hoursCacheToReturn )
					
				}	 // while (en.hasMoreElements())			
				 
				// The clamp keeps the wait at one hour or more. Since waitHours starts at 24 and
				// only shrinks, the int product is at most 86,400,000 and does not overflow.
				if( waitHours < 1 )
				{
					waitHours = 1;
					
				} // if( waitHours < 1 )
				
				try
				{
					// convert hours to milliseconds
					wait( waitHours * 60 * 60 * 1000);
					
				} // try
				catch (InterruptedException  e)
				{
					logger.writeToExceptionFile(e,10,"Debug    ",className, "ThreadPeriodicallyCachedHistoryCleanup Someone rudely awoke me!");
					
				} // catch (InterruptedException  e)
				catch (Exception  e)
				{
					logger.writeToExceptionFile(e,10,"Exception",className, "Exception thrown " + e.getMessage());	
				} // catch (Exception  e)
				
			} // if( runWhenTime == null  )
			else
			{
				Calendar whenCalendar = new GregorianCalendar();
				// Seconds and milliseconds are zeroed so the run lands exactly on the minute.
				whenCalendar.set( Calendar.SECOND, 0 );
				whenCalendar.set( Calendar.MILLISECOND, 0 );
				
				int timeInt = 0;
				String timeStr24hr = "22";
				String timeStrMinutes = "59";
				// AM/PM input gives 22:59, as does input without a colon; a non-numeric or
				// out-of-range hour becomes 22 and non-numeric minutes become 59.
				if( runWhenTime.indexOf("AM") != -1 ||  runWhenTime.indexOf("PM") != -1 )
				{
					
					whenCalendar.set( Calendar.HOUR_OF_DAY, 22);
					whenCalendar.set( Calendar.MINUTE, 59);
					
				} // if( runWhenTime.indexOf("AM") != -1 ||  runWhenTime.indexOf("PM") != -1 )
				else if( (timeInt = runWhenTime.indexOf(':')) != -1 )
				{
					timeStr24hr = runWhenTime.substring(0,timeInt);
					
					if(  timeStr24hr.length() == 0  ) timeStr24hr = "22";
					
					for( int i = 0; i < timeStr24hr.length(); i++) 
					{
						if( !Character.isDigit( timeStr24hr.charAt( i ) ) )
						{
							timeStr24hr = "22";					
							break;
						}
						
					} // for( int i = 0; i < timeStr24hr.length(); i++) 
					
					Integer timeTestInt = Integer.valueOf( timeStr24hr );
					if( timeTestInt > 23 || timeTestInt < 0 )
					{
						timeStr24hr = "22";							
					}
					
					// Nothing after the colon gives minute 0. Minutes are not range-checked, so
					// the lenient calendar rolls "3:75" into 04:15.
					if( (timeInt+1) < runWhenTime.length() )
					{
		
						
						timeStrMinutes = runWhenTime.substring(timeInt + 1);
		
						if(  timeStrMinutes == null  ) timeStrMinutes = "59";
						
						for( int i = 0; i < timeStrMinutes.length(); i++) 
						{
							if( !Character.isDigit( timeStrMinutes.charAt( i ) ) )
							{
								timeStrMinutes = "59";					
								break;
							}
							
						} // for( int i = 0; i < timeStrMinutes.length(); i++) 
						
						
						
						timeInt = Integer.valueOf( timeStrMinutes );
						
						
					} // if( (timeInt+1) < runWhenTime.length() )
					else
					{
						timeInt = 0;
						
					} // 
					
					
					runWhenDate = new Date( whenCalendar.getTimeInMillis());
					
					whenCalendar.set( Calendar.HOUR_OF_DAY, Integer.valueOf( timeStr24hr ));
					System.out.println("get whenCalendar hour  [" + whenCalendar.get(Calendar.HOUR_OF_DAY) + "]");
					
					whenCalendar.set( Calendar.MINUTE, timeInt);
					System.out.println("get whenCalendar minute  [" + whenCalendar.get(Calendar.MINUTE) + "]");
					
					System.out.println("get whenCalendar day   [" + whenCalendar.get(Calendar.DAY_OF_MONTH) + "]");		
					
					
					
				} // else if( (timeInt = runWhenTime.indexOf(':')) != -1 )
				else
				{
					runWhenDate = new Date( whenCalendar.getTimeInMillis());
					
					whenCalendar.set( Calendar.HOUR_OF_DAY, 22);

					whenCalendar.set( Calendar.MINUTE, 59);
					
				} // else
				
				Calendar nowCalendar = new GregorianCalendar();
				
				// A time already reached today is moved to tomorrow, 86,400,000 ms later.
				if( !now.before( whenCalendar.getTime() ) )
				{
					adjustMillisSeconds = 24 * 60 * 60 * 1000;
					
				} // if( !now.before( whenCalendar.getTime() ) )
				else
				{

					adjustMillisSeconds = 0;
				} // else
				
				runWhenDate = new Date( whenCalendar.getTimeInMillis() + adjustMillisSeconds );
				

				if( now.after( runWhenDate ) ) 
				{
					
				} // if( now.after( runWhenDate ) )
				else
				{
					nowCalendar.setTime( now );
					
					Calendar calendarTemp = new GregorianCalendar();
							calendarTemp.setTime( runWhenDate);
							
					// Configured "03:30" at 10:00 gives 03:30 the next day and a diff of
					// 63,000,000 ms, printed as 17 hours because the integer division truncates.
					long diff = calendarTemp.getTimeInMillis() - nowCalendar.getTimeInMillis();
					System.out.println("hours to wait ["+ ( diff/(1*60*60*1000) ) + "]");
					
					try
					{
						
						wait( diff );
							
						
					} // try 
					catch (InterruptedException  e)
					{
						logger.writeToExceptionFile(e,10,"Debug    ",className, "ThreadPeriodicallyCachedHistoryCleanup Someone rudely awoke me!");
						
					} // catch (InterruptedException  e)
					catch (Exception  e)
					{
						logger.writeToExceptionFile(e,10,"Exception",className, "Exception thrown " + e.getMessage());	
					} // catch (Exception  e)
					
					
				} // else
				
				

			 //===================================================

				
			} // else

		     //===========wait loop=================================

			int retryCount = 0;
			stopWaitingFlag = 0;
	    	// Before purging, waits in one-minute steps while the archive request queue holds any
	    	// entry, for at most 11 waits, since retryCount reaches 11 after the eleventh wait and
	    	// breaks. An empty queue skips the waits entirely.
	    	while( stopWaitingFlag == 0 && myArchiveRequests.length() >= 1 ) 
	    	{
	    		  	
		    	try
				{
					wait( 60000 );
					
				} // try
				catch (InterruptedException  e)
				{
					logger.writeToExceptionFile(e,10,"Debug    ",className, "ThreadPeriodicallyCachedHistoryCleanup Someone rudely awoke me!");
					
				} // catch (InterruptedException  e)
				catch (Exception  e)
				{
					logger.writeToExceptionFile(e,10,"Exception",className, "Exception thrown " + e.getMessage());	
				} // catch (Exception  e)
				
				retryCount++;
				if( retryCount > 10 ) break;			
				
	    	} // while( stopWaitingFlag == 0 )
	    	
	    	//===================================================
		    //===========wait loop=================================

			now        = new Date();
			   // now is refreshed after the waits so the cut-off is measured from the moment of
			   // the purge.
			   en         = myPlaceCollection.getManagedPlaces().elements();
				logger.writeToDebugFile(0, "Debug    ", className, "loop Enumeration and load archive history." );
							
				// purge cached history.
				while( en.hasMoreElements() )
				{
				    ITPlaceInfo currentPlace = (ITPlaceInfo) en.nextElement();
	
				    placeMonitorFlag = currentPlace.getWhoWillMonitorFlag() ;
				    if( placeMonitorFlag == 999 )
				    {
				    	continue;  // skip this place.
				    	
				    } // if( placeMonitorFlag == 999 )
			    	
					// A global limit above zero purges every non-999 place whatever its monitor
					// flag; otherwise only places matching the mask are purged, each by its own
					// hours.
					if( m_hoursLimitOnCachedArchives <= 0 )
					{
						
						if( ( placeMonitorFlag & myMonitorFlag ) != 0 ) 
						{
							hoursCacheToReturn = currentPlace.getHoursCacheToReturn();
							if( hoursCacheToReturn < 1 ) hoursCacheToReturn = defaultCacheHours;
							
							// The long literal keeps the product in long arithmetic. With 24 hours
							// the age is 86,400,000 ms, so entries timed more than a day before
							// now are removed.
							purgeInMillieSeconds = ( hoursCacheToReturn * 60 * 60 * 1000L );
							Date purgeDate = new Date( now.getTime() - purgeInMillieSeconds);
							
							cleanupCachedPlaceHistory( currentPlace.getCachedPlaceHistory(), purgeDate);
			
						} // if( ( placeMonitorFlag & myMonitorFlag ) != 0 )
						
					} // if( m_hoursLimitOnCachedArchives <= 0 )
					else
					{
						// The default of 72 hours gives 259,200,000 ms.
						purgeInMillieSeconds = ( m_hoursLimitOnCachedArchives * 60 * 60 * 1000L );
						Date purgeDate = new Date( now.getTime() - purgeInMillieSeconds);
						
						cleanupCachedPlaceHistory( currentPlace.getCachedPlaceHistory(), purgeDate);
					
					} // else
					
					
	
				} // while( en.hasMoreElements() )
				
		} // try
		catch (Exception  e)
		{
			logger.writeToExceptionFile(e,10,"Debug    ",className, "ThreadPeriodicallyCachedHistoryCleanup.run() got a propblem! ");
			// A pass that fails waits a minute before the next, so a failure on every pass does
			// not spin.
			try
			{
				wait( 60000 );
			} // try
			catch (Exception  e2)
			{
				logger.writeToExceptionFile(e2,10,"Debug    ",className, "ThreadPeriodicallyCachedHistoryCleanup Someone rudely awoke me!");
			} // catch (Exception  e2)
			
		} // catch (Exception  e)
		
	} // while(m_keepRunning)
	

	logger.writeToDebugFile( 6, "Debug    ", className, "ThreadPeriodicallyCachedHistoryCleanup Exiting  run. " + threadID );

} // public void run()




/**
 * Removes each entry of the cache whose chat record is older than inPurgeDate, counts kept and
 * removed entries and prints the totals. A null data array returns at once without printing. The
 * scan holds the lock of the array returned by GetDataPtr, so other code locking that array waits
 * for the whole scan.
 */
public void cleanupCachedPlaceHistory( 
		ManageCacheArray cachedPlaceHist, 
		Date  inPurgeDate  )
{
	int    numberOfEntries           = 0;
	int    numberOfKeptChats         = 0;
	int    numberOfRemovedChats      = 0;
	Object cacheEntry                = null;
	
	Object[] data = cachedPlaceHist.GetDataPtr();
	  
	if( data == null ) return;
	
	synchronized( data ) 
	{
	    // GetSize() is re-read on every iteration, because removals change it.
	    for( int i=0;i<cachedPlaceHist.GetSize();i++)
	    {
	    	numberOfEntries++;
	    	
			try
			{
	    		cacheEntry = data[i];
	        	if( cacheEntry != null )
	        	{
	        		
	        		// remove the chat if it is older than the purge date.

	    			if( determineIfCachRemovalNeeded( ((ITCacheArrayEntry) cacheEntry).getChatText().toString(), inPurgeDate) ) 
	    			{
	    				// i is stepped back so the next iteration examines the same index again
	    				// after the removal; numberOfEntries counts these repeat passes too.
	    				cachedPlaceHist.Remove( i-- );
	    				numberOfRemovedChats++;
	    			} // if( determineIfCachRemovalNeeded(...
	    			else
	    			{
	    				numberOfKeptChats++;
	    				
	    			} // else
	
		        	cacheEntry = null;	
		        	
	        	} // if( cacheEntry != null )
	        	else 
	        	{
	        		logger.writeToDebugFile(0, "Debug    ", className, "EXCEPTION ITRetrieveMonitor.runNotes() null entry for cachedHistory, at  " + i );
	        		
	        	} // else
	    	
			} // try
			catch( ClassCastException cce )
			{
				// An element that is not an ITCacheArrayEntry is logged and skipped, and the scan
				// goes on with the next index.
				logger.writeToExceptionFile(cce,10,"Debug    ",className, "EXCEPTION ITRetrieveMonitor.runNotes() ClassCastException ");
				System.out.println( "ITRetrieveMonitor.runNotes() - numOfEntries " + numberOfEntries + ")" );
				System.out.println( "ITRetrieveMonitor.runNotes() - " + cce.toString() + ")" );
				System.out.println( "ITRetrieveMonitor.runNotes() - temp " + cacheEntry + ")" );
				cce.printStackTrace( System.out );
	        	cacheEntry = null;	
			}

	               		
	    } // for( int i=0;i<cachedPlaceHist.GetSize();i++)
	    
	} // synchronized( data )
    
	System.out.println( "ITRetrieveMonitor.runNotes() - numberOfEntries: " + numberOfEntries );
	System.out.println( "ITRetrieveMonitor.runNotes() - keptChats: " + numberOfKeptChats );
	System.out.println( "ITRetrieveMonitor.runNotes() - removedChats: " + numberOfRemovedChats );
	
} // public void cleanupCachedPlaceHistory( 



/**
 * Decides removal from the first chatrec block of the record, whose first time value is parsed and
 * compared with inPurgeTime. Missing tags or an unparseable time keep the entry by returning
 * false; true comes only when the time is strictly before inPurgeTime. With a purge time 72 hours
 * ago, a chat stamped 73 hours ago is removed and one stamped 71 hours ago is kept.
 */
public boolean determineIfCachRemovalNeeded(
		final String inChatRecFromCache,
		Date      inPurgeTime )
{
	String                   timeStr     = null;
	long                     timeLong    = 0;
	int                      iFoundTime  = 1;
	int                      durLength   = 1;
	String                   durationStr = null;
	
	
	ITArchiveChatDataRoutinues chatManger; 
	
	chatManger = new ITArchiveChatDataRoutinues( inChatRecFromCache ); 
		
	String archiveTempTagName = null;
	String archiveTempString =  null;
	
	
	archiveTempTagName = "<chatrec>";
	archiveTempString = chatManger.getNxtStrBetweenTags( "<chatrec>", "</chatrec>" );

	// -------------------------------------------------------------
	// no chat record found, keep the entry.
	// -------------------------------------------------------------
	if( archiveTempString == null ) 
	{
		return false;
	}
	
	// The search restarts on the record's own text, so the time tag is taken from inside this chat
	// record.
	chatManger = new ITArchiveChatDataRoutinues( archiveTempString ); 

	archiveTempTagName = "<time>";
	timeStr = chatManger.getNxtStrBetweenTags( "<time>", "</time>" );

	if( timeStr == null ) 
	{
		return false;
	}
	
	// SimpleDateFormat is not thread-safe, so each call makes its own. The pattern is that of
	// Date.toString(), which the cache writes.
	SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
	
	Date date = null;
	
	// Parse a string into a date.
	try
	{
	     // Locale.US makes the English day and month names of Date.toString() parse whatever the
	     // default locale is. A zone name the parser does not recognise makes it throw, and the
	     // entry is kept.
	     date = sdf.parse(timeStr);
	}
	// Oops - something went wrong.
	catch (Exception  e)
	{
		logger.writeToExceptionFile(e,10,"Exception",className, "Exception thrown " + e.getMessage());	
	    return false;
	} // catch (Exception  e)

	
	if( date.before( inPurgeTime) )
	{
		return true;
		
	} // if( date.before( inPurgeTime) )
	
	
	return false;
	
} // public boolean determineIfCachRemovalNeeded(...


} // class ThreadPeriodicallyCachedHistoryCleanup
