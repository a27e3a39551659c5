/*
 * Callback that delivers a result together with an int dialog id.
 */
package app.taskutil;

public interface Callback
{
	void onResult(int dialogId, taskutil.AudioEvent result);
}
