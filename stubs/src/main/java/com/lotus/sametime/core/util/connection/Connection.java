// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.core.util.connection;

/** One way to reach the community server: a port and a connect timeout in milliseconds. */
public abstract class Connection
{
  private final int port;
  private final int timeout;

  protected Connection(int port, int timeout)
  {
    this.port = port;
    this.timeout = timeout;
  }

  public int getPort()
  {
    return port;
  }

  public int getTimeout()
  {
    return timeout;
  }
}
