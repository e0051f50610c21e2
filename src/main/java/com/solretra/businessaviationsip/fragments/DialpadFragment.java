/*
 * Keys typed on the pad append characters to an edit field, and each text change re-evaluates the
 * dial button and passes the whole text to the parent KeypadFragment as a query. The dial button
 * is enabled only when digits are present and the service state given through updateState allows
 * calls. A tap on it broadcasts an "inCall" intent with the number made dialable.
 */
package com.solretra.businessaviationsip.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.tabs.KeypadFragment;
import com.solretra.gogosiplibrary.managers.StatusManager;

import app.analytics.support.NumberFormatter;

/**
 * The dial pad of the Keypad tab: its keys type the number, which goes to smart dial as a query;
 * the dial button calls the number.
 */
public class DialpadFragment extends Fragment implements View.OnClickListener, TextWatcher {

    /**
     * KEY_IDS and KEYS are parallel: the key at index i types character i of KEYS, so key_star
     * types '*' and key_pound types '#'. Both must keep the same order and length.
     */
    public static final int[] KEY_IDS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5,
            R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9, R.id.key_star, R.id.key_pound};
    public static final String KEYS = "0123456789*#";

    public View dialpadView;
    public EditText digits;
    public View dialButton;
    /**
     * Null until updateState is first called, which leaves the dial button disabled.
     */
    public StatusManager.ServiceType state;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialpad_fragment, container, false);
        dialpadView = view.findViewById(R.id.dialpad);
        digits = (EditText) view.findViewById(R.id.digits);
        digits.addTextChangedListener(this);
        dialButton = view.findViewById(R.id.dial_button);
        dialButton.setOnClickListener(this);
        view.findViewById(R.id.delete_button).setOnClickListener(this);
        for (int id : KEY_IDS) {
            view.findViewById(id).setOnClickListener(this);
        }
        // Runs once the views exist, so the button reflects a state that may have been set before
        // the view was created.
        updateDialButton();
        return view;
    }

    public boolean isDigitsEmpty() {
        return digits.length() == 0;
    }

    /** Calls are possible with voice service or through the on-board PBX. */
    public void updateState(StatusManager.ServiceType state) {
        this.state = state;
        // updateState can arrive before onCreateView, when the view fields are still null; the
        // stored state is then applied when the view is built.
        if (digits != null) {
            updateDialButton();
        }
    }

    public void updateDialButton() {
        dialButton.setEnabled(!isDigitsEmpty() && (state == StatusManager.ServiceType.VOICE_AND_TEXT
                || state == StatusManager.ServiceType.CALLING_ONLY));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.dial_button) {
            Intent call = new Intent("inCall");
            call.putExtra("phone_number", NumberFormatter.toDialable(digits.getText().toString()));
            call.putExtra("isIncomingCall", false);
            getActivity().sendBroadcast(call);
        } else if (id == R.id.delete_button) {
            if (!isDigitsEmpty()) {
                // Removes only the last character; typing and deleting both go through the text
                // watcher, so the button and the query update either way.
                digits.getText().delete(digits.length() - 1, digits.length());
            }
        } else {
            for (int i = 0; i < KEY_IDS.length; i++) {
                if (KEY_IDS[i] == id) {
                    digits.append(String.valueOf(KEYS.charAt(i)));
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable text) {
        updateDialButton();
        if (getParentFragment() instanceof KeypadFragment) {
            ((KeypadFragment) getParentFragment()).onDialpadQueryChanged(text.toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }
}
