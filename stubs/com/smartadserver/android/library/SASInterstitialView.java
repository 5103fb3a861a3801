/* Stand-in for the SmartAdServer SDK: the interstitial view; no ad is served. */
package com.smartadserver.android.library;

import android.content.Context;
import android.view.View;

import com.smartadserver.android.library.ui.SASAdView;

public class SASInterstitialView extends SASAdView {
	public SASInterstitialView(Context context) {
		super(context);
	}

	/**
	 * Does nothing, so the handler never gets adLoadingCompleted or adLoadingFailed, unlike the
	 * SDK, which answers with one of them.
	 */
	public void loadAd(int siteId, String pageId, int formatId, boolean master, String target, AdResponseHandler handler, int timeout) {
	}

	public void setLoaderView(View loaderView) {
	}
}
