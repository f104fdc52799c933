/*
 * Builds, without showing, an alert with the no_network message. Its OK button has a null
 * listener, so it only dismisses the dialog.
 */
package com.prinovio.allsongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Tells the user that there is no network connection.
 */
public final class NoNetworkDialog {
    private NoNetworkDialog() {
    }

    public static Dialog create(final Activity activity) {
        return new AlertDialog.Builder(activity).setMessage(R.string.no_network).setPositiveButton(android.R.string.ok, null).create();
    }
}
