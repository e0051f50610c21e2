package app.core.registration;

import android.content.Context;

import app.analytics.support.AppPreferences;

/**
 * The carrier check of registration.
 */
public class CarrierUtils {

    /**
     * The carrier that was not supported is supported now: the BVT fallback ends, so the next start
     * registers the phone.
     */
    public static void reset(Context context) {
        AppPreferences preferences = new AppPreferences(context);
        preferences.putBoolean("bvtModeEnabled", false);
        // Clearing the stored mccMnc as well means the next carrier check has no stored network
        // code to compare against.
        preferences.putString("mccMnc", null);
    }
}
