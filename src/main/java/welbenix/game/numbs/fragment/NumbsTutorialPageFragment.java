/*
 * Builds one page of a three-page tutorial pager. newInstance stores the page index in the
 * fragment's arguments, and onCreateView reads it back to choose the caption, image and analytics
 * view name for that page. The caption uses a rounded bold font that is loaded from assets each
 * time the view is created. The fragment also reports its start and stop to the analytics tracker,
 * passing the hosting activity.
 */
package welbenix.game.numbs.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsTutorialPageFragment extends Fragment {

	public static NumbsTutorialPageFragment newInstance(int page) {
	    NumbsTutorialPageFragment fragmentPage = new NumbsTutorialPageFragment();
		// Supply page input as an argument.
		Bundle args = new Bundle();
		// The index is kept in the arguments bundle, which the system restores when it recreates
		// the fragment. onCreateView reads it back with the same "page_number" key.
		args.putInt("page_number", page);
		fragmentPage.setArguments(args);
		return fragmentPage;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the tutorial page layout.
        View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);
        Bundle args = getArguments();
        // A new Typeface is created from the asset file on every call to onCreateView.
        Typeface tf_helv_rounded_bold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/helvetica_rounded_bold.ttf");

		// If the key is absent, getInt yields 0, so the first page is shown.
		int pageNumber = args.getInt("page_number");
		TextView tv_tutorial_content = (TextView) rootView.findViewById(R.id.tv_tutorial_content);
		tv_tutorial_content.setTypeface(tf_helv_rounded_bold);
		ImageView iv_tutorial = (ImageView) rootView.findViewById(R.id.iv_tutorial);

		// The image gets a fixed 760 by 960 size only when the screen measures exactly 1080 by
		// 1776. It is then centred horizontally with a 40 bottom margin. Every other screen size
		// keeps the layout's own parameters.
		if((NumbsUtil.getScreenWidth(getActivity()) == 1080) && (NumbsUtil.getScreenHeight(getActivity()) == 1776)) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(760, 960);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.setMargins(0,0,0,40);
			iv_tutorial.setLayoutParams(params);
		}
		
		// Index 0 maps to the first page and 1 to the second. Any other value, such as 2 or a
		// negative number, falls through to the third page.
		if(pageNumber == 0) {
	        EasyTracker.getTracker().sendView("/tutorial_page_1");
	        tv_tutorial_content.setText(R.string.str_tutorial_1);
	        iv_tutorial.setImageResource(R.drawable.tutorial_1);
		} else if(pageNumber == 1) {
			EasyTracker.getTracker().sendView("/tutorial_page_2");
	        tv_tutorial_content.setText(R.string.str_tutorial_2);
	        iv_tutorial.setImageResource(R.drawable.tutorial_2);
		} else {
			EasyTracker.getTracker().sendView("/tutorial_page_3");
	        tv_tutorial_content.setText(R.string.str_tutorial_3);
	        iv_tutorial.setImageResource(R.drawable.tutorial_3);
		}
		
        return rootView;
    }
	
	@Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(getActivity());
    }
	
}
