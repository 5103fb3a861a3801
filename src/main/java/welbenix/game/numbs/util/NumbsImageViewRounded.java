/*
 * Draws its image with rounded corners, and any corner can be switched back to square. Each draw
 * scales the bitmap to the view's measured size. It then builds a mask from a rounded rectangle
 * plus filled quarters for the square corners, and keeps only the image pixels inside that mask.
 */
package welbenix.game.numbs.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.loopj.android.image.SmartImageView;

public class NumbsImageViewRounded extends SmartImageView {

	/**
	 * Flags for the top-right, top-left, bottom-right and bottom-left corners; each is false
	 * unless its setter sets it.
	 */
	private boolean squareTR, squareTL, squareBR, squareBL;
	/**
	 * Corner radius in pixels; it stays 0 unless set, which draws all corners square.
	 */
	private int cornerPixels;

	public NumbsImageViewRounded(Context context) {
		super(context);
		squareTR = squareTL = squareBR = squareBL = false;
	}

	public NumbsImageViewRounded(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NumbsImageViewRounded(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The setters do not invalidate the view, so new values show only at the next redraw.
	 */
	public void setSquareTR(boolean squareTR) {
		this.squareTR = squareTR;
	}

	public void setSquareTL(boolean squareTL) {
		this.squareTL = squareTL;
	}

	public void setSquareBR(boolean squareBR) {
		this.squareBR = squareBR;
	}

	public void setSquareBL(boolean squareBL) {
		this.squareBL = squareBL;
	}

	public void setCornerPixels(int cornerPixels) {
		this.cornerPixels = cornerPixels;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		BitmapDrawable drawable = (BitmapDrawable) getDrawable();
		if (drawable == null || this.getWidth() == 0 || this.getHeight() == 0) {
			return;
		}
		Bitmap fullSizeBitmap = drawable.getBitmap();
		int scaledWidth = this.getMeasuredWidth();
		int scaledHeight = this.getMeasuredHeight();
		// The image is scaled to both measured sides, so its aspect ratio is not kept.
		Bitmap mScaledBitmap = Bitmap.createScaledBitmap(fullSizeBitmap, scaledWidth, scaledHeight, true);
		Bitmap roundBitmap = getRoundedCornerBitmap(mScaledBitmap, cornerPixels, scaledWidth, scaledHeight);
		canvas.drawBitmap(roundBitmap, 0, 0, null);
	}

	public Bitmap getRoundedCornerBitmap(Bitmap input, int pixels, int w, int h) {
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, w, h);
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// The same radius is used on both axes, so each rounded corner is a circular arc.
		canvas.drawRoundRect(rectF, pixels, pixels, paint);

		// Each flag fills the quarter of the view that holds its corner and so covers that arc;
		// with w=200 and h=100, top-left fills x 0 to 100 and y 0 to 50.
		if (squareTL) {
			canvas.drawRect(0, 0, w / 2, h / 2, paint);
		}
		if (squareTR) {
			canvas.drawRect(w / 2, 0, w, h / 2, paint);
		}
		if (squareBL) {
			canvas.drawRect(0, h / 2, w / 2, h, paint);
		}
		if (squareBR) {
			canvas.drawRect(w / 2, h / 2, w, h, paint);
		}
		// SRC_IN keeps the image's pixels only where the mask was painted; the cleared corners
		// stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(input, 0, 0, paint);
		return output;
	}
}
