/*
 * Plays short sounds through MIDP media players, using a table file that maps each requested sound
 * number to a player slot and a resource id. The constructor reads that table for the current
 * soundCount and, unless flag 0x80 is set, builds one realized player per slot. play validates the
 * request, stops or releases the previous player as the flag bits direct, then calls startPlayer
 * directly or through a SoundLoader thread. The shared static volume, loopCount and flags are read
 * on every start, so they must be set before construction or play.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
	private Player[] players;
	private Player currentPlayer;
	/**
	 * Resource ids per player slot; an id of -1 marks an empty slot.
	 */
	private byte[] soundIds = new byte[8];
	private byte[] typeCodes;
	private String mimeType = "0";
	private int playingIndex = -1;
	/**
	 * Slot last prefetched, so that flags 0x10 and 0x20 do not repeat work for the same sound.
	 */
	private int prefetchedIndex = -1;
	public static int volume = 100;
	public static int loopCount = 1;
	public static int flags;
	public static int soundCount;
	/**
	 * Maps a requested sound number to a player slot below soundCount.
	 */
	private byte[] soundIndex = new byte[8];
	private static boolean busy = false;
	private static int resumeIndex = -1;

	public SoundPlayer()
	{
		int skipHeader = 0;
		int skipTypes = 0;
		// The file has four 16-byte blocks, one per sound count, and skipHeader + 16 + skipTypes
		// is always 64. For soundCount 4 it skips 32, reads 16 and skips 16, ending at byte 64,
		// where the type-code length sits.
		switch (SoundPlayer.soundCount)
		{
			case 1:
				skipHeader = 0;
				skipTypes = 48;
				break;
			case 2:
				skipHeader = 16;
				skipTypes = 32;
				break;
			case 4:
				skipHeader = 32;
				skipTypes = 16;
				break;
			case 8:
				skipHeader = 48;
				skipTypes = 0;
				break;
			default:
				return;
		}
		// s.map holds an id table and an index table per sound count, followed by the type codes
		try {
			InputStream stream = ResourceLoader.openStream("/s.map");
			stream.skip(skipHeader);
			for (int i = 0; i < 8; ++i) {
				this.soundIds[i] = (byte)stream.read();
			}
			for (int i = 0; i < 8; ++i) {
				this.soundIndex[i] = (byte)stream.read();
			}
			stream.skip(skipTypes);
			byte length = (byte)stream.read();
			this.typeCodes = new byte[length];
			for (int i = 0; i < length; ++i) {
				this.typeCodes[i] = (byte)stream.read();
			}
			stream.close();
		} catch (Exception e) {
			return;
		}
		// Without flag 0x80 all players are created up front; otherwise on demand
		if ((SoundPlayer.flags & 128) == 0) {
			this.players = new Player[SoundPlayer.soundCount];
			for (int i = 0; i < SoundPlayer.soundCount; ++i) {
				byte id;
				if ((id = this.soundIds[i]) != -1) {
					this.selectMimeType(i);
					try {
						InputStream stream = ResourceLoader.openStream("/" + Integer.toString(id));
						this.players[i] = Manager.createPlayer(stream, this.mimeType);
						this.players[i].realize();
						this.players[i].addPlayerListener(CGame.canvas);
						if ((SoundPlayer.flags & 0x2) != 0x0) {
							this.players[i].prefetch();
						}
					} catch (Exception e2) {
						continue;
					}
				}
			}
		}
		this.setVolume(100);
	}

	private void selectMimeType(int index) {
		// The resource id indexes the type table; codes 4, 5 and unknown codes keep the previous
		// mimeType.
		switch (this.typeCodes[this.soundIds[index]]) {
			case 6:
				this.mimeType = "audio/midi";
				return;
			case 3:
				this.mimeType = "audio/x-tone";
				return;
			case 7:
				this.mimeType = "audio/x-wav";
				return;
			case 9:
				this.mimeType = "audio/amr";
				return;
			case 8:
				this.mimeType = "audio/mpeg";
				return;
			case 4:
			case 5:
				return;
			default:
				return;
		}
	}

	public final void play(int soundIndex) {
		if (SoundPlayer.soundCount == 0) {
			return;
		}
		if (SoundPlayer.busy) {
			return;
		}
		// A negative number stops whatever is playing instead of starting a sound.
		if (soundIndex < 0) {
			if (this.playingIndex >= 0) {
				this.stop(1);
			}
			return;
		}
		byte mapped;
		// Rejects numbers whose mapped slot falls outside 0 to soundCount-1.
		if ((mapped = this.soundIndex[soundIndex]) < 0 || mapped >= SoundPlayer.soundCount) {
			return;
		}
		if ((SoundPlayer.flags & 0x80) == 0x0 && (this.players == null || this.players[mapped] == null)) {
			return;
		}
		if (this.currentPlayer != null || this.playingIndex >= 0) {
			// With flag 0x8 a running sound is never interrupted.
			if ((SoundPlayer.flags & 0x8) != 0x0 && this.currentPlayer.getState() == Player.STARTED) {
				return;
			}
			if ((SoundPlayer.flags & 0x80) != 0x0) {
				try {
					// In on-demand mode every play starts a fresh player, so the current one is
					// closed, for the same index too.
					this.currentPlayer.close();
					this.currentPlayer = null;
					this.playingIndex = -1;
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			} else if (SoundPlayer.flags >= 32) {
				if ((SoundPlayer.flags & 0x40) != 0x0) {
					this.stop(1);
				}
				if ((SoundPlayer.flags & 0x20) != 0x0 && this.prefetchedIndex != mapped) {
					try {
						if (this.currentPlayer != null) {
							this.currentPlayer.deallocate();
						}
						this.playingIndex = -1;
					} catch (Exception e4) {}
				}
			}
		}
		// Cleared so that the resumeIndex guard in startPlayer cannot block an explicit request.
		SoundPlayer.resumeIndex = -1;
		if ((SoundPlayer.flags & 0x4) == 0x0) {
			this.startPlayer(mapped);
			return;
		}
		// busy makes further play calls return at once until startPlayer resets it.
		SoundPlayer.busy = true;
		SoundLoader loader = new SoundLoader(mapped, this);
		loader.start();
	}

	public final void startPlayer(int playerIndex) {
		// A slot that stop just recorded is not restarted here.
		if (SoundPlayer.resumeIndex == playerIndex) {
			return;
		}
		try {
			if ((SoundPlayer.flags & 0x80) != 0x0) {
				this.selectMimeType(playerIndex);
				this.currentPlayer = Manager.createPlayer(ResourceLoader.openStream("/" + Integer.toString(this.soundIds[playerIndex])), this.mimeType);
				this.currentPlayer.realize();
			} else {
				this.currentPlayer = this.players[playerIndex];
			}
			this.currentPlayer.addPlayerListener(CGame.canvas);
			if ((SoundPlayer.flags & 0x10) != 0x0 && this.prefetchedIndex != playerIndex) {
				this.currentPlayer.prefetch();
				this.prefetchedIndex = playerIndex;
			}
			VolumeControl control;
			// Volume applies only when a sound starts, so setVolume affects the next play, not one
			// already playing.
			if ((control = (VolumeControl)this.currentPlayer.getControl("VolumeControl")) != null) {
				control.setLevel(SoundPlayer.volume);
			}
			this.currentPlayer.setLoopCount(SoundPlayer.loopCount);
			this.currentPlayer.start();
			this.playingIndex = playerIndex;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even after a failure so that play is not left blocked.
		SoundPlayer.busy = false;
	}

	public final void stop(int flags) {
		try {
			// Remembering the stopped slot lets startPlayer ignore a start for that same slot.
			SoundPlayer.resumeIndex = this.playingIndex;
			try {
				this.currentPlayer.stop();
			} catch (Exception ex) {}
			this.playingIndex = -1;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Clamps into 0 to 100; for example 150 becomes 100 and -5 becomes 0.
	 */
	public final void setVolume(int volume) {
		SoundPlayer.volume = volume;
		if (volume > 100) {
			SoundPlayer.volume = 100;
			return;
		}
		if (SoundPlayer.volume < 0) {
			SoundPlayer.volume = 0;
		}
	}

	public final void releaseAll() {
		// In on-demand mode there is no slot array, so only the current player is closed.
		if (this.players == null) {
			if (this.currentPlayer != null) {
				this.currentPlayer.close();
			}
			return;
		}
		for (int i = 0; i < this.players.length; ++i) {
			if (this.players[i] != null) {
				this.players[i].close();
				this.players[i] = null;
			}
		}
	}
}
