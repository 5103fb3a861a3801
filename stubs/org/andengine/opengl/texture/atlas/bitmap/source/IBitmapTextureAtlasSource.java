// Stand-in for AndEngine GLES2-AnchorCenter IBitmapTextureAtlasSource: a bitmap source of a given size.
package org.andengine.opengl.texture.atlas.bitmap.source;

public interface IBitmapTextureAtlasSource {

	int getTextureWidth();

	int getTextureHeight();
}
