// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.places;

import com.lotus.sametime.core.types.STExtendedAttribute;

/** An attribute change or removal in a place. */
public class PlaceMemberEvent
{
  private final STExtendedAttribute attribute;
  private final int reason;

  PlaceMemberEvent(STExtendedAttribute attribute, int reason)
  {
    this.attribute = attribute;
    this.reason = reason;
  }

  public STExtendedAttribute getAttribute()
  {
    return attribute;
  }

  public int getReason()
  {
    return reason;
  }
}
