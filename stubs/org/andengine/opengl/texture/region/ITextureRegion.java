// Stand-in for AndEngine GLES2-AnchorCenter ITextureRegion.
package org.andengine.opengl.texture.region;

public interface ITextureRegion {

	float getWidth();

	float getHeight();
}
