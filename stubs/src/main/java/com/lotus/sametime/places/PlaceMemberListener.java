// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.places;

/** Attribute events of a place. The stand-in fires attributeChanged and attributeRemoved only. */
public interface PlaceMemberListener
{
  void sendFailed(PlaceMemberEvent event);

  void attributeChanged(PlaceMemberEvent event);

  void attributeRemoved(PlaceMemberEvent event);

  void changeAttributeFailed(PlaceMemberEvent event);

  void removeAttributeFailed(PlaceMemberEvent event);
}
