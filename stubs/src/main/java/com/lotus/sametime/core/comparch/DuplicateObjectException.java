// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.core.comparch;

/** Thrown when an STSession with the same name already exists. */
public class DuplicateObjectException extends Exception
{
  public DuplicateObjectException(String message)
  {
    super(message);
  }
}
