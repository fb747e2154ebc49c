// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.places;

import com.lotus.sametime.core.comparch.StandInLink;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Ourselves in a place; text and data sent to us arrive at its MyMsgListeners. */
public class MyselfInPlace extends UserInPlace
{
  private final List<MyMsgListener> msgListeners = new CopyOnWriteArrayList<>();
  private final List<MySectionListener> sectionListeners = new CopyOnWriteArrayList<>();

  MyselfInPlace(Place place, String userId)
  {
    super(place, userId);
  }

  public void addMyMsgListener(MyMsgListener l)
  {
    if (!msgListeners.contains(l))
    {
      msgListeners.add(l);
    }
  }

  public void removeMyMsgListener(MyMsgListener l)
  {
    msgListeners.remove(l);
  }

  public void addMySectionListener(MySectionListener l)
  {
    if (!sectionListeners.contains(l))
    {
      sectionListeners.add(l);
    }
  }

  public void removeMySectionListener(MySectionListener l)
  {
    sectionListeners.remove(l);
  }

  void fireText(MyselfEvent e)
  {
    StandInLink.fire(msgListeners, l -> l.textReceived(e));
  }

  void fireData(MyselfEvent e)
  {
    StandInLink.fire(msgListeners, l -> l.dataReceived(e));
  }
}
