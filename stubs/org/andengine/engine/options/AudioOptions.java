// Stand-in for AndEngine GLES2-AnchorCenter AudioOptions: sound and music are always available here.
package org.andengine.engine.options;

public class AudioOptions {

	public AudioOptions setNeedsSound(final boolean pNeedsSound) {
		return this;
	}

	public AudioOptions setNeedsMusic(final boolean pNeedsMusic) {
		return this;
	}
}
