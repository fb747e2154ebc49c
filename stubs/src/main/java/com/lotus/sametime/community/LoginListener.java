// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.community;

public interface LoginListener
{
  void loggedIn(LoginEvent event);

  /** Also fired when a login is refused or cannot connect (non-zero reason). */
  void loggedOut(LoginEvent event);
}
