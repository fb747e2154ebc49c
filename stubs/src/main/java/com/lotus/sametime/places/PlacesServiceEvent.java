// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.places;

/** The places service came up (after login) or went down. */
public class PlacesServiceEvent
{
  PlacesServiceEvent()
  {
  }
}
