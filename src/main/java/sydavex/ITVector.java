/*
 * Wraps a java.util.Vector, with add, size and remove synchronized on the ITVector instance, while
 * get and getVector are not. getVector hands out the inner Vector, so callers using it directly do
 * not take the wrapper's lock. The no-argument constructor leaves the logger and name null. The
 * named constructor logs its entry and exit at debug level 0.
 */
package sydavex;

import java.util.Vector;

public class ITVector
{
   private Log4JWrapper logger = null;

    public ITVector()
    {
        m_vector = new Vector();
    }

    public ITVector(
            String vectorName ,
            Log4JWrapper theLogger)
    {

        logger = theLogger;
        logger.writeToDebugFile(0, "Debug    ", className, "Entering  constructor ITVector(String vectorName, LogActivity logActivity).");

        m_vector = new Vector();
        m_vectorName = vectorName;

        logger.writeToDebugFile(0, "Debug    ", className, "Exiting  constructor ");
    }

    public synchronized void add(
            Object o)
    {
        m_vector.add(o);
    }

    public Object get(
            int index)
    {
        return m_vector.get(index);
    }

    public synchronized int size()
    {
        return m_vector.size();
    }

    public synchronized void remove(
            Object o)
    {
        m_vector.remove(o);
    }

    public Vector getVector()
    {
        return m_vector;
    }

    private static final String className = ITVector.class.getName();

    private Vector              m_vector;
    private String              m_vectorName;
}
