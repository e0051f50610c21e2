package com.solretra.businessaviationsip;

import android.Manifest;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.incallui.CallCardFragment;
import com.solretra.businessaviationsip.incallui.DialpadFragment;
import com.solretra.businessaviationsip.incallui.GlowPadWrapper;
import com.solretra.gogosiplibrary.classes.Contact;
import com.solretra.gogosiplibrary.service.MediaService;
import com.solretra.gogosiplibrary.service.SipService;

import app.animation.AnimationEndHandler;
import app.ui.VolumeSeekListener;
import app.incall.AnswerFragment;
import app.dialog.DialogHolder;
import common.voice.app.dialogs.DialogOkListener;
import common.voice.app.dialogs.EndCallListener;
import common.voice.app.dialogs.SbuNoStreamHolder;
import app.notification.ActiveCallNotifier;
import app.notification.NotificationHub;
import app.contacts.ContactPhotoLoader;
import app.analytics.support.NumberFormatter;
import app.analytics.support.PermissionUtils;
import app.sip.util.BluetoothHelper;
import app.data.CallDataStore;
import app.data.ContactStore;
import app.bearer.SipManager;

public class InCallActivity extends FragmentActivity implements View.OnClickListener, GlowPadWrapper.AnswerListener {
    public static final String TAG = InCallActivity.class.getSimpleName();
    public Context context;
    public DialogHolder streamDialog;
    public ImageView audioButton;
    public ImageView muteButton;
    public ImageView bluetoothButton;
    public boolean dialpadShown;
    public CallCardFragment callCardFragment;
    public AnswerFragment answerFragment;

    public FragmentManager fragmentManager;
    public PowerManager.WakeLock wakeLock;
    public String phoneNumber;
    public boolean incomingCall;
    public boolean muted = false;
    public boolean speakerphoneOn = false;
    public boolean bluetoothOn = false;
    public boolean backAllowed = true;
    public SensorManager sensorManager;
    public SensorEventListener proximityListener;
    public boolean nearEar = false;
    public AudioManager audioManager;
    public SipService sipService;


