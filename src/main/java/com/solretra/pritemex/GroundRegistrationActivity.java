/*
 * Guides the user through device registration by swapping fragments in one container: EULA start,
 * permissions, in progress, success, failure and BvtInfo. Continuing from the EULA either fills in
 * a registration straight from stored preferences, or waits briefly for a network, asks for
 * READ_PHONE_STATE and starts a HelloTask through SmsRegistrationSender. Results come back through
 * callbacks such as showWarning, showError and onFinished, which pick the next fragment and log an
 * event. A swap requested while the activity cannot commit fragments is held in pendingFragment
 * and replayed in onResume. Five taps on the watermark turn on a dev-mode preference, and
 * onDestroy turns it off again.
 */
package com.solretra.pritemex;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.support.AppPreferences;
import app.analytics.support.PermissionUtils;
import app.webview.CachedPageClient;
import app.pritemex.BvtInfoFragment;
import app.pritemex.EulaFragment;
import app.pritemex.FailedRegistrationFragment;
import app.pritemex.HelloTask;
import app.pritemex.InProgressFragment;
import app.pritemex.PermissionsFragment;
import app.pritemex.RegistrationInfo;
import app.pritemex.RegistrationSuccessFragment;
import app.pritemex.RetryClickListener;
import app.pritemex.SmsRegistrationSender;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.GogoApplication;
import com.solretra.businessaviationsip.SettingsActivity;
import com.solretra.businessaviationsip.classes.CachedWebView;

import java.util.Calendar;

import app.network.NetworkUtils;

