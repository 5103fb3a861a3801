// Stand-in for AndEngine GLES2-AnchorCenter LimitedFPSEngine: an Engine whose update loop ticks
// pFramesPerSecond times a second.
package org.andengine.engine;

import org.andengine.engine.options.EngineOptions;

public class LimitedFPSEngine extends Engine {

	public LimitedFPSEngine(final EngineOptions pEngineOptions, final int pFramesPerSecond) {
		super(pEngineOptions);
		mTickMillis = 1000 / pFramesPerSecond;
	}
}
