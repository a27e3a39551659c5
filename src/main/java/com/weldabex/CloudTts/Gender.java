/*
 * Maps a gender string to a Gender constant, ignoring case; any other text gives Unspecified, and
 * a null string throws NullPointerException.
 */
package com.weldabex.CloudTts;

public enum Gender {
  Unspecified,
  Male,
  Female,
  Neutral;

  public static Gender convert(String value)
  {
    if (value.toLowerCase().compareTo("male") == 0)
      return Gender.Male;
    if (value.toLowerCase().compareTo("female") == 0)
      return Gender.Female;
    if (value.toLowerCase().compareTo("neutral") == 0)
      return Gender.Neutral;
    return Gender.Unspecified;
  }

}
