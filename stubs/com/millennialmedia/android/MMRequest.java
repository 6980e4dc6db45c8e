// Stand-in for the MillennialMedia ad SDK, which can't be had: the request settings, of which the app sets none.
package com.millennialmedia.android;

public class MMRequest {
}
