// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.places;

/** A member of a place that data can be sent to. */
public interface PlaceMember
{
  Place getPlace();

  /** Sends data to this member alone; it arrives as dataReceived with the caller as sender. */
  void sendData(int dataType, byte[] data);
}
