/*
 * Hosts the dialer tab: a smart-dial results fragment, a dialpad fragment and a call-mode
 * fragment, plus a floating button that brings the dialpad back. The dialpad is shown and hidden
 * through child-fragment transactions with slide animations. An animated hide finishes in the
 * slide-out listener, which commits the hide and shows the button. isDialpadShown guards every
 * show and hide and is saved across recreation. Each resume checks the microphone permission and
 * swaps in a permission panel when it is missing; when the tab becomes visible and the app reports
 * ready, the in-call screen opens.
 */
package com.solretra.businessaviationsip.tabs;

import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.animation.AnimationEndHandler;
import app.core.GogoApp;
import app.fab.FloatingButtonHelper;
import app.adapters.ListFragmentScrollListener;
import app.ui.fragments.PbxModeFragment;
import app.ui.fragments.SmartDialFragment;
import app.analytics.support.PermissionUtils;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.InCallActivity;
import com.solretra.businessaviationsip.fragments.DialpadFragment;
import com.solretra.gogosiplibrary.classes.Contact;
import com.solretra.gogosiplibrary.managers.StatusManager;

public class KeypadFragment extends TabFragment implements
        ListFragmentScrollListener,
        app.ui.fragments.SmartDialFragment.SmartDialListener,
        View.OnClickListener {

    public static final String LOG_TAG = KeypadFragment.class.getSimpleName();

    public PbxModeFragment callModeFragment;
    public SmartDialFragment smartDialFragment;
    /**
     * After recreation this is found again by the tag "dialpad"; hideDialpadFragment also looks it
     * up by that tag when it is null.
     */
    public DialpadFragment dialpadFragment;
    public Context mContext;
    public FrameLayout keypadFrameView;
    /**
     * Set before any transaction commits so repeated show or hide calls return early; saved under
     * "isDialpadShown".
     */
    public boolean isDialpadShown = false;
    public Animation mSlideIn;
    public Animation mSlideOut;

    /**
     * Last known RECORD_AUDIO state; starting true makes the first check that finds it missing
     * send a request.
     */
    public boolean hasRecordAudioPermission = true;
    /**
     * Set on a state change or a new view hierarchy; checkPermissions clears it after updating the
     * views.
     */
    public boolean recordAudioPermissionChanged = false;
    public LinearLayout permissionNeededView;

    public FloatingButtonHelper fabController;

    private void buildPermissionsNeededView(View rootView) {
        String requestReasonHeading = String.format(getString(R.string.no_microphone_heading), getString(R.string.app_name));
        ((TextView)rootView.findViewById(R.id.permission_heading)).setText(requestReasonHeading);

        String requestReason = String.format(getString(R.string.get_microphone_permission), getString(R.string.app_name));
        ((TextView) rootView.findViewById(R.id.permission_textview)).setText(requestReason);

        Button openPermissionsButton = (Button) rootView.findViewById(R.id.open_permissions_button);
        openPermissionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                intent.setData(uri);
                getContext().startActivity(intent);
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_keypad, container, false);
        rootView.buildLayer();

        keypadFrameView = (FrameLayout) rootView.findViewById(R.id.keypad_frame);

        View floatingActionButtonContainer = rootView.findViewById(R.id.floating_action_button_container);
        ImageButton floatingActionButton = (ImageButton) rootView.findViewById(R.id.floating_action_button);
        floatingActionButton.setOnClickListener(this);
        fabController = new FloatingButtonHelper(getActivity(), floatingActionButtonContainer, floatingActionButton);
        // The button shows only while the dialpad is hidden; after a restore this follows the
        // saved state.
        fabController.setVisible(!isDialpadShown);

        permissionNeededView = (LinearLayout) rootView.findViewById(R.id.permission_needed);
        buildPermissionsNeededView(rootView);
        // Forces the next checkPermissions to apply the permission views to this new hierarchy
        // even if the grant is unchanged.
        recordAudioPermissionChanged = true;

        return rootView;
    }

    @Override
    public void onListFragmentScrollStateChange(int scrollState) {
        // Any scroll state change in the result list slides the dialpad away but keeps its digits.
        hideDialpadFragment(true, false);
    }

    public void onListFragmentScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onResume() {
        super.onResume();

        checkPermissions();
    }

    private void checkPermissions() {
        if (getActivity() != null) {
            boolean hasRecordAudioPermission = PermissionUtils.hasPermission(getActivity(),
                    android.Manifest.permission.RECORD_AUDIO);

            // Asks for the microphone permission when it goes missing, not again on each resume
            // after the user denied it.
            if (!hasRecordAudioPermission && this.hasRecordAudioPermission) {
                // Request code 2; the result goes to the activity, since the request is made on
                // it.
                int PERMISSION_REQUEST_CODE = 2;
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{android.Manifest.permission.RECORD_AUDIO},
                        PERMISSION_REQUEST_CODE);
            }

            // Example: granted then revoked gives one request and the field turns false; a later
            // resume that is still denied sees false in both and sends no request.
            if (hasRecordAudioPermission != this.hasRecordAudioPermission) {
                this.hasRecordAudioPermission = hasRecordAudioPermission;
                recordAudioPermissionChanged = true;
            }
        }
        // Runs even without an activity, using the last known state.
        if (recordAudioPermissionChanged) {
            showViewForRecordAudioPermission(this.hasRecordAudioPermission);
            recordAudioPermissionChanged = false;
        }
    }

    public void showViewForRecordAudioPermission(boolean hasPermission) {
        if (hasPermission) {
            permissionNeededView.setVisibility(LinearLayout.GONE);
            // showDialpadFragment returns at once if the dialpad is already shown.
            showDialpadFragment(true);
        } else {
            permissionNeededView.setVisibility(LinearLayout.VISIBLE);
            hideDialpadFragment(false, true);
            // The button is hidden after the hide because commitDialpadFragmentHide turns it back
            // on.
            fabController.setVisible(false);
            isDialpadShown = false;
        }
    }

    /**
     * Only marks the change; the next checkPermissions compares it with the current grant and
     * updates the views.
     */
    public void setHasRecordAudioPermission(boolean hasPermission) {
        if (hasPermission != this.hasRecordAudioPermission) {
            this.hasRecordAudioPermission = hasPermission;
            this.recordAudioPermissionChanged = true;
        }
    }

    @Override
    public void setMenuItems(Menu menu){
        menu.setGroupVisible(R.id.group_recent, false);
        menu.setGroupVisible(R.id.group_messages, false);
        menu.setGroupVisible(R.id.group_contacts, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Every time the tab becomes visible and the app reports ready, InCallActivity opens.
        if(isVisibleToUser){
            updateDisplayIfInCall();
        }
    }

    private void updateDisplayIfInCall() {
        if (GogoApp.instance.isReady()) {
            startActivity(new Intent(getActivity(), InCallActivity.class));
        }
    }

    public void updateState(StatusManager.ServiceType value) {
        if(dialpadFragment != null) {
            dialpadFragment.updateState(value);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.floating_action_button:
                if (!isDialpadShown) {
                    showDialpadFragment(true);
                }
                break;
        }
    }

    private void showDialpadFragment(boolean animate) {
        if (isDialpadShown) {
            return;
        }

        isDialpadShown = true;

        // Add and show are separate transactions; committed transactions run in order, so the show
        // applies to the added fragment.
        if (dialpadFragment == null) {
            dialpadFragment = new DialpadFragment();

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // add the dialpad fragment
            transaction.add(R.id.keypad_container, dialpadFragment, "dialpad");
            transaction.commit();

        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // show the dialpad fragment
        transaction.show(dialpadFragment);
        transaction.commit();

        // Commits run later, so the view may not exist yet and the slide-in is then skipped.
        if (animate && dialpadFragment.getView() != null) {
            dialpadFragment.getView().startAnimation(mSlideIn);
        }

        fabController.setVisible(false);
    }

    @Override
    public void onSmartDialResult(Boolean hasResult) {
        // INVISIBLE hides the keys while smart-dial results exist, keeping their space; with no
        // results they show again.
        if (hasResult) {
            dialpadFragment.dialpadView.setVisibility(View.INVISIBLE);
        } else {
            dialpadFragment.dialpadView.setVisibility(View.VISIBLE);
        }
    }

    public void onDialpadQueryChanged(String query) {
        if (smartDialFragment != null) {
            // Ignored while no smart-dial fragment exists.
            smartDialFragment.search(query);
        }
    }

    @Override
    public void onContactSelected(Contact contact) {
        showDialpadFragment(true);
        // Fills the digits with the contact's first number; get(0) throws on an empty list, so the
        // contact needs at least one number.
        dialpadFragment.digits.setText(contact.phoneNumbers.get(0).number);
        if (dialpadFragment.getActivity() != null) {
            // The dial button is enabled only for non-empty digits, and only while the dialpad is
            // attached.
            dialpadFragment.dialButton.setEnabled(!dialpadFragment.isDigitsEmpty());
        }
    }

    public void hideDialpadFragment(boolean animate, boolean clearDialpad) {
        // With no reference the fragment is looked up by tag; if none exists there is nothing to
        // hide.
        if (dialpadFragment == null) {
            FragmentManager fm = getChildFragmentManager();
            if (fm.findFragmentByTag("dialpad") == null) {
                return;
            }
            dialpadFragment = (DialpadFragment) fm.findFragmentByTag("dialpad");
        }
        // Runs before the shown check, so digits are cleared even when the dialpad is already
        // hidden.
        if (clearDialpad) {
            dialpadFragment.digits.getText().clear();
        }
        if (!isDialpadShown) {
            return;
        }
        isDialpadShown = false;

        updateFloatingActionButtonControllerAlignment(animate);

        // The animated path waits for mSlideOut to end, when mSlideOutListener commits the hide;
        // otherwise it commits now.
        if (animate) {
            dialpadFragment.getView().startAnimation(mSlideOut);
        } else {
            commitDialpadFragmentHide();
        }
    }

    private void updateFloatingActionButtonControllerAlignment(boolean animate) {
    }

    private void commitDialpadFragmentHide() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // hide the dialpad fragment
        ft.hide(dialpadFragment);
        ft.commit();
        // The button comes back only once the dialpad is hidden.
        fabController.setVisible(true);
    }

    public AnimationEndHandler mSlideOutListener = new AnimationEndHandler() {
        @Override
        public void onAnimationEnd(Animation animation) {
            commitDialpadFragmentHide();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();

        // On a fresh create all three children are added in one transaction; on restore the
        // FragmentManager recreates them and the references are found by tag.
        if (savedInstanceState == null) {
            callModeFragment = new PbxModeFragment();
            smartDialFragment = new SmartDialFragment();

            dialpadFragment = new DialpadFragment();

            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.keypad_frame, smartDialFragment, "smartdial");
            fragmentTransaction.add(R.id.keypad_container, dialpadFragment, "dialpad");
            fragmentTransaction.add(R.id.callmode_frame, callModeFragment, "callMode");
            fragmentTransaction.commit();

            // Starting as shown makes the first showDialpadFragment call return early and keeps
            // the button hidden.
            isDialpadShown = true;
        } else {
            isDialpadShown = savedInstanceState.getBoolean("isDialpadShown");
            smartDialFragment = (SmartDialFragment) getChildFragmentManager().findFragmentByTag("smartdial");
            dialpadFragment = (DialpadFragment) getChildFragmentManager().findFragmentByTag("dialpad");
        }

        mSlideIn = AnimationUtils.loadAnimation(mContext, R.anim.dialpad_slide_in_bottom);
        mSlideOut = AnimationUtils.loadAnimation(mContext, R.anim.dialpad_slide_out_bottom);
        // The listener finishes an animated hide.
        mSlideOut.setAnimationListener(mSlideOutListener);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning false leaves the click unconsumed.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate when the fragment is recreated.
        outState.putBoolean("isDialpadShown", isDialpadShown);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu selections are passed on to the activity.
        return getActivity().onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
