// Stand-in for the MillennialMedia ad SDK, which can't be had: the listener that hears an ad request end.
package com.millennialmedia.android;

public interface RequestListener {

	void requestCompleted(MMAd ad);

	class RequestListenerImpl implements RequestListener {

		public void requestCompleted(MMAd ad) {
		}
	}
}
