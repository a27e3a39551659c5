package app.format;

import java.io.Serializable;

/**
 * Default separators.
 */
public abstract class Separators implements Serializable
{

  /** A single space. */
  public static final x0.SeparatorString SEPARATOR = new x0.SeparatorString(" ");
}
