/*
 * Keeps the selected index in mCurrentPage and repaints from it. The page count is read from the
 * pager's adapter on every draw, so notifyDataSetChanged only needs to invalidate. setViewPager
 * must come before setCurrentItem.
 */
package welbenix.game.numbs.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a circle for each page of a ViewPager and fills the current one. It is the pager's page
 * listener and hands every page event on to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	/**
	 * Given its colour once in the constructor, then switched between fill and stroke for each
	 * circle.
	 */
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.parseColor("#2C3E50"));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until a pager with an adapter is attached.
		if (mViewPager == null || mViewPager.getAdapter() == null)
			return;
		int count = mViewPager.getAdapter().getCount();
		// Each circle's diameter is half the view height. Centres are 4 radii apart, which leaves
		// one diameter of space between circles, and the whole row is centred. With height 20,
		// width 100 and 3 pages, the radius is 5, the row spans (3 * 2 - 1) * 10 = 50, and the
		// centres fall at 30, 50 and 70.
		float radius = getHeight() / 4f;
		float left = (getWidth() - (count * 2 - 1) * 2 * radius) / 2 + radius;
		for (int i = 0; i < count; i++) {
			mPaint.setStyle(i == mCurrentPage ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawCircle(left + i * 4 * radius, getHeight() / 2f, radius, mPaint);
		}
	}

	@Override
	public void setViewPager(ViewPager view) {
		mViewPager = view;
		// Takes the pager's single page-listener slot, so any listener set on the pager before is
		// replaced; such a listener goes through setOnPageChangeListener instead.
		mViewPager.setOnPageChangeListener(this);
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// mViewPager is used without a null check, so this fails if setViewPager was not called
		// first.
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null)
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		// The index is updated before forwarding, so the filled circle moves even when no listener
		// is set.
		mCurrentPage = position;
		invalidate();
		if (mListener != null)
			mListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null)
			mListener.onPageScrollStateChanged(state);
	}
}
