// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.places;

import com.lotus.sametime.core.comparch.StandInLink;
import com.lotus.sametime.core.types.STExtendedAttribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A place, identified on the server by its name. enter() asks the server; then, on the reader
 * thread: entered, usersEntered with everyone present (ourselves included), later arrivals one at
 * a time, userLeft after the user is removed, and left when we leave (reason as given to leave, or
 * the logout/connection-loss reason).
 */
public class Place
{
  enum State { NEW, ENTERING, JOINING, ENTERED, LEFT }

  private final PlacesService service;
  private final String name;
  private final String displayName;
  private final int type;
  private final Section section = new Section(this);
  private final List<PlaceListener> listeners = new CopyOnWriteArrayList<>();
  private final Object lock = new Object();
  private final Map<String, UserInPlace> members = new LinkedHashMap<>();          // guarded by lock
  private final Map<Integer, STExtendedAttribute> attributes = new LinkedHashMap<>(); // guarded by lock
  private volatile State state = State.NEW;
  private volatile MyselfInPlace myself;

  Place(PlacesService service, String name, String displayName, int type)
  {
    this.service = service;
    this.name = name;
    this.displayName = displayName;
    this.type = type;
  }

  public String getName()
  {
    return name;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public void addPlaceListener(PlaceListener l)
  {
    if (!listeners.contains(l))
    {
      listeners.add(l);
    }
  }

  public void removePlaceListener(PlaceListener l)
  {
    listeners.remove(l);
  }

  /** Enters (the server creates the place if needed); password and type are not used. */
  public void enter(String password, short enterType, boolean createIfMissing)
  {
    if (state == State.ENTERING || state == State.JOINING || state == State.ENTERED)
    {
      return;
    }
    if (!name.matches("\\S+"))
    {
      fireEnterFailed(PlacesService.REASON_INVALID_PLACE_NAME);
      return;
    }
    state = State.ENTERING;
    if (!service.startEnter(this))
    {
      state = State.NEW;
      fireEnterFailed(PlacesService.REASON_NOT_LOGGED_IN);
    }
  }

  public void leave(int reason)
  {
    if (state != State.NEW && state != State.LEFT)
    {
      send("LEAVE " + name + " " + Integer.toHexString(reason));
    }
  }

  /** Leaves if still in the place; no further events are delivered to this Place. */
  public void close()
  {
    leave(0);
    service.forget(this);
    state = State.LEFT;
  }

  public Section getMySection()
  {
    return section;
  }

  public MyselfInPlace getMyselfInPlace()
  {
    return myself;
  }

  /** A snapshot of the place's attributes (STExtendedAttribute). */
  public Enumeration<STExtendedAttribute> getAttributes()
  {
    synchronized (lock)
    {
      return Collections.enumeration(new ArrayList<>(attributes.values()));
    }
  }

  public void changeAttribute(STExtendedAttribute attribute)
  {
    if (state != State.ENTERED || attribute == null)
    {
      return;
    }
    synchronized (lock)
    {
      attributes.put(attribute.getKey(), attribute);
    }
    send("ATTR " + name + " " + attribute.getKey() + " " + PlacesService.oneLine(attribute.getString()));
  }

  /** Removing a key the place does not have is harmless. */
  public void removeAttribute(int key)
  {
    if (state != State.ENTERED)
    {
      return;
    }
    synchronized (lock)
    {
      if (attributes.remove(key) == null)
      {
        return;
      }
    }
    send("UNATTR " + name + " " + key);
  }

  // ------------------------------------------------------------ stand-in internals

  void send(String line)
  {
    service.send(line);
  }

  List<UserInPlace> members()
  {
    synchronized (lock)
    {
      return new ArrayList<>(members.values());
    }
  }

  private UserInPlace member(String id)
  {
    synchronized (lock)
    {
      UserInPlace u = members.get(id);
      return u != null ? u : new UserInPlace(this, id);
    }
  }

  /** Server lines for this place, on the reader thread. */
  void line(String command, String[] w, String myId)
  {
    switch (command)
    {
      case "ENTERED":
        synchronized (lock)
        {
          members.clear();
          attributes.clear();
        }
        myself = new MyselfInPlace(this, myId);
        state = State.JOINING;
        break;
      case "ENTERFAILED":
        state = State.NEW;
        fireEnterFailed(PlacesService.parseHex(w, 1));
        break;
      case "MEMBERS":
        if (state == State.JOINING)
        {
          UserInPlace[] all;
          synchronized (lock)
          {
            for (int i = 1; i < w.length; i++)
            {
              members.put(w[i], w[i].equals(myId) ? myself : new UserInPlace(this, w[i]));
            }
            all = members.values().toArray(new UserInPlace[0]);
          }
          state = State.ENTERED;
          PlaceEvent e = new PlaceEvent(this, 0, myself);
          StandInLink.fire(listeners, l -> l.entered(e));
          section.fireEntered(all);
        }
        break;
      case "JOINED":
      {
        UserInPlace u = new UserInPlace(this, w[1]);
        synchronized (lock)
        {
          members.put(w[1], u);
        }
        section.fireEntered(new UserInPlace[] {u});
        break;
      }
      case "LEFT":
      {
        int reason = PlacesService.parseHex(w, 2);
        if (w[1].equals(myId))
        {
          wentOut(reason);
        }
        else
        {
          UserInPlace u;
          synchronized (lock)
          {
            u = members.remove(w[1]);
          }
          if (u != null)
          {
            section.fireLeft(u, reason);
          }
        }
        break;
      }
      case "ATTR":
      {
        STExtendedAttribute a = new STExtendedAttribute(Integer.parseInt(w[2]), w.length > 3 ? w[3] : "");
        synchronized (lock)
        {
          attributes.put(a.getKey(), a);
        }
        if (state == State.ENTERED)
        {
          PlaceMemberEvent e = new PlaceMemberEvent(a, 0);
          StandInLink.fire(listeners, l -> l.attributeChanged(e));
        }
        break;
      }
      case "ATTRREMOVED":
      {
        STExtendedAttribute a;
        synchronized (lock)
        {
          a = attributes.remove(Integer.parseInt(w[2]));
        }
        PlaceMemberEvent e = new PlaceMemberEvent(a != null ? a : new STExtendedAttribute(Integer.parseInt(w[2]), null), 0);
        StandInLink.fire(listeners, l -> l.attributeRemoved(e));
        break;
      }
      case "TEXT":
        if (myself != null)
        {
          myself.fireText(new MyselfEvent(member(w[1]), section, Integer.parseInt(w[2]), w.length > 3 ? w[3] : "", 0, null));
        }
        break;
      case "DATA":
        if (myself != null)
        {
          byte[] data = (w.length < 4 || w[3].equals("-")) ? new byte[0] : java.util.Base64.getDecoder().decode(w[3]);
          myself.fireData(new MyselfEvent(member(w[1]), section, 0, null, Integer.parseInt(w[2]), data));
        }
        break;
      default:
        break;
    }
  }

  /** We are out of the place (left, logged out or lost the connection). */
  void wentOut(int reason)
  {
    State was = state;
    state = State.LEFT;
    synchronized (lock)
    {
      members.clear();
    }
    if (was == State.ENTERING || was == State.JOINING)
    {
      fireEnterFailed(reason);
      return;
    }
    PlaceEvent e = new PlaceEvent(this, reason, myself);
    StandInLink.fire(listeners, l -> l.left(e));
  }

  private void fireEnterFailed(int reason)
  {
    PlaceEvent e = new PlaceEvent(this, reason, null);
    StandInLink.fire(listeners, l -> l.enterFailed(e));
  }
}
