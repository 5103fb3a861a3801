/* Stand-in for the SmartAdServer SDK: the banner view; no ad is served. */
package com.smartadserver.android.library;

import android.content.Context;

import com.smartadserver.android.library.ui.SASAdView;

public class SASBannerView extends SASAdView {
	public SASBannerView(Context context) {
		super(context);
	}
}
