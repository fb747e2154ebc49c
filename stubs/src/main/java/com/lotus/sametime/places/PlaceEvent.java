// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.places;

/** entered, enterFailed or left; getUser is ourselves in the place. */
public class PlaceEvent
{
  private final Place place;
  private final int reason;
  private final UserInPlace user;

  PlaceEvent(Place place, int reason, UserInPlace user)
  {
    this.place = place;
    this.reason = reason;
    this.user = user;
  }

  public Place getPlace()
  {
    return place;
  }

  public int getReason()
  {
    return reason;
  }

  public UserInPlace getUser()
  {
    return user;
  }
}
