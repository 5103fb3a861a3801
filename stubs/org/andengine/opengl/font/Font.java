// Stand-in for AndEngine GLES2-AnchorCenter Font: measures text with an Android Paint in its typeface and
// size; load/unload have nothing to upload.
package org.andengine.opengl.font;

import android.graphics.Paint;
import android.graphics.Typeface;

public class Font implements IFont {

	private final Paint mPaint = new Paint();

	public Font(final Typeface pTypeface, final float pSize) {
		mPaint.setTypeface(pTypeface);
		mPaint.setTextSize(pSize);
	}

	public void load() {
	}

	public void unload() {
	}

	public float getLineHeight() {
		final Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
		return fontMetrics.descent - fontMetrics.ascent;
	}

	public float measureText(final CharSequence pText) {
		return mPaint.measureText(pText, 0, pText.length());
	}
}
