/*
 * Serves as the app's main tabbed screen and the point where its calling services are started and
 * stopped. onCreate sends users who are neither registered nor in BVT mode to the ground
 * registration screen and finishes; otherwise it builds the toolbar, the four tab fragments and
 * the pager, wires up notifications and starts CallService. onResume registers four broadcast
 * receivers, which onPause unregisters, and it restores status, signal, dialogs and the selected
 * tab; the receivers route service state into a status fragment and the tabs, signal level into
 * the toolbar icon, and PBX events into dialogs. Shared preference flags such as "reg",
 * "bvtModeEnabled" and the dialog flags carry state between these steps and across runs. onDestroy
 * clears those flags, releases SipManager's services and stops CallService.
 */
package com.solretra.businessaviationsip;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import app.analytics.support.Analytics;
import app.analytics.support.InstanceHolder;
import app.analytics.support.AppPreferences;
import app.analytics.support.PermissionUtils;
import app.dialog.AirplaneModeDialog;
import app.dialog.GgttDialogFragment;
import app.dialog.PbxDialogFragment;
import app.dialog.PbxUnavailableDialogFragment;
import app.dialog.RingtoneDialog;
import app.logger.FileLogger;
import app.notification.ActiveCallNotifier;
import app.notification.MessageNotifier;
import app.notification.MissedCallNotifier;
import app.notification.NotificationHub;
import app.notification.StatusNotifier;
import app.receiver.PurchaseReceiver;
import app.ui.fragments.StatusFragment;
import app.contacts.DelayedCallbackTask;
import app.contacts.WebCacheUpdater;
import app.core.registration.CarrierUtils;
import app.pritemex.HelloTask;
import app.pritemex.RegistrationInfo;
import app.pritemex.RegistrationResponse;
import app.pritemex.SmsRegistrationSender;
import app.core.BearerConstants;
import app.core.GogoApp;
import app.bearer.BearerMonitor;
import app.bearer.SipManager;
import app.network.NetworkUtils;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.service.CallService;
import com.solretra.businessaviationsip.tabs.ContactsFragment;
import com.solretra.businessaviationsip.tabs.KeypadFragment;
import com.solretra.businessaviationsip.tabs.MessagesFragment;
import com.solretra.businessaviationsip.tabs.RecentFragment;
import com.solretra.businessaviationsip.tabs.TabFragment;
import com.solretra.businessaviationsip.tabs.ViewPagerTabs;
import com.solretra.gogosiplibrary.managers.StatusManager;
import com.solretra.gogosiplibrary.service.AMPService;
import com.solretra.gogosiplibrary.service.SipService;
import com.solretra.pritemex.GroundRegistrationActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Handles toolbar menu clicks itself, and receives through onHelloResult the outcome of the
 * HelloTask that serviceStateReceiver starts.
 */
public class MainActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener, HelloTask.HelloListener {

    public static final String logTag = MainActivity.class.getSimpleName();

    /**
     * Static, so the last selected tab outlives this activity instance; -1 means no tab has been
     * selected yet, and onResume then leaves the pager where it is.
     */
    public static int currentTab = -1;

    /**
     * Always a TabPagerAdapter; onResume casts it to reach the tab fragments by index.
     */
    public FragmentPagerAdapter pagerAdapter;
    /**
     * These four fragments must exist before TabPagerAdapter is built, because its tabFragments
     * initializer copies these fields at construction time.
     */
    public KeypadFragment keypadFragment;
    public RecentFragment recentFragment;
    public MessagesFragment messagesFragment;
    public ContactsFragment contactsFragment;

    public ViewPager viewPager;
    public ViewPagerTabs tabsHeader;
    public StatusFragment statusNotification;


    public Context appContext;
    public AppPreferences prefs;

    public PurchaseReceiver purchaseReceiver;
    /**
     * True while statusNotification is added to the status container, so updateServiceState adds
     * or removes it at most once per change.
     */
    public boolean statusAttached = false;
    public Menu menu;
    public TextView signalView;

    public NotificationHub notificationHub;

