// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.community;

public interface ServiceListener
{
  void serviceAvailable(ServiceEvent event);

  void serviceUnavailable(ServiceEvent event);
}
