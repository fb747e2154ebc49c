// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.community;

/** Login state change; reason 0 for a login or a logout, non-zero when refused or lost. */
public class LoginEvent
{
  private final int reason;

  LoginEvent(int reason)
  {
    this.reason = reason;
  }

  public int getReason()
  {
    return reason;
  }
}
