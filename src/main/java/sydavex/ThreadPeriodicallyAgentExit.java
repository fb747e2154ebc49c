/*
 * Runs a daily window in which the agent leaves watched places where it is the only user left.
 * Each pass of run() builds the window start and end from clock strings with generateDate, waits
 * until the start, then copies the shared watched-place vector and calls leaveAllPlaces on the
 * copy once per try period. This goes on until every place has been left or the window end passes.
 * generateTimeDifferent turns a target Date into the milliseconds to wait from now. run() is
 * synchronized so that its wait calls hold this object's monitor, and generateDate also writes the
 * shared adjustMillisSeconds field.
 */
package sydavex;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;

/**
 * This thread periodically makes the agent leave watched places in which it is
 * the only remaining user, between the configured start and end times.
 */
public class ThreadPeriodicallyAgentExit extends Thread  
{
	/**
	 * Shared with the creator and held by reference; run() only reads it through a snapshot taken
	 * on each pass, and leaveAllPlaces casts each element to ITPlaceWatcher.
	 */
	Vector m_watchedPlaces   = null;
	/**
	 * Clock strings for the window start and end, parsed by generateDate; the Date fields hold the
	 * latest parse and are rebuilt on every pass of run().
	 */
	String runWhenTime       = null;
	Date   runWhenDate       = null;
	String runUntilTime      = null;
	Date   runUntilDate      = null;
    
	ITQueue myArchiveRequests  = null;
	
	long  id;
	String threadID;	
	
	private Log4JWrapper logger  = null;
	private static final String className = ThreadPeriodicallyAgentExit.class.getName();
	private static final boolean loggerInitialized=false;

	protected boolean   m_keepRunning   = true;
	protected boolean   m_firstTime     = true;
	/**
	 * Each generateDate call sets this to either 0 or one day in milliseconds (86,400,000),
	 * depending on whether the parsed time had already passed at the moment of the call.
	 */
	protected int       adjustMillisSeconds = 0;

