// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.places;

public interface SectionListener
{
  /** First with everyone present (ourselves included) right after entered, then one per arrival. */
  void usersEntered(SectionEvent event);

  /** Fired after the user has been removed from the section. */
  void userLeft(SectionEvent event);
}
