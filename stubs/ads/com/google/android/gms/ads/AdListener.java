/* Stand-in for the ad SDK's listener (stubs/, not the real SDK): callbacks the banner makes, empty by default. */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
