/*
 * Keeps place records in one Vector that the constructor creates, logging through the given logger
 * at once, so that logger must be non-null. addPlace appends under a lock on the Vector. getCount,
 * clearManagedPlaces and getManagedPlaces all work on that same object, and getManagedPlaces hands
 * it out directly, so callers see later adds and clears.
 */
package sydavex;

import java.util.Vector;

/**
 * Collection of the places under management.
 * Writes to the vector are synchronized; reads are not.
 */
public class ITPlaceCollection {


    private Log4JWrapper logger = null;
    private static final String className = ITPlaceCollection.class.getName();
    /**
     * Filled in insertion order by addPlace with no duplicate check, so the same record added
     * twice is stored and counted twice.
     */
    private Vector m_managedPlaces;

    /*
     *  Constructor for the PlaceCollection.
     */
    public ITPlaceCollection(Log4JWrapper logger) {

        this.logger = logger;
        this.logger.writeToDebugFile(0,"Debug    ", className , "Entering constructor ITPlaceCollection.");
        m_managedPlaces = new Vector ();
        this.logger.writeToDebugFile(0,"Debug    ", className , "Exiting constructor ITPlaceCollection.");
    }

    public void addPlace (ITPlaceInfo placeInfo) {
        logger.writeToDebugFile(6,"Debug    ", className , "Entering addPlace(ITPlaceInfo myPlaceInfo.");
        // Locking on the Vector itself makes any caller that also synchronizes on the object from
        // getManagedPlaces wait while this add runs.
        synchronized (m_managedPlaces) {
            m_managedPlaces.add(placeInfo);
        }
        logger.writeToDebugFile(6,"Debug    ", className , "Exiting addPlace.");
    }

    public void removePlaceByName(String name) {
    }

    public void removePlaceById(String ID) {
    }

    public Vector getManagedPlaces() {
        return m_managedPlaces;
    }

    // return the current number of managed places

    public int getCount() { return m_managedPlaces.size(); }

    public void clearManagedPlaces() {
        m_managedPlaces.clear();  // clear the vector.
    }


   /**
    * The finally block makes the superclass finalizer run even if the logging in testFinalize
    * throws.
    */
   protected void finalize() throws Throwable {
          try {
              testFinalize();
          } finally {
              super.finalize();
          }
    }

   /*
    * test the finalize remove.
    */
    public void testFinalize () {
        logger.writeToDebugFile(0,"Debug    ", className , "Entrying ITPlaceCollection testFinalize");
        logger.writeToDebugFile(0,"Debug    ", className , "Exiting testFinalize");

    }

}
