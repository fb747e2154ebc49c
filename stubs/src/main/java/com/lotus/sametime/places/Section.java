// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.places;

import com.lotus.sametime.core.comparch.StandInLink;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The one section of a place: every member, ourselves included. */
public class Section
{
  private final Place place;
  private final List<SectionListener> listeners = new CopyOnWriteArrayList<>();

  Section(Place place)
  {
    this.place = place;
  }

  public void addSectionListener(SectionListener l)
  {
    if (!listeners.contains(l))
    {
      listeners.add(l);
    }
  }

  public void removeSectionListener(SectionListener l)
  {
    listeners.remove(l);
  }

  /** A snapshot of the members (UserInPlace), in order of arrival. */
  public Enumeration<UserInPlace> getUsers()
  {
    return Collections.enumeration(place.members());
  }

  public boolean isStage()
  {
    return false;
  }

  void fireEntered(UserInPlace[] users)
  {
    SectionEvent e = new SectionEvent(this, users, 0);
    StandInLink.fire(listeners, l -> l.usersEntered(e));
  }

  void fireLeft(UserInPlace user, int reason)
  {
    SectionEvent e = new SectionEvent(this, new UserInPlace[] {user}, reason);
    StandInLink.fire(listeners, l -> l.userLeft(e));
  }
}
