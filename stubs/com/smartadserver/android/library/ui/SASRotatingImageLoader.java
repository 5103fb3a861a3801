/* Stand-in for the SmartAdServer SDK: the loading view of an interstitial (a plain View). */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.view.View;

public class SASRotatingImageLoader extends View {
	public SASRotatingImageLoader(Context context) {
		super(context);
	}
}
