/*
 * Contract for a pager adapter that supplies an icon resource id for each page index.
 */
package welbenix.game.numbs.viewpager;

public interface IconPagerAdapter {
	int getIconResId(int index);
	int getCount();
}
