/*
 * Reacts to Wi-Fi broadcasts by updating the SipManager singleton. Network state changes set its
 * PBX address from the connected SSID or clear it on disconnect, and adapter state changes set its
 * network-connected flag. Broadcasts that arrive before SipManager.instance exists are dropped.
 */
package app.wifi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.bearer.SipManager;

public class WifiStateReceiver extends BroadcastReceiver {

   public static final String tag = WifiStateReceiver.class.getSimpleName();

   @Override
   public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      // Ensure that SIP Manager has been initialized
      SipManager sipManager = SipManager.instance;
      if(sipManager == null) {
         return;
      }

      if(action != null && action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
         // Assumes the extra is present; a missing one would throw on getState.
         NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
         if(networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            // Attempt to obtain SSID from WifiManager
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                  .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // When known, the SSID comes wrapped in double quotes, e.g. "\"MyNet\"", and is passed
            // on with them.
            String ssid = wifiInfo.getSSID();

            // Above API level 25, fall back to the network info's extra info
            // when the SSID is reported as unknown.
            if(ssid.equals("<unknown ssid>") && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
               String extraInfo = networkInfo.getExtraInfo();
               if(extraInfo != null && !extraInfo.isEmpty()) {
                  ssid = extraInfo;
               }
            }

            sipManager.setPbxAddress(ssid);
         } else if(networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
            sipManager.setPbxAddress(null);
         }
      } else if(action != null && action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
         int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
         // DISABLING has no case, so like ENABLING and UNKNOWN it changes nothing.
         switch(wifiState) {
            case WifiManager.WIFI_STATE_ENABLING:
            case WifiManager.WIFI_STATE_UNKNOWN:
               // Do nothing
               break;
            case WifiManager.WIFI_STATE_DISABLED:
               sipManager.setNetworkConnected(false);
               break;
            case WifiManager.WIFI_STATE_ENABLED:
               sipManager.setNetworkConnected(true);
               break;
         }
      }
   }
}
