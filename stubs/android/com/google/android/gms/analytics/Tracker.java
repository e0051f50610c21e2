// Stand-in for the Google Analytics tracker: each sent hit is kept in memory; nothing leaves the device.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {

    public final List<Map<String, String>> sentHits = new ArrayList<>();

    public void send(Map<String, String> hit) {
        sentHits.add(hit);
    }
}
