/*
 * Connects the app to a native AMP library and turns its events into calls on an AMPInfoListener.
 * initWithPrefix must run first: it starts the native side, registers this object for seven
 * callback types and starts a one-shot timeout. Native events come back through
 * AmpJNI.amp_callback_handler into ampCallbackHandler, which dispatches by type. Announce events
 * pick a primary device (subscribedDevice) and decide whether to scan that device's service list,
 * which in turn subscribes to services or requests their details through AmpJNI. subscribedDevice,
 * subscribedServices, lastPoll and the static initial_announce carry state from one announce to
 * the next.
 */
package com.solretra.amp.client;

import android.util.Log;

import app.bearer.BroadbandController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AMPInfoImpl implements AMPInfo {
    public static final String LOG_TAG = AMPInfoImpl.class.getSimpleName();
    /**
     * Passed to startAMP as the app id; ampAnnounce also uses it as a prefix to match device ids
     * that have no DeviceType mapping.
     */
    public static final String AMP_APP_ID = "ggtt";
    /**
     * In seconds: AnnounceTimer multiplies it by 1000. ATG re-polls use half of it (integer 30),
     * while UCS and SCS re-polls use all 60.
     */
    public static final int POLL_TIMER = 60;
    public static final boolean DEBUG_PACKETS = false;

    public AMPInfoListener ampListener;
    /**
     * The device treated as primary. Switching to UCS, SCS or Biz4G, or from ST4300 to ATG, clears
     * subscribedServices.
     */
    public DeviceType subscribedDevice = DeviceType.UNKNOWN;
    /**
     * Maps a service name (enum toString) to the subscriber id from ampSendSubscribe. A key's
     * presence stops a second subscribe to that service and switches to detail polling.
     */
    public final HashMap<String, String> subscribedServices = new HashMap<>(3);
    /**
     * Epoch seconds of the first callback after the timer started, -1 before that. It is static,
     * so all instances share it, and each initWithPrefix restamps it on its first callback.
     */
    public static long initial_announce = -1;

    public boolean hasST4200 = false; // track if we've seen an ST4200 yet

    public AnnounceTimer announceTimer;
    /**
     * Keeps disableBatteryOptimization to at most one call per instance.
     */
    public boolean sentBatteryRequest = false;

    public AMPInfoImpl(AMPInfoListener ampListener) {
        this.ampListener = ampListener;
        // Binds the native library that backs the AmpJNI native methods, so it must load before
        // any of them is called.
        System.loadLibrary("AMP");
    }

    @Override
    public void initWithPrefix(String devicePrefix, String[] sbuAddresses) {
        // Only the primary device is reset; subscribedServices keeps its entries until an announce
        // or ampShutdown clears them.
        subscribedDevice = DeviceType.UNKNOWN;
        // Throws StringIndexOutOfBoundsException if devicePrefix is shorter than six characters; only a
        // JSONException is caught below.
        String prefix = devicePrefix.substring(0, 6);

        // The string form of this array is what startAMP receives as its uris argument.
        JSONArray json = new JSONArray(Arrays.asList(sbuAddresses));
        JSONObject options = new JSONObject();
        try {
            options.put("SBUAddresses", json);
            AmpJNI.startAMP(prefix, AMP_APP_ID, json.toString());
            AmpJNI.startDevice();

            // Registrations are cleared before the seven below, so a repeated init starts from an
            // empty set.
            AmpJNI.ampUnregisterCallbacks();

            // These codes match the cases in ampCallbackHandler: 1 error, 2 announce, 32
            // subscribed, 4 service details, 64 hardware details, 8192 broadband and 4096, which
            // is ignored.
            AmpJNI.ampRegisterCallback(1, this);
            AmpJNI.ampRegisterCallback(2, this);
            AmpJNI.ampRegisterCallback(32, this);
            AmpJNI.ampRegisterCallback(4096, this);
            AmpJNI.ampRegisterCallback(8192, this);
            AmpJNI.ampRegisterCallback(4, this);
            AmpJNI.ampRegisterCallback(64, this);
            // Starts the 60 s (60000 ms) countdown that calls ampTimeout unless some callback
            // arrives first; the countdown of an earlier init is cancelled.
            if (announceTimer != null)
                announceTimer.cancel();
            announceTimer = new AnnounceTimer(this, POLL_TIMER);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error creating json SBU addresses, AMP not started");
        }
    }

    @Override
    public void ampShutdown() {
        // Callbacks are unregistered before stopAMP. The listener is told that no device is
        // present, but subscribedDevice keeps its value until the next initWithPrefix.
        AmpJNI.ampUnregisterCallbacks();
        subscribedServices.clear();

        if (announceTimer != null)
            announceTimer.cancel();

        ampListener.foundDevice(DeviceType.UNKNOWN, false);

        AmpJNI.stopAMP();
    }

    @Override
    public void ampCallbackHandler(int type, String msg) {
        // The first callback of any type stops the timeout and stamps initial_announce. Later
        // callbacks skip this because running is then false. announceTimer must already be set by
        // initWithPrefix.
        if (announceTimer.isRunning()) {
            announceTimer.cancel();
            initial_announce = System.currentTimeMillis() / 1000;
        }
        JSONObject data;
        try {
            // Unparsable text, or a required key missing in a handler, throws JSONException. It is
            // caught below, so that event is dropped.
            data = new JSONObject(msg);
            JSONObject serviceData;
            switch (type) {
                case 2: // announce
                    ampAnnounce(data);
                    break;
                case 32: // subscribed
                    ampSubscribed(data);
                    break;
                case 4: // service details
                    // getJSONObject throws if serviceData is absent, so only messages that carry
                    // it reach the listener, which gets the whole message.
                    serviceData = data.getJSONObject("serviceData");
                    if (serviceData != null) {
                        ampListener.serviceDetailsUpdate(data);
                    }
                    break;
                case 64: // hardware details
                    JSONObject hardwareData = data.getJSONObject("hardwareData");
                    if (hardwareData != null) {
                        hardwareDetailsAvailable(hardwareData);
                    }
                    break;
                case 1:
                    Log.w(LOG_TAG, "amp error callback" + type);
                    break;
                case 8192: // broadband available
                    ampBroadbandAvail(data);
                    break;
                case 4096:
                    break;
                default:
                    data.toString(2);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void hardwareDetailsAvailable(JSONObject hardwareData) {
        String shortName = hardwareData.optString("ShortName");
        if (shortName == null) return;
        for (String aircraft : BroadbandController.supportedAircraft) {
            if (shortName.equals(aircraft)) {
                break;
            }
        }
    }

    @Override
    public void ampTimeout() {
        // Runs on the timer's thread when no callback arrives within POLL_TIMER seconds.
        ampListener.setAmpTimedOut();
        this.ampShutdown();
    }

    /**
     * msg holds the announcing device under "dev". Example: if initial_announce is 1000 and an
     * announce comes at 1025, sinceInitialAnnounce is 25. That is above 21, so an unclaimed ST4300
     * can become primary, but not above 30, so no battery request is sent yet.
     */
    private void ampAnnounce(JSONObject msg) throws JSONException {
        JSONObject device = msg.getJSONObject("dev");
        long currentTime = System.currentTimeMillis() / 1000;
        final long sinceInitialAnnounce = currentTime - initial_announce;

        if (sinceInitialAnnounce > 30 && !sentBatteryRequest) {
            ampListener.disableBatteryOptimization();
            sentBatteryRequest = true;
        }

        boolean needToPollHardware = false;
        // hbi arrives as a string; a non-numeric value throws NumberFormatException, which the
        // JSONException handler does not catch.
        int hbi = Integer.valueOf(device.getString("hbi"));
        currentTime = System.currentTimeMillis() / 1000;
        DeviceType thisDevice = DeviceType.UNKNOWN;

        // The announcing device's id picks one rule set. Each rule may change subscribedDevice,
        // and each decides whether this device's services get scanned.
        switch (getDeviceTypeForDeviceId(device.getString("id"))) {
            case ATG: {
                thisDevice = DeviceType.ATG;
                // An ATG takes over only from UNKNOWN or ST4300, and only with a positive hbi.
                // Once it is primary, it re-polls when more than 30 s have passed since lastPoll.
                if ((subscribedDevice == DeviceType.UNKNOWN || subscribedDevice == DeviceType.ST4300) && hbi > 0) {
                    needToPollHardware = true;
                    // The ST4300's subscriptions give way to the ATG's own.
                    if (subscribedDevice == DeviceType.ST4300) {
                        resetSubscriptions();
                    }
                    subscribedDevice = DeviceType.ATG;
                } else if (subscribedDevice == DeviceType.ATG) {
                    if ((currentTime - lastPoll) > POLL_TIMER / 2) {
                        lastPoll = currentTime;
                        needToPollHardware = true;
                    }
                }
                break;
            }
            case UCS: {
                // Becoming UCS clears subscriptions and polls at once; while UCS stays primary, it
                // re-polls after more than 60 s.
                if (subscribedDevice != DeviceType.UCS) {
                    subscribedDevice = DeviceType.UCS;
                    resetSubscriptions();
                    needToPollHardware = true;
                } else {
                    if ((currentTime - lastPoll) > POLL_TIMER) {
                        lastPoll = currentTime;
                        needToPollHardware = true;
                    }
                }
                thisDevice = DeviceType.UCS;
                break;
            }
            case Biz4G: {
                thisDevice = DeviceType.Biz4G;
                if (subscribedDevice != DeviceType.Biz4G) {
                    subscribedDevice = DeviceType.Biz4G;
                    resetSubscriptions();
                    needToPollHardware = true;
                }

                // A Biz4G is scanned on every announce until a PBX subscription exists.
                if (!subscribedServices.containsKey("PBX")) {
                    needToPollHardware = true;
                }

                break;
            }
            case ST4300: {
                thisDevice = DeviceType.ST4300;
                // Only poll once the initial announce window has passed, or when an ATG is active with a heartbeat
                if ((subscribedDevice == DeviceType.UNKNOWN && (sinceInitialAnnounce > 21)) || (subscribedDevice == DeviceType.ATG && hbi > 0)) {
                    if (subscribedDevice == DeviceType.UNKNOWN) {
                        subscribedDevice = DeviceType.ST4300;
                    }
                    needToPollHardware = true;
                }
                break;
            }
            // thisDevice stays UNKNOWN, so an ST4200 triggers neither foundDevice nor a scan.
            case ST4200: {
                break;
            }
            case SCS: {
                thisDevice = DeviceType.SCS;
                if (subscribedDevice != DeviceType.SCS) {
                    subscribedDevice = DeviceType.SCS;
                    resetSubscriptions();
                    needToPollHardware = true;
                } else {
                    if ((currentTime - lastPoll) > POLL_TIMER) {
                        lastPoll = currentTime;
                        needToPollHardware = true;
                    }
                }

                // Same as UCS, plus a scan on every announce until a PBX subscription exists.
                if (!subscribedServices.containsKey("PBX")) {
                    needToPollHardware = true;
                }
                break;
            }
            default: { // Devices not handled above
                // Unmapped ids that start with AMP_APP_ID are scanned when hbi is positive and no
                // ATG is primary; subscribedDevice does not change.
                if (device.getString("id").startsWith(AMP_APP_ID)) {
                    if (subscribedDevice != DeviceType.ATG && hbi > 0) {
                        needToPollHardware = true;
                    }
                }
                break;
            }
        }

        if (thisDevice != DeviceType.UNKNOWN) {
            // Called on every announce from a recognised device, not only when the device changes.
            ampListener.foundDevice(thisDevice, true);
        }

        if (needToPollHardware) {
            checkServicesOnHardware(device);
        }
    }

    private void ampSubscribed(JSONObject msg) {
    }

    /**
     * msg is the "dev" object; each entry of svcs carries tp (service name), sts (status) and adr.
     */
    private void checkServicesOnHardware(JSONObject msg) throws JSONException {
        JSONArray json = msg.getJSONArray("svcs");

        if (subscribedDevice != DeviceType.UNKNOWN) {
            ampListener.setPrimaryAMP(subscribedDevice);
        }

        for (int i = 0; i < json.length(); i++) {
            String tp = json.getJSONObject(i).getString("tp");

            try {
                // A tp that is not a ServiceName constant throws IllegalArgumentException; it is
                // logged and only that entry is skipped.
                AMPInfo.ServiceName srv = AMPInfo.ServiceName.valueOf(tp);

                switch (srv) {
                    case PBX:
                        // A PBX is used only after more than 20 s since the first callback, and
                        // only when the announcing device's id is not "ATG". It is polled,
                        // subscribed unless the device is UCS5000 or a PBX subscription already
                        // exists, and its adr goes to the listener with the device type.
                        if ((System.currentTimeMillis() / 1000 - initial_announce) > 20 && !hasST4200 && !msg.getString
                                ("id").equals("ATG")) {

                            if (json.getJSONObject(i).getString("sts").equals("ONLINE")) {
                                pollService(msg, json.getJSONObject(i));
                                if (!msg.getString("id").equals("UCS5000")) {
                                    if (!subscribedServices.containsKey(srv.toString())) {
                                        subscribeToService(srv, msg, json.getJSONObject(i));
                                    }
                                }
                                String pbxAddress = json.getJSONObject(i).getString("adr");
                                DeviceType theDevice = getDeviceTypeForDeviceId(msg.getString("id"));
                                ampListener.setOnBoardPBX(pbxAddress, theDevice);
                                break;
                            }
                        }
                        break;
                    case GoGoMobile:
                    case SIGNAL_STRENGTH:
                    case DATA_BEARER: {
                        // The first ONLINE sighting subscribes, which also requests details; later
                        // ones only poll. A status other than ONLINE reports the service offline
                        // but keeps its subscription entry.
                        if (json.getJSONObject(i).getString("sts").equals("ONLINE")) {
                            if (!subscribedServices.containsKey(srv.toString())) {
                                subscribeToService(srv, msg, json.getJSONObject(i));
                            } else {
                                pollService(msg, json.getJSONObject(i));
                            }
                        } else {
                            ampListener.serviceOffline(srv);
                        }
                    }
                    break;
                    case SwiftBroadband:
                        // Forwarded whatever its status.
                        ampListener.swiftBroadbandUpdate(json.getJSONObject(i));
                        break;
                    default:
                        break;
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "IllegalArgumentExeception tp: " + tp);
            }
        }
    }

    @Override
    public void ampBroadbandSetUsing(boolean b) {
        if (b) {
            // The native call's return value is ignored.
            AmpJNI.ampBroadbandSetUsing(1);
        } else {
            AmpJNI.ampBroadbandSetUsing(0);
        }
    }

    /**
     * In epoch seconds and shared by ATG, UCS and SCS. Starting at 0 makes the first re-poll check
     * pass.
     */
    public long lastPoll = 0;

    private void pollService(JSONObject msg, JSONObject msg2) throws JSONException {
        // Sends the device address from "dev" together with one service entry as a JSON string.
        AmpJNI.ampSendRequestServiceDetails(msg.getString("adr"), msg2.toString());
    }

    private DeviceType getDeviceTypeForDeviceId(String deviceId) {
        DeviceType device = DeviceType.UNKNOWN;

        // Ids must match exactly, case included; any other id gives UNKNOWN.
        switch (deviceId) {
            case "UCS5000":
                device = DeviceType.UCS;
                break;
            case "UCS6000":
                device = DeviceType.SCS;
                break;
            case "ST4300":
                device = DeviceType.ST4300;
                break;
            case "ATG":
                device = DeviceType.ATG;
                break;
            case "GogoBiz4G":
                device = DeviceType.Biz4G;
                break;
            case "ST4200":
                device = DeviceType.ST4200;
                break;
        }

        return device;
    }

    private void subscribeToService(AMPInfo.ServiceName srv, JSONObject msg, JSONObject msg2) throws JSONException {
        String subscriberId = AmpJNI.ampSendSubscribe(msg.getString("adr"), msg2.toString());
        // The subscriber id is stored under the service name, and details are requested at once,
        // so a new subscription fetches details without waiting for the next scan.
        subscribedServices.put(srv.toString(), subscriberId);
        AmpJNI.ampSendRequestServiceDetails(msg.getString("adr"), msg2.toString());
    }

    private void resetSubscriptions() {
        subscribedServices.clear();
        // An empty address with UNKNOWN clears the listener's PBX along with the subscriptions.
        ampListener.setOnBoardPBX("", DeviceType.UNKNOWN);
    }

    private void ampBroadbandAvail(JSONObject msg) {
        ampListener.swiftBroadbandUpdate(msg);
    }

    /**
     * A one-shot countdown on its own java.util.Timer thread. It calls ampTimeout unless cancelled
     * first.
     */
    public static class AnnounceTimer {
        public final Timer timer;
        public final AMPInfoImpl parent;
        public boolean running;

        public AnnounceTimer(AMPInfoImpl p, int duration) {
            this.parent = p;
            this.timer = new Timer();
            // For example, a duration of 60 schedules the task 60000 ms ahead.
            this.timer.schedule(new ShutdownTask(), duration * 1000);
            running = true;
        }

        public class ShutdownTask extends TimerTask {
            @Override
            public void run() {
                // Inside the task, cancel() resolves to TimerTask.cancel. The Timer itself is
                // stopped, and running cleared, when ampTimeout reaches ampShutdown.
                cancel();
                parent.ampTimeout();
            }
        }

        public void cancel() {
            // A cancelled Timer cannot schedule again, so initWithPrefix builds a new
            // AnnounceTimer each time.
            this.timer.cancel();
            running = false;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
