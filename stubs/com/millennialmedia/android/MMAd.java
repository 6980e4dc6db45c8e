// Stand-in for the MillennialMedia ad SDK, which can't be had: an ad that MMInterstitial is. Shows no ad.
package com.millennialmedia.android;

public interface MMAd {
}
