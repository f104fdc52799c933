/*
 * Static helpers for the player screens: the theme lookup from the manifest, the title taken from
 * the application label, action bar display flags and up button handling. Only getThemeId computes
 * a theme. The others take a theme id, and their result does not depend on it.
 */
package com.prinovio.allsongs;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar and theme helpers shared by the player screens.
 */
public final class PlayerUtils {
    private PlayerUtils() {
    }

    /**
     * The activity's theme from the manifest, or the application's.
     */
    public static int getThemeId(final Activity activity) {
        try {
            // 0 means the activity declares no theme of its own, so the application's theme is
            // used.
            final int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            if (theme != 0) {
                return theme;
            }
        }
        catch (PackageManager.NameNotFoundException ex) {
            // The application's theme below.
        }
        // Also the result when the component is not found. It may itself be 0 when no theme is
        // declared at all.
        return activity.getApplicationInfo().theme;
    }

    /**
     * The app's label; every theme shows the same name.
     */
    public static String getAppName(final Context context, final int themeId) {
        // loadLabel falls back to the package name when no label is set, so the title is never
        // empty.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Shows the title and, with homeAsUp, the up affordance. A themeResId of 0 leaves the bar's
     * style as the activity theme gives it.
     */
    public static void setupActionBar(final ActionBar actionBar, final boolean homeAsUp, final int themeResId) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    public static void styleActionBar(final Activity activity, final ActionBar actionBar, final int themeId) {
        // The title is replaced on every call with the application label.
        actionBar.setTitle(getAppName(activity, themeId));
    }

    /**
     * The theme's action bar colours already apply; nothing is tinted over them.
     */
    public static void tintActionBar(final ActionBar actionBar, final int themeId) {
    }

    /**
     * Up closes the screen; every other item is left to the caller.
     */
    public static boolean handleOptionsItem(final Activity activity, final MenuItem menuItem) {
        // android.R.id.home is the id the up affordance reports as a menu item.
        if (menuItem.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        // false tells the caller the item is still unhandled.
        return false;
    }
}
