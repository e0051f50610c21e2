/*
 * Shows a status bar with text and a background colour chosen from the current service type.
 * updateStatus maps a StatusManager.ServiceType to a string and a colour resource, and applies
 * both to the views once they exist. onCreate calls updateStatus once with the SipManager's
 * current type, and onCreateView applies the stored string and colour. updateStatus does nothing
 * until onCreate has set resources.
 */
package app.ui.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.bearer.SipManager;

import com.gogo.netjetsconnects.R;
import com.solretra.gogosiplibrary.managers.StatusManager;

public class StatusFragment extends Fragment {

    public int backgroundColorRes;
    public Context context;
    public Resources resources;
    public TextView statusText;
    public View rootView;
    public String statusString;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.resources = getActivity().getResources();
        // This is the default colour. Only the calling-only and text-only statuses replace it.
        backgroundColorRes = R.color.primary_bright_dark;

        // The status is read only when getInstance returns an instance.
        if (SipManager.getInstance(getContext()) != null) {
            updateStatus(SipManager.instance.statusManager.serviceType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_status_notification, container, false);

        // Below Lollipop, the view is first given a fixed colour. Later versions use the colour
        // last chosen by updateStatus.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (context != null) {
                rootView.setBackgroundColor(ContextCompat.getColor(context, R.color.status_bar_background));
            }
        } else {
            if (context != null) {
                rootView.setBackgroundColor(ContextCompat.getColor(context, backgroundColorRes));
            }

        }

        statusText = rootView.findViewById(R.id.status_text);
        statusText.setText(statusString);
        rootView.buildLayer();
        return rootView;
    }

    public void updateStatus(StatusManager.ServiceType status) {
        if (resources == null) {
            return;
        }

        backgroundColorRes = R.color.primary_bright_dark;
        // A null status is shown as NO_SERVICE. As another example, CALLING_ONLY sets the
        // outgoing-calls-only text and the secondary_dark colour.
        if (status == null) {
            status = StatusManager.ServiceType.NO_SERVICE;
        }

        if (status == StatusManager.ServiceType.VOICE_AND_TEXT) {
            statusString = resources.getString(R.string.voiceAndText);
        } else if (status == StatusManager.ServiceType.CALLING_ONLY) {
            statusString = resources.getString(R.string.outgoingCallsOnly);
            backgroundColorRes = R.color.secondary_dark;
        } else if (status == StatusManager.ServiceType.TEXT_ONLY) {
            statusString = resources.getString(R.string.textService);
            backgroundColorRes = R.color.primary_dark;
        } else if (status == StatusManager.ServiceType.SEARCHING) {
            statusString = resources.getString(R.string.searchingForService);
        } else if (status == StatusManager.ServiceType.TEMP_UNAVAILABLE) {
            statusString = resources.getString(R.string.serviceUnavailable);
        } else if (status == StatusManager.ServiceType.NO_SERVICE) {
            statusString = resources.getString(R.string.networkUnavailable);
        } else if (status == StatusManager.ServiceType.PBX_UNAVAILABLE) {
            statusString = resources.getString(R.string.pbx_unavailable);
        }

        // Before onCreateView, the views are null. The chosen string and colour stay in their
        // fields and are applied when the view is created.
        if (statusText != null) {
            statusText.setText(statusString);
        }

        if (rootView != null && context != null) {
            rootView.setBackgroundColor(ContextCompat.getColor(context, backgroundColorRes));
        }
    }

}