    public PbxDialogFragment pbxDialog;
    public GgttDialogFragment ggttDialog;
    /**
     * Same object as this; the inner classes use it to reach the activity for permission requests
     * and focus lookups.
     */
    public MainActivity self;
    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly, so an
     * unreferenced listener could be collected and stop firing.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = this;
        self = this;
        prefs = new AppPreferences(this);
        // Only changes to "PBXModeEnabled" are relayed, as a broadcast that carries the new
        // boolean; changes to other keys are ignored.
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
                if (key.equals("PBXModeEnabled")) {

                    boolean isEnabled = prefs.getBoolean(key, false);
                    Intent pbxModeIntent = new Intent("com.solretra.texttalk.pbxModeChange");
                    pbxModeIntent.putExtra("PBXModeEnabled", isEnabled);

                    GogoApp.instance.sendBroadcast(pbxModeIntent);
                }
            }
        };

        prefs.preferences.registerOnSharedPreferenceChangeListener(prefListener);

        Analytics analytics = GogoApplication.appServices;
        analytics.logEvent("Application", "AppLoad", "Android 3.3.2");

        //look for setting about skipping registration screen (internal dev option). Use phone number from settings.
        boolean regSkip = prefs.preferences.getBoolean("skipRegistrationPref", false);

        // When the dev skip option is on, the phone number from settings overwrites "msisdn" on
        // every launch.
        if (regSkip) {
            String skipPhoneNum = prefs.preferences.getString("phoneNumberPref", "1234567890");

            //even if there is a sim present, we are using the number from settings
            prefs.put("msisdn", skipPhoneNum);
        }

        //ensure carrier network (operator) name is stored under NetworkOperator
        String networkOperator = prefs.preferences.getString("NetworkOperator", null);
        // The operator name is stored once; later launches keep the saved value and only fill it
        // again when it is missing or empty.
        if (networkOperator == null || networkOperator.isEmpty()) {
            //we have no saved network name so look to telephony manager
            TelephonyManager telephonyManager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                prefs.put("NetworkOperator", telephonyManager.getNetworkOperatorName());
            }
        }

        // The default of true means a missing key never turns on BVT mode; BVT mode is forced on
        // only when "carrierNotSupported" was explicitly stored as false.
        if (!prefs.preferences.getBoolean("carrierNotSupported", true)) {
            prefs.put("bvtModeEnabled", true);
        }


        boolean isRegged = prefs.preferences.getBoolean("reg", false);
        boolean isBVT = prefs.preferences.getBoolean("bvtModeEnabled", false);

        // With neither flag set, the registration screen takes over and the early return leaves
        // every view and fragment field null; onDestroy still runs afterwards, which is why it
        // checks notificationHub for null.
        if (!isRegged && !isBVT) {
            // Haven't registered...
            Intent registerIntent = new Intent(getApplicationContext(), GroundRegistrationActivity.class);
            startActivity(registerIntent);
            finish();
            //don't inflate view
            return;
        }

        setContentView(R.layout.activity_main);

        //initialize SipManager before anything else
        SipManager.getInstance(this);

        //hide generic action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        Toolbar topToolbar = (Toolbar)findViewById(R.id.main_toolbar);
        topToolbar.setOnMenuItemClickListener(this);
        // The whole menu is inflated once into the toolbar; this Menu object is then handed to
        // whichever tab is active so it can pick its own items.
        topToolbar.inflateMenu(R.menu.menu_main);
        menu = topToolbar.getMenu();

        //establish ref for displaying signal strength
        signalView = (TextView)topToolbar.findViewById(R.id.signal_view);

        keypadFragment = new KeypadFragment();
        recentFragment = new RecentFragment();
        messagesFragment = new MessagesFragment();
        contactsFragment = new ContactsFragment();

        //passing menu items to keypad fragment
        keypadFragment.setMenuItems(menu);


        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // An offscreen limit of 3 with four tabs keeps every tab fragment alive, so switching tabs
        // never recreates them.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), viewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(3);
        tabsHeader = (ViewPagerTabs) findViewById(R.id.tabs_pager_header);
        // The adapter forwards its page-change callbacks to tabsHeader, so the header must be set
        // before any page event arrives.
        tabsHeader.setViewPager(viewPager);

        // dump logcat to file if the user enabled it in prefs
        if (prefs.preferences.getBoolean("logcatToFile", false)) {
            FileLogger.getInstance().context = this;

            //get log level from prefs; defaults to DEBUG
            FileLogger logger = FileLogger.getInstance();
            String levelName = prefs.preferences.getString("logcatLevel", "DEBUG");
            // The preference value maps "ERRORS" to ERROR, "WARNINGS" to WARN and "DEBUG" to
            // DEBUG; any other string throws IllegalArgumentException out of onCreate.
            if ("ERRORS".equals(levelName)) {
                logger.logLevel = FileLogger.LogLevel.ERROR;
            } else if ("WARNINGS".equals(levelName)) {
                logger.logLevel = FileLogger.LogLevel.WARN;
            } else {
                if (!"DEBUG".equals(levelName)) {
                    throw new IllegalArgumentException("Incorrect level string passed");
                }
                logger.logLevel = FileLogger.LogLevel.DEBUG;
            }

            FileLogger dumpLogger = FileLogger.getInstance();
            try {
                Runtime runtime = Runtime.getRuntime();
                FileLogger.LogLevel level = dumpLogger.logLevel;
                // logcat -d dumps the current buffer and exits; the filter keeps that priority and
                // above for all tags, so ERROR gives "logcat -d *:E" and WARN gives "logcat -d
                // *:W".
                Process process = runtime.exec("logcat -d *:" + (level == FileLogger.LogLevel.WARN ? "W"
                        : level == FileLogger.LogLevel.ERROR ? "E" : "D"));
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                StringBuilder log = new StringBuilder();
                // readLine returns null once logcat has finished its dump and closed its output,
                // which ends the loop.
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    log.append(line + "\n");
                }
                reader.close();
                process.destroy();
                // The entire dump is collected in memory first and then handed to the logger in a
                // single write.
                dumpLogger.writeLog(log.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //Core services are required by all modes so we start them here

        //Setting service state before instantiating receivers
        updateServiceState(StatusManager.ServiceType.NO_SERVICE);

        //Pass context to notification receiver
        notificationHub = NotificationHub.getInstance();
        // Each notifier gets the activity a tap on its notification opens: status and missed calls
        // reopen this screen, messages open the thread screen and active calls open the in-call
        // screen.
        notificationHub.context = this;

        notificationHub.statusNotifier = new StatusNotifier(this, MainActivity.class);
        notificationHub.messageNotifier = new MessageNotifier(this, MessageThreadActivity.class);
        notificationHub.activeCallNotifier = new ActiveCallNotifier(this, InCallActivity.class);
        notificationHub.missedCallNotifier = new MissedCallNotifier(this, MainActivity.class);

        //ensure we are not showing a foreground notification until we receive a state change
        notificationHub.statusNotifier.cancel();

        //listen for service status
        IntentFilter statusFilter = new IntentFilter();
        statusFilter.addAction("com.solretra.texttalk.serviceStateChange");
        // These two receivers are registered here rather than in onResume, so status and message
        // notifications keep updating while this screen is paused.
        registerReceiver(notificationHub.statusReceiver, statusFilter);

        IntentFilter messageFilter = new IntentFilter();
        messageFilter.addAction("com.solretra.texttalk.incomingMessage");
        registerReceiver(notificationHub.messageReceiver, messageFilter);




        //Check to see if CallService is running before launching it.
        if (!NetworkUtils.isServiceRunning(CallService.class.getCanonicalName(), this)) {
            Intent callService = new Intent(MainActivity.this, CallService.class);

            // From Android O on, background-start limits require startForegroundService, and the
            // started service is then expected to call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startForegroundService(callService);
            } else {
                this.startService(callService);
            }
        }

        //init InstanceHolder
        if (InstanceHolder.instance == null) {
            InstanceHolder.instance = new InstanceHolder();
        }

        //verify we have network connectivity
        if (!NetworkUtils.isNetworkAvailable(appContext)) {
            // Without connectivity the airplane-mode dialog is shown, but startup still completes.
            AirplaneModeDialog.show(this);
        }

        // While this screen is in front, the hardware volume keys adjust the ring stream instead
        // of media.
        setVolumeControlStream(AudioManager.STREAM_RING);

        //create purchase receiver; registered in onResume
        purchaseReceiver = new PurchaseReceiver();

        //populate webCache
        new WebCacheUpdater(this).execute();

        // The final analytics event of startup; the actual mode is logged later by
        // serviceStateReceiver once a state broadcast arrives.
        analytics.logEvent("Application", "AppModeChanged");

    }

    /**
     * Turns each service-state broadcast into a ServiceType, updates the status banner and three
     * tabs, and for CALLING_ONLY may retry carrier registration.
     */
    public BroadcastReceiver serviceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.solretra.texttalk.serviceStateChange")) {
                String currentState = intent.getStringExtra("currentState");
                StatusManager.ServiceType status;
                try {
                    // A "currentState" value that matches no constant falls back to NO_SERVICE
                    // instead of failing.
                    status = StatusManager.ServiceType.valueOf(currentState);
                } catch (IllegalArgumentException iae) {
                    status = StatusManager.ServiceType.NO_SERVICE;
                }

                updateServiceState(status);

                keypadFragment.updateState(status);
                recentFragment.updateState(status);
                messagesFragment.updateState(status);

                //log the mode for this state to analytics
                Analytics analytics = GogoApplication.appServices;
                // CALLING_ONLY is logged as BVT mode; when the carrier is marked as supported, a
                // HelloTask is also sent to the registration host, and its result returns through
                // onHelloResult.
                if (status.equals(StatusManager.ServiceType.CALLING_ONLY)) {

                    //retry registration when the carrier is supported
                    if (!prefs.preferences.getBoolean("carrierNotSupported", true)) {
                        TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                        RegistrationInfo registrationInfo = new RegistrationInfo();
                        registrationInfo.loadSimInfo(telephonyManager, false, appContext);
                        // The stored mccMnc is split after its third character, so "123456" gives
                        // country code "123" and network code "456"; it must hold at least three
                        // characters, because the empty default would make substring throw.
                        String mccMnc = prefs.preferences.getString("mccMnc", "");
                        registrationInfo.mobileCountryCode = mccMnc.substring(0, 3);
                        registrationInfo.mobileNetworkCode = mccMnc.substring(3);
                        HelloTask helloTask = new HelloTask(MainActivity.this, SmsRegistrationSender.getRegistrationHost(appContext));
                        helloTask.context = appContext;
                        String savedMccMnc = prefs.preferences.getString("mccMnc", "");
                        registrationInfo.mobileCountryCode = savedMccMnc.substring(0, 3);
                        registrationInfo.mobileNetworkCode = savedMccMnc.substring(3);
                        helloTask.execute(new RegistrationInfo[]{registrationInfo});
                    }

                    analytics.logEvent("Mode", "BVT");
                } else if (status.equals(StatusManager.ServiceType.VOICE_AND_TEXT)) {
                    analytics.logEvent("Mode", "GGTT");
                }

            }
        }
    };

    /**
     * Maps a 0 to 4 signal level from the broadcast onto a bar icon in the toolbar; -1 hides the
     * indicator.
     */
    public BroadcastReceiver signalStrengthReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.solretra.texttalk.signalStrengthChange")) {
                int signalLevel = intent.getIntExtra("signalStrength", 0);
                String bearer = intent.getStringExtra("activeBearer");
                int icon = R.drawable.ic_device_signal_0_bar;

                //set the correct graphic for signal meter
                switch (signalLevel) {
                    case -1:
                        signalView.setVisibility(View.INVISIBLE);
                        return;//no signal information: hide the indicator

                    case 0:
                        icon = R.drawable.ic_device_signal_0_bar;
                        break;

                    case 1:
                        icon = R.drawable.ic_device_signal_1_bar;
                        break;

                    case 2:
                        icon = R.drawable.ic_device_signal_2_bar;
                        break;

                    case 3:
                        icon = R.drawable.ic_device_signal_3_bar;
                        break;

                    case 4:
                        icon = R.drawable.ic_device_signal_4_bar;
                        break;

                    default:
                        break;
                }

                //set the icon to the right of the text
                signalView.setVisibility(View.VISIBLE);
                signalView.setText(R.string.gogo);
                // The icon goes in the end slot, right of the text; the zeros leave the left, top
                // and bottom slots empty.
                signalView.setCompoundDrawablesWithIntrinsicBounds(0,0,icon,0);
            }
        }
    };

    /**
     * Registered with GogoApp.BROADCAST_PERMISSION, so only senders holding that permission reach
     * it; it handles three actions, each leading to a dialog or a menu refresh.
     */
    public BroadcastReceiver pbxModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {

                switch (action) {
                    case "com.solretra.texttalk.extensionModeChange":

                        // The PBX welcome dialog is shown only when the broadcast reports PBX as
                        // available, but the menu is refreshed for either value.
                        if (intent.getBooleanExtra("PBXIsAvailable", false)) {
                            showPbxDialog();
                        }

                        //must call this method to update the Menu in response to change in PBX Mode
                        invalidateOptionsMenu();

                        break;
                    case "PBXExtensionUnavailable":
                        // The failure is logged to analytics before the dialog appears;
                        // showPbxUnavailableDialogFor shows at most one such dialog at a time.
                        GogoApplication.appServices.logEvent("Application", "PBXFailedToRegister");
                        showPbxUnavailableDialogFor(MainActivity.this);
                        break;
                    case "com.solretra.texttalk.ggttAvailable":
                        showGgttDialog();
                        break;
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Null when onCreate left early for registration.
        if (notificationHub != null) {
            notificationHub.destroy();
        }

        //reset mode and welcome dialog flags
        prefs.put("bvtModeEnabled", false);
        prefs.put("shouldShowPBXDialog", false);
        prefs.put("shouldShowGGTTDialog", false);

        //Stop Services
        SipManager sipManager = SipManager.instance;
        if (sipManager != null) {
            // Services are released before being stopped and unbound; each service field is
            // cleared only when stopService reports that a running service was stopped.
            sipManager.releaseServices();

            // Now stop the AMP and SIP services
            Context app = GogoApp.instance;
            if (NetworkUtils.isServiceRunning(AMPService.class.getCanonicalName(), app)) {
                boolean stopServiceSuccess = app.stopService(new Intent(app, AMPService.class));
                if (stopServiceSuccess) {
                    sipManager.ampService = null;
                }
            }

            if (sipManager.ampBound) {
                GogoApp.instance.unbindService(sipManager.ampConnection);
                // Resetting the bound flags right after unbinding keeps a later pass from
                // unbinding the same connection twice.
                sipManager.ampBound = false;
            }

            if (NetworkUtils.isServiceRunning(SipService.class.getCanonicalName(), app)) {
                boolean stopServiceSuccess = app.stopService(new Intent(app, SipService.class));
                if (stopServiceSuccess) {
                    sipManager.sipService = null;
                }
            }

            if (sipManager.sipBound) {
                GogoApp.instance.unbindService(sipManager.sipConnection);
                sipManager.sipBound = false;
            }
        }

        // CallService is stopped last, after the SIP-side services.
        if (NetworkUtils.isServiceRunning(CallService.class.getCanonicalName(), appContext)) {
            Intent callService = new Intent(appContext, CallService.class);
            stopService(callService);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back never closes the screen directly; it opens a confirmation dialog and returns
            // true so the default finish does not run.
            case KeyEvent.KEYCODE_BACK:
                AlertDialog.Builder build = new AlertDialog.Builder(this);
                build.setTitle(getString(R.string.quit_confirmation));
                build.setCancelable(true);

                build.setPositiveButton(getString(R.string.quit_close),
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing finishes the activity, which leads to onDestroy stopping
                                // all services.
                                finish();
                            }

                        });

                build.setNeutralButton(getString(R.string.quit_background),
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Background mode moves to the home screen only when this activity
                                // is the task root; otherwise the dialog just closes and the
                                // screen stays.
                                if (isTaskRoot()) {
                                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                                    startMain.addCategory(Intent.CATEGORY_HOME);
                                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(startMain);
                                }

                            }

                        });

                AlertDialog dialog = build.create();
                dialog.setCanceledOnTouchOutside(true);

                dialog.show();

                return true;

            default:
                break;
        }
        // Keys other than back keep their default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Implements menu click listener
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Tab-specific items are forwarded to the fragment that owns them, and global items open
        // their activities; ids matched here return true.
        int id = item.getItemId();

        if (id == R.id.recent_clear_call_log) {
            //uses recentFragment to perform clear calls call
            recentFragment.onMenuItemClick(item);
        } else if (id == R.id.messages_new_message) {
            Intent startNewMessage = new Intent(MainActivity.this, MessageThreadActivity.class);
            this.startActivity(startNewMessage);
        } else if (id == R.id.contacts_new_contact || id == R.id.contacts_menu_search) {
            //handle request in contacts fragment
            contactsFragment.onMenuItemClick(item);
        } else if (id == R.id.menu_settings) {
            Intent startSettingsIntent = new Intent(getBaseContext(), SettingsActivity.class);
            startActivity(startSettingsIntent);
        } else if (id == R.id.menu_status) {
            startActivity(new Intent(this, StatusActivity.class));
        } else if (id == R.id.help_setting) {
            startActivity(new Intent(this, HelpActivity.class));
        } else if (id == R.id.about_setting) {
            startActivity(new Intent(this, AboutSettingActivity.class));
        } else {
            // Unmatched ids return whatever the default options handling reports.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /** A notification's tap brings this screen back with the section to show (read in onResume). */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in onResume would keep returning the intent that first
        // launched the screen, and the new section request would be lost.
        setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // These four receivers are registered in onResume, so the two methods must stay paired or
        // a later resume or pause would register twice or unregister one that is not registered.
        unregisterReceiver(purchaseReceiver);
        unregisterReceiver(serviceStateReceiver);
        unregisterReceiver(signalStrengthReceiver);
        unregisterReceiver(pbxModeReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is cancelled, counts as denied; only the
        // first permission's result is checked.
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        // request code 2: record audio
        if (requestCode == 2) {

            if (keypadFragment != null) {
                keypadFragment.setHasRecordAudioPermission(granted);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Permission flags are re-read on every resume because the user may have changed them in
        // system settings while away.
        if (keypadFragment != null) {
            keypadFragment.setHasRecordAudioPermission(PermissionUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO));
        }

        if (contactsFragment != null) {
            contactsFragment.setHasContactPermission(PermissionUtils.hasPermission(this, Manifest.permission.READ_CONTACTS));
        }

        // The menu is handed back to the visible tab, since another screen may have changed the
        // item visibility in the meantime.
        TabFragment curFrag = ((TabPagerAdapter) pagerAdapter).tabFragments[viewPager.getCurrentItem()];
        if (curFrag != null) {
            curFrag.setMenuItems(menu);
        }

        //Register watcher for purchase notification
        this.registerReceiver(purchaseReceiver, new IntentFilter("com.solretra.texttalk.purchaseBroadcast"));


        //listen for service status
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction("com.solretra.texttalk.serviceStateChange");
        registerReceiver(serviceStateReceiver, stateFilter);

        //listen for signal strength / bearer
        IntentFilter sigFilter = new IntentFilter();
        sigFilter.addAction("com.solretra.texttalk.signalStrengthChange");
        registerReceiver(signalStrengthReceiver, sigFilter);

        //listen for pbx mode changes
        IntentFilter pbxFilter = new IntentFilter();
        pbxFilter.addAction("com.solretra.texttalk.extensionModeChange");
        pbxFilter.addAction("PBXExtensionUnavailable");
        pbxFilter.addAction("com.solretra.texttalk.ggttAvailable");
        registerReceiver(pbxModeReceiver, pbxFilter, GogoApp.BROADCAST_PERMISSION, null);

        SipManager sm = SipManager.instance;
        StatusManager.ServiceType current =
                sm.statusManager.serviceType;
        // Without PBX mode, a pending PBX welcome dialog is shown; with it, a pending GGTT dialog
        // is shown instead; each show method clears its flag only when the dialog actually
        // appears.
        if (!sm.isPbxModeEnabled()) {
            if (prefs.preferences.getBoolean("shouldShowPBXDialog", false)) {
               showPbxDialog();
            }
        } else {
            if (SipManager.instance.isPbxModeEnabled() &&
                    prefs.preferences.getBoolean("shouldShowGGTTDialog", false)) {
                showGgttDialog();

            }
        }

        //update the status display
        updateServiceState(current);

        //init bearer to current settings
        if (sm.bearerMonitor == null) {
            sm.bearerMonitor = new BearerMonitor();
        }
        BearerMonitor bearerMonitor = sm.bearerMonitor;
        if (bearerMonitor != null) {
            BearerConstants.BearerType activeBearer = SipManager.instance.statusManager.bearer;
            int level = -1;
            if (activeBearer == BearerConstants.BearerType.ATG) {
                level = BearerMonitor.atgBars;
            } else if (activeBearer == BearerConstants.BearerType.SBB) {
                level = BearerMonitor.sbbBars;
            }

            // The broadcast goes to signalStrengthReceiver, registered just above, so the toolbar
            // meter matches the current bearer right away.
            bearerMonitor.broadcastSignalStrength(activeBearer.toString(), level);
        }

        // The target tab comes from the "go-to-section" extra, falling back to currentTab; for
        // example, extra 3 with currentTab 2 moves to the contacts tab, while no extra gives -1,
        // then 2, and no move.
        int switchTo = 0;

        //if we received launch intent set to view requested tab
        Intent intent = getIntent();
        if (null != intent) {
           switchTo = intent.getIntExtra("go-to-section", -1);

        }

        if (switchTo == -1) {
            switchTo = currentTab;
        }

        if (switchTo != currentTab) {
            viewPager.setCurrentItem(switchTo);

            //request microphone permission when the keypad tab is brought into focus
            if (switchTo == 0) {
                // Landing on the keypad tab here also asks for the microphone, as onPageSelected
                // does.
                PermissionUtils.requestPermissions(self, new String[] {Manifest.permission.RECORD_AUDIO});
            }
        }

        //clear intent once processed
        setIntent(new Intent());

    }

    @Override
    public boolean onSupportNavigateUp() {
        super.onSupportNavigateUp();

        // Up always pops the fragment back stack and reports the event as handled, even when the
        // stack is empty.
        getSupportFragmentManager().popBackStack();

        return true;
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(String permission) {

        // The answer is fixed by permission name, not by system state: RECORD_AUDIO always reports
        // true and every other permission false.
        switch (permission) {
            case Manifest.permission.RECORD_AUDIO:
                return true;

            default:
                return false;
        }
    }

    /**
     * View pager adapter
     */
    public class TabPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        public ViewPager viewPager;

        /**
         * Titles and fragments share index order: keypad 0, recent 1, messages 2, contacts 3;
         * getCount uses the title count, so both arrays must keep four entries.
         */
        public String tabTitles[] = new String[]{getString(R.string.keypad), getString(R.string.recent), getString(R.string.messages), getString(R.string.contacts)};

        /**
         * The initializer copies the activity's fragment fields once, when the adapter is built;
         * assigning new fragments to those fields later does not change what the pager shows.
         */
        public TabFragment tabFragments[] = {keypadFragment, recentFragment, messagesFragment, contactsFragment};

        /**
         * Instantiates the TabPagerAdapter
         *
         * @param fragmentManager - requires FragmentManager to manage fragments
         * @param pager           - requires ViewPager for instantiation
         */
        public TabPagerAdapter(FragmentManager fragmentManager, ViewPager pager) {
            super(fragmentManager);

            viewPager = pager;

            // Registering itself as page listener lets it forward scroll events to the tabs header
            // and react to tab selection.
            viewPager.addOnPageChangeListener(this);

            viewPager.setAdapter(this);
            viewPager.setOffscreenPageLimit(3);

        }

        /**
         * Returns the fragment for the given tab
         *
         * @param position - (int) 0-3 are valid
         * @return - (Fragment) fragment to be made active
         */
        @Override
        public TabFragment getItem(int position) {
            // Returns the pre-built fragments instead of creating new ones; a position outside 0
            // to 3 throws ArrayIndexOutOfBoundsException.
            return tabFragments[position];
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        /**
         * ViewPager.OnPageChangeListener callbacks below
         */

        @Override
        public void onPageScrollStateChanged(int state) {
            // Forwarded so the tabs header indicator tracks the pager's scroll state.
            tabsHeader.onPageScrollStateChanged(state);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabsHeader.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        /**
         * Updates the tabs header, permissions and menu items for the selected tab.
         *
         * @param position
         */
        @Override
        public void onPageSelected(final int position) {
            // The header is updated first, then the selection is confirmed against the pager
            // before permissions, dialogs and menus are handled.
            tabsHeader.onPageSelected(position);

            // When the pager's current item differs from the reported position, the move is
            // posted, so it runs after this callback returns instead of re-entering the pager.
            if (viewPager.getCurrentItem() != position) {

                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(position);
                    }
                });

            }
            // The tab's type is found by comparing class names: contacts asks for read and write
            // contact permissions, and keypad may show the ringtone dialog and asks for the
            // microphone.
            String className = tabFragments[position].getClass().getName();

            if (className.equals(ContactsFragment.class.getName())) {
                PermissionUtils.requestPermissions(self, new String[]
                        {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS});
            } else if (className.equals(KeypadFragment.class.getName())) {

                //show ringtone dialog the first time the keypad is seen
                AppPreferences prefs = new AppPreferences(appContext);

                // The ringtone dialog appears only while "ringtoneDialogShown" is unset and BVT
                // mode is off; this local prefs object shadows the activity's field.
                if (!(prefs.preferences.getBoolean("ringtoneDialogShown", false)) &&
                    !prefs.preferences.getBoolean("bvtModeEnabled", false)) {
                    RingtoneDialog.show(appContext);
                }

                PermissionUtils.requestPermissions(self, new String[] {Manifest.permission.RECORD_AUDIO});
            }

            //all the menu items are submenu items of each tab so just set them in
            ((TabPagerAdapter) pagerAdapter).tabFragments[position].setMenuItems(menu);

            // Saved so onResume can tell whether a requested section differs from the tab already
            // shown.
            MainActivity.currentTab = position;

            InputMethodManager imm = (InputMethodManager)appContext.getSystemService(Context.INPUT_METHOD_SERVICE);

            // hide keyboard
            if (null != self && null != self.getCurrentFocus() && null != imm) {
                imm.hideSoftInputFromWindow(self.getCurrentFocus().getWindowToken(), 0);
            }
        }

    }

    /**
     * Implements status notification display
     * - does this by adding or removing status fragment from main layout
     *   based on current system state (shown for every state except VOICE_AND_TEXT)
     */
    public final void updateServiceState(StatusManager.ServiceType serviceType) {

        // VOICE_AND_TEXT removes the banner if it is shown; every other state creates the fragment
        // on first use, updates it and adds it once. For example, NO_SERVICE then CALLING_ONLY
        // adds it once and updates it twice, and a later VOICE_AND_TEXT removes it, keeping the
        // same object for reuse.
        switch (serviceType) {

            case VOICE_AND_TEXT:
                if (statusAttached && getSupportFragmentManager() != null) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(statusNotification);
                    transaction.commit();
                    statusAttached = false;
                }

                break;
            default:
                //create the status fragment on first use
                if (statusNotification == null) {
                    statusNotification = new StatusFragment();
                }

                // The new state is set before the add transaction, so the fragment already holds
                // it when it is first attached.
                statusNotification.updateStatus(serviceType);

                //attach the status fragment to its container
                if (!statusAttached) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.status_notification, statusNotification, null);
                    transaction.commit();

                    statusAttached = true;
                }

                break;
        }
    }

    /***
     * handles PBX unavailable dialog where extension is not set up or has expired
     */
    public static void showPbxUnavailableDialogFor(MainActivity source) {
        // Uses the framework FragmentManager, not the support one, matching the other dialog
        // methods; the tag lookup keeps a second copy from being shown.
        android.app.FragmentManager fragmentManager = source.getFragmentManager();
        String pbxUnavailableTag = "pbxUnavailable";

        android.app.Fragment exists = fragmentManager.findFragmentByTag(pbxUnavailableTag);
        //ensure only one is ever displayed
        if (exists == null) {

            PbxUnavailableDialogFragment dialog = new PbxUnavailableDialogFragment();
            dialog.show(source.getFragmentManager(), pbxUnavailableTag);
        }
    }

    /**
     * Static entry point that applies a service state to the given activity's status banner.
     */
    public static void applyServiceState(MainActivity source, StatusManager.ServiceType state) {
        source.updateServiceState(state);
    }

    /**
     * Static entry point that shows the PBX welcome dialog on the given activity.
     */
    public static void showPbxDialogFor(MainActivity source) {
            source.showPbxDialog();
    }

    /**
     * Static entry point that shows the GGTT welcome dialog on the given activity.
     */
    public static void showGgttDialogFor(MainActivity source) {
            source.showGgttDialog();
    }

    @Override
    public void onHelloResult(RegistrationResponse response) {
        // A missing or unsuccessful response leaves everything unchanged, so a later CALLING_ONLY
        // broadcast will try the hello again.
        if (response == null || !response.success) {
            //no valid response: nothing to do
        } else {
            // Success without network defers handling to DelayedCallbackTask with the response;
            // success with network resets carrier data and sets "carrierNotSupported", which stops
            // further hello retries and keeps onCreate from forcing BVT mode.
            if (!NetworkUtils.isNetworkAvailable(this)) {
                DelayedCallbackTask callbackTask = new DelayedCallbackTask(MainActivity.this,response);
                callbackTask.execute();
            } else {
                CarrierUtils.reset(MainActivity.this);

                prefs.put("carrierNotSupported", true);
            }
        }
    }

    /**
     * Needs network; the fragment is created once and reused, and it is shown only when no
     * fragment tagged "ggttAvailable" is present.
     */
    public final void showGgttDialog() {
        //show GGTT Welcome dialog once
        if (NetworkUtils.isNetworkAvailable(this)) {
            if (ggttDialog == null) {
                ggttDialog = new GgttDialogFragment();
            }


            android.app.FragmentManager fragmentManager = this.getFragmentManager();
            String ggttDialogTag = "ggttAvailable";

            android.app.Fragment exists = fragmentManager.findFragmentByTag(ggttDialogTag);

            if (exists == null) {
                ggttDialog.show(this.getFragmentManager(), ggttDialogTag);
                // The pending flag is cleared only when the dialog is actually shown, so with no
                // network or a dialog already up, the next onResume tries again.
                prefs.put("shouldShowGGTTDialog", false);
            }
        }
    }

    /**
     * Mirrors showGgttDialog for the PBX welcome dialog: it needs network, reuses one fragment,
     * refuses a second copy tagged "pbx" and clears "shouldShowPBXDialog" only when the dialog is
     * shown.
     */
    public final void showPbxDialog() {

        if (NetworkUtils.isNetworkAvailable(this)) {
            if (pbxDialog == null) {
                pbxDialog = new PbxDialogFragment();
            }
            android.app.FragmentManager fragmentManager = this.getFragmentManager();
            String pbxDialogTag = "pbx";

            android.app.Fragment exists = fragmentManager.findFragmentByTag(pbxDialogTag);

            if (exists == null) {
                pbxDialog.show(this.getFragmentManager(), pbxDialogTag);
                prefs.put("shouldShowPBXDialog", false);
            }
        }
    }
}
