// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.im;

import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.comparch.StandInLink;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Instant messages. The first message from a user fires imReceived (new Im) and then that Im's
 * textReceived; later messages from the user fire textReceived only. Ims are forgotten on logout.
 */
public class InstantMessagingService implements StandInLink.Handler
{
  private final StandInLink link;
  private final List<ImServiceListener> listeners = new CopyOnWriteArrayList<>();
  private final Map<String, Im> ims = new ConcurrentHashMap<>();
  private final List<Integer> imTypes = new CopyOnWriteArrayList<>();

  public InstantMessagingService(STSession session)
  {
    link = StandInLink.of(session);
    link.addHandler(this);
  }

  /** Remembered only: the stand-in has one kind of IM. */
  public void registerImType(int type)
  {
    imTypes.add(type);
  }

  public void addImServiceListener(ImServiceListener l)
  {
    if (!listeners.contains(l))
    {
      listeners.add(l);
    }
  }

  public void removeImServiceListener(ImServiceListener l)
  {
    listeners.remove(l);
  }

  @Override
  public void line(String command, String rest)
  {
    if (!command.equals("IM"))
    {
      return;
    }
    String[] w = rest.split(" ", 2);
    String from = w[0];
    String text = w.length > 1 ? w[1] : "";
    Im im = ims.get(from);
    if (im == null)
    {
      im = new Im(link, from);
      ims.put(from, im);
      ImEvent e = new ImEvent(im, text);
      StandInLink.fire(listeners, l -> l.imReceived(e));
    }
    im.fireText(text);
  }

  @Override
  public void closed(int reason)
  {
    ims.clear();
  }
}
