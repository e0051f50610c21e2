/*
 * Receives AMP callbacks about on-board devices, service details, signal strength and the
 * satellite voice link, and folds them into one shared ConnectionState. It publishes the result as
 * broadcast intents and through the status manager. Service-detail messages are dispatched by
 * service type to the parse methods, which set the bearer, signal and network fields.
 * updateBearerState then picks a network type when none is known, and broadcastBearerChange sends
 * a bearer intent only when the network text has changed. PBX availability is tracked per device
 * type in onBoardPbxMap, and the constructor must finish first, since it creates the state and the
 * static ACID map the handlers read.
 */
package app.bearer;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.solretra.amp.client.AMPInfo;
import com.solretra.amp.client.AMPInfoImpl;
import com.solretra.amp.client.AMPInfoListener;
import com.solretra.gogosiplibrary.managers.StatusManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.NetworkUtils;
import app.core.AmpInfoImpl;
import app.core.BearerConstants;
import app.core.GogoApp;
import app.network.task.CidLookupTask;
import app.sip.util.PrefsEditor;
import app.sip.util.TimerScheduler;

/**
 * Handles all incoming AMP state change messages and publishes the
 * resulting bearer, voice and PBX state.
 */
public class BearerStatusMonitor implements AMPInfoListener, CidLookupTask.CidCallback {
    /**
     * Current state of the aircraft connection.
     *
     * <pre>
     * ASA: above service altitude
     * BSA: below service altitude
     * </pre>
     */
    public enum BearerState {ASA, BSA, BadSignal, NoConnection, Unavailable, NoService, OFFLINE, Unknown}
    /** Voice capability of the SBB connection. */
    public enum VoiceState {VoiceAvailable, TextOnly, InUse, Using, NoData, NotFound}


    /** Connection state collected from the AMP messages. */
    public static class ConnectionState {
        /** Is there an aircraft connection. */
        public BearerState bearer = BearerState.Unknown;
        /** Is a voice capable connection available. */
        public VoiceState  voice = VoiceState.NotFound;
        /** Network carrying data, derived from bearer and voice combined. */
        public BearerConstants.BearerType networkType = BearerConstants.BearerType.UNKNOWN;
        /** Last reported ATG signal strength. */
        public int atgSignal = -50;
        /** Last reported SBB signal strength. */
        public int sbbSignal;
        /**
         * Map service (device) types to existence (boolean).
         * Use containsKey() instead of get() to check for a device.
         */
        public HashMap<AMPInfo.DeviceType, Boolean> deviceStatuses = new HashMap<>(0);
        /**
         * Set by setAmpTimedOut; nothing in this class clears it except replacing the whole state
         * in shutdown.
         */
        public boolean                              ampTimedOut    = false;
    }
    /**
     * True while timer 5 (600000 ms, ten minutes) has been scheduled by the voice status handling;
     * the Available and FALSE statuses cancel that timer and clear this flag.
     */
    public boolean timerActive      = false;
    /**
     * Whether the last caller-id lookup reported at least one entry; it chooses between
     * VoiceAvailable and TextOnly and is forced false by the FALSE and Unavailable voice statuses.
     */
    public boolean voiceEnabled     = false;
    /**
     * Text of the last network type broadcast by broadcastBearerChange; comparing against it
     * suppresses repeated intents for the same network.
     */
    public String  bearerStatusText = "Unknown";