	/**
	 * Pause between leave attempts in milliseconds; the constructor overwrites it from a value
	 * given in seconds.
	 */
	protected int    m_placeTryPeriod = 60000;







/**
 * Stores the settings without checking them; a null time string or a zero period is replaced with
 * a default only when run() starts. The logger is used at once, so it must be non-null.
 */
public ThreadPeriodicallyAgentExit( 
		Vector          in_watchedPlaces,
        long            inId,
        Log4JWrapper    inLogger,
        String          inRunWhenTime,
        String          inRunUntilTime,
        int             inPlaceTryPeriod ) 
{
	super();

	logger = inLogger;
	logger.writeToDebugFile( 6, "Debug    ", className, "Entering constructor ThreadPeriodicallyAgentExit. " + inId );
		  
	runWhenTime           = inRunWhenTime;
	runUntilTime          = inRunUntilTime;
	// The period arrives in seconds, so 30 becomes 30,000 ms; the int product overflows for inputs
	// above about 2,147,483 seconds.
	m_placeTryPeriod      = inPlaceTryPeriod * 1000;
	m_watchedPlaces       = in_watchedPlaces;
	
	id                    = inId;
	threadID              = Long.toString(id);	
	
	logger.writeToDebugFile( 6, "Debug    ", className, "Exiting constructor ThreadPeriodicallyAgentExit. " + threadID );

} // public ThreadPeriodicallyAgentExit(...)






/**
 * Each pass of the outer loop computes the window, waits for its start, then makes leave attempts
 * until the window end. An exception anywhere in a pass is logged and followed by one try-period
 * wait before the next pass.
 */
public synchronized void run() 
{
	logger.writeToDebugFile(6, "Debug    ", className, "ThreadPeriodicallyAgentExit Entering  run." + threadID );

	int dayToClean2MainDB    = 0;
	int maxDaysToClean2MainDB= 24;
	int maxDaysToClean       = 24;
	int maxDaysToClean1      = 24;
	int count                = 0;
	int tempHistIndex        = 0;
	ManageCacheArray cachedPlaceHist = null;
	long             pauseMilliseconds = 0;
	 

	// The defaults give a one-hour window from 00:59 to 01:59, and a 60-second try period if the
	// constructor was given zero seconds.
	if(  runWhenTime    == null ) runWhenTime =    "00:59";
	if(  runUntilTime   == null ) runUntilTime =   "01:59";
	if(  m_placeTryPeriod == 0  ) m_placeTryPeriod = 60000;
	
	while( m_keepRunning )
	{
		try
		{
			Date nowFront = new Date();
			
			// ------------------------------------------------------------------------
			// work out when to start and stop leaving places.
			// ------------------------------------------------------------------------
			logger.writeToDebugFile(6, "Debug    ", className, "loop and purge archive history." );

			// generateDate moves a time that has already passed to the next day, so each date
			// lands on its next occurrence; at 14:00 with "00:59" and "01:59", both fall on the
			// following day.
			runWhenDate       = generateDate(runWhenTime);
			logger.writeToDebugFile(6, "Debug    ", className, "runWhenDate time ["+ runWhenDate.toString() + "]");
			runUntilDate      = generateDate(runUntilTime);
			logger.writeToDebugFile(6, "Debug    ", className, "runUntilDate time ["+ runUntilDate.toString() + "]");
			
			
			
			long diff = 0;
			
			// Before the window start the thread waits until the start, and the else-if branch
			// also targets the start; when neither condition holds, diff stays 0.
			if( nowFront.before( runWhenDate ) )
			{
				diff = generateTimeDifferent( runWhenDate );
				
			} // if( nowFront.before( runWhenDate ) )
			else if( nowFront.after( runUntilDate ) ) 
			{
				diff = generateTimeDifferent( runWhenDate );
					
			} // else if( nowFront.after( runUntilDate ) )
			
			try
			{
				// convert back to hours
				logger.writeToDebugFile( 6, "Debug    ", className, "hours to wait ["+ ( diff/(1*60*60*1000) ) + "]");
				// wait needs this object's monitor, which the synchronized run() holds, and
				// waiting releases it so other synchronized calls on this object can run
				// meanwhile. A negative diff makes wait throw IllegalArgumentException, which the
				// Exception handler below logs.
				wait( diff );

				logger.writeToDebugFile( 6, "Debug    ", className, "start leaving places  [" + new Date().toString() + "]" );
				// Rebuilt from the wake-up moment so the end is the next occurrence of
				// runUntilTime after the start, rather than one computed before a wait that may
				// have crossed midnight.
				runUntilDate      = generateDate(runUntilTime);
				
			} // try
			catch (InterruptedException  e)
			{
				logger.writeToExceptionFile(e,10,"Debug    ",className, "ThreadPeriodicallyAgentExit Someone rudely awoke me!");
				
			} // catch (InterruptedException  e)
			catch (Exception  e)
			{
				logger.writeToExceptionFile(e,10,"Exception",className, "Exception thrown " + e.getMessage());	
			} // catch (Exception  e)
			
			
			
			//
			// Copy the watched places, so places already left can be dropped from the copy.
			//
			Object[] objArray = m_watchedPlaces.toArray();
			
			// Only this copy shrinks; the shared m_watchedPlaces keeps every watcher for later
			// passes.
			Vector tempVector = new Vector();
			
			
			for (int i=0; i<objArray.length; i++)
			{
				tempVector.add( objArray[i] );
			} // for (int i=0; i<objArray.length; i++)
			
			// Attempts stop once every place in the copy has been left or the window end has
			// passed. Watchers whose place still holds other users stay in the copy and are
			// retried after each pause.
			lp:while( tempVector.size() != 0 && ( !new Date().after( runUntilDate) ) )
			{
			   leaveAllPlaces( tempVector );
		   
			   
			   pauseMilliseconds = m_placeTryPeriod;

			   // Checked again after the attempt, because leaving places may have taken the time
			   // past the end.
			   if( new Date().after( runUntilDate) ) break lp;
			   
			   // Once all places are left early, the thread sleeps through the rest of the window
			   // instead of polling. For example, 20 minutes before the end it waits 1,200,000 ms,
			   // and the next pass then waits for the following start.
			   if( tempVector.size() == 0 && ( new Date().before( runUntilDate) ) )
			   {
				   pauseMilliseconds = generateTimeDifferent( runUntilDate );
				   logger.writeToDebugFile( 6, "Debug    ", className, "mins to wait ["+ ( pauseMilliseconds/(1*60*1000) ) + "]");
			   } // if( tempVector.size() )
			
			   try
			   {
				wait( pauseMilliseconds );
					
			   } // try 
			   catch (InterruptedException  e)
			   {
				logger.writeToExceptionFile(e,10,"Debug    ",className, "ThreadPeriodicallyAgentExit Someone rudely awoke me!");
					
			   } // catch (InterruptedException  e)
			   catch (Exception  e)
			   {
				logger.writeToExceptionFile(e,10,"Exception",className, "Exception thrown " + e.getMessage());	
			   } // catch (Exception  e)
			   
		   

		   } // while( tempVector.size() != 0 ... )
			
			logger.writeToDebugFile( 0, "Debug    ", className, "ThreadPeriodicallyAgentExit Someone rudely awoke me!" );
			
		} // try
		catch (Exception  e)
		{
			logger.writeToExceptionFile(e,10,"Debug    ",className, "ThreadPeriodicallyAgentExit.run() got a propblem! ");
			// A pass that fails waits one try period before the next, so a failure on every pass
			// does not spin.
			try
			{
				wait( m_placeTryPeriod );
			} // try
			catch (Exception  e2)
			{
				logger.writeToExceptionFile(e2,10,"Debug    ",className, "ThreadPeriodicallyAgentExit Someone rudely awoke me!");
			} // catch (Exception  e2)
		} // catch (Exception  e)

	} // while(m_keepRunning)


	logger.writeToDebugFile( 6, "Debug    ", className, "ThreadPeriodicallyAgentExit Exiting  run. " + threadID );

} // public void run()




/**
 * Returns inTime minus the current time in milliseconds, which is negative when inTime is already
 * past; a target one hour ahead gives 3,600,000. Both calendars only carry the epoch times of
 * their Dates, so the result equals the plain difference of the two.
 */
public long generateTimeDifferent(Date inTime ) 
{
	Calendar currentTime = new GregorianCalendar();
	currentTime.setTime( new Date() );
	
	Calendar timeTobeRun = new GregorianCalendar();
	timeTobeRun.setTime( inTime );

	long diff = timeTobeRun.getTimeInMillis() - currentTime.getTimeInMillis();
	
	return diff;
		
} // public long generateTimeDifferent(Date inTime)




/**
 * Turns an "HH:MM" string into a Date for today, or for the next day when that time has already
 * passed; seconds and milliseconds are kept from the current time, not cleared. Input containing
 * "AM" or "PM" gives 01:59 and input without a colon gives 22:59. For example, "7:05" asked at
 * 09:00 gives 07:05 on the following day. A null string throws NullPointerException at the first
 * indexOf.
 */
public Date generateDate( final  String inTimeInStr)
{
	Calendar toDay    = new GregorianCalendar();
	int hours = 0;	

	
	int timeInt = 0;
	String timeStr24hr = "22";
	String timeStrMinutes = "59";
	Date   nowDate = null;
	
	if( inTimeInStr.indexOf("AM") != -1 ||  inTimeInStr.indexOf("PM") != -1 )
	{
		
		toDay.set( Calendar.HOUR_OF_DAY, 1);
		toDay.set( Calendar.MINUTE, 59);

		
	} // if( inTimeInStr.indexOf("AM") != -1 ||  inTimeInStr.indexOf("PM") != -1 )
	else if( (timeInt = inTimeInStr.indexOf(':')) != -1 )
	{
		timeStr24hr = inTimeInStr.substring(0,timeInt);
		
		// An empty hour part, as in ":30", falls back to 22, and any non-digit in the hour part
		// does the same.
		if(  timeStr24hr.length() == 0  ) timeStr24hr = "22";
		
		for( int i = 0; i < timeStr24hr.length(); i++) 
		{
			if( !Character.isDigit( timeStr24hr.charAt( i ) ) )
			{
				timeStr24hr = "22";					
				break;
			}
			
		} // for( int i = 0; i < timeStr24hr.length(); i++) 
		
		// Hours above 23, such as "25", fall back to 22.
		Integer timeTestInt = Integer.valueOf( timeStr24hr );
		if( timeTestInt > 23 || timeTestInt < 0 )
		{
			timeStr24hr = "22";							
		}
		
		// Minutes are read only when something follows the colon, so "7:" gives minute 0, and
		// non-digit minutes fall back to 59. Minutes are not range-checked: "7:75" goes to the
		// lenient calendar, which rolls it into 08:15.
		if( (timeInt+1) < inTimeInStr.length() )
		{

			
			timeStrMinutes = inTimeInStr.substring(timeInt + 1);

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
			
			
		} // if( (timeInt+1) < inTimeInStr.length() )
		else
		{
			timeInt = 0;
			
		} // 
		
		
		nowDate = new Date( toDay.getTimeInMillis());
		
		toDay.set( Calendar.HOUR_OF_DAY, Integer.valueOf( timeStr24hr ));
		logger.writeToDebugFile(0, "Debug    ", className, "get whenCalendar hour  [" + toDay.get(Calendar.HOUR_OF_DAY) + "]");
		
		toDay.set( Calendar.MINUTE, timeInt);
		logger.writeToDebugFile(0, "Debug    ", className, "get whenCalendar minute  [" + toDay.get(Calendar.MINUTE) + "]");
		
		logger.writeToDebugFile(0, "Debug    ", className, "get whenCalendar day   [" + toDay.get(Calendar.DAY_OF_MONTH) + "]");		
		
		
		
	} // else if( (timeInt = inTimeInStr.indexOf(':')) != -1 )
	else
	{
		nowDate = new Date( toDay.getTimeInMillis());
		
		toDay.set( Calendar.HOUR_OF_DAY, 22);

		toDay.set( Calendar.MINUTE, 59);
		
	} // else
	
	Calendar nowCalendar = new GregorianCalendar();
	
	// Compared with the moment of the call: a time already passed gets one day added, so "00:59"
	// asked at 14:00 becomes 00:59 the next day.
	if( new Date().after( toDay.getTime() ) )
	{
		adjustMillisSeconds = 24 * 60 * 60 * 1000;
		
	} // if( new Date().after( toDay.getTime() ) )
	else
	{
		adjustMillisSeconds = 0;
	} // else
	
	return new Date( toDay.getTimeInMillis() + adjustMillisSeconds );
	
} // public Date generateDate(final String inTimeInStr)



/**
 * Makes the agent leave the place of each watcher that reports exactly one user and has a non-null
 * m_myself, and removes those watchers from the caller's vector; the rest stay for a later call.
 * Removal goes through the iterator, so the vector can shrink during the loop without breaking
 * iteration.
 */
public void leaveAllPlaces( Vector inTempVector )
{
	ITPlaceWatcher watcher = null;
	
	for(Iterator it=inTempVector.iterator(); it.hasNext();)
	{
		watcher = (ITPlaceWatcher) it.next();
		
		// Leave places where only one user is left.

		if( watcher.numberOfUsersInPlace == 1 ) 
		{
			if( watcher.m_myself != null )
			{
				watcher.m_myself.getPlace().leave( 777 );
				it.remove();
				logger.writeToDebugFile(6, "Debug    ", className, "\n ThreadPeriodicallyAgentExit.leaveAllPlaces force leaving place name " + watcher.m_myself.getName());
			}
		}
		
	} // for( Iterator it...

} // public void leaveAllPlaces


} // class ThreadPeriodicallyAgentExit extends Thread
