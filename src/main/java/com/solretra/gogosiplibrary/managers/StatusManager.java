/*
 * StatusManager turns the bearer type, the signal snapshot in signalStatus, and the SIP and
 * registration flags into one ServiceType. It also weighs the calling-only and PBX flags. Every
 * entry point funnels into refreshServiceState: updateConnection, setCallingOnly, setPbxRequested,
 * reset and the call-ended receiver. When the computed state changes, it broadcasts
 * serviceStateChange and altitudeStatusChange, updates dialog flags in the default
 * SharedPreferences, and may bind, re-register or restart the SIP service through the host
 * SipManager. It then either offers the GGTT dialog once or arms or cancels the alert timer. The
 * public fields are shared with other code, which must set values such as active, pbxEnabled and
 * signalStatus before calling refreshServiceState.
 */
package com.solretra.gogosiplibrary.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;

import app.core.BearerConstants.BearerType;
import app.core.GogoApp;
import app.bearer.SipManager;
import app.bearer.BearerStatusMonitor.BearerState;
import app.bearer.BearerStatusMonitor.ConnectionState;
import app.bearer.BearerStatusMonitor.VoiceState;
import app.bearer.PbxController.PbxListener;
import app.bearer.SipManager;
import app.sip.util.TimerScheduler;
import app.util.StringUtils;

import com.solretra.amp.client.AMPInfo;
import com.solretra.gogosiplibrary.service.SipService;

/**
 * Makes decision about the availability of calling services based upon the state of the
 * communication systems.
 *
 * It does this based upon 3 primary events:
 * 1) When the active bearer changes (including from an out of service state)
 * 2) When the voice line availability changes
 * 3) When the SIP connection comes and goes
 *
 * In addition, it broadcast state transitions that can be viewed with a BroadcastReceiver.
 */

public class StatusManager implements PbxListener {

    /**
     * isServiceUnavailable treats NO_SERVICE, TEMP_UNAVAILABLE, TEXT_ONLY and SEARCHING as
     * unavailable, so only PBX_UNAVAILABLE, CALLING_ONLY and VOICE_AND_TEXT count as usable
     * service.
     */
    public enum ServiceType {
        NO_SERVICE,
        PBX_UNAVAILABLE,
        SEARCHING,
        TEMP_UNAVAILABLE,
        TEXT_ONLY,
        CALLING_ONLY,
        VOICE_AND_TEXT
    }

