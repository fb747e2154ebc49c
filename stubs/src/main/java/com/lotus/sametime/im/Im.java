// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.im;

import com.lotus.sametime.core.comparch.StandInLink;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An instant message conversation with one user. */
public class Im
{
  private final StandInLink link;
  private final String partnerId;
  private final List<ImListener> listeners = new CopyOnWriteArrayList<>();

  Im(StandInLink link, String partnerId)
  {
    this.link = link;
    this.partnerId = partnerId;
  }

  /** Sends a line of text to the partner (dropped when not logged in). */
  public void sendText(boolean encrypted, String text)
  {
    link.send("IM " + partnerId + " " + StandInLink.oneLine(text));
  }

  public void addImListener(ImListener l)
  {
    if (!listeners.contains(l))
    {
      listeners.add(l);
    }
  }

  void fireText(String text)
  {
    ImEvent e = new ImEvent(this, text);
    StandInLink.fire(listeners, l -> l.textReceived(e));
  }
}
