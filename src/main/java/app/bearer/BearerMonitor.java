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
    public static int excellentSignal = -1;
    public static int fairSignal = -1;

    public Context context = GogoApp.instance;

    public BearerMonitor() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solretra.texttalk.bearerChange");

        BroadcastReceiver mWiFiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if(action.equals("com.solretra.texttalk.bearerChange")){
                    String bearerStatus = intent.getStringExtra("bearerStatus");
                    if(bearerStatus != null) {
                        BearerConstants.BearerType bearerType = BearerConstants.BearerType.valueOf(bearerStatus);
                        switch(bearerType.ordinal()) {
                            case 0:
                                broadcastSignalStrength(bearerType.toString(), excellentSignal);
                                break;
                            case 1:
                                broadcastSignalStrength(bearerType.toString(), fairSignal);
                                break;
                            default:
                                broadcastSignalStrength("UNKNOWN", -1);
                        }
                    }
                }
            }

        };
        context.registerReceiver(mWiFiReceiver, intentFilter);
    }

    public final void broadcastSignalStrength(String bearer, int strength) {
        Intent intent = new Intent();
        intent.setAction("com.solretra.texttalk.signalStrengthChange");
        intent.putExtra("signalStrength", strength);
        intent.putExtra("activeBearer", bearer);
        context.sendBroadcast(intent);
    }
}
