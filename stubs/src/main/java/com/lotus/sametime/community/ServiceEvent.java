// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see stubs/SAMETIME-PROTOCOL.md.
package com.lotus.sametime.community;

/** The community service came up (after login) or went down. */
public class ServiceEvent
{
  ServiceEvent()
  {
  }
}
