// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.im;

/** Events of one Im. The stand-in fires textReceived only. */
public interface ImListener
{
  void textReceived(ImEvent event);

  void dataReceived(ImEvent event);

  void imOpened(ImEvent event);

  void openImFailed(ImEvent event);

  void imClosed(ImEvent event);
}
