/*
 * Plays the beep resource only while enabled. Each call creates a new MediaPlayer, so beeps that
 * overlap each play on their own player, and each player releases itself when it finishes.
 */
package com.rennolix.sound;

import android.content.Context;
import android.media.MediaPlayer;

import com.rennolix.R;

/**
 * Plays the short beep (R.raw.dadi) while enabled. Each beep gets its own player, released when
 * the beep has played.
 */
public class Sounder {

	private Context context;
	private boolean enabled = false;

	public Sounder(Context context) {
		this.context = context;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void play() {
		if (enabled) {
			MediaPlayer player = MediaPlayer.create(context, R.raw.dadi);
			// create returns null when the sound cannot be opened; there is then no beep.
			if (player != null) {
				// The listener is attached before start, so completion cannot happen while nothing
				// is listening. That is what releases this player, since no reference to it is
				// kept.
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				player.start();
			}
		}
	}
}
