// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.places;

public interface MyMsgListener
{
  void textReceived(MyselfEvent event);

  void dataReceived(MyselfEvent event);
}
