/*
 * Sends each app event to both Firebase Analytics and a Google Analytics tracker, attaching device
 * and mode parameters read from the SIP manager and stored preferences. The constructor sets the
 * shared static clients, so one instance must be built before any send call, and building another
 * reassigns them for all callers. Both send methods build the Firebase parameter bundle first.
 * They then send a tracker hit carrying the category and action, plus a label in the labelled
 * variant. The logEvent overloads only forward to these two.
 */
package app.analytics.support;

import android.content.Context;
import android.os.Bundle;

import app.bearer.SipManager;
import app.sip.util.PrefsEditor;

import com.gogo.netjetsconnects.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {

    public static GoogleAnalytics analyticsInstance;
    public static Tracker tracker;
    public static FirebaseAnalytics firebaseAnalytics;

    public PrefsEditor preferenceStore;

    public Analytics(Context context) {

        firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        analyticsInstance = GoogleAnalytics.getInstance(context);
        tracker = analyticsInstance.newTracker(R.xml.tracker);

        preferenceStore = new PrefsEditor(context);
    }

    public void sendEvent(String category, String action) {

        // call through to Google Analytics
        Bundle firebaseEventParams = buildEventParams();

        // Firebase receives only the action as the event name; the category reaches only the
        // tracker hit.
        firebaseAnalytics.logEvent(action, firebaseEventParams);

        HitBuilders.HitBuilder<HitBuilders.EventBuilder> baseTracker = new HitBuilders.EventBuilder();

        baseTracker.set("&ec", category);
        baseTracker.set("&ea", action);
        baseTracker.set("&sc", "start");

        tracker.send(baseTracker.build());
    }


    public void logEvent(String category, String action) {
        sendEvent(category, action);
    }

    public void logEvent(String category, String action, String label) {
        sendEventWithLabel(category, action, label);
    }

    public void sendEventWithLabel(String category, String action, String label) {

        // call through to Google Analytics
        Bundle params = buildEventParams();

        firebaseAnalytics.logEvent(action, params);

        // build the event
        HitBuilders.HitBuilder<HitBuilders.EventBuilder> event = new HitBuilders.EventBuilder();

        event.set("&ec", category);
        event.set("&ea", action);
        event.set("&el", label);
        event.set("&sc", "start");

        tracker.send(event.build());
    }


    /**
     * A fresh bundle is built on each call, so events never share parameter objects; ACID and
     * DataBearer are added only while SipManager.instance is non-null.
     */
    public final Bundle buildEventParams() {

        Bundle eventParams = new Bundle();

        // add ACID and data bearer info
        if (SipManager.instance != null) {

            eventParams.putString("ACID", SipManager.instance.getAmpDeviceId());
            eventParams.putString("DataBearer", SipManager.instance.statusManager.bearer.toString());
        }

        // Mode follows a fixed priority of PBX, then BVT, then reg ("GGTT"), else "Ground"; for
        // example, PBXModeEnabled false, bvtModeEnabled true and reg true gives "BVT".
        boolean pbxModeEnabled = preferenceStore.preferences.getBoolean("PBXModeEnabled", false);
        boolean bvtModeEnabled = preferenceStore.preferences.getBoolean("bvtModeEnabled", false);
        boolean isReg = preferenceStore.preferences.getBoolean("reg", false);
        String mode;

        // add mode
        if (pbxModeEnabled) {
            mode = "PBX";
        }
        else if (bvtModeEnabled) {
            mode = "BVT";
        }
        else if (isReg) {
            mode = "GGTT";
        }
        else {
            mode = "Ground";
        }

        eventParams.putString("Mode", mode);

        return eventParams;
    }
}