    /**
     * Used to start the battery settings activity and to send the bearer and PBX intents.
     */
    public final Context      context;
    /**
     * Replaced by a fresh instance in shutdown, while the status manager keeps its previous
     * reference until the next publish assigns this field to it again.
     */
    public       ConnectionState                       state;
    /** DeviceType maps to the on-board PBX identifier. */
    public       HashMap<AMPInfo.DeviceType, String> onBoardPbxMap    = new HashMap<>(0);
    /**
     * Set by setPrimaryAMP; parseDataBearer maps the data bearer type onto the network only while
     * this is Biz4G or SCS.
     */
    public       AMPInfo.DeviceType primaryDeviceType = AMPInfo.DeviceType.UNKNOWN;
    /**
     * Chosen in the constructor: the local implementation when spoofing is enabled or
     * NetworkUtils.isAvailable() returns true, otherwise the library client.
     */
    public       AMPInfo            ampInfo;
    public       PrefsEditor        preferences;
    /** SBB device address. */
    public static String sbbAddress = "192.168.0.1";
    /** ACID per network. */
    public static HashMap<BearerConstants.BearerType, String> acidByNetwork;
    /**
     * Resolved lazily in parseSignalStrength from the shared manager and cached here.
     */
    public BearerMonitor signalAggregator;


    /**
     * The device prefix comes from the "gdid" preference; when that is missing or empty it falls
     * back to "bvtUuid", and then to a fixed default.
     */
    public BearerStatusMonitor(Context context) {
        this.context = context;
        preferences = new PrefsEditor(context);
        String devicePrefix = preferences.preferences.getString("gdid", "");
        if (devicePrefix.isEmpty()) {
            devicePrefix = preferences.preferences.getString("bvtUuid", "ggttnoId");
        }

        String[] ampAddresses = {"192.168.0.1", "172.30.1.1", "192.168.1.200"};
        String   env          = preferences.preferences.getString("networkEnvironment", "Production");
        if (!env.equals("Production")) {
            ampAddresses[0] = "192.168.1.15";
        }

        if (ampInfo != null) {
            ampInfo.ampShutdown();
        }
        // Only the library client receives initWithPrefix with the prefix and addresses; the local
        // AmpInfoImpl gets just this listener.
        if (preferences.preferences.getBoolean("ampSpoofing", false) || NetworkUtils.isAvailable()) {
            ampInfo = new AmpInfoImpl(this);
        } else {
            ampInfo = new AMPInfoImpl(this);
            ampInfo.initWithPrefix(devicePrefix, ampAddresses);
        }

        // The map is static, so every new monitor resets both ACIDs to "none"; that sentinel lets
        // serviceDetailsUpdate record the ATG ACID only once.
        acidByNetwork = new HashMap<>(BearerConstants.BearerType.values().length);

        acidByNetwork.put(BearerConstants.BearerType.ATG, "none");
        acidByNetwork.put(BearerConstants.BearerType.SBB, "none");

        state = new ConnectionState();
    }

