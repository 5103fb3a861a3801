// Stand-in for AndEngine GLES2-AnchorCenter Music: plays silently, keeping whether it is playing; its
// MediaPlayer is an idle one (position 0).
package org.andengine.audio.music;

import android.media.MediaPlayer;

public class Music {

	private final MediaPlayer mMediaPlayer = new MediaPlayer();
	private boolean mPlaying;

	public void play() {
		mPlaying = true;
	}

	public void pause() {
		mPlaying = false;
	}

	public void resume() {
		mPlaying = true;
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	/**
	 * Ignored here; AndEngine's Music seeks its MediaPlayer to the given position.
	 */
	public void seekTo(final int pMilliseconds) {
	}

	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}
}