    public final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent == null) || (null == intent.getExtras())) return;

            Integer state =  (Integer) intent.getExtras().get("state");
            if (null != state)
                switch (state) {
                    case 0:
                        sipService.setSpeakerphone(speakerphoneOn);
                        break;

                    case 1:
                        sipService.setSpeakerphone(false);
                        break;

                    default:
                        break;
                }
        }
    };

    public final BroadcastReceiver callEndedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null)
                if (action.equals("com.solretra.texttalk.callEnded"))
                    hangUp();
        }
    };

    public final BroadcastReceiver serviceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null)
                if (action.equals("com.solretra.texttalk.serviceStateChange"))
                    intent.getStringExtra("currentState");
        }
    };

    public final BroadcastReceiver sbuStreamReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null)
                if (action.equals("com.solretra.texttalk.sbuStreamAction")) {
                    if (intent.getBooleanExtra("sbuLaunching", false)) {
                        // A dialog still showing from an earlier launch is dismissed below.
                        if (streamDialog == null)
                            streamDialog = new DialogHolder(InCallActivity.this.context);
                        DialogHolder dialogHolder = streamDialog;
                        if (dialogHolder.dialog != null)
                            dialogHolder.dialog.dismiss();
                        dialogHolder.builder.setTitle(dialogHolder.context.getString(R.string.turning_on_streaming));
                        dialogHolder.builder.setMessage(dialogHolder.context.getString(R.string.wait_for_stream));
                        dialogHolder.dialog = dialogHolder.builder.create();
                        dialogHolder.dialog.show();
                    }
                    else if (intent.getBooleanExtra("sbuLaunched", false)) {
                        if (streamDialog != null)
                            if (streamDialog.dialog != null)
                                streamDialog.dialog.dismiss();
                    }
                    else if (intent.getBooleanExtra("sbuStreamNotControllable", false)) {
                        SbuNoStreamHolder sbuNoStreamHolder = new SbuNoStreamHolder();
                        Context dialogContext = InCallActivity.this.context;
                        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
                        builder.setView(((LayoutInflater) dialogContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.dialog_sbu_no_stream, null));
                        builder.setNegativeButton(dialogContext.getString(R.string.endCall), new EndCallListener(sbuNoStreamHolder, sipService));
                        builder.create().show();
                    }
                    else if (intent.getBooleanExtra("SbuHTTPRequestError", false)) {
                        streamDialog = new DialogHolder(InCallActivity.this.context);
                        DialogHolder dialogHolder = streamDialog;
                        boolean streamIsOn = intent.getBooleanExtra("SBUStreamIsOn", false);
                        String message = dialogHolder.context.getString(R.string.could_not_change_streaming_state);
                        message = (streamIsOn
                                ? message + dialogHolder.context.getString(R.string.sbu_stream_in_use)
                                : message + dialogHolder.context.getString(R.string.sbu_stream_off))
                                + dialogHolder.context.getString(R.string.try_again_later);
                        dialogHolder.builder.setTitle(dialogHolder.context.getString(R.string.sbu_not_available));
                        dialogHolder.builder.setMessage(message);
                        dialogHolder.builder.setPositiveButton(R.string.ok, new DialogOkListener(dialogHolder));
                        dialogHolder.dialog = dialogHolder.builder.create();
                        dialogHolder.dialog.show();
                    }
                }
        }
    };

    public InCallActivity() {
        // Listener that hides the dialpad when an animation ends; it is never attached.
        new AnimationEndHandler() {
            @Override
            public void onAnimationEnd(Animation animation) {
                showDialpad(false);
            }
        };
    }


    @Override
    public void answerCall(Context context) {
        SipService service = GogoApplication.instance.getSipService();
        try {
            Message message = Message.obtain();
            message.what = 14;
            service.handler.sendMessage(message);
        } catch (Exception e) {
            Log.e(SipService.TAG, "Error  answering call");
            e.printStackTrace();
        }
        resetCallUi();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        adjustVolume();
        GogoApplication.appServices.logEvent("Talk", "ReceiveACall", SipManager.instance.getAmpDeviceId());
    }

    public final void updateBluetoothIcon(boolean on) {
        if (bluetoothButton.getVisibility() == View.VISIBLE) {
            LayerDrawable bluetoothButtonDrawable = (LayerDrawable) bluetoothButton.getBackground();
            bluetoothButtonDrawable.findDrawableByLayerId(R.id.bluetoothOn).setAlpha(on ? 255 : 0);
            bluetoothButtonDrawable.findDrawableByLayerId(R.id.bluetoothOff).setAlpha(on ? 0 : 255);
        }
    }

    public final void updateMuteIcon(boolean on) {
        LayerDrawable muteButtonDrawable = (LayerDrawable) muteButton.getBackground();
        muteButtonDrawable.findDrawableByLayerId(R.id.muteOnItem).setAlpha(on ? 255 : 0);
        muteButtonDrawable.findDrawableByLayerId(R.id.muteOffItem).setAlpha(on ? 0 : 255);
    }

    public final void showAnswerFragment(final boolean visible) {
        if (null == answerFragment) {
            if (visible)
                answerFragment = new AnswerFragment();
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        View fragmentContainer = findViewById(R.id.answerFragmentContainer);
        if (visible) {
            ft.add(fragmentContainer.getId(), answerFragment, AnswerFragment.class.getName());
            callCardFragment.setCallState(CallCardFragment.STATE_INCOMING);
        } else
            ft.remove(answerFragment);
        ft.commit();
        fragmentManager.executePendingTransactions();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        return super.dispatchKeyEvent(event);
    }

    public final void showDialpad(final boolean visible) {
        if (dialpadFragment == null) {
            if (visible) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                View fragmentContainer = findViewById(R.id.dialpadFragmentContainer);
                dialpadFragment = new DialpadFragment();
                ft.add(fragmentContainer.getId(), dialpadFragment, DialpadFragment.class.getName());
                ft.commit();
                fragmentManager.executePendingTransactions();
            }
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (visible)
            ft.show(dialpadFragment);
        else
            ft.hide(dialpadFragment);
        ft.commit();
    }

    public DialpadFragment dialpadFragment;

    @Override
    public void onCallStateChanged() {
        resetCallUi();
    }

    public final void hangUp() {
        NotificationHub.getInstance().activeCallNotifier.cancel();
        sipService.setSpeakerphone(false);
        sipService.setMute(false);
        finish();
    }

    public final void resetCallUi() {
        incomingCall = false;
        callCardFragment.setCallControlsVisible(true);
        callCardFragment.setCallInfoVisible(true);
        answerFragment.setGlowPadActive(false);
        answerFragment.stopAlerts();
        showAnswerFragment(false);
    }

    public final void updateSpeakerphoneIcon() {
        LayerDrawable audioButtonDrawable = (LayerDrawable) audioButton.getBackground();
        audioButtonDrawable.findDrawableByLayerId(R.id.handsetItem).setAlpha(speakerphoneOn ? 255 : 0);
        audioButtonDrawable.findDrawableByLayerId(R.id.speakerphoneItem).setAlpha(speakerphoneOn ? 0 : 255);
    }

    public final void adjustVolume() {
        if (audioManager.getMode() != AudioManager.MODE_IN_CALL && audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

            float volumePercentage = ((float) currentVolume / maxVolume);
            if (volumePercentage < 0.8) {
                int volumeValue = (int) Math.round(maxVolume * 0.8);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volumeValue, 0);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (backAllowed)
            moveTaskToBack(true);
        else
            super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.dialpadButton) {
            dialpadShown = !dialpadShown;
            if (dialpadShown && (dialpadFragment != null && dialpadFragment.isVisible()))
                return;
            else if (!dialpadShown && (dialpadFragment == null || !dialpadFragment.isVisible()))
                return;

            showDialpad(dialpadShown);

        } else if (id == R.id.audioButton) {
            speakerphoneOn = !speakerphoneOn;
            updateSpeakerphoneIcon();

            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sipService.setSpeakerphone(speakerphoneOn);
                }
            }, 250);

        } else if (id == R.id.muteButton) {
            muted = !muted;
            sipService.setMute(muted );
            updateMuteIcon(muted);
        } else if (id == R.id.bluetoothButton) {
            bluetoothOn = !bluetoothOn;
            if (app.network.NetworkUtils.isServiceRunning(MediaService.class.getCanonicalName(), sipService))
                SipService.mediaService.setBluetooth(bluetoothOn);
            updateBluetoothIcon(bluetoothOn);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        setContentView(R.layout.incall_screen);

        Intent intent = getIntent();
        if (null != intent) {
            phoneNumber = intent.getStringExtra("phone_number");
            incomingCall = intent.getBooleanExtra("isIncomingCall", false );
        }

        if (null == phoneNumber) {
            finish();
            return;
        }

        IntentFilter sbuFilter = new IntentFilter();
        sbuFilter.addAction("com.solretra.texttalk.sbuStreamAction");
        registerReceiver(sbuStreamReceiver, sbuFilter);

        sipService = GogoApplication.instance.getSipService();

        if (!incomingCall) {
            String callNumber = NumberFormatter.toDialableNumber( phoneNumber );
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(sipService.context);
            boolean pbxModeEnabled = preferences.getBoolean( "PBXModeEnabled", false );

            if (pbxModeEnabled) {
                sipService.dialNumber(callNumber);
            } else {
                switch (SipManager.instance.statusManager.bearer) {
                    case ATG:
                        sipService.dialNumber(callNumber);
                        break;
                    case SBB:
                        sipService.lastNumber = callNumber;
                        Intent intentSbuStream = new Intent();
                        intentSbuStream.setAction("com.solretra.texttalk.sbuStreamAction");
                        intentSbuStream.putExtra("sbuLaunching", true);
                        sipService.sendBroadcast(intentSbuStream);
                        SipManager.instance.startBroadbandSession(true);
                        break;
                    default:
                        break;
                }
            }
            GogoApplication.appServices.logEvent("Talk", "MakeACall", SipManager.instance.getAmpDeviceId());
        }

        // Find a wake lock
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "InCallWakeLock");
            wakeLock.acquire();
        }

        // Turn the screen on, show over the lock screen and ignore cheek presses during the call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        dialpadShown = false;

        NotificationHub notificationHub = NotificationHub.getInstance();
        String contactName = phoneNumber;

        ActiveCallNotifier notifier = notificationHub.activeCallNotifier;
        if (notifier != null) {
            if (contactName != null)
                notifier.label = contactName;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(notifier.context, "ggtt.activeCall");
            builder.setSmallIcon(R.drawable.call_icon);
            notifier.builder = builder;
            if (notifier.label != null)
                builder.setContentTitle(notifier.label);
            notifier.builder.setOnlyAlertOnce(true);
            if (notifier.activityClass != null) {
                Intent launchIntent = new Intent(notifier.context, notifier.activityClass);
                launchIntent.setAction(Intent.ACTION_MAIN);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                PendingIntent pendingIntent = PendingIntent.getActivity(notifier.context, 0, launchIntent, 0);
                notifier.builder.setContentIntent(pendingIntent);
            }
            Notification notification = notifier.builder.build();
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notifier.manager.notify(1, notification);
        }

        CallDataStore callData = CallDataStore.getInstance();

        callData.context = this;

        // Setup the CallCardFragment's contact information.
        if (callCardFragment == null) {
            callCardFragment  = (CallCardFragment) getSupportFragmentManager().findFragmentById(R.id.callCardFragment);
            if (phoneNumber != null) {
                Contact contact;
                if (PermissionUtils.hasPermission(callCardFragment.getActivity(), Manifest.permission.READ_CONTACTS)) {
                    contact = ContactStore.getInstance(callCardFragment.context).findContactByNumber(phoneNumber);
                } else {
                    contact = null;
                }
                if (contact != null) {
                    new ContactPhotoLoader(callCardFragment.photoView, callCardFragment.getActivity(), true).execute(contact);
                    String number = contact.phoneNumbers.get(0).number;
                    String name = contact.displayName;
                    boolean nameIsNumber = name != null ? name.contentEquals(number) : true;
                    String formattedNumber = NumberFormatter.formatNumber(number);
                    callCardFragment.setPrimaryName(nameIsNumber ? formattedNumber : contact.displayName);
                    if (TextUtils.isEmpty(formattedNumber)) {
                        callCardFragment.phoneNumberView.setText("");
                        callCardFragment.phoneNumberView.setVisibility(View.GONE);
                    } else {
                        callCardFragment.phoneNumberView.setText(formattedNumber);
                        callCardFragment.phoneNumberView.setVisibility(View.VISIBLE);
                    }
                    String typeLabel = NumberFormatter.getNumberTypeLabel(contact.phoneNumbers.get(0).type, callCardFragment.getContext());
                    if (!TextUtils.isEmpty(typeLabel)) {
                        callCardFragment.numberTypeView.setText(typeLabel);
                        callCardFragment.numberTypeView.setVisibility(View.VISIBLE);
                    } else {
                        callCardFragment.numberTypeView.setVisibility(View.GONE);
                    }
                } else {
                    String formattedNumber = NumberFormatter.formatNumber(phoneNumber);
                    if (formattedNumber != null && !formattedNumber.isEmpty()) {
                        callCardFragment.setPrimaryName(formattedNumber);
                    } else {
                        callCardFragment.setPrimaryName(phoneNumber);
                    }
                }
            }
        }

        fragmentManager = callCardFragment.getChildFragmentManager();
        ImageView dialpadButton = (ImageView) findViewById(R.id.dialpadButton);
        dialpadButton.setOnClickListener(this);

        audioButton = (ImageView) findViewById(R.id.audioButton);
        audioButton.setOnClickListener(this);

        muteButton = (ImageView) findViewById(R.id.muteButton);
        muteButton.setOnClickListener(this);

        bluetoothButton = (ImageView) findViewById( R.id.bluetoothButton );
        bluetoothButton.setOnClickListener(this);

        if (!BluetoothHelper.getInstance().isScoAvailable())
            bluetoothButton.setVisibility( View.GONE );

        updateSpeakerphoneIcon();
        updateMuteIcon(muted);
        updateBluetoothIcon ( bluetoothOn );


        // Setup the Volume Boost Seek Bar
        SeekBar volumeBoost = (SeekBar) findViewById(R.id.volume_boost_seek_bar);
        volumeBoost.setOnSeekBarChangeListener( new VolumeSeekListener( this ) );

        // Audio manager used to adjust the call volume
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Setup the Proximity Sensor
        proximityListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float proxVal = event.values[0];
                nearEar = proxVal < 1;

                if(dialpadFragment != null) {
                    boolean showView = !nearEar;
                    if(dialpadFragment.getView() != null) {
                        if(showView ) {
                            dialpadFragment.getView().setVisibility(View.VISIBLE);
                        } else {
                            dialpadFragment.getView().setVisibility(View.INVISIBLE);
                        }
                    }
                }
                if ( nearEar )
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                else
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        };
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if(sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            sensorManager.registerListener(proximityListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        IntentFilter callFilter = new IntentFilter();
        callFilter.addAction("com.solretra.texttalk.callEnded");
        registerReceiver(callEndedReceiver, callFilter);

        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction("com.solretra.texttalk.serviceStateChange");
        registerReceiver(serviceStateReceiver, stateFilter);

        BluetoothHelper.getInstance().initialize( this );
        bluetoothOn = BluetoothHelper.getInstance().scoConnected;
        updateBluetoothIcon(bluetoothOn);

        if (app.network.NetworkUtils.isServiceRunning(MediaService.class.getCanonicalName(), sipService))
            SipService.mediaService.setBluetooth( bluetoothOn );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // No wake lock when onCreate ended early for want of a number.
        if (wakeLock != null)
            wakeLock.release();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        if(null != streamDialog) {
            if (null != streamDialog.dialog)
                streamDialog.dialog.dismiss();
        }

        NotificationHub.getInstance().activeCallNotifier.cancel();

        try {
            sensorManager.unregisterListener(proximityListener);
            unregisterReceiver(headsetReceiver);
            unregisterReceiver(callEndedReceiver);
            unregisterReceiver(serviceStateReceiver);
            unregisterReceiver(sbuStreamReceiver);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (dialpadFragment != null && dialpadFragment.isVisible()) {
            DialpadFragment.KeyHandler keyHandler = dialpadFragment.keyHandler;
            if (keyHandler != null && keyHandler.onKeyUp(event))
                return true;
        }

        if (keyCode == KeyEvent.KEYCODE_CALL) return true;

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(!speakerphoneOn) {
            sipService.setSpeakerphone(false);
        }

        if (incomingCall) {
            Fragment fragment = fragmentManager.findFragmentByTag(AnswerFragment.class.getName());
            if(!((fragment != null && fragment.isVisible()))) {
                showAnswerFragment(incomingCall);

                // Ring or vibrate according to the ringer mode
                answerFragment.audioManager = (AudioManager) answerFragment.getActivity().getSystemService(Context.AUDIO_SERVICE);
                int ringerMode = answerFragment.audioManager.getRingerMode();
                if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                    answerFragment.startVibration();
                    Log.e(AnswerFragment.TAG, "RingerMode Silent");
                    Log.e(AnswerFragment.TAG, "********* Ringer or Vibrate not turned on******");
                } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    answerFragment.startVibration();
                } else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    answerFragment.volume = answerFragment.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    double maxVolume = answerFragment.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    answerFragment.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Math.floor(maxVolume * 0.7), AudioManager.FLAG_ALLOW_RINGER_MODES);
                    answerFragment.mediaPlayer = MediaPlayer.create(answerFragment.getActivity(), R.raw.gogo_ringtone);
                    answerFragment.mediaPlayer.setLooping(true);
                    answerFragment.mediaPlayer.setVolume(1.0f, 1.0f);
                    answerFragment.mediaPlayer.start();
                } else {
                    Log.e(AnswerFragment.TAG, "********* Ringer or Vibrate not turned on******");
                }
                answerFragment.setGlowPadActive(true);
                answerFragment.updateTargets(0);

                callCardFragment.setCallControlsVisible(false);
                callCardFragment.setCallInfoVisible(false);
            } else { // answer fragment is already visible.
                callCardFragment.setCallControlsVisible(true);
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                adjustVolume();
            }
        } else {
            callCardFragment.setCallControlsVisible(true);
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            adjustVolume();
        }

        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        adjustVolume();
    }

    @Override
    public void declineCall() {

        SipService service = GogoApplication.instance.getSipService();
        Message message = Message.obtain();
        message.what = 15;
        service.handler.sendMessage(message);

        resetCallUi();
        backAllowed = false;
        GogoApplication.appServices.logEvent("Talk", "DeclineACall", SipManager.instance.getAmpDeviceId());
    }
}
