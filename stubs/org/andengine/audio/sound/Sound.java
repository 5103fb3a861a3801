// Stand-in for AndEngine GLES2-AnchorCenter Sound: plays silently.
package org.andengine.audio.sound;

public class Sound {

	public void play() {
	}
}
