// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.core.types;

/** A user id; on the stand-in server the id is the login name. */
public class STId
{
  private final String id;

  public STId(String id)
  {
    this.id = id;
  }

  public String getId()
  {
    return id;
  }

  @Override
  public String toString()
  {
    return id;
  }
}
