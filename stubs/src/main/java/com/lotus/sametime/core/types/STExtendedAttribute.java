// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.core.types;

/** A place attribute: an int key with a string value. */
public class STExtendedAttribute
{
  private final int key;
  private final String value;

  public STExtendedAttribute(int key, String value)
  {
    this.key = key;
    this.value = value;
  }

  public int getKey()
  {
    return key;
  }

  public String getString()
  {
    return value;
  }

  @Override
  public String toString()
  {
    return key + "=" + value;
  }
}
