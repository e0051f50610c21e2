/*
 * Sends DTMF digits for the active call. Taps on the twelve keys and key events passed to
 * keyHandler both go through sendDigit. sendDigit appends the digit to the on-screen strip and
 * posts it as a string to the SIP service handler.
 */
package com.solretra.businessaviationsip.incallui;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.GogoApplication;
import com.solretra.gogosiplibrary.service.SipService;

/**
 * The key pad of a call: each key goes to the active call as a DTMF digit.
 */
public class DialpadFragment extends Fragment implements View.OnClickListener {

    public interface KeyHandler {
        boolean onKeyUp(KeyEvent event);
    }

    /**
     * Parallel to KEYS: the key at index i sends character i, so the two must stay in step.
     */
    public static final int[] KEY_IDS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5,
            R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9, R.id.key_star, R.id.key_pound};
    public static final String KEYS = "0123456789*#";

    public TextView digits;
    /**
     * Returns false for any character outside KEYS, such as a letter or the 0 of a key with no
     * character, so the caller can handle the event; a digit is sent and the event consumed.
     */
    public KeyHandler keyHandler = event -> {
        char key = (char) event.getUnicodeChar();
        if (KEYS.indexOf(key) < 0) {
            return false;
        }
        sendDigit(key);
        return true;
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.incall_dialpad_fragment, container, false);
        digits = (TextView) view.findViewById(R.id.dtmf_digits);
        for (int id : KEY_IDS) {
            view.findViewById(id).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View key) {
        for (int i = 0; i < KEY_IDS.length; i++) {
            if (KEY_IDS[i] == key.getId()) {
                sendDigit(KEYS.charAt(i));
            }
        }
    }

    /** Shows the digit and sends it to the call (SipService message 21). */
    public void sendDigit(char digit) {
        // digits is set in onCreateView, so keyHandler needs the view to exist before it is used.
        digits.append(String.valueOf(digit));
        SipService service = GogoApplication.instance.getSipService();
        service.handler.sendMessage(Message.obtain(service.handler, 21, String.valueOf(digit)));
    }
}
