/*
 * Shows a status screen with rows for the wifi network, SIP connection, service level, altitude
 * state, active bearer and the onboard devices that are online. onResume first paints every row
 * from the current SipManager state, then registers six broadcast receivers that repaint single
 * rows as state-change intents arrive. onPause unregisters the same six, so registration and
 * removal must stay paired. Each receiver forwards through a static helper to an instance setter,
 * and each setter styles its row with one of two backgrounds, active or inactive. Views and
 * backgrounds are bound in onCreate, which must run before any setter.
 */
package com.solretra.businessaviationsip;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.BearerConstants.BearerType;
import app.bearer.SipManager;
import app.analytics.support.Analytics;
import app.analytics.support.PermissionUtils;

import com.gogo.netjetsconnects.R;
import com.solretra.amp.client.AMPInfo;
import com.solretra.gogosiplibrary.managers.StatusManager.ServiceType;

import java.util.HashMap;

/**
 * This file contains the StatusActivity class.
 * This class displays the signal indicators.
 *
 */
public class StatusActivity extends AppCompatActivity {

    /**
     * Log tag, the simple class name, used when the action bar title cannot be set.
     */
    private static final String TAG = StatusActivity.class.getSimpleName();

    /**
     * Row views and labels of the status layout; all are looked up in onCreate and stay null until
     * then, so the setters below must not run earlier.
     */
    public LinearLayout    phoneSection;
    public TextView        wifiStatus;
    public TextView        sipStatus;
    public TextView        voiceStatus;
    public RelativeLayout  pbxLayout;
    public TextView        pbxExtension;
    public TextView        asaStatus;
    public RelativeLayout  atgLayout;
    public TextView        labelUcs;
    public TextView        atgStatus;
    public RelativeLayout  ucsLayout;
    public TextView        ucsStatus;
    public RelativeLayout  iridiumLayout;
    public TextView        iridiumStatus;
    public TextView        atgLabel;
    public RelativeLayout  sbbLayout;
    public TextView        sbuStatus;
    public TextView        bearerStatus;

    /**
     * The two backgrounds that the status rows switch between: active for an available or online
     * state, inactive for a missing or unavailable one. Each is loaded once in onCreate and reused
     * for all rows.
     */
    public Drawable        inactiveBackground;
    public Drawable        activeBackground;

    /**
     * Forwards a service type to setServiceState; the receivers call these static helpers with the
     * enclosing activity, so each helper only routes a broadcast to the matching instance setter.
     */
    public static void updateServiceState(StatusActivity statusActivity, ServiceType serviceType) {
        statusActivity.setServiceState(serviceType);
    }

    public static void updateAltitudeState(StatusActivity statusActivity, boolean state) {
        statusActivity.setAsaState(state);
    }

    public static void updateSipConnected(StatusActivity statusActivity, boolean connected) {
        statusActivity.updateSipStatus(connected);
    }

    public static void refreshDeviceStatus(StatusActivity statusActivity) {
        statusActivity.updateDeviceStatus();
    }

    public static void applyWifiState(StatusActivity statusActivity, boolean isEnabled, String ssid) {
        statusActivity.setWifiState(isEnabled, ssid);
    }

    public static void applyBearerState(StatusActivity statusActivity, BearerType bearerType) {
        statusActivity.setBearerState(bearerType);
    }

