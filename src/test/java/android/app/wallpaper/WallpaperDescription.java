package android.app.wallpaper;

/**
 * Test support: Robolectric 4.18.1's ShadowWallpaperManager declares fields of this Android 16
 * type, which the SDK 35 jar lacks; without it WallpaperManager can't load in tests.
 */
public final class WallpaperDescription {
}
