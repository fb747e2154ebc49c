// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.im;

public interface ImServiceListener
{
  /** A user opened an instant message with us (fired before that message's textReceived). */
  void imReceived(ImEvent event);
}