    /**
     * On API 23 and above this opens the system request to exempt this package from battery
     * optimisation, using a URI such as "package:app.example". NEW_TASK is needed because the
     * context may not be an activity, and a missing settings screen is only logged.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void disableBatteryOptimization() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String     packageName = context.getPackageName();
            StringBuilder sb          = new StringBuilder("package:");
            sb.append(packageName);

            try {
                Uri                    uri       = Uri.parse(sb.toString());
                Intent                 intent    = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No Activity to handle battery optimizations");
            }
        }
    }

    @Override
    public void foundDevice(AMPInfo.DeviceType deviceType, Boolean deviceExists) {
        // An UNKNOWN device reported as absent clears all known devices. Otherwise only the first
        // report of each non-UNKNOWN type is stored, so a later report with a different value is
        // ignored. Ignored reports return here, so state is published only after a clear or a new
        // entry.
        if (deviceType.equals(AMPInfo.DeviceType.UNKNOWN) && !deviceExists) {
            state.deviceStatuses.clear();
        } else if (!state.deviceStatuses.containsKey(deviceType)
                && deviceType != AMPInfo.DeviceType.UNKNOWN) {
            state.deviceStatuses.put(deviceType, deviceExists);
        } else {
            return;
        }
        // Hands the shared state object to the status manager and refreshes it before the device
        // status intent is broadcast.
        StatusManager statusManager = SipManager.instance.statusManager;
        statusManager.signalStatus = state;
        statusManager.refreshServiceState();

        Intent intent = new Intent();
        intent.setAction("com.solretra.texttalk.deviceStatusChange");
        GogoApp.instance.sendBroadcast(intent);
    }

    @Override
    public void serviceDetailsUpdate(JSONObject input) {
        // Both serviceData and serviceInformation are required; if either is missing, control goes
        // to the JSONException handler and nothing is published. Every other path, including
        // unknown service types, ends by publishing the state and sending the device status
        // intent.
        try {
            JSONObject serviceData        = input.getJSONObject("serviceData");
            JSONObject serviceInformation = input.getJSONObject("serviceInformation");
            String tp = serviceInformation.getString("tp");
            boolean knownService = true;
            switch (tp) {
                case "GoGoMobile":
                    parseBearerStatus(serviceData);
                    // The ATG ACID is taken only while the stored value is still "none". A missing
                    // ACID throws after the bearer was already parsed, which skips the publish
                    // below.
                    if (acidByNetwork.get(BearerConstants.BearerType.ATG).equals("none")) {
                        final String atgAcid = serviceData.getString("ACID");
                        acidByNetwork.put(BearerConstants.BearerType.ATG, atgAcid);
                    }
                    break;
                case "SIGNAL_STRENGTH":
                    parseSignalStrength(serviceData);
                    break;
                case "DATA_BEARER":
                    parseDataBearer(serviceData);
                    break;
                case "PBX":
                    // optString yields an empty string for a missing key, so only a non-empty
                    // extension list overwrites the saved preference.
                    String pbx = serviceData.optString("ExtensionList");
                    if (pbx != null && !pbx.isEmpty()) {
                        preferences.editor.putString("PBXAvailableExtensions", pbx);
                        preferences.editor.commit();
                    }
                    break;
                // Satellite messages reuse the signal parser and then offer the current satellite
                // address as PBX, subject to the conditions in sendAddressIfIdle.
                case "SwiftBroadband":
                    parseSignalStrength(serviceData);
                    if (!sbbAddress.isEmpty()) {
                        sendAddressIfIdle(sbbAddress);
                    }
                    break;
                default:
                    knownService = false;
                    break;
            }

            serviceInformation.getString("tp");
            if (knownService) {
                serviceData.toString(2);
            }

            /* Publish the state after every update */
            StatusManager statusManager = SipManager.instance.statusManager;
            statusManager.signalStatus = state;
            statusManager.refreshServiceState();

            Intent intent = new Intent();
            intent.setAction("com.solretra.texttalk.deviceStatusChange");
            GogoApp.instance.sendBroadcast(intent);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void serviceOffline(AMPInfo.ServiceName serviceName) {
        // Only the mobile service sets OFFLINE, and nothing is published here, so listeners see
        // the change at the next publish.
        if (serviceName.equals(AMPInfo.ServiceName.GoGoMobile)) {
            state.bearer = BearerState.OFFLINE;
        }
    }

    @Override
    public void setAmpTimedOut() {
        // state is assigned only after the AMP client is created in the constructor, so this
        // tolerates a call made before then.
        if (state != null) {
            state.ampTimedOut = true;
        }
    }

    /*
     * Records or clears the on-board PBX of a device type and
     * broadcasts the change.
     */
    @Override
    public void setOnBoardPBX(String pbxId, AMPInfo.DeviceType deviceType) {
        // A non-empty id records and broadcasts the PBX for that device type. An empty one
        // removes it, and a broadcast with UNKNOWN and "" goes out only after the last entry is
        // gone.
        if (!pbxId.isEmpty()) {
            onBoardPbxMap.put(deviceType, pbxId);
            sendPbxBroadcast(deviceType, pbxId);
        } else {
            // Clear old id
            onBoardPbxMap.remove(deviceType);
            // While another type, e.g. ATG, is still mapped, removing SBB sends nothing, and
            // listeners keep the last announced PBX until every type is cleared.
            if (onBoardPbxMap.isEmpty())
                sendPbxBroadcast(AMPInfo.DeviceType.UNKNOWN, "");
        }
    }

