/*
 * Runs as a timer task that asks the current place logger to resend its sync data, retrying until
 * an attempt limit, after which this client tells itself to take over. Each run builds an XML-like
 * list of task identifiers prefixed with the logger's name. Below the limit, it appends the logger
 * and requestor names, sends the buffer to the logger with code 1103, and asks the place watcher
 * for a follow-up task with the attempt count plus one. At the limit, it sends a comma-joined
 * takeover message with code 1106 to its own UserInPlace and cancels. cancelTask stops the timer
 * entry and sets a volatile flag that any later run checks first.
 */
package sydavex;

import com.lotus.sametime.places.UserInPlace;

import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class ITTaskRequestDataMessage extends TimerTask implements ITArchiveChatDataConstants
{
    private Log4JWrapper logger = null;


  /**
   * loopCnt is the attempt number this task represents and taskLimit the count at which run
   * switches from requesting to taking over.
   */
  public ITTaskRequestDataMessage(
          ITPlaceWatcher placeWatcher,
          UserInPlace aUserInPlace,
          UserInPlace myself,
          int loopCnt,
          Hashtable tabDataRequestTask,
          Timer timerTaskRequestDataMessage,
          String[] taskIdentifiers,
          int taskLimit,
          int requestMessageIdentifier,
          Log4JWrapper theLogger)
  {
      m_placeWatcher                      = placeWatcher;
      logger                              = theLogger;
      m_currentUserPlaceLogger            = aUserInPlace;
      m_myselfUserPlace                   = myself;
      m_loopCnt                           = loopCnt;
      m_dataRequestTasks                  = tabDataRequestTask;
      m_timerTaskRequestDataMessage       = timerTaskRequestDataMessage;
      m_taskIdentifiers                   = taskIdentifiers;
      m_loopLimit                         = taskLimit;
      m_taskRequestDataMessageIdentifier  = requestMessageIdentifier;
  }



  /**
   * cancel() removes the task from future timer runs; the flag makes any run invoked afterwards
   * skip its body.
   */
  public void cancelTask()
  {
      cancel();
      m_isTaskCancelled = true;
  }

  private static final String className     = ITTaskRequestDataMessage.class.getName();

  /**
   * Null identifiers are skipped. Example: name "pl1" with identifiers {"a", null, "b"} appends
   * <taskIdentifiers><identifiers>pl1_a</identifiers><identifiers>pl1_b</identifiers></taskIdentifiers>,
   * while an empty array yields just the outer tags.
   */
  public void buildTaskIdentifierBuffer(
      String aPlaceLoggerName,
      StringBuffer buf)
  {
      int n = m_taskIdentifiers.length;

      try
      {
          buf.append("<taskIdentifiers>");
          for (int i = 0; i < n; i++)
          {
              if (m_taskIdentifiers[i] != null)
              {
                  buf.append("<identifiers>");
                  buf.append(aPlaceLoggerName + "_" + m_taskIdentifiers[i]);
                  buf.append("</identifiers>");
              }
          }
          buf.append("</taskIdentifiers>");
      }
      catch (Exception e)
      {
          // An exception is logged and leaves buf holding whatever was appended before it.
          logger.writeToDebugFile(0, "Debug    ", className, "ITTaskRequestDataMessage, buildTaskIdentifierBuffer  arraysize: " + n + " " + e.toString());
      }
  }


  /**
   * The requestor name is taken from this task's own myself UserInPlace.
   */
  public void addUserInPlaceLookupNamesToBuffer(
      StringBuffer      buf,
      UserInPlace       aUIP,
      UserInPlace       aMyselfUIP)
  {
      buf.append("<placeloggername>");
      buf.append(aUIP.getName());
      buf.append("</placeloggername>");

      buf.append("<requestorName>");
      buf.append(m_myselfUserPlace.getName());
      buf.append("</requestorName>");
  }

  public void run()
  {
      if(! m_isTaskCancelled)
      {
          try
          {
              StringBuffer buf = new StringBuffer();

              // The current logger is dereferenced here, so a null logger raises an exception that
              // the catch logs before cancelling the task.
              buildTaskIdentifierBuffer(m_currentUserPlaceLogger.getName(), buf);

              // Example with limit 3: tasks carrying counts 0, 1 and 2 send 1103 requests, and the
              // task carrying count 3 sends the takeover message instead.
              if (m_loopCnt >= m_loopLimit)
              {
                  // Let this guy take over archiving as "old" logger seems to be gone after x seconds
                  StringBuffer takeOverBuf = new StringBuffer();
                  // Payload layout: identifier markup, server name, place name, own name and
                  // current time in milliseconds, separated by commas.
                  takeOverBuf.append(buf.toString() + ",");
                  takeOverBuf.append(m_placeWatcher.getServerName() + "," + m_placeWatcher.getPlaceName() + "," + m_placeWatcher.getMyself().getName());
                  takeOverBuf.append("," + new Long((new Date()).getTime()).toString());

                  if (m_myselfUserPlace != null)
                  {
                      // With a null myself nothing is sent, yet the log line below is still
                      // written and the task still cancels.
                      m_myselfUserPlace.sendData(1106, takeOverBuf.toString().getBytes());
                  }
                  logger.writeToDebugFile(0, "Debug    ", className, "send 1106 sync message to self and to take over logging.");
                  this.cancel();
              }
              else
              {

                  addUserInPlaceLookupNamesToBuffer(buf, m_currentUserPlaceLogger, m_myselfUserPlace);

                  if (m_currentUserPlaceLogger != null)
                  {
                      m_currentUserPlaceLogger.sendData(1103, buf.toString().getBytes());
                      logger.writeToDebugFile(0, "Debug    ", className, "requesting 1105 sync message to be resend, try:" + m_loopCnt);

                      // The pre-increment changes this task's own count too, and the follow-up
                      // task is created with the incremented value.
                      m_placeWatcher.makeRequestDataMessageTask(m_currentUserPlaceLogger, m_myselfUserPlace, ++m_loopCnt, m_taskIdentifiers, m_loopLimit);
                  }
                  else
                  {
                      logger.writeToDebugFile(0, "Debug    ", className, "ITTaskRequestDataMessage, m_currentUserPlaceLogger is null");
                  }
              }
          }
          catch(Exception e)
          {
              logger.writeToExceptionFile(e, 10, "Error", className, "Synchronization timer failed.");
              // Any failure while building or sending cancels this task, so no follow-up is
              // requested from this run.
              this.cancel();
          }
      }
  }

  private ITPlaceWatcher      m_placeWatcher;
  private UserInPlace         m_currentUserPlaceLogger;
  private UserInPlace         m_myselfUserPlace;
  private int                 m_loopCnt                   = 0;
  private ITPlaceWatcher      m_schedulerPlaceWatcher;
  private Hashtable           m_dataRequestTasks;
  private Timer               m_timerTaskRequestDataMessage;
  private String[]            m_taskIdentifiers;
  private int                 m_loopLimit;
  private int                 m_taskRequestDataMessageIdentifier;
  /**
   * Volatile so a cancelTask call from another thread is seen by the timer thread at the start of
   * run.
   */
  private volatile boolean    m_isTaskCancelled           = false;
}
