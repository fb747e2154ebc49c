// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.places;

/** A PlaceListener that does nothing; override what you need. */
public class PlaceAdapter implements PlaceListener
{
  public void entered(PlaceEvent event)
  {
  }

  public void enterFailed(PlaceEvent event)
  {
  }

  public void left(PlaceEvent event)
  {
  }

  public void sectionAdded(PlaceEvent event)
  {
  }

  public void sendFailed(PlaceMemberEvent event)
  {
  }

  public void attributeChanged(PlaceMemberEvent event)
  {
  }

  public void attributeRemoved(PlaceMemberEvent event)
  {
  }

  public void changeAttributeFailed(PlaceMemberEvent event)
  {
  }

  public void removeAttributeFailed(PlaceMemberEvent event)
  {
  }
}
