package app.bearer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;

import app.core.BearerConstants;
import app.core.GogoApp;
import app.network.NetworkUtils;
import app.network.task.CidLookupTask;
import app.network.task.StatusTrayTask;
import app.sip.util.TimerScheduler;
import app.status.StatusListener;
import app.wifi.receiver.WifiStateReceiver;
import com.solretra.amp.client.AMPInfo;
import com.solretra.gogosiplibrary.managers.StatusManager;
import com.solretra.gogosiplibrary.service.AMPService;
import com.solretra.gogosiplibrary.service.SipService;

/**
 * Lifecycle manager for the SIP and AMP services.
 *
 * Uses: AMP, SIP
 */
public class SipManager implements BroadbandController.BroadbandListener, StatusListener {
    /**
     * Set by getInstance. getExistingInstance returns it without creating one.
     */
    public static SipManager instance;
    public boolean sipBound, ampBound;

    public BroadcastReceiver sipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.solretra.texttalk.sipServiceChange")) {
                // The status extra must be present, because a switch on a null String throws
                // NullPointerException.
                String status = intent.getStringExtra("sipServiceStateInfo");
                switch (status) {
                    case "SipServiceAvailable":
                        // Connection up.
                        sipAvailable = true;
                        // A success resets the attempt count, which also clears the retrying flag
                        // passed to updateConnection below.
                        sipAttempts = 0;
                        break;
                    case "PBXExtensionUnavailable":
                        // Extension unavailable. Force a disconnect.
                        sipAvailable = false;
                        disconnectSip();
                        break;
                    case "SipRegistrationMaxAttemptsReached":
                        // Max registration attempts reached.
                        sipAvailable = false;
                        // Counts one attempt. The connection is reported as retrying once the
                        // count exceeds 1, which is after two such failures.
                        nextSipAttempt(SipManager.this);
                        break;
                    case "SBCHostNotResolved":
                        // SBC host could not be resolved.
                        sipAvailable = false;
                        // An attempt is counted for every bearer except NONE and UNKNOWN. SBB
                        // takes the first branch but ends the same way.
                        BearerConstants.BearerType bearer = statusManager.bearer;
                        if (bearer == BearerConstants.BearerType.SBB) {
                            nextSipAttempt(SipManager.this);
                        } else if (bearer != BearerConstants.BearerType.NONE
                                && bearer != BearerConstants.BearerType.UNKNOWN) {
                            nextSipAttempt(SipManager.this);
                        }
                        sipAvailable = false;
                        break;
                    // Any other status only marks SIP unavailable, without counting an attempt.
                    default:
                        sipAvailable = false;
                        break;
                }

