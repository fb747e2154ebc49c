/*
 * Runs as a one-shot timer check on whether a named place logger has received both its
 * user-entered and changed-attribute events, using the priority table and place held by an
 * ITPlaceWatcher. When only the user-entered event has arrived under the USERENTERED_SCHEDULER
 * trigger, it re-requests the attribute. It does this by re-applying a matching place attribute,
 * or else by sending data to that logger's UserInPlace. The check holds the shared priority
 * Hashtable's monitor throughout. After one pass against a non-null place, after an exception, or
 * once cancelTask has set its flag, the task cancels itself; a null place leaves it scheduled for
 * the next tick.
 */
package sydavex;

import com.lotus.sametime.core.types.STExtendedAttribute;
import com.lotus.sametime.places.Place;
import com.lotus.sametime.places.UserInPlace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;

public class ITTaskDeterminePlaceLogger extends TimerTask
{
    private Log4JWrapper logger = null;

    /**
     * The third argument becomes m_taskScheduler, which run compares against "ATTRIBUTE_SCHEDULER"
     * and "USERENTERED_SCHEDULER" to decide which missing event to report or repair.
     */
    public ITTaskDeterminePlaceLogger(
            ITPlaceWatcher placeWatcher,
            String currentPlaceLoggerName,
            String readyForLoggingTriggerEvent,
            Log4JWrapper theLogger)
    {
        m_placeWatcher = placeWatcher;
        m_loggerName = currentPlaceLoggerName;
        m_taskScheduler = readyForLoggingTriggerEvent;

        logger = theLogger;



    }

    /**
     * Only sets the flag; the task stays on its timer, and its next run skips the check and
     * reaches cancel().
     */
    public void cancelTask()
    {
        m_isTaskCancelled = true;
    }

    /**
     * Only place attributes with this key are considered when re-requesting; all others are
     * skipped.
     */
    private static final int ATTRIBUTEKEY      = 99006;
    private static final String className      = ITTaskDeterminePlaceLogger.class.getName();


    public void run()
    {
        try
        {


            if( ! m_isTaskCancelled)
            {
                Hashtable   loggerPrio = m_placeWatcher.getKnownServerLoggingPriorities();
                // Filled by parseAttribute; the tokens themselves are not read again in this
                // method.
                String[]    attributeTokens = new String[5];


                Place place = m_placeWatcher.getPlace();


                if(place != null)
                {

                    // Holding the table's monitor for the whole check means other code
                    // synchronizing on the same Hashtable cannot change the record between the
                    // count reads below.
                    synchronized(loggerPrio)
                    {

                        ITPriorityInformation aPriorityInformation;

                        // A missing record is only logged; the task still cancels at the end, so
                        // it is not retried.
                        if (!loggerPrio.containsKey(m_loggerName)) // if this is the case, be carefull
                        {
                                logger.writeToDebugFile(0, "Debug    ", className, "priority record not found for place logger " + m_loggerName);
                        }
                        else
                        {
                            aPriorityInformation = (ITPriorityInformation)loggerPrio.get(m_loggerName);

                            // Branches are tried in order and only the first match acts. Example:
                            // user count 1, attribute count 0 under "ATTRIBUTE_SCHEDULER" matches
                            // none of them and logs nothing, while the same counts under
                            // "USERENTERED_SCHEDULER" reach the re-request branch.
                            if( (aPriorityInformation.getUserCount() > 0) && (aPriorityInformation.getAttributeCount() > 0) )
                            {
                                logger.writeToDebugFile(0, "Debug    ", className, "user entered event and changed attribute event looks ok now for place logger " + m_loggerName);
                            }
                            else if( (aPriorityInformation.getUserCount() == 0) && (aPriorityInformation.getAttributeCount() == 0) )
                            {
                                logger.writeToDebugFile(0, "Debug    ", className, "user entered event and changed attribute event not received for place logger, should not happen " + m_loggerName);
                            }
                            else if((aPriorityInformation.getUserCount() == 0) && (m_taskScheduler.compareTo("ATTRIBUTE_SCHEDULER") == 0))
                            {
                                logger.writeToDebugFile(0, "Debug    ", className, "user entered event not received for place logger  " + m_loggerName);
                            }
                            else if((aPriorityInformation.getAttributeCount() == 0) && (m_taskScheduler.compareTo("USERENTERED_SCHEDULER") == 0))
                            {

                                boolean                     attributeFound = false;
                                STExtendedAttribute         taskAttribute = null;

                                logger.writeToDebugFile(0, "Debug    ", className, "attribute event not received for place logger " + m_loggerName);

                                // re-request attribute
                                Enumeration attribList = place.getAttributes();
                                // The first attribute with the key whose string parseAttribute
                                // accepts is re-applied with changeAttribute, and the scan stops
                                // there.
                                while (attribList.hasMoreElements())
                                {

                                    taskAttribute = (STExtendedAttribute) attribList.nextElement();
                                    if (taskAttribute.getKey() != ATTRIBUTEKEY)
                                    {
                                        continue;
                                    }
                                    logger.writeToDebugFile(0, "Debug    ", className, "attribute found " + taskAttribute.getString());
                                    attributeFound = m_placeWatcher.parseAttribute(taskAttribute.getString(), attributeTokens);
                                    if(attributeFound)
                                    {

                                        place.changeAttribute(taskAttribute);
                                        break;
                                    }
                                }

                                // Fallback when no usable attribute exists: the logger's
                                // UserInPlace, looked up by name in the watcher's loggers-in-place
                                // table, is sent code 1300 with no payload.
                                if(! attributeFound)
                                {
                                    Hashtable   loggersInPlace = m_placeWatcher.getPlaceLoggersInPlace();

                                    UserInPlace anUserInPlace = (UserInPlace)loggersInPlace.get(m_loggerName);

                                    if(anUserInPlace != null)
                                    {
                                        anUserInPlace.sendData(1300, (byte[]) null);
                                    }
                                    else
                                    {
                                        logger.writeToDebugFile(0, "Debug    ", className, "Cannot request attribute for place logger : " + m_loggerName);
                                    }
                                }
                                else
                                {
                                    // This branch is reached after a successful re-apply through
                                    // changeAttribute.
                                    logger.writeToDebugFile(0, "Debug    ", className, "user entered event and changed attribute event problem for place logger " + m_loggerName);
                                }
                            }
                        }
                    }
                }
                else
                {
                    // the task stays scheduled while the place is not available
                    logger.writeToDebugFile(0, "Debug    ", className, "place is null " + m_loggerName);
                    return;
                }
            }

        }
        catch(Exception e)
        {
            // Exceptions are logged at level 10 and then fall through to cancel(), so a failing
            // check is not retried.
            logger.writeToExceptionFile(e, 10, "Error", className, "Logger-election timer failed | logger=" + m_loggerName);
        }
        // Reached on every path except the null-place return, so the task runs to completion at
        // most once.
        cancel();
    }

    private ITPlaceWatcher      m_placeWatcher;
    private String              m_loggerName;
    private boolean             m_isTaskCancelled = false;
    private String              m_taskScheduler;
}
