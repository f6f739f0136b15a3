// Stand-in for the ad network SDK's listener: there is no ad network here. It holds the six
// callbacks the screens implement; ADG, the stand-in view, calls onFailedToReceiveAd.
package com.socdm.d.adgeneration;

public interface ADGListener {
	void onReceiveAd();

	void onFailedToReceiveAd();

	void onInternalBrowserOpen();

	void onInternalBrowserClose();

	void onVideoPlayerStart();

	void onVideoPlayerEnd();
}
