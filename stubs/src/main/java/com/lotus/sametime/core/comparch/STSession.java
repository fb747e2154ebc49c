// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.core.comparch;

import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.im.InstantMessagingService;
import com.lotus.sametime.places.PlacesService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A toolkit session: a name, its components and (stand-in) one connection to the server.
 * Component names: "com.lotus.sametime.community.STBase" (CommunityService),
 * "com.lotus.sametime.places.PlacesComp" (PlacesService), "com.lotus.sametime.im.ImComp"
 * (InstantMessagingService).
 */
public class STSession
{
  private static final Set<String> NAMES = new HashSet<>();

  private final String name;
  private final StandInLink link = new StandInLink();
  private final Map<String, Object> components = new HashMap<>();

  public STSession(String name) throws DuplicateObjectException
  {
    synchronized (NAMES)
    {
      if (!NAMES.add(name))
      {
        throw new DuplicateObjectException("An STSession named '" + name + "' already exists");
      }
    }
    this.name = name;
  }

  StandInLink link()
  {
    return link;
  }

  /** Creates the community, places and IM components (places first: see StandInLink.Handler order). */
  public synchronized void loadSemanticComponents()
  {
    if (components.isEmpty())
    {
      components.put("com.lotus.sametime.places.PlacesComp", new PlacesService(this));
      components.put("com.lotus.sametime.im.ImComp", new InstantMessagingService(this));
      components.put("com.lotus.sametime.community.STBase", new CommunityService(this));
    }
  }

  /** The component of that name, or null. */
  public synchronized Object getCompApi(String componentName)
  {
    return components.get(componentName);
  }

  public void start()
  {
  }

  /** Ends the connection if one is still up (loggedOut with reason 0). */
  public void stop()
  {
    if (link.isActive())
    {
      link.logout();
    }
  }

  /** Frees the session name. */
  public void unloadSession()
  {
    synchronized (NAMES)
    {
      NAMES.remove(name);
    }
  }
}
