/*
 * Application subclass that stores itself in a static instance on creation and then builds the
 * shared Analytics object from it; getSipService reaches the SIP service through the existing
 * SipManager instance.
 */
package com.solretra.businessaviationsip;

import com.solretra.gogosiplibrary.service.SipService;

import app.analytics.support.Analytics;
import app.core.GogoApp;
import app.bearer.SipManager;

public class GogoApplication extends GogoApp {

    public static GogoApplication instance;
    public static Analytics appServices;

    public SipService getSipService() {
        return SipManager.getExistingInstance().getSipService();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Created after instance is set, because it is built from that instance.
        appServices = new Analytics(instance);
    }
}
