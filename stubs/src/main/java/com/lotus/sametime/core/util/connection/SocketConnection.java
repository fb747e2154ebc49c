// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.core.util.connection;

/** A direct TCP connection; the stand-in connects with the first one in the connectivity list. */
public class SocketConnection extends Connection
{
  public SocketConnection(int port, int timeout)
  {
    super(port, timeout);
  }
}
