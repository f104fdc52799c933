/*
 * Builds the style name by upper-casing the first letter of the name, so classic becomes
 * Theme.AllSongs.Classic. It then looks that style up in the app's own package.
 */
package com.prinovio.allsongs;

import android.content.Context;

/**
 * Finds the app's named themes: "classic" is the style Theme.AllSongs.Classic if the app has it.
 */
public class ThemeHelper {
    /**
     * Returns the style's resource id, or 0 when the app has no such theme.
     */
    public int lookup(final Context context, final String name) {
        final String styleName = "Theme.AllSongs." + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        return context.getResources().getIdentifier(styleName, "style", context.getPackageName());
    }
}
