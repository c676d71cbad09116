/* Stand-in for the ad SDK's banner size (stubs/, not the real SDK): only the size the game asks for. */
package com.google.android.gms.ads;

public final class AdSize {
	/** A banner as wide as the screen. */
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
