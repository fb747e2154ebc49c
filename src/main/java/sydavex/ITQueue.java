package sydavex;

import java.util.Date;
import java.util.LinkedList;

/**
 * FIFO queue shared between threads. Push adds at the tail and wakes one waiting thread. Pops take
 * from the head.
 */
public class ITQueue {

    private Log4JWrapper logger = null;

    private static final String className = ITQueue.class.getName();


    String m_name = null;
    LinkedList q = new LinkedList();
    Date lastActivityDate = new Date();
    /**
     * Milliseconds handed to wait(). A value of 0 or less means pop waits with no limit.
     */
    int timeout = 0;


    public ITQueue(String name, Log4JWrapper logger) {
        this.logger = logger;
        this.logger.writeToDebugFile(0,"Debug    ", className , "Entering  constructor ITQueue(String name).");
        m_name = name;
        this.logger.writeToDebugFile(0,"Debug    ", className , "Exiting  constructor ITQueue.");
    }

    public ITQueue(String name, int waitTime, Log4JWrapper logger) {
        this.logger = logger;
        this .logger.writeToDebugFile(0,"Debug    ", className , "Entering  constructor ITQueue(String name, int time).");
        m_name = name;
        timeout = waitTime;
        this.logger.writeToDebugFile(0,"Debug    ", className , "Exiting  constructor ITQueue.");
    }

    public synchronized void push(Object o) {
        // Updates the existing Date in place, so a Date already returned by getLastActivityDate
        // changes too.
        lastActivityDate.setTime(System.currentTimeMillis());
        q.add(o);   // notify the first thread that you can get an entry
        notify();
    }

    // pops from the head
    public  synchronized Object pop() throws InterruptedException
    {
        // The loop re-checks after every wakeup. Timeouts just wait again, so this pop only
        // returns once an item arrives; an interrupt is passed on, so the waiting thread can stop.
        while (q.size() == 0) {
            try {
                if (timeout > 0)
                    wait (timeout);
                else
                    wait();
            }
            catch (InterruptedException e)
            {
                throw e;
            }
        }    // while
        return q.remove(0);
    }


    // try with timeout
    public synchronized Object pop(String dummy) throws InterruptedException {
        // Waits at most once. After one timeout or notify it stops waiting and returns null if the
        // queue is still empty. An interrupt is passed on.
        while (q.size() == 0) {
            try {
                if (timeout > 0) {
                    wait (timeout);
                    break;
                } else {
                    wait();
                    break;
                }
            }
            catch (InterruptedException e)
            {
                throw e;
            }

        }
        if (q.size() == 0)
            return null;
        return q.remove(0);
    }

    public synchronized void clearAll()     // clear all the messages out of the queue.
    {
        q.clear();
    }

    public synchronized int length()
    {
        return q.size();
    }

    public synchronized String getName()    // get the Name of the queue
    {
        return m_name;
    }

    public synchronized Date getLastActivityDate()
    {
        return lastActivityDate;        // date the last message was pushed onto the queue.
    }

    public synchronized void setName(String newName)
    {
        m_name = newName;
    }

    public synchronized void setLastActivityDate(Date newDate)
    {
        // Later pushes update this new Date object in place.
        lastActivityDate = newDate;
    }

    // return the entire array of the queue.
    public synchronized Object [] returnQueueArray() {
        // Snapshot array. Later pushes and pops do not change it.
        return q.toArray();
    }

}
