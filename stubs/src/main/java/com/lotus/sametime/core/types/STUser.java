// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.core.types;

/** A community user: id and name (both the login name on the stand-in server). */
public class STUser
{
  private final STId id;
  private final String name;

  public STUser(STId id, String name)
  {
    this.id = id;
    this.name = name;
  }

  public STId getId()
  {
    return id;
  }

  public String getName()
  {
    return name;
  }

  @Override
  public String toString()
  {
    return name;
  }
}
