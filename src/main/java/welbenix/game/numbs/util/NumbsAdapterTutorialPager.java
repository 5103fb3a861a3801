/*
 * Backs a tutorial pager with exactly three pages, each a page fragment built from its index 0, 1
 * or 2.
 */
package welbenix.game.numbs.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import welbenix.game.numbs.fragment.NumbsTutorialPageFragment;

public class NumbsAdapterTutorialPager extends FragmentPagerAdapter {

	public NumbsAdapterTutorialPager(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int i) {
		return NumbsTutorialPageFragment.newInstance(i);
	}

	@Override
	public int getCount() {
		return 3;
	}
}
