// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.places;

/** A place has a single section on the stand-in, so this is never fired. */
public interface MySectionListener
{
  void sectionChanged(MyselfEvent event);
}
