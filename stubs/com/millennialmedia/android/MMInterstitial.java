// Stand-in for the MillennialMedia ad SDK, which can't be had: a full-screen ad that shows nothing.
// fetch() reports the request completed, on the main thread, to the listener set by then.
package com.millennialmedia.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MMInterstitial implements MMAd {

	private RequestListener listener;

	public MMInterstitial(Context context) {
	}

	public void setMMRequest(MMRequest request) {
	}

	public void setApid(String apid) {
	}

	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	public void fetch() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			public void run() {
				if (listener != null) {
					listener.requestCompleted(MMInterstitial.this);
				}
			}
		});
	}

	/**
	 * Always false in this stub; the real one returns whether an ad was shown.
	 */
	public boolean display() {
		return false;
	}
}
