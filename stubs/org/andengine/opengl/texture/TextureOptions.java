// Stand-in for AndEngine GLES2-AnchorCenter TextureOptions.
package org.andengine.opengl.texture;

/**
 * AndEngine's TextureOptions is a class of static presets, with more than these two.
 */
public enum TextureOptions {
	BILINEAR, BILINEAR_PREMULTIPLYALPHA
}
