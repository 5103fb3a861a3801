/*
 * Contract for a page indicator that attaches to a ViewPager, optionally at a given start
 * position, and is itself an OnPageChangeListener.
 */
package welbenix.game.numbs.viewpager;

import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;

public interface PageIndicator extends OnPageChangeListener {
	public void setViewPager(ViewPager view);
	public void setViewPager(ViewPager view, int initialPosition);
	public void setCurrentItem(int item);
	public void setOnPageChangeListener(OnPageChangeListener listener);
	public void notifyDataSetChanged();
}
