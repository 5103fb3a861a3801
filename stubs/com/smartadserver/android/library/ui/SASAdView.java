/* Stand-in for the SmartAdServer SDK: an ad view that is served no ad; onDestroy hides it. */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import com.smartadserver.android.library.model.SASAdElement;

public class SASAdView extends View {
	public interface AdResponseHandler {
		void adLoadingCompleted(SASAdElement adElement);

		void adLoadingFailed(Exception exception);
	}

	public SASAdView(Context context) {
		super(context);
	}

	/**
	 * Empty body: neither handler callback is ever called, where the SDK reports every load as
	 * completed or failed.
	 */
	public void loadAd(int siteId, String pageId, int formatId, boolean master, String target, AdResponseHandler handler) {
	}

	public boolean handleKeyUpEvent(int keyCode, KeyEvent event) {
		return false;
	}

	public void onDestroy() {
		setVisibility(GONE);
	}
}
