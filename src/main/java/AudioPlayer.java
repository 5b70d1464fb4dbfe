// Music player: plays the numbered tracks /res_data/<id> (MIDI) through javax.microedition.media; goes on silently without sound.
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer {
	static AudioPlayer instance = new AudioPlayer();
	int trackId = -1;
	int loopCount;
	int volume = 2;
	private Player player;

	/**
	 * Starts track id; loop is the play count, -1 for ever. The track and loop stay recorded, so
	 * the pause screen can restart them, also when the volume is 0 and nothing sounds.
	 */
	final void play(int id, int loop) {
		this.stop();
		this.trackId = id;
		this.loopCount = loop;
		if (this.volume <= 0 || id < 0) {
			return;
		}
		try {
			InputStream in = this.getClass().getResourceAsStream("/res_data/" + id);
			if (in == null) {
				return;
			}
			this.player = Manager.createPlayer(in, "audio/midi");
			this.player.realize();
			this.player.prefetch();
			this.player.setLoopCount(loop);
			this.applyVolume();
			this.player.start();
		} catch (Throwable e) {
			System.out.println("AudioPlayer: cannot play " + id);
			this.release();
		}
	}

	final void stop() {
		if (this.player != null) {
			try {
				this.player.stop();
			} catch (Throwable e) {
			}
			this.release();
		}
	}

	private void release() {
		if (this.player != null) {
			try {
				this.player.close();
			} catch (Throwable e) {
			}
		}
		this.player = null;
	}

	/**
	 * Moves the volume by step within 0-4.
	 */
	final void changeVolume(int step) {
		this.volume += step;
		if (this.volume < 0) {
			this.volume = 0;
		}
		if (this.volume > 4) {
			this.volume = 4;
		}
		this.applyVolume();
	}

	final int getVolume() {
		return this.volume;
	}

	private void applyVolume() {
		if (this.player != null) {
			try {
				VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
				if (control != null) {
					control.setLevel(this.volume * 25);
				}
			} catch (Throwable e) {
			}
		}
	}
}