    @Override
    public void setPrimaryAMP(AMPInfo.DeviceType type) {
        primaryDeviceType = type;
    }

    @Override
    public void swiftBroadbandUpdate(JSONObject sbbStatusJson) {
        // Any acid other than "sbuUnavailable" registers the satellite device as present. A
        // missing acid reads as an empty string, which still counts as present but stores no ACID
        // and no address.
        try {
            final String acid = sbbStatusJson.optString("acid");
            foundDevice(AMPInfo.DeviceType.SBB, !acid.equals("sbuUnavailable"));
            if (!acid.isEmpty() && !acid.equals("sbuUnavailable")) {
                acidByNetwork.put(BearerConstants.BearerType.SBB, acid);
                // With a usable acid, "adr" is required; if it is absent the update throws and the
                // voice state below is not updated.
                sbbAddress = sbbStatusJson.getString("adr");
            }
            JSONObject details       = sbbStatusJson.optJSONObject("details");
            // The voice status comes from bearer_status, falling back to details.BearerStatus only
            // when that is empty and details exist.
            String     voiceStatus   = sbbStatusJson.optString("bearer_status", "");
            if(voiceStatus.isEmpty() && details != null) {
                voiceStatus = details.getString("BearerStatus");
            }
            // Unlisted or empty statuses and "Unavailable" leave NotFound, which below removes the
            // SBB PBX.
            VoiceState newVoiceState = VoiceState.NotFound;

            switch (voiceStatus) {
                case "ONLINE":
                    if(voiceEnabled) {
                        newVoiceState = VoiceState.VoiceAvailable;
                    } else {
                        newVoiceState = VoiceState.TextOnly;
                    }
                    break;
                case "Available":
                    // Available stops the in-use timer. Without voice it also starts a caller-id
                    // lookup, whose result arrives in onCidResult and may raise TextOnly to
                    // VoiceAvailable.
                    TimerScheduler.getInstance().cancel(5);
                    timerActive = false;
                    if(voiceEnabled) {
                        newVoiceState = VoiceState.VoiceAvailable;
                    } else {
                        newVoiceState = VoiceState.TextOnly;
                        new CidLookupTask(this, sbbAddress).execute();
                    }
                    break;
                case "FALSE":
                    TimerScheduler.getInstance().cancel(5);
                    timerActive = false;
                    newVoiceState = VoiceState.NoData;
                    voiceEnabled = false;
                    break;
                case "InUse":
                    // InUse schedules the ten-minute timer only when it is not already active,
                    // while Using reschedules it on every message.
                    if(!timerActive) {
                        TimerScheduler.getInstance().schedule(5, 600000);
                        timerActive = true;
                    }
                    newVoiceState = VoiceState.InUse;
                    break;
                case "Using":
                    TimerScheduler.getInstance().schedule(5, 600000);
                    timerActive = true;
                    newVoiceState = VoiceState.Using;
                    break;
                case "Unavailable":
                    voiceEnabled = false;
                    break;
            }

            // A usable voice state offers "adr" as PBX through sendAddressIfIdle, and "adr" is
            // required here even when the acid branch skipped it. NoData or NotFound remove the
            // SBB PBX, which broadcasts UNKNOWN if no other PBX remains.
            if (newVoiceState != VoiceState.NoData && newVoiceState != VoiceState.NotFound) {
                sendAddressIfIdle(sbbStatusJson.getString("adr"));
            } else {
                setOnBoardPBX("", AMPInfo.DeviceType.SBB);
            }

            // Drops an SBB network whose voice link is gone so updateBearerState can choose again;
            // voice is stored before that call because updateBearerState reads it.
            if (state.networkType == BearerConstants.BearerType.SBB
                    && (newVoiceState == VoiceState.NotFound
                    || newVoiceState == VoiceState.NoData)) {
                state.networkType = BearerConstants.BearerType.UNKNOWN;
            }
            state.voice = newVoiceState;
            updateBearerState();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void updateSbbIpAddress(String sbbIpAddress) {
        sbbAddress = sbbIpAddress;
    }

    /** Maps the GoGoMobile bearer status and flight state to a BearerState. */
    public final void parseBearerStatus(JSONObject jsonObject) {
        try {
            // Both keys are required. For example, "OK" with FlightState "ABOVE_SERVICE_ALTITUDE"
            // gives ASA and with any other flight state gives BSA. "NONE" gives BSA, NoConnection
            // or Unavailable depending on the flight state.
            final String     backendStatus = jsonObject.getString("BearerStatus");
            final String     flightState   = jsonObject.getString("FlightState");
            BearerState newBearerState;

            switch (backendStatus) {
                case "OK":
                    newBearerState = flightState.equals("ABOVE_SERVICE_ALTITUDE")
                            ? BearerState.ASA
                            : BearerState.BSA;
                    break;
                case "ST4200 and ST4300 Not Available":
                case "ST4200 Not Available":
                case "No Signal/Call Established":
                case "No Signal":
                    newBearerState = BearerState.NoConnection;
                    break;
                case "BAD Signal Quality":
                    newBearerState = BearerState.BadSignal;
                    break;
                case "BELOW_SERVICE_ALTITUDE":
                case "Below Service Altitude":
                case "Waiting for connection":
                    newBearerState = BearerState.BSA;
                    break;
                case "NONE":
                    if (flightState.equals("BELOW_SERVICE_ALTITUDE"))
                        newBearerState = BearerState.BSA;
                    else if (flightState.equals("ABOVE_SERVICE_ALTITUDE"))
                        newBearerState = BearerState.NoConnection;
                    else {
                        newBearerState = BearerState.Unavailable;
                    }
                    break;
                case "UNKNOWN":
                default:
                    newBearerState = BearerState.Unavailable;
                    break;
            }

            state.bearer = newBearerState;

            /* Clear the ATG network when the ATG bearer is no longer usable. */
            boolean aircraftIsDisconnected =
                    state.bearer != BearerState.ASA && state.bearer != BearerState.BadSignal;
            // E.g. going from ASA to BSA while networkType is ATG resets it to UNKNOWN, after
            // which updateBearerState picks SBB if the voice link is usable.
            if (aircraftIsDisconnected &&
                    state.networkType == BearerConstants.BearerType.ATG) {
                state.networkType = BearerConstants.BearerType.UNKNOWN;
            }

            updateBearerState();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Stores the signal strength of the respective network and publishes its bars. */
    public final void parseSignalStrength(JSONObject jsonObject) {
        try {
            // A non-numeric value throws NumberFormatException, caught with JSONException below.
            int    signalStrength = Integer.valueOf(jsonObject.getString("SignalStrength"));
            // Type is matched by substring, so a type containing neither "SBB" nor "ATG" is
            // handled as ATG for bars but updates neither signal field.
            String signalNetwork  = jsonObject.getString("Type");
            BearerConstants.BearerType network = BearerConstants.BearerType.ATG;
            if (signalNetwork.contains("SBB")) {
                network = BearerConstants.BearerType.SBB;
                state.sbbSignal = signalStrength;
                if(!voiceEnabled) { // Start CID lookup task
                    new CidLookupTask(this, sbbAddress).execute();
                }
            } else if (signalNetwork.contains("ATG")) {
                network = BearerConstants.BearerType.ATG;
                state.atgSignal = signalStrength;
            }

            // Reuses the manager's BearerMonitor, creating and storing one there if it has none,
            // and caches it in signalAggregator.
            if (signalAggregator == null) {
                SipManager manager = SipManager.instance;
                if (manager.bearerMonitor == null) {
                    manager.bearerMonitor = new BearerMonitor();
                }
                signalAggregator = manager.bearerMonitor;
            }
            BearerMonitor monitor = signalAggregator;
            // Bars in the range 0-4
            int bars = Math.round(signalStrength / 5);
            if (bars > 4) {
                bars = 4;
            }
            // Read from the status manager, so only the active network's bars are broadcast,
            // labelled with the enum name.
            BearerConstants.BearerType activeBearer = SipManager.instance.statusManager.bearer;
            // Bars are stored for every network, but published only for the active bearer.
            if (network != BearerConstants.BearerType.ATG) {
                if (network == BearerConstants.BearerType.SBB && BearerMonitor.sbbBars != bars) {
                    BearerMonitor.sbbBars = bars;
                }
            } else if (BearerMonitor.atgBars != bars) {
                BearerMonitor.atgBars = bars;
            }
            if (network == activeBearer) {
                monitor.broadcastSignalStrength(network.toString(), bars);
            }
        } catch (JSONException | NumberFormatException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /** Maps the data bearer type to the current network type. */
    public final void parseDataBearer(JSONObject jsonObject) {
        try {
            // Type is required; a missing one skips straight to the broadcast below.
            String network = jsonObject.getString("Type");

            AMPInfo.DeviceType current = primaryDeviceType;

            Boolean primarySpecial =
                    current == AMPInfo.DeviceType.Biz4G ||
                            current == AMPInfo.DeviceType.SCS;

            // With a Biz4G or SCS primary device, the upper and lower case spellings listed map to
            // a network; "" and "NONE" give NONE and anything else gives UNKNOWN.
            if (primarySpecial) {
                BearerConstants.BearerType mappedNetwork;

                switch (network) {
                    case "ATG":
                    case "atg":
                    case "GOGOBIZ_DATA":
                        mappedNetwork = BearerConstants.BearerType.ATG;
                        break;
                    case "TM":
                    case "tm":
                        mappedNetwork = BearerConstants.BearerType.TM;
                        break;
                    case "SBB":
                    case "sbb":
                        mappedNetwork = BearerConstants.BearerType.SBB;
                        break;
                    case "NONE":
                    case "":
                        mappedNetwork = BearerConstants.BearerType.NONE;
                        break;
                    default:
                        mappedNetwork = BearerConstants.BearerType.UNKNOWN;
                        break;
                }

                state.networkType = mappedNetwork;
            }

            // The business data type then overrides any mapping above. Status "OK" or "BAD Signal
            // Quality" selects ATG; otherwise SBB is chosen when the voice link is usable and NONE
            // when it is not. A missing Status throws and leaves the earlier mapping.
            if (network.equals("GOGOBIZ_DATA")) {
                final String bearerStatus = jsonObject.getString("Status");
                if(bearerStatus.equals("OK") || bearerStatus.equals("BAD Signal Quality")) {
                    state.networkType = BearerConstants.BearerType.ATG;
                } else {
                    if(state.voice == VoiceState.NotFound || state.voice == VoiceState.NoData) {
                        state.networkType = BearerConstants.BearerType.NONE;
                    } else {
                        state.networkType = BearerConstants.BearerType.SBB;
                    }
                }
            }

        } catch (IllegalArgumentException | JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        // Runs after a parse error as well, so the current network type is still compared and
        // possibly broadcast.
        broadcastBearerChange();
    }

    public final void broadcastBearerChange() {
        // E.g. ATG reported twice sends one intent. Unlike the device status intent, this one goes
        // out through the stored context.
        if (!bearerStatusText.equals(state.networkType.toString())) {

            bearerStatusText = state.networkType.toString();
            Intent intent = new Intent();
            intent.setAction("com.solretra.texttalk.bearerChange");
            intent.putExtra("bearerStatus", bearerStatusText);

            context.sendBroadcast(intent);
        }
    }

    /** Called with the result of the caller-id lookup. */
    @Override
    public void onCidResult(int count) {
        // Acts only when the count changes voice availability. A positive count upgrades TextOnly
        // to VoiceAvailable, and zero or less downgrades VoiceAvailable to TextOnly. Other voice
        // states keep their value, although voiceEnabled still changes.
        if (voiceEnabled != count > 0) {
            voiceEnabled = count > 0;
            if (voiceEnabled && state.voice == VoiceState.TextOnly) {
                state.voice = VoiceState.VoiceAvailable;
                updateBearerState();
                return;
            }
            if (!voiceEnabled && state.voice == VoiceState.VoiceAvailable) {
                state.voice = VoiceState.TextOnly;
                updateBearerState();
            }
        }
    }

    /* Given the sbbAddress, only populate the address if there isn't
     * something already in the PBX map, no ATG device is known and
     * more than 40 seconds have passed since the initial AMP announce.
     */
    public final void sendAddressIfIdle(String sbbAddress) {
        // Both sides are in seconds.
        boolean announceWindowPassed = System.currentTimeMillis() / 1000
                - AMPInfoImpl.initial_announce > 40;
        // E.g. with initial_announce at 1000 s and the clock at 1045 s, the window has passed (45
        // > 40); at exactly 1040 s it has not.
        boolean noKnownPbx        = onBoardPbxMap.isEmpty();
        // No ATG device has been reported through foundDevice.
        boolean noAtgDevice       = !state.deviceStatuses.containsKey(AMPInfo.DeviceType.ATG);
        // Passing all three checks records the address as the SBB PBX and broadcasts it through
        // setOnBoardPBX.
        if (announceWindowPassed && noKnownPbx && noAtgDevice) {
            setOnBoardPBX(sbbAddress, AMPInfo.DeviceType.SBB);
        }
    }

    public final void updateBearerState() {
        // A network is chosen only when none is known; a known network is never changed here. ASA
        // with a positive signal or the untouched -50 picks ATG, and BadSignal picks ATG. Any
        // other bearer picks SBB if voice is usable, so ASA with atgSignal 0 can become SBB.
        // Otherwise the type stays as it was.
        if (state.networkType == BearerConstants.BearerType.NONE ||
                state.networkType == BearerConstants.BearerType.UNKNOWN) {
            if (state.bearer.equals(BearerState.ASA)
                    && (state.atgSignal > 0 || state.atgSignal == -50)) {
                // -50 is the initial value before any signal reading
                state.networkType = BearerConstants.BearerType.ATG;
            } else if (!state.bearer.equals(BearerState.BadSignal)) {
                if (state.voice != VoiceState.NotFound
                        && state.voice != VoiceState.NoData) {
                    state.networkType = BearerConstants.BearerType.SBB;
                }
            } else {
                state.networkType = BearerConstants.BearerType.ATG;
            }
        }
        // Runs on every path, so callers rely on this method to broadcast any network change.
        broadcastBearerChange();
    }

    /** Broadcast PBX changes. */
    public final void sendPbxBroadcast(AMPInfo.DeviceType deviceType, String pbxId) {
        // The PBX id, empty when none remains, and the device type name travel as extras of one
        // intent.
        Intent intent = new Intent();
        intent.setAction("com.solretra.texttalk.pbxStateChange");
        intent.putExtra("PBXIsAvailable", pbxId);
        intent.putExtra("deviceID", deviceType.toString());
        context.sendBroadcast(intent);
    }

    /* Shuts down AMP and resets the collected state. */
    public void shutdown() {
        // Does nothing when no AMP client exists. Otherwise it stops AMP and resets the state, PBX
        // map and primary type without broadcasting; the static ACID map and satellite address are
        // kept.
        if (ampInfo != null) {
            ampInfo.ampShutdown();
            state = new ConnectionState();
            onBoardPbxMap.clear();
            primaryDeviceType = AMPInfo.DeviceType.UNKNOWN;
        }
    }

    /**
     * Static, so the tag is available to the error logs above before any instance exists.
     */
    private static final String TAG = BearerStatusMonitor.class.getSimpleName();
}
