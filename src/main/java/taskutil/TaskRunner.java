package taskutil;

/**
 * Runs the engines' speak work; the cloud engines of this plug-in only create it, they speak
 * nothing themselves.
 */
public class TaskRunner {
}
