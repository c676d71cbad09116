/*
 * Stand-in for a class of the host (stubs/, test class path only): Robolectric 4.18.1's wallpaper
 * shadow names android.app.wallpaper.WallpaperDescription, which Android 15 (SDK 35) lacks, so without
 * it WallpaperManager can't load under Robolectric. Nothing here calls it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
	private WallpaperDescription() {
	}
}
