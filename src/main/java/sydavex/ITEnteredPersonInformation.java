package sydavex;

/**
 * Holds a person's display name, ST id and whether they are currently in the place. All three
 * fields can be changed through setters.
 */
public class ITEnteredPersonInformation
{
    private LogActivity logger = null;
    private static final String className = ITEnteredPersonInformation.class.getName();
    
    // Declare class variables
    private String usersDisplayName = "";
    private String usersSTId = "";
    private boolean isUserInPlace = false;

    /**
     * Values are stored as given without checks, so the getters can return null.
     */
    public ITEnteredPersonInformation(String usersDisplayName, String usersSTId
    		, boolean isUserInPlace)
    {
		this.usersDisplayName = usersDisplayName;
		this.usersSTId = usersSTId;
		this.isUserInPlace = isUserInPlace;
    }

    
	/**
	 * @return the usersDisplayName
	 */
	public String getUsersDisplayName()
	{
		return usersDisplayName;
	}


	/**
	 * @param usersDisplayName the usersDisplayName to set
	 */
	public void setUsersDisplayName(String usersDisplayName)
	{
		this.usersDisplayName = usersDisplayName;
	}


	/**
	 * @return the usersSTId
	 */
	public String getUsersSTId()
	{
		return usersSTId;
	}


	/**
	 * @param usersSTId the usersSTId to set
	 */
	public void setUsersSTId(String usersSTId)
	{
		this.usersSTId = usersSTId;
	}


	/**
	 * @return the isUserInPlace
	 */
	public boolean isUserInPlace()
	{
		return isUserInPlace;
	}


	/**
	 * @param isUserInPlace the isUserInPlace to set
	 */
	public void setUserInPlace(boolean isUserInPlace)
	{
		this.isUserInPlace = isUserInPlace;
	}
    
}
