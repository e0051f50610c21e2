/*
 * Registers a receiver for the bearer-change broadcast when constructed, and answers each one by
 * sending a signal-strength broadcast for the bearer it names. The bar counts come from static
 * fields that are shared by every instance and only read here. Both fields start at -1, which is
 * the same strength sent for a bearer other than ATG or SBB.
 */
package app.bearer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.core.BearerConstants;
import app.core.GogoApp;

/**
 * Listens for bearer changes and broadcasts the signal strength for
 * the active bearer.
 */
public class BearerMonitor {
    /** The last signal bars of ATG and of SBB. */
    public static int atgBars = -1;
    public static int sbbBars = -1;

    public Context context = GogoApp.instance;

    public BearerMonitor() {
        IntentFilter intentFilter = new IntentFilter();
        // Must match the string compared in onReceive.
        intentFilter.addAction("com.solretra.texttalk.bearerChange");

        BroadcastReceiver bearerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if(action.equals("com.solretra.texttalk.bearerChange")){
                    String bearerStatus = intent.getStringExtra("bearerStatus");
                    if(bearerStatus != null) {
                        // valueOf is case-sensitive and throws IllegalArgumentException for a name
                        // that is not a BearerType constant.
                        BearerConstants.BearerType bearerType = BearerConstants.BearerType.valueOf(bearerStatus);
                        switch(bearerType) {
                            case ATG:
                                broadcastSignalStrength(bearerType.toString(), atgBars);
                                break;
                            case SBB:
                                broadcastSignalStrength(bearerType.toString(), sbbBars);
                                break;
                            // Any other constant, such as NONE or UNKNOWN, is reported as
                            // "UNKNOWN" with strength -1.
                            default:
                                broadcastSignalStrength("UNKNOWN", -1);
                        }
                    }
                }
            }

        };
        context.registerReceiver(bearerReceiver, intentFilter);
    }

    /**
     * The receiver reads the active bearer name and its bars from the extras of this intent.
     */
    public final void broadcastSignalStrength(String bearer, int strength) {
        Intent intent = new Intent();
        intent.setAction("com.solretra.texttalk.signalStrengthChange");
        intent.putExtra("signalStrength", strength);
        intent.putExtra("activeBearer", bearer);
        context.sendBroadcast(intent);
    }
}
