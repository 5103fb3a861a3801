/* Stand-in for the Facebook Android SDK 3 (sign-in service): the feed dialog, a plain Dialog showing the
 * story's caption. Nothing is posted here: a cancel reports FacebookOperationCanceledException. */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {
	private final OnCompleteListener listener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	WebDialog(Context context, Bundle params, OnCompleteListener listener) {
		// Shows only the caption text and no web page, unlike the SDK's dialog; the only
		// completion is the cancel below.
		super(context);
		this.listener = listener;
		TextView text = new TextView(context);
		text.setText(params.getString("caption"));
		setContentView(text);
		setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				complete(null, new FacebookOperationCanceledException("User canceled"));
			}
		});
	}

	private void complete(Bundle values, FacebookException error) {
		dismiss();
		listener.onComplete(values, error);
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private final Bundle params = new Bundle();
		private OnCompleteListener listener;

		/**
		 * The session is not kept, while the SDK's builder uses it to post.
		 */
		public FeedDialogBuilder(Context context, Session session) {
			this.context = context;
		}

		public FeedDialogBuilder setTo(String id) {
			params.putString("to", id);
			return this;
		}

		public FeedDialogBuilder setName(String name) {
			params.putString("name", name);
			return this;
		}

		public FeedDialogBuilder setCaption(String caption) {
			params.putString("caption", caption);
			return this;
		}

		public FeedDialogBuilder setDescription(String description) {
			params.putString("description", description);
			return this;
		}

		public FeedDialogBuilder setLink(String link) {
			params.putString("link", link);
			return this;
		}

		public FeedDialogBuilder setPicture(String picture) {
			params.putString("picture", picture);
			return this;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, params, listener);
		}
	}
}
