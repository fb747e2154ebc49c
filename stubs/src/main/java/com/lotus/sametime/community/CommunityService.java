// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.community;

import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.comparch.StandInLink;
import com.lotus.sametime.core.util.connection.Connection;
import com.lotus.sametime.core.util.connection.SocketConnection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Login to the community. loginByPassword connects (to the host given and the port of the first
 * SocketConnection set by setConnectivity, default 1533) and returns at once; loggedIn or loggedOut
 * follows on the connection's reader thread.
 */
public class CommunityService implements StandInLink.Handler
{
  private final StandInLink link;
  private final List<LoginListener> loginListeners = new CopyOnWriteArrayList<>();
  private final List<ServiceListener> serviceListeners = new CopyOnWriteArrayList<>();
  private volatile Connection[] connectivity = new Connection[0];
  private volatile boolean wasLoggedIn;
  private volatile short loginType;
  private volatile int reconnectAttempts;
  private volatile int reconnectDelay;

  public CommunityService(STSession session)
  {
    link = StandInLink.of(session);
    link.addHandler(this);
  }

  public void addLoginListener(LoginListener l)
  {
    loginListeners.add(l);
  }

  public void removeLoginListener(LoginListener l)
  {
    loginListeners.remove(l);
  }

  public void addServiceListener(ServiceListener l)
  {
    serviceListeners.add(l);
  }

  public void removeServiceListener(ServiceListener l)
  {
    serviceListeners.remove(l);
  }

  public void setConnectivity(Connection[] connections)
  {
    connectivity = connections == null ? new Connection[0] : connections.clone();
  }

  /** Remembered only: the stand-in does not reconnect by itself. */
  public void enableAutomaticReconnect(int attempts, int delay)
  {
    reconnectAttempts = attempts;
    reconnectDelay = delay;
  }

  /** Remembered only. */
  public void setLoginType(short type)
  {
    loginType = type;
  }

  public void loginByPassword(String host, String userName, String password)
  {
    int port = 1533;
    int timeout = 0;
    for (Connection c : connectivity)
    {
      if (c instanceof SocketConnection)
      {
        port = c.getPort();
        timeout = c.getTimeout();
        break;
      }
    }
    link.login(host, port, timeout, userName, password == null ? "" : password);
  }

  public void logout()
  {
    link.logout();
  }

  @Override
  public void line(String command, String rest)
  {
    if (command.equals("LOGGEDIN"))
    {
      wasLoggedIn = true;
      StandInLink.fire(loginListeners, l -> l.loggedIn(new LoginEvent(0)));
      StandInLink.fire(serviceListeners, l -> l.serviceAvailable(new ServiceEvent()));
    }
  }

  @Override
  public void closed(int reason)
  {
    if (wasLoggedIn)
    {
      wasLoggedIn = false;
      StandInLink.fire(serviceListeners, l -> l.serviceUnavailable(new ServiceEvent()));
    }
    StandInLink.fire(loginListeners, l -> l.loggedOut(new LoginEvent(reason)));
  }
}
