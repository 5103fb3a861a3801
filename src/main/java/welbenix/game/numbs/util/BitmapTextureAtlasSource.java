/*
 * The texture size is read from the bitmap on every call, so the atlas sees its current
 * dimensions; a null bitmap makes either getter throw NullPointerException.
 */
package welbenix.game.numbs.util;

import android.graphics.Bitmap;

import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;

/**
 * Texture atlas source backed by a bitmap already in memory (one background tile).
 */
public class BitmapTextureAtlasSource implements IBitmapTextureAtlasSource {

	private final Bitmap bitmap;

	public BitmapTextureAtlasSource(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public int getTextureWidth() {
		return bitmap.getWidth();
	}

	@Override
	public int getTextureHeight() {
		return bitmap.getHeight();
	}
}
