/*
 * Displays the current call on the in-call screen and keeps its state label current by polling.
 * While the fragment is resumed, a one-second timer sends the SIP service's handler a request
 * carrying stateHandler, and the arg1 of each reply goes through setCallState. The first confirmed
 * reply stamps connectedAt, and each later reply rewrites the elapsed time from it. Views are
 * looked up in onCreateView, so the setters need the view to exist first.
 */
package com.solretra.businessaviationsip.incallui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.GogoApplication;
import com.solretra.gogosiplibrary.service.SipService;

import app.incall.PeriodicTimer;

/**
 * The call card of the in-call screen: who is called, the call's state and time, the end-call
 * control, and the places of the answer widget and the key pad.
 */
public class CallCardFragment extends Fragment {

    /** Call states, as SipService reports them (pjsip invite states). */
    public static final int STATE_CALLING = 1;
    public static final int STATE_INCOMING = 2;
    public static final int STATE_EARLY = 3;
    public static final int STATE_CONNECTING = 4;
    public static final int STATE_CONFIRMED = 5;

    public Context context;
    public ImageView photoView;
    public TextView nameView;
    public TextView phoneNumberView;
    public TextView numberTypeView;
    public TextView callStateView;
    public TextView elapsedTimeView;
    public View callInfo;
    public View callControls;
    /**
     * Wall-clock milliseconds of the first confirmed state seen; zero means not yet connected.
     */
    public long connectedAt;
    /** Asks the SIP service for the call's state every second (message 16); the answer comes back here. */
    public final Handler stateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            setCallState(msg.arg1);
        }
    };
    /**
     * A tick does nothing while the service or its handler is not available; the next tick tries
     * again.
     */
    public final PeriodicTimer stateTimer = new PeriodicTimer(() -> {
        SipService service = GogoApplication.instance.getSipService();
        if (service != null && service.handler != null) {
            service.handler.sendMessage(Message.obtain(service.handler, 16, stateHandler));
        }
    });

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_card_fragment, container, false);
        photoView = (ImageView) view.findViewById(R.id.photo);
        nameView = (TextView) view.findViewById(R.id.name);
        phoneNumberView = (TextView) view.findViewById(R.id.phoneNumber);
        numberTypeView = (TextView) view.findViewById(R.id.numberType);
        callStateView = (TextView) view.findViewById(R.id.callStateLabel);
        elapsedTimeView = (TextView) view.findViewById(R.id.elapsedTime);
        callInfo = view.findViewById(R.id.callInfo);
        callControls = view.findViewById(R.id.callControls);
        view.findViewById(R.id.endCallButton).setOnClickListener(v -> endCall());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        stateTimer.start(1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both the flag and the queued tick are cleared to stop the polling; onResume restarts it
        // with start(1000).
        stateTimer.running = false;
        stateTimer.removeCallbacks(stateTimer.tickRunnable);
    }

    public void setPrimaryName(String name) {
        nameView.setText(name);
    }

    public void setCallState(int state) {
        int label;
        // STATE_CALLING and STATE_CONNECTING share the calling label; any value outside 1 to 5
        // returns early and leaves the label and the time as they were.
        switch (state) {
            case STATE_CALLING:
            case STATE_CONNECTING:
                label = R.string.call_state_calling;
                break;
            case STATE_INCOMING:
                label = R.string.call_state_incoming;
                break;
            case STATE_EARLY:
                label = R.string.call_state_ringing;
                break;
            case STATE_CONFIRMED:
                label = R.string.call_state_connected;
                // connectedAt is only ever set here, so the time counts from the first confirmed
                // poll this fragment sees, which can be up to a second after the call connected.
                if (connectedAt == 0) {
                    connectedAt = System.currentTimeMillis();
                }
                // Example: connected at 10000 ms and a reply at 75000 ms gives 65 seconds, shown
                // as 01:05.
                elapsedTimeView.setText(DateUtils.formatElapsedTime((System.currentTimeMillis() - connectedAt) / 1000));
                break;
            default:
                return;
        }
        callStateView.setText(label);
    }

    public void setCallControlsVisible(boolean visible) {
        callControls.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCallInfoVisible(boolean visible) {
        callInfo.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Ends the call (SipService message 25); the callEnded broadcast then closes the screen. */
    public void endCall() {
        SipService service = GogoApplication.instance.getSipService();
        service.handler.sendMessage(Message.obtain(service.handler, 25));
    }
}