    /**
     * This is the snapshot every decision reads: bearer state, voice state, network type, AMP
     * timeout and device statuses; reset replaces it with a fresh ConnectionState.
     */
    public ConnectionState signalStatus = new ConnectionState();
    /**
     * Nothing in this class sets this, yet while it is false refreshServiceState always computes
     * NO_SERVICE, so outside code must raise it.
     */
    public boolean active = false;
    /**
     * Mirrors the SIP flag passed to updateConnection; setCallingOnly and reset clear it, and so
     * does a bearer change outside calling-only mode.
     */
    public boolean connected = false;
    public boolean cellActive = false;
    public boolean pbxEnabled = false;
    public boolean callingOnly = false;
    public boolean pbxRequested = false;
    /**
     * One-shot guard for both the GGTT prompt and the alert timer; it is cleared by setCallingOnly
     * and when a pending alert is cancelled.
     */
    public boolean dialogShown = false;
    /**
     * Chooses between an immediate and a 15 second alert in startTimer, and on SBB also gates the
     * calling-only GGTT prompt.
     */
    public boolean sbbDelayAllowed = true;
    /**
     * Non-null only while alert task 4 is scheduled; refreshServiceState nulls it again when it
     * cancels that task.
     */
    public TimerScheduler scheduler;
    public ServiceType serviceType;
    /**
     * Starts as UNKNOWN, so the first refresh that sees any other network type runs the
     * bearer-change handling once.
     */
    public BearerType bearer = BearerType.UNKNOWN;
    public SipManager sipHost;
    /**
     * A call-ended broadcast re-evaluates the service state, because voice and SIP conditions can
     * differ after the call.
     */
    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshServiceState();
        }
    };

    public StatusManager(SipManager host) {
        sipHost = host;
        // sipHost must be assigned before this call because reset runs refreshServiceState, which
        // may use the host to bind or restart SIP; the receiver is registered only after this
        // first evaluation.
        reset();
        IntentFilter filter = new IntentFilter("com.solretra.texttalk.callEnded");
        GogoApp.instance.registerReceiver(statusReceiver, filter);
    }

    /**
     * sipActive feeds connected and regActive feeds cellActive; refreshServiceState runs only if
     * one of them actually changed, so repeating the same values does nothing.
     */
    public void updateConnection(boolean sipActive, boolean regActive) {
        boolean statusChanged = false;

        // Check the simple case first
        if (cellActive != regActive) {
            cellActive = regActive;

            // Make a decision as to whether we want to delay SBB or not
            if (bearer == BearerType.SBB && signalStatus.voice == VoiceState.VoiceAvailable && !callingOnly && regActive) {
                sbbDelayAllowed = false;
            }
            statusChanged = true;
        }

        // Update the SIP status following the same rules
        if (connected != sipActive) {
            connected = sipActive;
            // On SBB with voice available, the delay simply follows the SIP flag: losing SIP sets
            // it false and regaining SIP sets it true.
            if (!callingOnly && bearer == BearerType.SBB && signalStatus.voice == VoiceState.VoiceAvailable)
                sbbDelayAllowed = sipActive;
            statusChanged = true;
        }

        if (statusChanged) {
            refreshServiceState();
        }
    }

    /**
     * SIP is disconnected before the mode flips, and connected is cleared to match. dialogShown is
     * reset only after the refresh, so a prompt flagged during that refresh can be raised again on
     * the next one.
     */
    public void setCallingOnly(boolean value) {
        if (callingOnly != value) {
            sipHost.disconnectSip();
            connected = false;
            callingOnly = value;
            refreshServiceState();
            dialogShown = false;
        }
    }

    /**
     * Returns true if the bearer state is ASA or BadSignal, or the voice state is VoiceAvailable,
     * TextOnly, Using or InUse, or callingOnly is set. For example, NoService with NoData voice
     * outside calling-only mode gives false.
     */
    public Boolean isCallingAllowed() {
        return (signalStatus.bearer.equals(BearerState.ASA) ||
                        signalStatus.bearer.equals(BearerState.BadSignal) ||
                        signalStatus.voice.equals(VoiceState.VoiceAvailable) ||
                        signalStatus.voice.equals(VoiceState.TextOnly) ||
                        signalStatus.voice.equals(VoiceState.Using) ||
                        signalStatus.voice.equals(VoiceState.InUse) ||
                        callingOnly
        );
    }

    /**
     * serviceType is forced to SEARCHING first, so the following refresh broadcasts a state change
     * only if the computed state differs from SEARCHING.
     */
    public void reset() {
        connected = false;
        cellActive = false;
        serviceType = ServiceType.SEARCHING;
        signalStatus = new ConnectionState();
        broadcastAltitudeStatus();
        refreshServiceState();
    }

    public final void broadcastAltitudeStatus() {
        Context context = GogoApp.instance;
        Intent intent = new Intent();
        intent.setAction("com.solretra.texttalk.altitudeStatusChange");
        // The extra carries isCallingAllowed unboxed, so receivers get a plain boolean.
        intent.putExtra("altitudeStatus", isCallingAllowed().booleanValue());
        context.sendBroadcast(intent);
    }

    /**
     * Schedules task 4 at most once: nothing happens while a scheduler exists or dialogShown is
     * set. For example, an SBB bearer with sbbDelayAllowed false gives a 0 ms delay, and an ATG
     * bearer gives 15000 ms.
     */
    public final void startTimer() {

        // Check to make sure we don't set off the alert multiple times
        if (scheduler == null) {
            if (!dialogShown) {
                // SBB without an allowed delay alerts immediately;
                // otherwise allow 15 seconds before alerting
                int delay = (bearer == BearerType.SBB && !sbbDelayAllowed) ? 0 : 15000;
                scheduler = TimerScheduler.getInstance();
                scheduler.schedule(4, delay);
                dialogShown = true;
            }
        }
    }

    /**
     * Runs in four phases: bearer-change handling, computing the new state, side effects when the
     * state changed, and then the dialog or timer decision.
     */
    public final void refreshServiceState() {
        GogoApp.instance.isReady();
        // Check for a change in bearer type
        if (!GogoApp.instance.isReady()) {
            // Bearer handling runs only while GogoApp.instance.isReady() is false, so the
            // isReady() check inside this block can never be true here and the delay is always
            // 5000 ms.
            if (bearer != signalStatus.networkType) {
                // Leaving a real bearer drops both connection flags unless calling-only mode holds
                // them; leaving NONE or UNKNOWN keeps them.
                if (bearer != BearerType.NONE && bearer != BearerType.UNKNOWN) {
                    if (!callingOnly) {
                        connected = false;
                        cellActive = false;
                    }
                }
                bearer = signalStatus.networkType;
                StringUtils.newBuilder("Active Bearer: ").append(bearer).toString();

                SipManager sm = sipHost;
                int delay;
                if (GogoApp.instance.isReady()) {
                    sm.sipService.endCallBroadcast();
                    SipService service = sm.sipService;
                    Message message = Message.obtain();
                    message.what = 20;
                    service.handler.sendMessage(message);
                    delay = 60000;
                } else {
                    delay = 5000;
                }
                // The handler message 6 and the follow-up task 7 are sent only when a SIP service
                // exists with a stack account.
                if (sm.sipService != null && sm.sipService.sipStack.account != null) {
                    SipService service = sm.sipService;
                    if (service != null) {
                        Message message = service.handler.obtainMessage();
                        message.what = 6;
                        service.handler.sendMessage(message);
                        TimerScheduler.getInstance().schedule(7, delay);
                    }
                }

                // The bearerChange broadcast is sent on every bearer change, whether or not SIP
                // was notified.
                Intent intent = new Intent();
                intent.setAction("com.solretra.texttalk.bearerChange");
                intent.putExtra("bearerStatus", bearer.toString());
                GogoApp.instance.sendBroadcast(intent);
            }
        }
        ServiceType state = ServiceType.SEARCHING;
        if (active && connected) {
            if (callingOnly) {
                state = ServiceType.CALLING_ONLY;
            } else if (pbxEnabled) {
                // In this case the method switches to calling-only mode and stops, because
                // setCallingOnly runs its own refresh that computes and broadcasts the resulting
                // state.
                if (pbxRequested && !GogoApp.instance.isReady()) {
                    setCallingOnly(true);
                    return;
                }
                // In PBX mode, ATG with ASA means calling only, and BadSignal or BSA means
                // temporarily unavailable; any other ATG state stays SEARCHING.
                switch (bearer) {
                    case ATG:
                        if (signalStatus.bearer == BearerState.ASA) {
                            state = ServiceType.CALLING_ONLY;
                        } else if (signalStatus.bearer == BearerState.BadSignal ||
                                signalStatus.bearer == BearerState.BSA) {
                            state = ServiceType.TEMP_UNAVAILABLE;
                        }
                        break;
                    case SBB:
                        if (signalStatus.voice == VoiceState.VoiceAvailable ||
                                signalStatus.voice == VoiceState.Using) {
                            state = ServiceType.CALLING_ONLY;
                        } else {
                            state = ServiceType.TEMP_UNAVAILABLE;
                        }
                        break;
                    default:
                        state = ServiceType.TEMP_UNAVAILABLE;
                        break;
                }
            } else {    // Normal GGTT mode
                // In normal mode, ATG gives full voice and text unless the signal is bad, and any
                // bearer other than ATG or SBB gives text only.
                switch (bearer) {
                    case ATG:
                        if (signalStatus.bearer == BearerState.BadSignal) {
                            state = ServiceType.TEXT_ONLY;
                        } else {
                            state = ServiceType.VOICE_AND_TEXT;
                        }
                        break;
                    case SBB:
                        if (signalStatus.voice == VoiceState.VoiceAvailable) {
                            state = ServiceType.VOICE_AND_TEXT;
                        } else if (signalStatus.voice == VoiceState.InUse ||
                                signalStatus.voice == VoiceState.TextOnly ||
                                signalStatus.voice == VoiceState.Using) {
                            state = ServiceType.TEXT_ONLY;
                        } else {
                            state = ServiceType.TEMP_UNAVAILABLE;
                        }
                        break;
                    default:
                        state = ServiceType.TEXT_ONLY;
                        break;
                }
            }
        } else if (active) {     // Active, but no SIP connection
            // Active without SIP in calling-only mode: PBX_UNAVAILABLE until PBX is requested,
            // then TEMP_UNAVAILABLE.
            if (callingOnly) {
                if (!pbxRequested)
                    state = ServiceType.PBX_UNAVAILABLE;
                else
                    state = ServiceType.TEMP_UNAVAILABLE;
            } else {
                switch (bearer) {
                    case ATG:
                        if (signalStatus.bearer == BearerState.ASA ||
                                signalStatus.bearer == BearerState.BadSignal ||
                                signalStatus.bearer == BearerState.Unknown)
                            state = ServiceType.TEMP_UNAVAILABLE;
                        else
                            state = ServiceType.SEARCHING;
                        break;
                    case SBB:
                        if (signalStatus.voice == VoiceState.VoiceAvailable ||
                                signalStatus.voice == VoiceState.TextOnly ||
                                signalStatus.voice == VoiceState.InUse)
                            state = ServiceType.TEMP_UNAVAILABLE;
                        else
                            state = ServiceType.SEARCHING;
                        break;
                    default:
                        // Final state for all non-bearer (SBB/ATG) related service states
                        if (signalStatus.ampTimedOut) {
                            state = ServiceType.NO_SERVICE;
                        } else if (signalStatus.bearer == BearerState.BSA) {
                            state = ServiceType.TEMP_UNAVAILABLE;
                        } else if (signalStatus.bearer == BearerState.NoConnection ||
                                signalStatus.bearer == BearerState.NoService ||
                                signalStatus.voice == VoiceState.NoData) {
                            state = ServiceType.NO_SERVICE;
                        }
                        break;
                }
            }
        } else {
            state = ServiceType.NO_SERVICE;
        }

        // If the state changed, inform the listeners
        if (state != serviceType) {
            // serviceType is stored before the SIP calls below, so a re-entrant refresh through
            // updateConnection sees the new state and does not broadcast it a second time.
            serviceType = state;

            StringUtils.newBuilder("******* Changed State to ").append(serviceType).append("  ******").toString();

            Intent intent = new Intent();
            intent.setAction("com.solretra.texttalk.serviceStateChange");
            intent.putExtra("currentState", state.toString());
            GogoApp.instance.sendBroadcast(intent);

            // Every state except PBX_UNAVAILABLE nudges SIP. With no connection, the service is
            // bound if calling is allowed or the state is SEARCHING. With a service and earlier
            // attempts, the connection flags are refreshed and registration renewed. Otherwise the
            // stack is started if calling is allowed but SIP is not available.
            if (state != ServiceType.PBX_UNAVAILABLE) {
                SipManager sipManager = sipHost;
                if (sipManager.sipConnection == null) {
                    StatusManager statusManager = sipManager.statusManager;
                    if (statusManager != null && (statusManager.isCallingAllowed() ||
                            sipManager.statusManager.serviceType.equals(ServiceType.SEARCHING))) {
                        sipManager.bindSipService(GogoApp.instance);
                    }
                } else if (sipManager.sipService != null) {
                    StatusManager statusManager;
                    if (sipManager.sipAttempts > 0 && (statusManager = sipManager.statusManager) != null
                            && statusManager.isCallingAllowed()) {
                        sipManager.statusManager.updateConnection(sipManager.sipAvailable, sipManager.sipAttempts > 1);
                        sipManager.sipService.refreshRegistration();
                    } else {
                        StatusManager currentManager = sipManager.statusManager;
                        if (currentManager != null && currentManager.isCallingAllowed() && !sipManager.sipAvailable) {
                            sipManager.sipService.startStack();
                        }
                    }
                }
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GogoApp.instance);
            SharedPreferences.Editor editor = prefs.edit();
            // VOICE_AND_TEXT clears the PBX dialog flag, and every other state clears the GGTT
            // dialog flag.
            if (state == ServiceType.VOICE_AND_TEXT) {
                editor.putBoolean("shouldShowPBXDialog", false);
                editor.commit();
            } else {
                editor.putBoolean("shouldShowGGTTDialog", false);
                editor.commit();
            }

            broadcastAltitudeStatus();
        }

        // Second phase: without a PBX request, or in calling-only mode, only the GGTT offer is
        // considered; a PBX request outside calling-only mode goes to the alert path instead.
        if (callingOnly || !pbxRequested) {
            // ATG with a good signal offers GGTT directly. SBB offers it only with usable voice
            // and the delay allowed, and other bearers never offer it. For example, calling-only
            // ATG with ASA skips the checks and sets shouldShowGGTTDialog.
            if (callingOnly && !pbxEnabled) {
                if (bearer != BearerType.ATG || signalStatus.bearer == BearerState.BadSignal) {
                    if (bearer != BearerType.SBB) {
                        return;
                    }
                    boolean voiceUsable = (signalStatus.voice == VoiceState.VoiceAvailable ||
                            signalStatus.voice == VoiceState.InUse ||
                            signalStatus.voice == VoiceState.Using);
                    if (!voiceUsable || !sbbDelayAllowed) {
                        return;
                    }
                }
                // Each flag is committed separately, and dialogShown keeps the ggttAvailable
                // broadcast from repeating on later refreshes.
                if (!dialogShown) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(GogoApp.instance).edit();
                    editor.putBoolean("shouldShowGGTTDialog", true);
                    editor.commit();
                    editor.putBoolean("shouldShowPBXDialog", false);
                    editor.commit();
                    Intent intent = new Intent();
                    intent.setAction("com.solretra.texttalk.ggttAvailable");
                    GogoApp.instance.sendBroadcast(intent);
                    dialogShown = true;
                }
            }
        } else {
            if (isServiceUnavailable()) {
                // With a compatible device, PBX-enabled mode switches to calling-only and
                // announces it. Otherwise the alert timer starts, except on SBB while the voice
                // line is InUse or Using.
                if (pbxRequested && !callingOnly && isServiceUnavailable() && hasCompatibleDevice() ) {
                    if (pbxEnabled) {
                        Intent intent = new Intent("com.solretra.texttalk.pbxModeChange");
                        intent.putExtra("PBXModeEnabled", true);
                        GogoApp.instance.sendBroadcast(intent);
                        setCallingOnly(true);
                    } else if (bearer != BearerType.SBB ||
                            (signalStatus.voice != VoiceState.InUse &&
                                    signalStatus.voice != VoiceState.Using)) {
                        startTimer();
                    }
                }
            } else {
                // Once service is usable again, the pending alert is cancelled and the guards are
                // cleared so a later outage can alert again.
                if (scheduler != null) {
                    scheduler.cancel(4);
                    scheduler = null;
                    dialogShown = false;
                }
            }
        }
    }

    /**
     * Reads the stored serviceType rather than recomputing it, so it reflects the last
     * refreshServiceState.
     */
    public final Boolean isServiceUnavailable() {
        return (serviceType == ServiceType.NO_SERVICE || serviceType == ServiceType.TEMP_UNAVAILABLE ||
                serviceType == ServiceType.TEXT_ONLY || serviceType == ServiceType.SEARCHING);
    }

    /**
     * Refreshes only on an actual change, so repeated requests with the same value do not re-run
     * the state logic.
     */
    public void setPbxRequested(boolean value) {
        if (pbxRequested != value) {
            pbxRequested = value;
            refreshServiceState();
        }
    }

    /**
     * An SBB device counts only when the voice state is neither NoData nor NotFound, while an
     * ST4300 device counts whatever the voice state.
     */
    public final boolean hasCompatibleDevice() {
        return (signalStatus.deviceStatuses.containsKey(AMPInfo.DeviceType.SBB) &&
                            ( signalStatus.voice != VoiceState.NoData && signalStatus.voice != VoiceState.NotFound )
                      ) || signalStatus.deviceStatuses.containsKey(AMPInfo.DeviceType.ST4300);
    }
}
