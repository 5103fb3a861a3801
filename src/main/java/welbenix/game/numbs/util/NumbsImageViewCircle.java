/*
 * Loads images through its parent class but draws them clipped to a circle. On each draw the
 * current bitmap is scaled to a square with the view's width, masked by a circle, and drawn at the
 * top-left.
 */
package welbenix.game.numbs.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.loopj.android.image.SmartImageView;

public class NumbsImageViewCircle extends SmartImageView {
	public NumbsImageViewCircle(Context context) {
		super(context);
	}

	public NumbsImageViewCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NumbsImageViewCircle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// The drawable must be a BitmapDrawable; nothing is drawn while no image is set or before
		// layout gives the view a size.
		BitmapDrawable drawable = (BitmapDrawable) getDrawable();
		if (drawable == null || this.getWidth() == 0 || this.getHeight() == 0) {
			return;
		}
		Bitmap fullSizeBitmap = drawable.getBitmap();
		int scaledWidth = this.getMeasuredWidth();
		// An even side keeps the circle centre exact: a width of 101 becomes 100, giving centre
		// and radius 50.
		if (scaledWidth % 2 != 0) {
			scaledWidth--;
		}
		// Both sides use the width, so the view's height is ignored and a non-square image is
		// stretched to a square.
		Bitmap mScaledBitmap = Bitmap.createScaledBitmap(fullSizeBitmap, scaledWidth, scaledWidth, true);
		Bitmap roundBitmap = getCircleBitmap(mScaledBitmap, scaledWidth);
		canvas.drawBitmap(roundBitmap, 0, 0, null);
	}

	public Bitmap getCircleBitmap(Bitmap input, int w) {
		Bitmap output = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		paint.setAntiAlias(true);

		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// The opaque circle is the mask; the cleared background outside it stays transparent.
		canvas.drawCircle(w / 2, w / 2, w / 2, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// SRC_IN keeps the image's pixels only where the circle was drawn.
		canvas.drawBitmap(input, 0, 0, paint);
		return output;
	}
}
