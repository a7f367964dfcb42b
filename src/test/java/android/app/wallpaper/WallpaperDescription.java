/*
 * Fills a gap of the test host, not of the app: Robolectric 4.18.1's WallpaperManager shadow names
 * this SDK 36 class, which SDK 35's android-all lacks, so WallpaperManager.getInstance would fail
 * with NoClassDefFoundError. An empty class of that name is all the shadow needs.
 */
package android.app.wallpaper;

public class WallpaperDescription {
}
