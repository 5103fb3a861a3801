// Stand-in for AndEngine GLES2-AnchorCenter ScreenOrientation.
package org.andengine.engine.options;

public enum ScreenOrientation {
	PORTRAIT_FIXED
}
