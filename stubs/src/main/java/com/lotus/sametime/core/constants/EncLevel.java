// Stand-in for the Lotus Sametime toolkit, written for local runs and tests (not IBM/Lotus code).
// It talks to standin.SametimeStandInServer; see "The Sametime stand-in" in README.md.
package com.lotus.sametime.core.constants;

/** Encryption level asked for a place; the stand-in does not encrypt. */
public enum EncLevel
{
  ENC_LEVEL_DONT_CARE
}
