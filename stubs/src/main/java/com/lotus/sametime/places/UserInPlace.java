// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.places;

import com.lotus.sametime.core.types.STId;
import com.lotus.sametime.core.types.STUser;

import java.util.Base64;

/** A user in a place, as seen by this client. Id, name and display name are the login name. */
public class UserInPlace extends STUser implements PlaceMember
{
  private final Place place;

  UserInPlace(Place place, String userId)
  {
    super(new STId(userId), userId);
    this.place = place;
  }

  public String getDisplayName()
  {
    return getName();
  }

  public Place getPlace()
  {
    return place;
  }

  /** Sends data to this user alone (null or empty data travels as "-"). */
  public void sendData(int dataType, byte[] data)
  {
    String payload = (data == null || data.length == 0) ? "-" : Base64.getEncoder().encodeToString(data);
    place.send("DATA " + place.getName() + " " + getId().getId() + " " + dataType + " " + payload);
  }
}