    /**
     * This broadcast receiver catches the service state changes
     */
    public BroadcastReceiver serviceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ((intentAction != null) && (intentAction.equals("com.solretra.texttalk.serviceStateChange"))) {
                String stateString = intent.getStringExtra("currentState");
                // The currentState extra must be the exact name of a ServiceType constant, because
                // valueOf throws for any other name or for null.
                updateServiceState(StatusActivity.this, ServiceType.valueOf(stateString));
            }
        }
    };

    /**
     * This broadcast receiver catches the sip status changes
     */
    public BroadcastReceiver sipServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ((intentAction != null) && (intentAction.equals("com.solretra.texttalk.sipServiceChange"))) {
                String sipServiceState = intent.getStringExtra("sipServiceStateInfo");
                // Connected is true only for the exact value SipServiceAvailable; every other
                // value, including SipRegistrationMaxAttemptsReached, shows the row as not
                // connected.
                updateSipConnected(StatusActivity.this, sipServiceState.equals("SipServiceAvailable"));
                Analytics appServices = GogoApplication.appServices;
                if (sipServiceState.equals("SipServiceAvailable")) {
                    // Track only first SipRegistered event.
                    if (sipRegistrationPending) {
                        // Reported once per activity instance: the flag is cleared next, so later
                        // availability broadcasts are not tracked again, while a newly created
                        // StatusActivity starts with the flag set.
                        appServices.sendEventWithLabel("Application", "SipRegistered",
                                SipManager.instance.getAmpDeviceId());
                        sipRegistrationPending = false;
                    }
                } else if (sipServiceState.equals("SipRegistrationMaxAttemptsReached")) {
                    // Each max-attempts broadcast sends its own error event, unlike the one-time
                    // registration event above.
                    appServices.sendEventWithLabel("error", "RegistrationFailed",
                            SipManager.instance.getAmpDeviceId());
                }
            }
        }
    };

    /**
     * True until the first SipRegistered event has been tracked
     */
    public boolean sipRegistrationPending = true;

    /**
     * Repaints the device rows from the shared SipManager map; the intent carries no data and only
     * signals that the map may have changed.
     */
    public BroadcastReceiver deviceStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ((intentAction != null) && (intentAction.equals("com.solretra.texttalk.deviceStatusChange"))) {
                refreshDeviceStatus(StatusActivity.this);
            }
        }
    };

    public BroadcastReceiver wifiStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ((intentAction != null) && (intentAction.equals("com.solretra.texttalk.wifiStatusChange"))) {
                // A missing wifiStatus extra counts as disabled, and a missing SSID arrives as
                // null.
                boolean wifiState = intent.getBooleanExtra("wifiStatus", false);
                String wifiSSID = intent.getStringExtra("wifiSSID");
                applyWifiState(StatusActivity.this, wifiState, wifiSSID);
            }
        }
    };

    public BroadcastReceiver altitudeStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ((intentAction != null) && (intentAction.equals("com.solretra.texttalk.altitudeStatusChange"))) {
                // A missing altitudeStatus extra counts as false and shows the below-service text.
                boolean altitudeState = intent.getBooleanExtra("altitudeStatus", false);
                updateAltitudeState(StatusActivity.this, altitudeState);
            }
        }
    };

    public BroadcastReceiver bearerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ((intentAction != null) && intentAction.equals("com.solretra.texttalk.bearerChange")) {
                BearerType bearerType = null;
                String bearerState = intent.getStringExtra("bearerStatus");

                // Without a bearerStatus extra the bearer row keeps its previous text; with one,
                // the value must be a BearerType constant name for valueOf to succeed.
                if (bearerState != null) {
                    bearerType = BearerType.valueOf(bearerState);
                    applyBearerState(StatusActivity.this, bearerType);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme provides no action bar; the resulting
        // NullPointerException is logged, so the screen still opens, only without a title.
        try {
            actionBar.setTitle(R.string.menu_status);
            // Enable caret up, left navigation
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            Log.e(TAG, "Could not set title " + e.getMessage());
        }

        // Views are bound right after setContentView and before onResume, which paints them
        // immediately.
        phoneSection = (LinearLayout) findViewById(R.id.phone_section);
        wifiStatus = (TextView) findViewById(R.id.status_wifi_airplane);
        sipStatus = (TextView) findViewById(R.id.status_sip_connected);
        voiceStatus = (TextView) findViewById(R.id.status_voice_service);
        asaStatus = (TextView) findViewById(R.id.status_asa);
        pbxLayout = (RelativeLayout) findViewById(R.id.pbxEnabled);
        pbxExtension = (TextView) findViewById(R.id.pbxExtension);
        atgLayout = (RelativeLayout) findViewById(R.id.atg_layout);
        ucsLayout = (RelativeLayout) findViewById(R.id.ucs_layout);
        sbbLayout = (RelativeLayout) findViewById(R.id.sbb_layout);
        iridiumLayout = (RelativeLayout) findViewById(R.id.iridium_layout);
        atgLabel = (TextView)findViewById(R.id.label_atg);
        labelUcs = (TextView)findViewById(R.id.label_ucs);
        atgStatus = (TextView) findViewById(R.id.status_atg);
        ucsStatus = (TextView) findViewById(R.id.status_ucs);
        sbuStatus = (TextView) findViewById(R.id.status_sbu);
        iridiumStatus = (TextView) findViewById(R.id.status_iridium);
        bearerStatus = (TextView) findViewById(R.id.status_bearer);

        inactiveBackground = ContextCompat.getDrawable(this, R.drawable.status_background_default);
        activeBackground = ContextCompat.getDrawable(this, R.drawable.status_background_active);
    }

    /**
     * Go "Up" if the home is selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home is the up caret enabled in onCreate; finishing returns to the previous screen, and
        // every other item goes to the default handling.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // These six calls mirror the six registrations in onResume; unregistering a receiver that
        // is not registered throws IllegalArgumentException, so adding or removing a receiver
        // means changing both methods.
        unregisterReceiver(serviceStateReceiver);
        unregisterReceiver(sipServiceReceiver);
        unregisterReceiver(deviceStatusReceiver);
        unregisterReceiver(wifiStatusReceiver);
        unregisterReceiver(altitudeStatusReceiver);
        unregisterReceiver(bearerReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        SipManager sipManager = SipManager.getInstance(this);

        // Paint the current state first, so the screen is correct before any broadcast arrives;
        // broadcasts sent while paused were missed, which is why this runs on every resume and not
        // only in onCreate.
        updateDeviceStatus();
        setServiceState(sipManager.statusManager.serviceType);
        updateWifiStatus();
        updateSipStatus(sipManager.sipAvailable);
        // The altitude row is seeded from isCallingAllowed, while later updates come from the
        // altitudeStatus extra.
        setAsaState(sipManager.statusManager.isCallingAllowed());
        setBearerState(sipManager.statusManager.bearer);

        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction("com.solretra.texttalk.serviceStateChange");
        registerReceiver(serviceStateReceiver, stateFilter);

        IntentFilter sipFilter = new IntentFilter();
        sipFilter.addAction("com.solretra.texttalk.sipServiceChange");
        registerReceiver(sipServiceReceiver, sipFilter);

        IntentFilter deviceFilter = new IntentFilter();
        deviceFilter.addAction("com.solretra.texttalk.deviceStatusChange");
        registerReceiver(deviceStatusReceiver, deviceFilter);

        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction("com.solretra.texttalk.wifiStatusChange");
        registerReceiver(wifiStatusReceiver, wifiFilter);

        IntentFilter altitudeFilter = new IntentFilter();
        altitudeFilter.addAction("com.solretra.texttalk.altitudeStatusChange");
        registerReceiver(altitudeStatusReceiver, altitudeFilter);

        IntentFilter bearerFilter = new IntentFilter();
        bearerFilter.addAction("com.solretra.texttalk.bearerChange");
        registerReceiver(bearerReceiver, bearerFilter);

        phoneSection.requestLayout();
        // From Android P onward the connected SSID is withheld unless location permission is
        // granted, so the permission is requested here; the answer arrives in
        // onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // The wifi row is re-read only for request code 5 with the first result granted; a denial
        // or an empty result leaves the row as it was.
        if(requestCode == 5 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            updateWifiStatus();
        }
    }

    /**
     * Enabled: the SSID is shown on the active background, or the unknown text when it is null or
     * empty. Disabled: an empty SSID shows the not-enabled text, and any other value, null
     * included, is passed to setText as given.
     */
    public final void setWifiState(boolean wifiState, String ssid) {
        if (wifiState) {
            wifiStatus.setBackground(activeBackground);

            if ((ssid != null) && (!ssid.isEmpty())) {
                wifiStatus.setText(ssid);
            } else {
                wifiStatus.setText(R.string.unknown);
            }
        } else {
            wifiStatus.setBackground(inactiveBackground);
            if ((ssid != null) && ssid.equals("")) {
                wifiStatus.setText(R.string.not_enabled);
            } else {
                wifiStatus.setText(ssid);
            }
        }
    }

    /**
     * The bearer is chosen by ordinal: 0 shows the ATG label and 1 the SBB label, both on the
     * active background, while 5 shows unknown on the inactive one. Any other ordinal leaves the
     * row's text and background as they were, and reordering the BearerType constants changes what
     * each case shows.
     */
    public final void setBearerState(BearerType bearerType) {
        switch (bearerType.ordinal()) {
            case 0:
                bearerStatus.setText(R.string.atg_label);
                bearerStatus.setBackground(activeBackground);
                break;

            case 1:
                bearerStatus.setText(R.string.sbb_label);
                bearerStatus.setBackground(activeBackground);
                break;

            case 5:
                bearerStatus.setText(R.string.unknown);
                bearerStatus.setBackground(inactiveBackground);
                break;
        }
    }

    /**
     * Reads the wifi state from the system rather than from a broadcast. The SSID comes from the
     * current connection info, so it may be quoted or a placeholder, depending on permission. If
     * the wifi service is unavailable, the row is not touched.
     */
    public final void updateWifiStatus() {
        Context appContext = getApplicationContext();
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        String connectedSSID = null;

        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            connectedSSID = wifiInfo.getSSID();

            setWifiState(wifiManager.isWifiEnabled(), connectedSSID);
        }
    }

    /**
     * True shows the above-service text on the active background, false the below-service text on
     * the inactive one.
     */
    public final void setAsaState(boolean state) {
        if (state)
        {
            asaStatus.setBackground(activeBackground);
            asaStatus.setText(getResources().getString(R.string.above_service));
        }
        else
        {
            asaStatus.setBackground(inactiveBackground);
            asaStatus.setText(getResources().getString(R.string.below_service));
        }
        asaStatus.requestLayout();
    }


    public final void updateSipStatus(boolean connected) {
        if (connected) {
            sipStatus.setBackground(activeBackground);
            sipStatus.setText(getResources().getString(R.string.connected));
        } else {
            sipStatus.setBackground(inactiveBackground);
            sipStatus.setText(getResources().getString(R.string.not_connected));
        }

        sipStatus.requestLayout();
    }


    /**
     * A visible row always reads online; SCS selects the SCS label and any other device type the
     * UCS label. Hiding keeps the last text, which reappears unchanged until the next call sets
     * it.
     */
    public final void setUcsVisibility(boolean visibility, AMPInfo.DeviceType deviceType) {
        if (visibility) {
            ucsLayout.setVisibility(View.VISIBLE);
            ucsStatus.setBackground(activeBackground);
            ucsStatus.setText(getResources().getString(R.string.online));
            if(deviceType == AMPInfo.DeviceType.SCS){
                labelUcs.setText(R.string.scs_label);
            }else{
                labelUcs.setText(R.string.ucs_label);
            }
        } else {
            ucsLayout.setVisibility(View.GONE);
        }
    }


    /**
     * The voice row is active for the three usable types, voice and text, text only and calling
     * only, and inactive for searching, temporarily unavailable and anything else. The PBX row is
     * rebuilt on every call as well.
     */
    public final void setServiceState(ServiceType serviceType)
    {
        if (serviceType.equals(ServiceType.VOICE_AND_TEXT))
        {
            voiceStatus.setBackground(activeBackground);
            voiceStatus.setText(R.string.voice_available);
        }
        else if (serviceType.equals(ServiceType.TEXT_ONLY))
        {
            voiceStatus.setBackground(activeBackground);
            voiceStatus.setText(R.string.text_only);
        }
        else if (serviceType.equals(ServiceType.CALLING_ONLY))
        {
            voiceStatus.setBackground(activeBackground);
            voiceStatus.setText(R.string.outgoing_only);
        }
        else if (serviceType.equals(ServiceType.SEARCHING))
        {
            voiceStatus.setBackground(inactiveBackground);
            voiceStatus.setText(R.string.searching);
        }
        else if (serviceType.equals(ServiceType.TEMP_UNAVAILABLE))
        {
            voiceStatus.setBackground(inactiveBackground);
            voiceStatus.setText(R.string.temp_unavailable);
        }
        else
        {
            voiceStatus.setBackground(inactiveBackground);
            voiceStatus.setText(R.string.noService);
        }

        // The PBX row appears only when PBX mode is on and a non-empty extension is stored under
        // pbxExtension; a stored 204 is shown as x204. If either check fails, the row is hidden.
        if(SipManager.instance.isPbxModeEnabled())
        {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            if (!sharedPref.getString("pbxExtension", "").isEmpty())
            {
                pbxExtension.setText("x"+sharedPref.getString("pbxExtension", ""));
                pbxExtension.setBackground(activeBackground);
                pbxLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                pbxLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            pbxLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Follows the same pattern as setUcsVisibility: Biz4G gets its own label, and any other type
     * gets the ATG label.
     */
    public void setAtgVisibility(boolean visible, AMPInfo.DeviceType deviceType) {
        if (visible) {
            atgLayout.setVisibility(View.VISIBLE);
            atgStatus.setBackground(activeBackground);
            atgStatus.setText(getResources().getString(R.string.online));
            if(deviceType == AMPInfo.DeviceType.Biz4G)
                atgLabel.setText(R.string.biz4g_label);
            else
                atgLabel.setText(R.string.atg_label);
        } else {
            atgLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only key presence is checked for ATG, Biz4G, UCS, SCS, ST4300 and ST4200, so an entry mapped
     * to false still shows online; SBB alone also needs its value to be true. When ATG and Biz4G
     * are both present ATG wins, and UCS wins over SCS. A null map leaves every device row
     * unchanged.
     */
    public final void updateDeviceStatus() {
        boolean isAvailable;
        HashMap<AMPInfo.DeviceType, Boolean> deviceStatusMap = SipManager.instance.statusManager.signalStatus.deviceStatuses;

        if (deviceStatusMap != null) {
            // check the type of atg device
            if (deviceStatusMap.containsKey(AMPInfo.DeviceType.ATG))
                setAtgVisibility(true, AMPInfo.DeviceType.ATG);
            else if( deviceStatusMap.containsKey(AMPInfo.DeviceType.Biz4G))
                setAtgVisibility(true, AMPInfo.DeviceType.Biz4G);
            else
                setAtgVisibility(false, AMPInfo.DeviceType.UNKNOWN);

            // check the type of ps management
            if (deviceStatusMap.containsKey(AMPInfo.DeviceType.UCS))
                setUcsVisibility(true,AMPInfo.DeviceType.UCS);
            else if ( deviceStatusMap.containsKey(AMPInfo.DeviceType.SCS))
                setUcsVisibility(true,AMPInfo.DeviceType.SCS);
            else
                setUcsVisibility(false, AMPInfo.DeviceType.UNKNOWN);

            // Check for iridium
            isAvailable = deviceStatusMap.containsKey(AMPInfo.DeviceType.ST4300) || deviceStatusMap.containsKey(AMPInfo.DeviceType.ST4200);

            if (isAvailable) {
                iridiumLayout.setVisibility(View.VISIBLE);
                iridiumStatus.setBackground(activeBackground);
                iridiumStatus.setText(getResources().getString(R.string.online));
            } else {
                iridiumLayout.setVisibility(View.GONE);
            }

            // check sbu layout
            isAvailable = deviceStatusMap.containsKey(AMPInfo.DeviceType.SBB) && deviceStatusMap.get(AMPInfo.DeviceType.SBB);

            // SBB mapped to true shows the row; SBB mapped to false and SBB absent both hide it.
            if (isAvailable) {
                sbbLayout.setVisibility(View.VISIBLE);
                sbuStatus.setBackground(activeBackground);
                sbuStatus.setText(R.string.online);
            } else {
                sbbLayout.setVisibility(View.GONE);
            }
        }
    }
}
