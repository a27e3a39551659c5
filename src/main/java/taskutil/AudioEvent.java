package taskutil;

/**
 * Result passed with a callback's outcome code; no caller reads a member of it.
 */
public class AudioEvent {
}
