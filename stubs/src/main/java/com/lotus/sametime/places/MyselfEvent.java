// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.places;

/** Text or data that reached us in a place. Scope 3 = said to the place, 1 = to us alone. */
public class MyselfEvent
{
  private final PlaceMember sender;
  private final Section section;
  private final int scope;
  private final String text;
  private final int dataType;
  private final byte[] data;

  MyselfEvent(PlaceMember sender, Section section, int scope, String text, int dataType, byte[] data)
  {
    this.sender = sender;
    this.section = section;
    this.scope = scope;
    this.text = text;
    this.dataType = dataType;
    this.data = data;
  }

  public PlaceMember getSender()
  {
    return sender;
  }

  public Section getSection()
  {
    return section;
  }

  public int getScope()
  {
    return scope;
  }

  public String getText()
  {
    return text;
  }

  public int getDataType()
  {
    return dataType;
  }

  /** The data; an empty array when none was sent. */
  public byte[] getData()
  {
    return data;
  }
}
