/*
 * Stand-in for the host's gap: Robolectric 4.18.1's shadow of WallpaperManager names this API 36
 * class, which the SDK 35 framework jar lacks. It is empty; nothing of the app uses it.
 */
package android.app.wallpaper;

/**
 * The API 36 class describes a wallpaper and is Parcelable; this stub has no members.
 */
public class WallpaperDescription {
}
