// Stand-in for the BaseGameUtils helper of the Play games samples (not served by the registries
// here): it resolves a failed sign-in or tells the player why signing in failed.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class BaseGameUtils {

    private BaseGameUtils() {
    }

    /**
     * Starts the screen that resolves the failure, for the result requestCode, and returns true;
     * when there is none, shows fallbackErrorMessage and returns false.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result,
                                                   int requestCode, String fallbackErrorMessage) {
        if (result.getResolution() != null) {
            activity.startActivityForResult(result.getResolution(), requestCode);
            return true;
        }
        showError(activity, fallbackErrorMessage);
        return false;
    }

    public static void showActivityResultError(Activity activity, int requestCode, int resultCode, int errorStringId) {
        showError(activity, activity.getString(errorStringId));
    }

    private static void showError(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
    }
}
