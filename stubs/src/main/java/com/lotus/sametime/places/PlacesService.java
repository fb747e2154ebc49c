// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.places;

import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.comparch.StandInLink;
import com.lotus.sametime.core.constants.EncLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Places; available while logged in. Routes the server's place lines to the Place objects. */
public class PlacesService implements StandInLink.Handler
{
  static final int REASON_NOT_LOGGED_IN = 0x8000F010;
  static final int REASON_INVALID_PLACE_NAME = 0x8000F011;

  private final StandInLink link;
  private final List<PlacesServiceListener> listeners = new CopyOnWriteArrayList<>();
  private final Map<String, Place> entering = new ConcurrentHashMap<>();
  private final Map<String, Place> inside = new ConcurrentHashMap<>();
  private volatile boolean available;

  public PlacesService(STSession session)
  {
    link = StandInLink.of(session);
    link.addHandler(this);
  }

  /** A place object for the server's place of that name (white space is not allowed in names). */
  public Place createPlace(String name, String displayName, EncLevel encLevel, int placeType)
  {
    // The encLevel argument is ignored in this stub, so a place gets no encryption setting, unlike
    // the toolkit's createPlace, which takes it as the encryption level of the new place.
    return new Place(this, name, displayName, placeType);
  }

  public boolean isServiceAvailable()
  {
    return link.isLoggedIn();
  }

  public void addPlacesServiceListener(PlacesServiceListener l)
  {
    if (!listeners.contains(l))
    {
      listeners.add(l);
    }
  }

  public void removePlacesServiceListener(PlacesServiceListener l)
  {
    listeners.remove(l);
  }

  // ------------------------------------------------------------ stand-in internals

  boolean startEnter(Place p)
  {
    entering.put(p.getName(), p);
    if (!link.send("ENTER " + p.getName()))
    {
      entering.remove(p.getName(), p);
      return false;
    }
    return true;
  }

  void forget(Place p)
  {
    entering.remove(p.getName(), p);
    inside.remove(p.getName(), p);
  }

  void send(String line)
  {
    link.send(line);
  }

  static String oneLine(String text)
  {
    return StandInLink.oneLine(text);
  }

  static int parseHex(String[] w, int i)
  {
    try
    {
      return (int) Long.parseLong(w[i], 16);
    }
    catch (RuntimeException e)
    {
      return StandInLink.REASON_CONNECTION_LOST;
    }
  }

  @Override
  public void line(String command, String rest)
  {
    int limit;
    switch (command)
    {
      case "LOGGEDIN":
        available = true;
        StandInLink.fire(listeners, l -> l.serviceAvailable(new PlacesServiceEvent()));
        return;
      case "ENTERED":
      case "ENTERFAILED":
      case "JOINED":
      case "LEFT":
      case "ATTRREMOVED":
      case "MEMBERS":
        limit = 0;
        break;
      case "TEXT":
      case "DATA":
      case "ATTR":
        limit = 4;
        break;
      default:
        return;
    }
    String[] w = limit == 0 ? rest.strip().split("\\s+") : rest.split(" ", limit);
    String placeName = w[0];
    Place p;
    if (command.equals("ENTERED"))
    {
      p = entering.remove(placeName);
      if (p != null)
      {
        inside.put(placeName, p);
      }
    }
    else if (command.equals("ENTERFAILED"))
    {
      p = entering.remove(placeName);
    }
    else
    {
      p = inside.get(placeName);
      if (p != null && command.equals("LEFT") && w.length > 1 && w[1].equals(link.getMyId()))
      {
        inside.remove(placeName, p);
      }
    }
    if (p != null)
    {
      p.line(command, w, link.getMyId());
    }
  }

  @Override
  public void closed(int reason)
  {
    List<Place> gone = new ArrayList<>(entering.values());
    gone.addAll(inside.values());
    entering.clear();
    inside.clear();
    for (Place p : gone)
    {
      p.wentOut(reason);
    }
    if (available)
    {
      available = false;
      StandInLink.fire(listeners, l -> l.serviceUnavailable(new PlacesServiceEvent()));
    }
  }
}
