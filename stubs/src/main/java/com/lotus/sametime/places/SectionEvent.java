// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.places;

/** Users entered (getUsers) or one user left (getUser) the section. */
public class SectionEvent
{
  private final Section section;
  private final UserInPlace[] users;
  private final int reason;

  SectionEvent(Section section, UserInPlace[] users, int reason)
  {
    this.section = section;
    this.users = users;
    this.reason = reason;
  }

  public Section getSection()
  {
    return section;
  }

  public UserInPlace[] getUsers()
  {
    return users.clone();
  }

  public UserInPlace getUser()
  {
    return users.length > 0 ? users[0] : null;
  }

  public int getReason()
  {
    return reason;
  }
}
