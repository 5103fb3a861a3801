/* Stand-in for loopj SmartImageView: an ImageView whose setImageUrl loads the picture off the UI thread and
 * sets it as a BitmapDrawable on the UI thread, unless another image was asked for meanwhile. On failure the
 * current image stays. */
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SmartImageView extends ImageView {
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private String url;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * There is no cache, so every call downloads again, while loopj's SmartImageView caches
	 * pictures in memory and on disk.
	 */
	public void setImageUrl(final String url) {
		this.url = url;
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			public void run() {
				try (InputStream in = new URL(url).openStream()) {
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					if (bitmap != null) {
						handler.post(new Runnable() {
							public void run() {
								if (url.equals(SmartImageView.this.url)) {
									setImageDrawable(new BitmapDrawable(getResources(), bitmap));
								}
							}
						});
					}
				} catch (IOException e) {
					// the picture cannot be had: the current image stays
				}
			}
		});
	}

	@Override
	public void setImageResource(int resId) {
		url = null;
		super.setImageResource(resId);
	}
}