                // Notify state manager of new connection status.
                statusManager.updateConnection(sipAvailable, sipAttempts > 1);
            }
        }
    };

    public BroadcastReceiver airplaneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                // The state extra is true when airplane mode turned on. A missing extra reads as
                // false.
                airplaneModeOn = intent.getBooleanExtra("state", false);
            }
        }
    };

    public SipService sipService;

    public AMPService ampService;
    public BearerStatusMonitor.ConnectionState ampInfo = new BearerStatusMonitor.ConnectionState();

    public ServiceConnection sipConnection;
    public ServiceConnection ampConnection;

    public BearerMonitor bearerMonitor;

    public StatusManager statusManager;
    public PbxController pbxController;

    public String wifiSsid;
    public boolean airplaneModeOn;
    public boolean networkConnected;

    public boolean sipAvailable = false;
    public int sipAttempts = 0;

    public boolean pendingFlag = false;

    /**
     * Order matters here. statusManager must exist before PbxController, which keeps it, and both
     * must exist before resetPbxState. SIP and AMP are bound here only if a network is connected.
     * Otherwise setNetworkConnected binds them later.
     */
    public SipManager(Context context) {
        statusManager = new StatusManager(this);
        pbxController = new PbxController(statusManager);

        IntentFilter sipFilter = new IntentFilter("com.solretra.texttalk.sipServiceChange");
        context.registerReceiver(sipReceiver, sipFilter);
        IntentFilter airplaneFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        context.registerReceiver(airplaneReceiver, airplaneFilter);

        // Add receivers for connection changes.
        WifiStateReceiver wifiReceiver = new WifiStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.registerReceiver(wifiReceiver, filter);

        airplaneModeOn = NetworkUtils.isAirplaneModeOn(context);
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                // On Wi-Fi, the connected state of the active network decides. On any other type,
                // or with no active network, NetworkUtils decides.
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    networkConnected = activeNetwork.getState() == NetworkInfo.State.CONNECTED;
                } else {
                    networkConnected = NetworkUtils.isNetworkAvailable();
                }
            } else {
                networkConnected = NetworkUtils.isNetworkAvailable();
            }
            // The service state is refreshed only when the active flag actually changes.
            if (statusManager.active != networkConnected) {
                statusManager.active = networkConnected;
                statusManager.refreshServiceState();
            }
        }

        bearerMonitor = new BearerMonitor();

        // This broadcasts the Wi-Fi status with a null SSID, since wifiSsid is not yet set.
        resetPbxState();

        runCaFlightCheck();

        // Bind to the AMP and SIP services
        if (networkConnected) {
            bindAmpService(context);
            bindSipService(context);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean bvtModeEnabled = prefs.getBoolean("bvtModeEnabled", false);
        // PBX enabling follows the stored BVT setting, and the service state is refreshed only on
        // a change.
        if (statusManager.pbxEnabled != bvtModeEnabled) {
            statusManager.pbxEnabled = bvtModeEnabled;
            statusManager.refreshServiceState();
        }
    }

    /**
     * Increments the SIP attempt count.
     *
     * @return Number of attempts made before this one.
     */
    public static int nextSipAttempt(SipManager manager) {
        // Post-increment, so a count of 0 returns 0 and leaves the field at 1.
        return manager.sipAttempts++;
    }

    /**
     * Retrieve the SipManager singleton, creating a new instance and
     * fully initializing the resources if it does not exist.
     *
     * @param c Active application context
     * @return SipManager singleton.
     */
    public static SipManager getInstance(Context c) {
        // The instance is created on the first call with the given context. Later calls ignore
        // their context.
        if (instance == null) {
            synchronized (SipManager.class) {
                instance = new SipManager(c);
            }
        }
        return instance;
    }

    /**
     * Return the active SipManager singleton, or null if it has not
     * been initialized with a context.
     *
     * @return SipManager singleton.
     */
    public static SipManager getExistingInstance() {
        return instance;
    }

    /**
     * Establishes a service connection to the SIP client.
     *
     * @param context Context with which to instantiate the service connection.
     */
    public final void bindSipService(Context context) {

        // A new connection object is built on every call, even when no bind follows.
        sipConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // Initialize all references to the Sip Service
                SipService.LocalBinder localBinder = (SipService.LocalBinder) binder;
                SipManager.this.sipService = localBinder.getService();

                // Start the SIP stack
                if (sipService != null && networkConnected && airplaneModeOn) {
                    sipService.startStack();
                }

                // Cache the service reference
                TimerScheduler.getInstance().sipService = SipManager.this.sipService;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                SipManager.this.sipService = null;
            }
        };

        // Connect to the service
        if (sipService == null) {
            // Starting the service before binding keeps it running apart from the binding. The
            // bind itself goes through the application instance, not the passed context.
            if (!NetworkUtils.isServiceRunning(SipService.class.getCanonicalName(), context)) {
                Intent serviceIntent = new Intent(context, SipService.class);
                context.startService(serviceIntent);
            }
            Intent serviceIntent = new Intent(GogoApp.instance, SipService.class);
            sipBound = GogoApp.instance.bindService(serviceIntent, sipConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Returns the current PBX mode state.
     * @return true if PBX mode is enabled, otherwise false.
     */
    public boolean isPbxModeEnabled() {
        return pbxController.pbxState.modeEnabled;
    }

    /**
     * Reports if the connection is usable for calling.
     *
     * @return true if airplane mode and the network are both on, otherwise false.
     */
    public boolean isConnectionUsable() {
        return airplaneModeOn && networkConnected;
    }

    /**
     * Update the app to allow PBX extension mode.
     */
    public void enablePbxExtensionMode() {
        // Update shared preferences so the PBX dialog is shown.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GogoApp.instance);
        SharedPreferences.Editor editor = prefs.edit();
        // Shows the PBX dialog and suppresses the GGTT dialog. Each commit writes synchronously.
        editor.putBoolean("shouldShowPBXDialog", true);
        editor.commit();
        editor.putBoolean("shouldShowGGTTDialog", false);
        editor.commit();

        // Broadcast that the PBX extension is available.
        Intent intent = new Intent();
        intent.setAction("com.solretra.texttalk.extensionModeChange");
        intent.putExtra("PBXIsAvailable", true);
        GogoApp.instance.sendBroadcast(intent);
    }

    /**
     * Set the application to reset its Sip and PBX state.
     */
    public final void resetPbxState() {
        // Clears the stored PBX address, device and extension list and turns PBX mode and the
        // request off. It then broadcasts the current Wi-Fi status. pbxController must already
        // exist.
        statusManager.reset();

        // Reset the PBX device address and device type.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GogoApp.instance);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pbxAddress", "");
        editor.commit();
        editor.putString("pbxDevice", "");
        editor.commit();
        editor.putString("PBXAvailableExtensions", "");
        editor.commit();

        pbxController.setPbxModeEnabled(false);
        pbxController.statusManager.setPbxRequested(false);

        Intent intent = new Intent();
        intent.setAction("com.solretra.texttalk.wifiStatusChange");
        intent.putExtra("wifiStatus", isConnectionUsable());
        intent.putExtra("wifiSSID", wifiSsid);
        GogoApp.instance.sendBroadcast(intent);
    }

    /**
     * Request that the SIP client disconnect.
     */
    public void disconnectSip() {
        if (sipService != null) {
            sipService.restart();
        }
    }

    /**
     * Restart the Sip connection from scratch for a new network.
     */
    public final void restartSipService() {
        if (sipService != null) {
            sipAvailable = false;
            statusManager.updateConnection(false, sipAttempts > 1);
            // When the app is ready, the current call is ended and the registration refreshed in
            // place. Otherwise the SIP service restarts fully.
            if (GogoApp.instance.isReady()) {
                sipService.endCallBroadcast();
                Message message = Message.obtain();
                message.what = 20;
                sipService.handler.sendMessage(message);
                sipService.refreshRegistration();
            } else {
                disconnectSip();
            }
        }
    }

    /**
     * Release the resources used by the Sip connection.
     */
    public final void releaseServices() {
        if (sipService != null) {
            // Does nothing while the SIP service is unbound. Timers are cancelled before the locks
            // and the stack are released.
            TimerScheduler.getInstance().cancel(1);
            TimerScheduler.getInstance().cancel(2);
            TimerScheduler.getInstance().cancel(6);
            sipService.releaseLocks();
            sipService.stopSipStack();
            System.gc();
        }
    }

    /**
     * Runs the CA flight check task if it is enabled in the preferences.
     */
    public final void runCaFlightCheck() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GogoApp.instance);
        // This is enabled by default when the preference was never set.
        boolean enableCaFlightServerNotifications = prefs.getBoolean("enableCaFlightCheck", true);
        if (enableCaFlightServerNotifications) {
            new StatusTrayTask().execute();
        }
    }

    /**
     * Binds the AMP service to {@code context} and registers the instance.
     *
     * @param context Context to use for binding.
     */
    public final void bindAmpService(Context context) {

        ampConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // Initialize all references to the AMP Service
                AMPService.AMPBinder localBinder = (AMPService.AMPBinder) binder;
                SipManager.this.ampService = localBinder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                SipManager.this.ampService = null;
            }
        };

        // Connect to the service
        if (ampService == null) {
            if (!NetworkUtils.isServiceRunning(AMPService.class.getCanonicalName(), context)) {
                Intent serviceIntent = new Intent(context, AMPService.class);
                context.startService(serviceIntent);
            }
            Intent serviceIntent = new Intent(GogoApp.instance, AMPService.class);
            ampBound = GogoApp.instance.bindService(serviceIntent, ampConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Returns the active SIP service.
     *
     * @return SIP service.
     */
    public SipService getSipService() {
        return sipService;
    }

    /**
     * Start the broadband stream (SBU).
     *
     * @param isControllable selects the stream mode sent with the request.
     */
    public void startBroadbandSession(boolean isControllable) {
        // The SBB address is used as the device key.
        String deviceKey = BearerStatusMonitor.sbbAddress;

        // Initialize the controller
        BroadbandController broadbandController = new BroadbandController(this, deviceKey);

        // Acquire CID if no result has been received yet.
        if (!broadbandController.resultReceived) {
            new CidLookupTask(broadbandController, broadbandController.deviceKey).execute();
        }

        // Controllable sessions (mode "1") poll at once. Others (mode "0") go straight to
        // retryRequest, which waits for the CID result if none is known.
        if (isControllable) {
            broadbandController.streamMode = "1";
            broadbandController.sendCid(0);
        } else {
            broadbandController.streamMode = "0";
            broadbandController.retryRequest();
        }
    }

    /**
     * Update the network connected state.
     *
     * @param connected State to use.
     */
    public void setNetworkConnected(boolean connected) {
        networkConnected = connected;

        if (connected) {
            // Ensure service connections are bound.
            if (ampConnection == null) {
                bindAmpService(GogoApp.instance);
            }
            if (sipConnection == null) {
                bindSipService(GogoApp.instance);
            }
        } else {
            if (ampService != null) {
                // The wake lock is held for at most 1800000 ms, which is 30 minutes, while the AMP
                // service stops and shuts down.
                ampService.wakeLock.acquire(1800000L);
                ampService.stopSelf();
                if (ampService.amp != null) {
                    ampService.amp.shutdown();
                }
            }
        }
    }

    /**
     * Resolve the AMP device ID for the active bearer.
     *
     * @return Device ID, or "none" if the AMP service is not bound.
     */
    public String getAmpDeviceId() {
        if (ampService != null) {
            return ampService.getAircraftId(statusManager.bearer);
        }
        return "none";
    }

    /**
     * Updates the active network. Performs any operations required
     * for a network change.
     *
     * @param address Network identifier, or null when disconnected.
     */
    public void setPbxAddress(String address) {
        // The address is a network name compared with wifiSsid. Null means disconnected.
        setNetworkConnected(address != null);

        if (address != null) {
            // Only a move to a different network resets PBX state, clears AMP state and restarts
            // the SIP stack. The same name again changes nothing more.
            if (!address.equals(wifiSsid)) {
                resetPbxState();
                runCaFlightCheck();

                if (ampService != null) {
                    BearerStatusMonitor amp = ampService.amp;
                    if (amp != null) {
                        // AMP state is replaced before the service acquires its locks again and
                        // starts.
                        amp.state = new BearerStatusMonitor.ConnectionState();
                        amp.onBoardPbxMap.clear();
                        amp.primaryDeviceType = AMPInfo.DeviceType.UNKNOWN;
                    }
                    ampService.acquireLocksAndStart();
                }

                if (sipService != null) {
                    // Notify the SIP handler and start the SIP stack
                    Message msg = sipService.handler.obtainMessage();
                    msg.what = 1;
                    sipService.handler.sendMessage(msg);
                    sipService.startStack();
                }
            }
        } else if (wifiSsid != null) {
            if (ampService != null) {
                ampService.wakeLock.acquire(1800000L);
                ampService.stopSelf();
                if (ampService.amp != null) {
                    ampService.amp.shutdown();
                }
            }
            if (sipService != null) {
                releaseServices();
            }

            resetPbxState();
        }

        // Updated last so the checks above compare against the previous network.
        wifiSsid = address;
    }
}
