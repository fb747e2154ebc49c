// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.im;

public class ImEvent
{
  private final Im im;
  private final String text;

  ImEvent(Im im, String text)
  {
    this.im = im;
    this.text = text;
  }

  public Im getIm()
  {
    return im;
  }

  public String getText()
  {
    return text;
  }
}
