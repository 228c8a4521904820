/**
 * Starts a sound on its own thread, for sound flag 0x4; SoundPlayer.startPlayer clears the busy
 * flag when it is done.
 */
final class SoundLoader extends Thread
{
	private int index;
	private SoundPlayer player;

	SoundLoader(int index, SoundPlayer player)
	{
		this.index = index;
		this.player = player;
	}

	/**
	 * Runs when the thread is started, so the sound starts off the caller's thread.
	 */
	public void run()
	{
		this.player.startPlayer(this.index);
	}
}
