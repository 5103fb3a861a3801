// Stand-in for AndEngine GLES2-AnchorCenter RenderOptions: nothing is rendered.
package org.andengine.engine.options;

public class RenderOptions {

	public RenderOptions setDithering(final boolean pDithering) {
		return this;
	}
}
