/*
 * Shows tutorial pages in a ViewPager with a circle page indicator and reveals an exit button that
 * finishes the activity only while the page at index 2 is selected. initUI attaches the adapter
 * and indicator and registers the activity as the page-change listener through the indicator.
 * onPageSelected then shows or hides the button.
 */
package welbenix.game.numbs.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import welbenix.game.numbs.util.NumbsAdapterTutorialPager;
import welbenix.game.numbs.viewpager.CirclePageIndicator;
import welbenix.game.numbsandroid.R;

public class NumbsTutorialActivity extends FragmentActivity implements ViewPager.OnPageChangeListener
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_tutorial);
		
		initUI();
	}
	
	
	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		// The event is sent on every start, so returning to this screen logs another press.
		EasyTracker.getTracker().sendEvent("settings", "button_press", "how_to_play_button", 0L);
	}
	
	
	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	

	/**
     * Initialize user interface
     */
	private void initUI()
	{
		Typeface tf_helv_rounded_bold = Typeface.createFromAsset(getAssets(),	"fonts/helvetica_rounded_bold.ttf");
		
		ViewPager viewPager = (ViewPager) findViewById(R.id.vp_tutorial);
		NumbsAdapterTutorialPager numbsTutorialPagerAdapter = new NumbsAdapterTutorialPager(getSupportFragmentManager());
		viewPager.setAdapter(numbsTutorialPagerAdapter);
		
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);		
		// Page changes reach onPageSelected through the indicator; the pager itself gets no
		// listener here.
		indicator.setOnPageChangeListener(this);
		indicator.setViewPager(viewPager);
		
		TextView tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setTypeface(tf_helv_rounded_bold);
		
		// Until the first page change, the button's visibility comes from the layout, because
		// nothing here sets it.
		mExit = (Button)findViewById(R.id.exit_tuto);
		mExit.setTypeface(tf_helv_rounded_bold);

	}
	
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
	{
		
	}
	
	
	@Override
	public void onPageSelected(int position) 
	{
		// Index 2 is the third page; the click listener is attached again each time that page is
		// selected and replaces the previous one.
		if (position == 2)
		{
			mExit.setVisibility(View.VISIBLE);
			mExit.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
		}
		else
		{
			mExit.setVisibility(View.GONE);
		}
		
	}
	
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	
	/**
	 * It is assigned in initUI, so onPageSelected depends on initUI having run first.
	 */
	private Button mExit;

}
