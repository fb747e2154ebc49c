// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.core.util.connection;

/** An HTTP-tunnelled connection; accepted in the connectivity list but never used by the stand-in. */
public class HttpConnection extends Connection
{
  public HttpConnection(int port, int timeout)
  {
    super(port, timeout);
  }
}
