// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.places;

/** Events of one place. The stand-in never fires sectionAdded (a place has one section). */
public interface PlaceListener extends PlaceMemberListener
{
  void entered(PlaceEvent event);

  void enterFailed(PlaceEvent event);

  void left(PlaceEvent event);

  void sectionAdded(PlaceEvent event);
}
