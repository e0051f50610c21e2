package com.solretra.businessaviationsip.customviews;

import android.content.Context;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * The setting that disconnects this phone: its dialog (RegistrationResetFragment) resets the
 * registration.
 */
public class DisconnectPhonePreference extends DialogPreference {

    /**
     * There is only the attribute constructor, so this preference can be created only from XML.
     */
    public DisconnectPhonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