public class GroundRegistrationActivity extends FragmentActivity implements
    EulaFragment.EulaListener, FailedRegistrationFragment.RetryListener,
    SmsRegistrationSender.StatusListener {

  public static final String TAG = GroundRegistrationActivity.class.getSimpleName();

  public EulaFragment startFragment;
  public InProgressFragment progressFragment;
  public RegistrationSuccessFragment successFragment;
  public FailedRegistrationFragment failFragment;
  public BvtInfoFragment bvtFragment;
  public Button debugButton;
  public Context context;
  public TextView titleView;
  public AppPreferences settingsStore;
  public boolean airplaneModeOn;
  public String mobileCountryCode = "";
  public SmsRegistrationSender registrationController;
  public FragmentManager fragmentManager;
  /**
   * Registered in onCreate and unregistered in onDestroy. It keeps airplaneModeOn current and lets
   * the EULA fragment refresh its continue control.
   */
  public BroadcastReceiver airplaneModeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
        airplaneModeOn = NetworkUtils.isAirplaneModeOn(context);
        if (startFragment != null) {
          startFragment.updateContinueVisibility();
        }
      }
    }
  };

  public ImageView watermarkView;

  /**
   * Starts true so the first showFragment, called from onCreate, commits at once. It becomes false
   * after onSaveInstanceState, because committing a transaction after the state is saved throws
   * IllegalStateException.
   */
  public boolean resumed = true;
  /**
   * Holds only the most recent deferred request, so a later one overwrites an earlier one before
   * onResume replays it.
   */
  public Fragment pendingFragment;
  public String pendingTag;
  public boolean phonePermissionGranted = false;
  public boolean permissionRequested = false;
  public PermissionsFragment permissionsFragment;

  public GroundRegistrationActivity() {
    fragmentManager = getSupportFragmentManager();
    startFragment = new EulaFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_registration_frame);
    context = this;
    titleView = (TextView) findViewById(R.id.fragment_title);

    showRegistrationStart();

    debugButton = (Button) findViewById(R.id.debug_settings);
    watermarkView = (ImageView) findViewById(R.id.watermark);
    watermarkView.setOnClickListener(new View.OnClickListener() {
      // The counter belongs to this listener, so dev mode fires only on exactly the fifth tap and
      // the count starts over whenever the activity is recreated.
      public int clicks = 0;

      @Override
      public void onClick(View v) {
        clicks++;
        if (clicks == 5) {
          enableDevMode(GroundRegistrationActivity.this);
        }
      }
    });

    registrationController = new SmsRegistrationSender(this, context);
    final CachedWebView webView = new CachedWebView(registrationController.context);
    // clear the web cache once it is older than the allowed number of days
    if (webView.shouldUseCache()) {
      webView.preferences = new AppPreferences(webView.context);
      long lastUpdate = webView.preferences.prefs.getLong("webCacheLastUpdate", 0L);
      // Integer division truncates, so 3 days and 20 hours counts as 3. The default of 0 gives a
      // very large age, so the first run always clears and refreshes the cache.
      if ((Calendar.getInstance().getTimeInMillis() - lastUpdate) / 1000L / 60L / 60L / 24L
          > CachedWebView.maxCacheAgeDays) {
        webView.clearCache(true);
        webView.refreshCache();
      }
      webView.setWebViewClient(new CachedPageClient(webView));
    }

    settingsStore = new AppPreferences(this);

    final IntentFilter airplaneMode = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
    registerReceiver(airplaneModeReceiver, airplaneMode);
  }

  /**
   * Saves devModeAllowed=true, then shows the debug button and wires it to a RetryClickListener.
   */
  public static void enableDevMode(GroundRegistrationActivity activity) {

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("devModeAllowed", true);
    editor.apply();

    activity.debugButton.setVisibility(View.VISIBLE);
    activity.debugButton.setOnClickListener(new RetryClickListener(activity));
  }

  public static void openSettings(GroundRegistrationActivity activity) {
    activity.startActivity(new Intent(activity, SettingsActivity.class));
  }

  @Override
  public void onDestroy() {
    resumed = false;
    registrationController.cancelTasks();
    unregisterReceiver(airplaneModeReceiver);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = prefs.edit();
    // Resets the flag so dev mode lasts only as long as this activity instance.
    editor.putBoolean("devModeAllowed", false);
    editor.apply();

    super.onDestroy();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    // An empty grantResults array, as when a request is cancelled, counts as denied.
    boolean permissionGranted =
        grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    switch (requestCode) {
      // Code 3: a grant moves straight to the in-progress step. Code 10: a grant shows the retry
      // toast and runs requestPhonePermission again. A denial for either code shows BvtInfo.
      case 3: {
        if (permissionGranted) {
          showRegistrationInProgress();
        } else {
          showBvtInfo();
        }
      }
      break;
      case 10: {
        if (permissionGranted) {
          showInfo(context.getString(R.string.retry));
          requestPhonePermission();
        } else {
          showBvtInfo();
        }
      }
      break;
      default:
        return;
    }
  }

  @Override
  public boolean shouldShowRequestPermissionRationale(@NonNull String permission) {
    switch (permission) {
      case Manifest.permission.READ_PHONE_STATE:
        break;
      case Manifest.permission.RECORD_AUDIO:
        break;
      default:
        return false;
    }
    return false;
  }

  public void reportEvent(String eventName, String eventValue) {
    // mobileCountryCode stays empty until showWarning stores one, so events logged earlier carry
    // an empty code.
    eventValue += " MobileCountryCode: " + mobileCountryCode;
    GogoApplication.appServices.logEvent("Ground", eventName, eventValue);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The manager is fetched again so that a pending fragment replayed next uses the current one.
    fragmentManager = getSupportFragmentManager();
    resumed = true;
    if (pendingFragment != null) {
      showFragment(pendingFragment, pendingTag);
    }
    airplaneModeOn = NetworkUtils.isAirplaneModeOn(this);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    resumed = false;
  }

  @Override
  public void onContinue() {
    if (debugButton != null) {
      debugButton.setVisibility(View.GONE);
    }

    // When skipping is on, the stored phone number (or a default from resources) becomes both
    // msisdn and gdid, with a fixed password and reg=true. The flow then jumps to success with no
    // network request.
    if (settingsStore.prefs.getBoolean("skipRegistrationPref", false)) {
      SmsRegistrationSender sender = registrationController;
      String defaultNumber = sender.context.getString(R.string.ground_reg_phone_num);
      String phoneNumber = sender.preferences.prefs.getString("phoneNumberPref", defaultNumber);
      sender.preferences.putString("msisdn", phoneNumber);
      sender.preferences.putString("gdid", phoneNumber);
      sender.preferences.putString("password", "password");
      sender.preferences.putBoolean("reg", true);
      showRegistrationSuccess();
      return;
    }

    boolean networkConnected = false;
    if (!NetworkUtils.isAirplaneModeOn(context)) {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      networkConnected = cm.getActiveNetworkInfo() != null;
      // Waits up to 11 more checks with a 500 ms sleep after each failed one. The loop breaks once
      // tries exceeds 9, so it can block this thread for about 5.5 seconds before logging
      // NoNetworkConnection.
      int tries = 0;
      while (!networkConnected) {
        // Keep trying to get the internet connection if it's not.
        networkConnected = cm.getActiveNetworkInfo() != null;
        if (!networkConnected) {
          try {
            Thread.sleep(500);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          if (tries > 9) {
            reportEvent("GroundRegistrationFailed", "NoNetworkConnection");
            break;
          }
          tries++;
        }

      }
    }
    // With airplane mode on, the check is skipped and networkConnected stays false, so BvtInfo is
    // shown.
    if (!networkConnected) {
      showBvtInfo();
    } else {
      requestPhonePermission();
    }
  }

  @Override
  public void onRetry() {
    // Asks again for READ_PHONE_STATE. The result arrives in onRequestPermissionsResult.
    PermissionUtils.requestPermissions(this,
        new String[] {Manifest.permission.READ_PHONE_STATE});
  }

  @Override
  public boolean isAccepted() {
    return settingsStore.prefs.getBoolean("eulaAccepted", false);
  }

  @Override
  public void setAccepted(boolean accepted) {
    settingsStore.putBoolean("eulaAccepted", accepted);
  }

  public void requestPhonePermission() {
    if (!PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {

      if (permissionsFragment == null) {
        permissionsFragment = new PermissionsFragment();
      }

      // Remembered so that showRegistrationInProgress later sets showStep4 on the progress
      // fragment.
      permissionRequested = true;
      showFragment(permissionsFragment, "permissionsFrag");
      titleView.setText(getResources().getString(R.string.reg_permissions_title));

    } else {
      showRegistrationInProgress();
    }
  }

  @Override
  public void showInfo(String info) {
    Toast toast = Toast.makeText(getBaseContext(), info, Toast.LENGTH_SHORT);
    toast.show();
  }

  @Override
  public void showError(String message) {
    // A message containing "403" with the phone permission held shows a retry toast and calls
    // requestPhonePermission, which restarts registration. Without the permission, the failure
    // fragment is shown. Any other message, including null, leads to BvtInfo.
    if (message != null && message.contains("403")) {
      if (PermissionUtils.hasPermission(this,
          Manifest.permission.READ_PHONE_STATE)) {
        showInfo(context.getString(R.string.retry));
        requestPhonePermission();
      } else {
        phonePermissionGranted = true;
        if (failFragment == null) {
          failFragment = new FailedRegistrationFragment();
        }
        showFragment(failFragment, "registration_fail");
        titleView.setText(getResources().getString(R.string.attemptFailed));
      }
    } else {
      showBvtInfo();
    }
    // Runs on every path. A null message is appended to as the text "null", so the event still
    // carries the country code.
    reportEvent("GroundRegistrationFailed", message);
  }

  @Override
  public void showWarning(String message) {
    // This callback is used to receive the SIM country code, which reportEvent then appends to
    // every event.
    mobileCountryCode = message;
  }

  @Override
  public void onFinished() {
    showRegistrationSuccess();
    reportEvent("GroundRegistrationSuccess", "");
  }

  public void showBvtInfo() {
    if (bvtFragment == null) {
      bvtFragment = new BvtInfoFragment();
    }
    showFragment(bvtFragment, "bvt_info");
    titleView.setText(getResources().getString(R.string.bvt_title));
  }

  public void showRegistrationStart() {
    if (startFragment == null) {
      startFragment = new EulaFragment();
    }
    showFragment(startFragment, "registration_start");
    titleView.setText(getResources().getString(R.string.welcome));
  }

  public void showRegistrationSuccess() {
    if (successFragment == null) {
      successFragment = new RegistrationSuccessFragment();
    }
    showFragment(successFragment, "registration_success");
    titleView.setText(getResources().getString(R.string.setupSuccess));
  }

  public void showRegistrationInProgress() {
    if (progressFragment == null) {
      progressFragment = new InProgressFragment();
    }

    if (permissionRequested) progressFragment.showStep4 = true;

    showFragment(progressFragment, "registration_in_progress");
    titleView.setText(getResources().getString(R.string.regInProgress));

    // get network info for metrics
    String networkOperator = settingsStore.prefs.getString("NetworkOperator", null);
    if (networkOperator == null || networkOperator.isEmpty()) {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      settingsStore.putString("NetworkOperator", telephonyManager.getNetworkOperatorName());
    }

    // The chained assignment updates the field and gives the SIM lookup the same value.
    boolean permissionGranted = phonePermissionGranted =
        PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE);

    // collect the device info and start the registration request
    SmsRegistrationSender sender = registrationController;
    SmsRegistrationSender.getRegistrationHost(sender.context);
    sender.telephonyManager = (TelephonyManager) sender.context.getSystemService(Context.TELEPHONY_SERVICE);
    RegistrationInfo info = new RegistrationInfo();
    info.loadSimInfo(sender.telephonyManager, permissionGranted, sender.context);
    sender.carrierInfo = info;
    // The SIM's country code is passed to the sender's listener before the request starts, and the
    // same code is logged with the start event.
    sender.listener.showWarning(info.mobileCountryCode);
    GogoApplication.appServices.logEvent("Ground", "GroundRegistrationStarted",
        sender.carrierInfo.mobileCountryCode);
    HelloTask helloTask = new HelloTask(sender, SmsRegistrationSender.getRegistrationHost(sender.context));
    // The task is stored on the sender before it runs, so the sender holds a reference to the
    // request in flight.
    sender.helloTask = helloTask;
    helloTask.context = sender.context;
    helloTask.execute(new RegistrationInfo[] {sender.carrierInfo});
  }

  /**
   * replace leaves only this fragment in the container. Clearing pendingFragment after a commit
   * stops onResume from replaying a swap that already happened.
   */
  public final void showFragment(Fragment fragment, String tag) {
    if (resumed) {
      fragmentManager = getSupportFragmentManager();
      fragmentManager.beginTransaction()
          .replace(R.id.reg_frag_container, fragment, tag).commit();
      pendingFragment = null;
    } else {
      pendingFragment = fragment;
      pendingTag = tag;
    }
  }
}
