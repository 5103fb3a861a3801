// Stand-in for AndEngine GLES2-AnchorCenter WakeLockOptions.
package org.andengine.engine.options;

public enum WakeLockOptions {
	SCREEN_ON
}
