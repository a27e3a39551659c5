package taskutil;

/**
 * A job that a caller hands on with a request; the Polly client takes one and needs none of it.
 */
public class AppJob {
}
