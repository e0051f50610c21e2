/*
 * Runs a pjsua2 SIP user agent inside an Android service and sends the SIP stack work it starts
 * through one background HandlerThread. Public methods such as startStack, dialNumber, setMute and
 * stopSipStack pack their arguments into numbered Messages. MessageHandler runs these one at a
 * time on sipThread, so stack calls happen in the order they were posted. onStartCommand starts
 * the thread and posts endpoint initialisation (message 1), which must finish before account setup
 * (message 2, posted by startStack) does anything. The service also owns the wake and Wi-Fi locks,
 * binds MediaService for audio control, and cancels TimerScheduler alarms when destroyed.
 */
package com.solretra.gogosiplibrary.service;

import app.network.NetworkUtils;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import app.bearer.SipManager;
import app.sip.model.MailboxInfo;
import app.sip.AccountHost;
import app.sip.CallHandle;
import app.sip.PjsipManager;
import app.sip.SipAccount;
import app.sip.SipEndpoint;
import app.sip.SipUtils;
import app.core.BearerConstants.BearerType;
import app.sip.util.TimerScheduler;

import com.solretra.amp.client.AMPInfo;
import com.solretra.gogosiplibrary.managers.StatusManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.pjsip.pjsua2.AccountCallConfig;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AccountMediaConfig;
import org.pjsip.pjsua2.AccountNatConfig;
import org.pjsip.pjsua2.AccountRegConfig;
import org.pjsip.pjsua2.AccountSipConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.CodecInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.MediaConfig;
import org.pjsip.pjsua2.SendInstantMessageParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.SipTxOption;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pj_qos_flag;
import org.pjsip.pjsua2.pj_qos_params;
import org.pjsip.pjsua2.pj_qos_type;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua_sip_timer_use;
import org.swig.g729.g729CodecJNI;

/**
 * Bound and started service: clients get the instance through LocalBinder and call its methods
 * from their own thread. Most of those methods only queue a message and return before the SIP work
 * has run.
 */
public class SipService extends Service
{
    /**
     * Checked exception with no members; the cleanup branch (message 8) catches it when
     * sipStack.cleanup() throws it and only prints the trace.
     */
    public class SameThreadException extends Exception{}
    public static final String TAG = SipService.class.getSimpleName();
    public Context context;
    /**
     * Created lazily by loadNativeLibraries; every handler branch except message 1 dereferences it
     * without a check, so those messages assume onCreate has already run.
     */
    public AccountHost sipStack;
    /**
     * Reset to null by every dialNumber call; the dialled number is persisted in preferences
     * instead.
     */
    public String lastNumber;
    /**
     * Static, so it is shared across instances of this service in the process; it is set when the
     * media binding connects and never cleared here. setSpeakerphone, requestAudioFocus and
     * setMute need the binding to have connected first.
     */
    public static MediaService mediaService;
    /**
     * Only ever cleared here, by releaseLocks.
     */
    public ArrayList<MailboxInfo> sentMessages;
    /**
     * Partial wake lock created in onCreate; startStack also uses whether it is held to tell if
     * the stack was already started.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Created and acquired in startStack; releaseLocks and onDestroy release it and set it back to
     * null so it is not released twice.
     */
    public WifiManager.WifiLock wifiLock;
    /**
     * Holds the return value of bindService, so onDestroy unbinds only when the bind call
     * succeeded.
     */
    public boolean mediaBound;
    public final IBinder binder = new LocalBinder();

    /**
     * Links the static mediaService field to the bound MediaService instance.
     */
    public ServiceConnection mediaConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder binder )
        {
            // The cast holds only for a same-process binding whose binder is a
            // MediaService.MediaBinder; any other binder type throws ClassCastException here.
            MediaService.MediaBinder b = (MediaService.MediaBinder)binder;
            mediaService = b.getService();
        }

        // Left empty, so mediaService keeps pointing at the old instance after the media service
        // process goes away.
        @Override
        public void onServiceDisconnected( ComponentName name )
        {

        }
    };

    /**
     * Static, so every SipService instance in the process posts to this one thread and its single
     * looper.
     */
    public static final HandlerThread sipThread = new HandlerThread( "Sip Thread" );
    public Looper looper;
    /**
     * Created in onStartCommand, or lazily in startStack; a new handler can replace it, but all of
     * them share sipThread's looper, so the message order is kept.
     */
    public MessageHandler handler;

    /**
     * Same-process binder that gives bound clients direct access to this service object.
     */
    public class LocalBinder extends Binder
    {
        public SipService getService()
        {
            return SipService.this;
        }
    }

    /**
     * Dispatches on msg.what; each case is one SIP operation run on sipThread. Reply-style cases
     * (16, 35) answer through the Handler passed in msg.obj.
     */
    public class MessageHandler extends Handler
    {
        public MessageHandler( Looper looper )
        {
            super( looper );
        }

        @Override
        public void handleMessage( Message msg )
        {
            // Unknown codes fall through the switch and do nothing.
            switch( msg.what )
            {
                // Message 1, endpoint initialisation: it runs only when sipStack exists or the
                // native libraries load on this attempt.
                case 1: if( sipStack == null && !loadNativeLibraries() )
                        {
                            Log.w( TAG, "Failed to load SipStack" );
                        }
                        else
                        {
                            PjsipManager pjsip = sipStack.pjsipManager;
                            // The initialized flag makes this branch idempotent: repeated message
                            // 1 posts (from restart or later start commands) do nothing once the
                            // endpoint is up.
                            if( !pjsip.initialized )
                            {
                                // Create and Init the sip endpoint Library w/PjSIPLib
                                pjsip.libEndpoint = new SipEndpoint( pjsip.context );
                                try
                                {
                                    // On any failure from here to libStart the branch returns with
                                    // initialized still false, so a later message 1 reruns the
                                    // whole sequence with a fresh SipEndpoint.
                                    pjsip.libEndpoint.libCreate();
                                }
                                catch( Exception e )
                                {
                                    Log.e( TAG, "Could not Create endpoint Lib" );
                                    return;
                                }
                                EpConfig epConfig = new EpConfig();

                                UaConfig uaConfig = epConfig.getUaConfig();
                                uaConfig.setUserAgent( PjsipManager.userAgent );
                                // Caps the user agent at three simultaneous calls.
                                uaConfig.setMaxCalls( 3 );

                                MediaConfig medConfig = epConfig.getMedConfig();
                                LogConfig logConfig = epConfig.getLogConfig();
                                logConfig.setLevel( pjsip.logLevel );
                                logConfig.setConsoleLevel( pjsip.logLevel );
                                // The writer is also stored in pjsip.logWriter, so the manager
                                // holds a Java reference to the same object the native log config
                                // uses.
                                logConfig.setWriter( pjsip.logWriter = pjsip.new LogWriter() );
                                // Masks out only the CR and newline decoration bits and keeps
                                // every other flag, so each log line is handed to the writer
                                // without a trailing line break.
                                logConfig.setDecor( logConfig.getDecor() &
                                ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() | pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()) );
                                // Mono audio at 16 kHz with 20 ms frames gives 16000 × 0.020 = 320
                                // samples per frame; the echo canceller tail is 200 ms and VAD is
                                // turned off.
                                medConfig.setChannelCount( 1 );
                                medConfig.setEcTailLen( 200 );
                                medConfig.setEcOptions( 3 );
                                medConfig.setNoVad( true );
                                medConfig.setQuality( 4 );
                                medConfig.setClockRate( 16000 );
                                medConfig.setSndClockRate( 16000 );
                                medConfig.setAudioFramePtime( 20 );
                                medConfig.setHasIoqueue( false );
                                // Writes the edited media settings back into the endpoint config
                                // before libInit reads it.
                                epConfig.setMedConfig( medConfig );
                                try {
                                    // Init Endpoint Library and UA/Log/Media/etc. Config
                                    pjsip.libEndpoint.libInit( epConfig );
                                }
                                catch( Exception e )
                                {
                                    Log.e( TAG, "Could not init endpointConfig" );
                                    return;
                                }

                                // The endpoint starts with its pbxActive flag off; nothing in this
                                // class sets it back on.
                                pjsip.libEndpoint.pbxActive = false;

                                // Create UDP & TLS transport here
                                try
                                {
                                    // Transport ids are stored in static fields that case 11 reads
                                    // later. No TCP transport is created here, so tcpTransportId
                                    // keeps whatever value PjsipManager gives it.
                                    PjsipManager.udpTransportId =
                                    pjsip.createTransport( pjsip_transport_type_e.PJSIP_TRANSPORT_UDP );
                                    PjsipManager.tlsTransportId =
                                    pjsip.createTransport( pjsip_transport_type_e.PJSIP_TRANSPORT_TLS );
                                }
                                catch( Exception e )
                                {
                                    Log.e( TAG, "Error Could not create Transport" );
                                    return;
                                }
                                try
                                {
                                    // Starts the library only after both transports exist; a
                                    // failure returns before the codec setup below.
                                    pjsip.libEndpoint.libStart();
                                }
                                catch( Exception e )
                                {
                                    Log.e( TAG, "Error Could not start Endpoint libStart " );
                                    return;
                                }

                                // Registers the native G.729 codec before the codec list is
                                // enumerated below.
                                g729CodecJNI.pjmediaG729Init();

                                try
                                {
                                    CodecInfoVector codecs = pjsip.libEndpoint.codecEnum();
                                    // PBX mode flips the codec choice. Outside PBX mode
                                    // "G729/8000/1" gets priority 254 and every other codec gets
                                    // 0; in PBX mode G.729 gets 0 and the others 254. In pjsua a
                                    // priority of 0 disables a codec.
                                    for( int i = 0; i < codecs.size(); i++ )
                                    {
                                        // The preference is read again for each codec, so a change
                                        // during the loop could split the result.
                                        boolean pbxEnabled = pjsip.prefs.getBoolean( "PBXModeEnabled", false );
                                        String codecId = codecs.get( i ).getCodecId();
                                        short priority = 0;
                                        if( codecId.equals( "G729/8000/1" ) )
                                        {
                                            if( !pbxEnabled ) { priority = 254; }
                                            // Every G.729 entry is added to the static codec list
                                            // whatever the mode, even when its priority ends up 0.
                                            PjsipManager.codecs.add( codecs.get( i ) );
                                        }
                                        else
                                        {
                                            if( pbxEnabled ) { priority = 254; }
                                        }
                                        pjsip.libEndpoint.codecSetPriority( codecId, ( short )  priority);

                                    }
                                }
                                catch( Exception e )
                                {
                                    // An enumeration failure is only logged; the endpoint is still
                                    // marked initialized below, with whatever priorities were set
                                    // before the exception.
                                    Log.e( TAG, "Failed to get CodecVector" );
                                }
                                pjsip.initialized = true;
                            }
                        }
                        break;

                // Message 2, account setup. The transport preference defaults to TLS, and any
                // value other than UDP or TCP (ignoring case) also maps to the TLS suffix.
                case 2: {
                        AccountHost host = sipStack;
                        String transportType = host.prefs.preferences.getString( "transportType", "TLS" );
                        if( transportType.equalsIgnoreCase( "UDP" ) )
                        {
                            host.transportSuffix = ";transport=udp";
                        }
                        else if( transportType.equalsIgnoreCase( "TCP" ) )
                        {
                            host.transportSuffix = ";transport=tcp";
                        }
                        else
                        {
                            host.transportSuffix = ";transport=tls";
                        }
                        PjsipManager pjsip = host.pjsipManager;
                        String suffix = host.transportSuffix;
                        // Nothing happens before endpoint initialisation; because both messages
                        // share one queue, a message 1 posted earlier has already run by the time
                        // this is handled.
                        if( pjsip.initialized )
                        {
                            // Points the shared TimerScheduler at the service context before any
                            // account timers can be scheduled.
                            TimerScheduler.getInstance().context = pjsip.service;
                            SipAccount existing = pjsip.account;
                            // With no account yet, one is built from preferences; otherwise the
                            // existing account is only re-registered in the else branch below.
                            if( existing == null )
                            {
                                SipAccount account = new SipAccount( pjsip.accountHost, pjsip.service );
                                pjsip.account = account;
                                account.config = new AccountConfig();
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( account.context );
                                // PBX mode always registers over UDP
                                String registrarSuffix = ";transport=udp";
                                int mode;
                                // PBX mode wins over bvt mode, and the default (mode 1) uses the
                                // transport chosen above for the registrar.
                                if( prefs.getBoolean( "PBXModeEnabled", false ) )
                                {
                                    mode = 3;
                                }
                                else if( prefs.getBoolean( "bvtModeEnabled", false ) )
                                {
                                    registrarSuffix = suffix;
                                    mode = 2;
                                }
                                else
                                {
                                    registrarSuffix = suffix;
                                    mode = 1;
                                }
                                // SipUtils holds the mode plus the username and password that the
                                // branches below fill in for that mode.
                                SipUtils credentials = new SipUtils( mode, account.context );
                                account.credentials = credentials;
                                int credentialMode = credentials.mode;
                                // Mode 2: the username is the stored bvtUuid, and the password is
                                // derived from the current month.
                                if( credentialMode == 2 )
                                {
                                    credentials.username = credentials.prefs.preferences.getString( "bvtUuid", "9876543210" );
                                    Locale locale = new Locale( "UTC" );
                                    Calendar calendar = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ), locale );
                                    // Start of the current month
                                    calendar.clear( Calendar.MINUTE );
                                    calendar.clear( Calendar.SECOND );
                                    calendar.clear( Calendar.MILLISECOND );
                                    calendar.set( Calendar.HOUR_OF_DAY, 0 );
                                    calendar.set( Calendar.DAY_OF_MONTH, 1 );
                                    // Epoch seconds of midnight GMT on the first of the month, so
                                    // every moment in one month gives the same string and the same
                                    // password.
                                    String timestamp = String.valueOf( calendar.getTimeInMillis() / 1000L );
                                    String hash;
                                    if( timestamp != null && !timestamp.isEmpty() )
                                    {
                                        try
                                        {
                                            // The password is the hex form of the SHA-256 digest
                                            // of that decimal string.
                                            byte[] bytes = timestamp.getBytes( "UTF-8" );
                                            MessageDigest digest = MessageDigest.getInstance( "SHA-256" );
                                            digest.update( bytes, 0, bytes.length );
                                            hash = SipUtils.toHex( digest.digest() );
                                        }
                                        catch( NoSuchAlgorithmException | UnsupportedEncodingException e )
                                        {
                                            e.printStackTrace();
                                            // If the digest or encoding is unavailable, the
                                            // password becomes an empty string and registration
                                            // goes ahead anyway.
                                            hash = "";
                                        }
                                    }
                                    else
                                    {
                                        hash = "";
                                    }
                                    credentials.password = hash;
                                }
                                else if( credentialMode == 3 )
                                {
                                    // Mode 3: choose a PBX extension from the device's Wi-Fi
                                    // address.
                                    String[] extensions = credentials.getExtensions();
                                    int index;
                                    // Android returns the IPv4 address with the first octet in the
                                    // low byte, so shifting right by 24 gives the last dotted
                                    // octet. For an address ending .37 and five extensions, 37 % 5
                                    // = 2. An empty extension list throws on the modulo, and the
                                    // catch falls back to 0.
                                    try
                                    {
                                        // Pick an extension from the last octet of the device IP
                                        index = (((WifiManager) credentials.context.getApplicationContext().getSystemService( Context.WIFI_SERVICE ))
                                                .getConnectionInfo().getIpAddress() >> 24 & 0xff) % credentials.getExtensions().length;
                                    }
                                    catch( Exception e )
                                    {
                                        Log.e( TAG, e.getMessage() );
                                        index = 0;
                                    }
                                    // SipUtils.extensionOffset moves the choice along, and any
                                    // position past the end wraps back to 0.
                                    int offsetIndex = index + SipUtils.extensionOffset;
                                    int position = offsetIndex >= extensions.length ? 0 : offsetIndex;
                                    String extension;
                                    try
                                    {
                                        // Extensions are taken counting from the end: with five
                                        // entries and position 1, extensions[3] is used. An empty
                                        // array gives index -1 and lands in the catch.
                                        extension = String.valueOf( extensions[extensions.length - 1 - position] );
                                    }
                                    catch( ArrayIndexOutOfBoundsException e )
                                    {
                                        // With no usable extension the username becomes empty, so
                                        // no AccountConfig is built below and no account is
                                        // created.
                                        Log.e( TAG, "All extensions are unavailable" );
                                        Intent unavailableIntent = new Intent( "PBXExtensionUnavailable" );
                                        credentials.context.sendBroadcast( unavailableIntent );
                                        extension = "";
                                    }
                                    // The chosen extension (possibly empty) is persisted with a
                                    // synchronous commit.
                                    credentials.prefs.editor.putString( "pbxExtension", extension );
                                    credentials.prefs.editor.commit();
                                    credentials.username = extension;
                                    String device = credentials.prefs.preferences.getString( "pbxDevice", "" );
                                    // SBB devices use the extension itself as the password; every
                                    // other device type gets a fixed password string.
                                    if( device.equals( AMPInfo.DeviceType.SBB.name() ) )
                                    {
                                        credentials.password = credentials.username;
                                    }
                                    else
                                    {
                                        credentials.password = "1234";
                                    }
                                }
                                else
                                {
                                    // Mode 1 reads the stored gdid and password, and the
                                    // preference defaults apply when they are missing.
                                    credentials.username = credentials.prefs.preferences.getString( "gdid", "0123456789" );
                                    credentials.password = credentials.prefs.preferences.getString( "password", "password" );
                                }
                                String serverAddress = AccountHost.getServerAddress( credentials.context );
                                AccountConfig config;
                                // An empty username leaves config null, which ends message 2
                                // without creating an account.
                                if( credentials.username.equals( "" ) )
                                {
                                    config = null;
                                }
                                else
                                {
                                    Context credentialContext = credentials.context;
                                    AccountSipConfig sipConfig = new AccountSipConfig();
                                    // The certificate conversion runs only for TLS outside PBX
                                    // mode, since PBX mode registers over UDP.
                                    if( credentials.prefs.preferences.getString( "transportType", "TLS" ).equalsIgnoreCase( "TLS" )
                                        && !credentials.prefs.preferences.getBoolean( "PBXModeEnabled", false ) )
                                    {
                                        String keyPath = credentialContext.getFilesDir() + "/privatekey.der";
                                        String certPath = credentialContext.getFilesDir() + "/cert.der";
                                        try
                                        {
                                            FileInputStream certStream = new FileInputStream( certPath );
                                            BufferedInputStream bufferedCertStream = new BufferedInputStream( certStream );
                                            // The DER certificate and PKCS#8 RSA key in the app
                                            // files directory are decoded and rewritten next to
                                            // them as cert.pem and privatekey.pem.
                                            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance( "X.509" )
                                                    .generateCertificate( bufferedCertStream );
                                            File keyFile = new File( keyPath );
                                            FileInputStream keyStream = new FileInputStream( keyFile );
                                            // The buffer is sized from the key file's length,
                                            // which the int cast limits to files under 2 GB.
                                            byte[] keyBytes = new byte[(int) keyFile.length()];
                                            keyStream.read( keyBytes );
                                            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec( keyBytes );
                                            PrivateKey privateKey = KeyFactory.getInstance( "RSA" ).generatePrivate( keySpec );
                                            NetworkUtils.writeToFile( "cert.pem", SipUtils.certificateToPem( certificate ), credentials.context );
                                            NetworkUtils.writeToFile( "privatekey.pem", SipUtils.privateKeyToPem( privateKey ), credentials.context );
                                            keyStream.close();
                                        }
                                        catch( CertificateException | NoSuchAlgorithmException | InvalidKeySpecException | IOException e )
                                        {
                                            // A missing or bad certificate or key is only printed;
                                            // the account is still configured and registered.
                                            e.printStackTrace();
                                        }
                                    }
                                    AuthCredInfoVector credVector = new AuthCredInfoVector();
                                    AuthCredInfo credInfo = new AuthCredInfo();
                                    // Realm "*" lets this digest credential answer a challenge
                                    // from any realm.
                                    credInfo.setRealm( "*" );
                                    credInfo.setScheme( "digest" );
                                    credInfo.setUsername( credentials.username );
                                    credInfo.setData( credentials.password );
                                    credInfo.setDataType( 0 );
                                    credVector.add( credInfo );
                                    sipConfig.setAuthCreds( credVector );
                                    sipConfig.setTransportId( -1 );
                                    AccountRegConfig regConfig = new AccountRegConfig();
                                    // The registrar URI is "sip:" + server + suffix + ";lr", e.g.
                                    // "sip:<server>;transport=udp;lr" in PBX mode; ";lr" marks
                                    // loose routing.
                                    regConfig.setRegistrarUri( "sip:" + serverAddress + registrarSuffix + ";lr" );
                                    // Failed registrations retry after 2 s the first time and
                                    // every 5 s after that; 300 s is the requested registration
                                    // expiry.
                                    regConfig.setRetryIntervalSec( 5L );
                                    regConfig.setFirstRetryIntervalSec( 2L );
                                    regConfig.setTimeoutSec( 300L );
                                    regConfig.setProxyUse( 3L );
                                    // Calls are dropped when registration fails, and registration
                                    // begins as soon as the account is added.
                                    regConfig.setDropCallsOnFail( true );
                                    regConfig.setRegisterOnAdd( true );
                                    AccountCallConfig callConfig = new AccountCallConfig();
                                    // Session timers are always used, with a 90 s minimum and a
                                    // 1800 s requested session expiry.
                                    callConfig.setTimerUse( pjsua_sip_timer_use.PJSUA_SIP_TIMER_ALWAYS );
                                    callConfig.setTimerMinSESec( 90L );
                                    callConfig.setTimerSessExpiresSec( 1800L );
                                    AccountNatConfig natConfig = new AccountNatConfig();
                                    // Contact and Via rewriting are both switched off, so the
                                    // account does not rewrite its addresses from the server's
                                    // responses.
                                    natConfig.setContactRewriteUse( 0 );
                                    natConfig.setViaRewriteUse( 0 );
                                    AccountMediaConfig mediaConfig = new AccountMediaConfig();
                                    TransportConfig transportConfig = mediaConfig.getTransportConfig();
                                    // RTP binds starting at port 40002 and may try up to 30 ports
                                    // beyond it.
                                    transportConfig.setPort( 40002L );
                                    transportConfig.setPortRange( 30L );
                                    pj_qos_params qosParams = new pj_qos_params();
                                    // Only the DSCP field of the QoS params is marked valid, and
                                    // the media socket is also tagged with the voice QoS type.
                                    qosParams.setFlags( (short) pj_qos_flag.PJ_QOS_PARAM_HAS_DSCP.swigValue() );
                                    qosParams.setDscp_val( (short) 46 );
                                    transportConfig.setQosParams( qosParams );
                                    transportConfig.setQosType( pj_qos_type.PJ_QOS_TYPE_VOICE );
                                    // The account identity is "sip:" + username + "@" + server,
                                    // with no transport parameter.
                                    String idUri = "sip:" + credentials.username + "@" + serverAddress;
                                    config = new AccountConfig();
                                    config.setPriority( 100 );
                                    config.setIdUri( idUri );
                                    config.setRegConfig( regConfig );
                                    config.setSipConfig( sipConfig );
                                    config.setCallConfig( callConfig );
                                    config.setNatConfig( natConfig );
                                    config.setMediaConfig( mediaConfig );
                                }
                                // Stores the config on the account even when it is null, so the
                                // check below decides whether an account is created.
                                account.config = config;
                                if( config != null )
                                {
                                    // Extra headers from the account are attached to REGISTER
                                    // requests before the account is made default.
                                    config.getRegConfig().setHeaders( account.buildHeaders() );
                                    try
                                    {
                                        account.setDefault();
                                    }
                                    catch( Exception e )
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                AccountConfig accountConfig = account.config;
                                // Leaves message 2 early, which also skips copying the account to
                                // the host below.
                                if( accountConfig == null ) { break; }
                                try
                                {
                                    // Creates the native account as the default one; because
                                    // registerOnAdd is set, registration starts here.
                                    pjsip.account.create( accountConfig, true );
                                }
                                catch( Exception e )
                                {
                                    Log.e( TAG, "Could not create Acc with accConfig" );
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                try
                                {
                                    // An account that already exists is only re-registered, so
                                    // changed preferences take effect only after teardown (message
                                    // 9) deletes it.
                                    existing.setRegistration( true );
                                }
                                catch( Exception e )
                                {
                                    Log.e( TAG, "Error setting registration" );
                                    e.printStackTrace();
                                }
                            }
                            // Keeps AccountHost's account reference in step with the manager's,
                            // including when creation failed.
                            pjsip.accountHost.account = pjsip.account;
                        }
                        break;
                    }
                // Message 3 disconnects everything. arg1 0 also cancels timer 1;
                // refreshRegistration posts arg1 1, which leaves that timer running.
                case 3: if( msg.arg1 == 0 )
                        {
                            sipStack.disconnectAll();
                            TimerScheduler.getInstance().cancel(1);
                        }
                        else
                        {
                            sipStack.disconnectAll();
                        }
                        break;
                // Message 4 sets registration state 4, clears the pending flag, then either
                // rotates to another PBX extension or broadcasts that the maximum number of
                // attempts was reached.
                case 4: {
                        SipAccount account = sipStack.account;
                        account.registrationState = 4;
                        PjsipManager pjsip = ((AccountHost) account.listener).pjsipManager;
                        if( pjsip.registrationPending )
                        {
                            pjsip.registrationPending = false;
                        }
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( account.context );
                        // The returned editor is discarded, so this call changes no preference.
                        prefs.edit();
                        if( prefs.getBoolean( "PBXModeEnabled", false ) )
                        {
                            account.credentials.rotateExtension();
                        }
                        else
                        {
                            account.broadcast( "SipRegistrationMaxAttemptsReached" );
                        }
                    }
                    // falls through to the reconnect check
                case 6: {
                        // Message 6, and message 4 by fall-through: reconnect only when the
                        // endpoint is initialized and an account exists.
                        PjsipManager pjsip = sipStack.pjsipManager;
                        if( pjsip.initialized && pjsip.account != null )
                        {
                            sipStack.reconnect();
                        }
                        break;
                    }
                // Message 8 runs the host's cleanup; releaseLocks posts it.
                case 8: try {
                            sipStack.cleanup();
                        }
                        catch( SameThreadException s )
                        {
                            s.printStackTrace();
                        }
                        break;
                // Message 9 tears down the account. The disconnecting flag keeps a second teardown
                // from running while this one has an account to delete.
                case 9: {
                        PjsipManager pjsip = sipStack.pjsipManager;
                        pjsip.registrationPending = false;
                        if( pjsip.account != null && !pjsip.disconnecting )
                        {
                            pjsip.disconnecting = true;
                            // Cancels scheduled timers 2, 1, 3 and 6 before the calls are ended.
                            TimerScheduler.getInstance().cancel( 2 );
                            TimerScheduler.getInstance().cancel( 1 );
                            TimerScheduler.getInstance().cancel( 3 );
                            TimerScheduler.getInstance().cancel( 6 );

                            if( pjsip.accountHost.activeCall != null )
                            {
                                // While a call is active, the call-ended broadcast carries its
                                // connect duration in seconds, the remote contact and the static
                                // call type.
                                Intent localIntent = new Intent();
                                localIntent.setAction( "com.solretra.texttalk.callEnded" );

                                try
                                {
                                    CallInfo ci = pjsip.accountHost.activeCall.getInfo();
                                    if( ci.getRemoteContact() != null )
                                    {
                                        localIntent.putExtra(
                                        "call_duration", ci.getConnectDuration().getSec() );

                                        if( ci.getRemoteContact() != null )
                                        {
                                            localIntent.putExtra(
                                            "phone_number", ci.getRemoteContact() );
                                            localIntent.putExtra(
                                            "call_type", CallHandle.callType );
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e( TAG, "Error Getting Info of Current Call");
                                }
                                // Sent even when getInfo failed, in which case the intent carries
                                // only its action.
                                pjsip.context.sendBroadcast(localIntent);
                            }
                            Endpoint endpoint = pjsip.libEndpoint;
                            if ( endpoint != null ) {
                                try {
                                    // Hangs up every call on the endpoint, not only the host's
                                    // active call.
                                    endpoint.hangupAllCalls();
                                } catch (Exception e) {
                                    Log.e( TAG,
                                          "Error hanging up all Calls: " + e.getMessage());
                                }
                            }

                            //
                            // If connection is unusable, don't do registration.
                            //
                            if (SipManager.instance.isConnectionUsable()) {
                                try {
                                    // Unregisters only when the connection is usable and the
                                    // native account is still valid; any failure is logged and
                                    // deletion goes ahead.
                                    if (pjsip.account.isValid()) {
                                        pjsip.account.setRegistration(false);
                                    }
                                } catch (Exception e) {
                                    Log.w( TAG, "Could not unregister:" + e.getMessage());
                                }

                            }

                            try {
                                // After a successful delete the account becomes null, so the next
                                // message 2 builds a fresh one from preferences.
                                pjsip.account.delete();
                                pjsip.account = null;

                            } catch (Exception e) {
                                Log.e( TAG, "Delete Account failed: " + e.getMessage());
                                break;
                            }
                        }
                        // Both flags are cleared whether or not an account existed when the
                        // message arrived.
                        pjsip.disconnecting = false;
                        pjsip.registrationPending = false;
                        break;
                    }
                // Message 11 sends a SIP MESSAGE: the Bundle's "to" and "body" become
                // "sip:<to>@<domain>" and the text payload.
                case 11: {
                        AccountHost host = sipStack;
                        String body = msg.getData().getString( "body" );
                        String to = msg.getData().getString( "to" );
                        String uri = "sip:" + to + "@" + host.domain;
                        String transportType = host.prefs.preferences.getString( "transportType", "TLS" );
                        if( transportType.equalsIgnoreCase( "UDP" ) )
                        {
                            // Here UDP gets an empty suffix, while message 2 uses
                            // ";transport=udp"; the suffix is stored on the host and later
                            // messages can overwrite it.
                            host.transportSuffix = "";
                        }
                        else if( transportType.equalsIgnoreCase( "TCP" ) )
                        {
                            host.transportSuffix = ";transport=tcp";
                        }
                        else
                        {
                            host.transportSuffix = ";transport=tls";
                        }
                        String upperType = transportType.toUpperCase();
                        int transportId;
                        // Chooses the transport id to match the same preference; the text is
                        // upper-cased, so the comparisons ignore case.
                        if( upperType.equals( "UDP" ) )
                        {
                            transportId = PjsipManager.udpTransportId;
                        }
                        else if( upperType.equals( "TCP" ) )
                        {
                            transportId = PjsipManager.tcpTransportId;
                        }
                        else
                        {
                            transportId = PjsipManager.tlsTransportId;
                        }
                        // Returns without sending when no transport of that type was created.
                        if( transportId == -1 ) { break; }
                        String localAddress;
                        try
                        {
                            // The transport's local address is used below for the Contact header;
                            // if it cannot be read, nothing is sent.
                            localAddress = Endpoint.instance().transportGetInfo( transportId ).getLocalAddress();
                        }
                        catch( Exception e )
                        {
                            break;
                        }
                        Buddy buddy = new Buddy();
                        BuddyConfig buddyConfig = new BuddyConfig();
                        buddyConfig.setUri( uri );
                        try
                        {
                            // A temporary Buddy on the host account is the object that sends the
                            // message.
                            buddy.create( host.account, buddyConfig );
                        }
                        catch( Exception e )
                        {
                            Log.e( TAG, "Could not create Buddy to send SMS" );
                            break;
                        }
                        SipTxOption option = new SipTxOption();
                        // The request target is the URI plus the transport suffix, e.g.
                        // "sip:<to>@<domain>;transport=tls" for TLS.
                        option.setTargetUri( uri + host.transportSuffix );
                        SendInstantMessageParam param = new SendInstantMessageParam();
                        param.setTxOption( option );
                        // The body is set both on the tx option and as the param content.
                        option.setMsgBody( body );
                        param.setContent( body );
                        SipHeaderVector headers = host.account.buildHeaders();
                        // Only TCP and TLS sends carry an explicit Contact of
                        // "<sip:<username>@<local address>>" plus the host's extra header.
                        if( !transportType.equalsIgnoreCase( "UDP" ) )
                        {
                            String contact = "<sip:" + host.username + "@" + localAddress + ">";
                            SipHeader contactHeader = new SipHeader();
                            contactHeader.setHName( "Contact" );
                            contactHeader.setHValue( contact );
                            headers.add( contactHeader );
                            headers.add( host.buildExtraHeader() );
                        }
                        option.setHeaders( headers );
                        try
                        {
                            buddy.sendInstantMessage( param );
                        }
                        catch( Exception e )
                        {
                            Log.e( TAG, "Could not send SMS" );
                            e.printStackTrace();
                            break;
                        }
                        // Frees the native objects once the message has been sent.
                        option.delete();
                        param.delete();
                        buddyConfig.delete();
                        buddy.delete();
                        break;
                    }
                // Message 12 places an outgoing call to the Bundle's "number" when no call is
                // active; otherwise the request is dropped.
                case 12: {
                        AccountHost host = sipStack;
                        String number = msg.getData().getString( "number" );
                        if( host.activeCall == null )
                        {
                            String transportType = host.prefs.preferences.getString( "transportType", "TLS" );
                            if( host.prefs.preferences.getBoolean( "PBXModeEnabled", false ) )
                            {
                                // Dial-string rewriting happens only in PBX mode and only while
                                // the service type is CALLING_ONLY.
                                if( SipManager.instance.statusManager.serviceType == StatusManager.ServiceType.CALLING_ONLY )
                                {
                                    String device = host.prefs.preferences.getString( "pbxDevice", "" );
                                    Locale locale;
                                    // Android N and later read the first locale from the locale
                                    // list; older versions use the single configured locale.
                                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
                                    {
                                        locale = host.context.getResources().getConfiguration().getLocales().get( 0 );
                                    }
                                    else
                                    {
                                        locale = host.context.getResources().getConfiguration().locale;
                                    }
                                    // With a US or CA locale, a 10-digit number gets a leading 1:
                                    // "5551234567" becomes "15551234567".
                                    if( ( locale.getCountry().equals( "US" ) || locale.getCountry().equals( "CA" ) )
                                        && number.length() == 10 )
                                    {
                                        number = "1" + number;
                                    }
                                    // ST4300 and ST4200 devices drop a leading "+" and prefix "9"
                                    // to anything longer than three digits, so "15551234567"
                                    // becomes "915551234567" while a three-digit extension stays
                                    // as it is.
                                    if( device.equals( AMPInfo.DeviceType.ST4300.name() )
                                        || device.equals( AMPInfo.DeviceType.ST4200.name() ) )
                                    {
                                        if( number.charAt( 0 ) == '+' )
                                        {
                                            number = number.substring( 1 );
                                        }
                                        if( number.length() > 3 )
                                        {
                                            number = "9" + number;
                                        }
                                    }
                                    else if( device.equals( AMPInfo.DeviceType.SBB.name() )
                                             && number.charAt( 0 ) != '+'
                                             && number.length() > 7
                                             && number.length() < 16 )
                                    {
                                        number = "+" + number;
                                    }
                                }
                                // PBX calls always use UDP, whatever the stored transport
                                // preference.
                                transportType = "UDP";
                            }
                            String uri = "sip:" + number + "@" + AccountHost.getServerAddress( host.context );
                            // For UDP the second assignment wins, so the suffix is empty and the
                            // target carries no transport parameter.
                            if( transportType.equalsIgnoreCase( "UDP" ) )
                            {
                                host.transportSuffix = ";transport=udp";
                                host.transportSuffix = "";
                            }
                            else if( transportType.equalsIgnoreCase( "TCP" ) )
                            {
                                host.transportSuffix = ";transport=tcp";
                            }
                            else
                            {
                                host.transportSuffix = ";transport=tls";
                            }
                            String target = uri + host.transportSuffix;
                            // Id -1 makes a new call object not yet bound to a native call.
                            CallHandle call = new CallHandle( host.account, -1, host );
                            CallOpParam param = new CallOpParam();
                            CallSetting setting = new CallSetting();
                            // The call is audio-only: one audio stream and no video.
                            setting.setAudioCount( 1L );
                            setting.setVideoCount( 0L );
                            param.setOpt( setting );
                            SipTxOption option = new SipTxOption();
                            // Calls carry the same extra headers the account adds to REGISTER.
                            option.setHeaders( host.account.buildHeaders() );
                            param.setTxOption( option );
                            try
                            {
                                // On failure only the call param is freed and no active call is
                                // recorded.
                                call.makeCall( target, param );
                            }
                            catch( Exception e )
                            {
                                Log.e( TAG, "Could Not Make Call!!!!" );
                                e.printStackTrace();
                                param.delete();
                                break;
                            }
                            // Recording the call here is what makes later dial messages be ignored
                            // until the call ends.
                            host.setActiveCall( call );
                            host.activeCall.getId();
                        }
                        break;
                    }
                // Message 13 answers the account's pending call; message 14 hangs up the active
                // call with status 200, if there is one.
                case 13: sipStack.account.answerPendingCall( true );
                         break;
                case 14: if(sipStack.activeCall != null){
                            sipStack.hangupCall( sipStack.activeCall, pjsip_status_code.PJSIP_SC_OK );
                          }
                         break;
                // Message 15 answers through the host; message 16 replies to the Handler in
                // msg.obj with what 1 and the call state in arg1.
                case 15: sipStack.answerCall();
                         break;
                case 16: int state = sipStack.getCallState();
                         Handler h = (Handler)msg.obj;
                         Message m = Message.obtain();
                         m.what = 1;
                         m.arg1 = state;
                         h.sendMessage( m );
                         break;
                // Messages 18, 19 and 20 hang up all calls, start registration and unregister;
                // message 21 passes the String in msg.obj to setNumber.
                case 18: sipStack.hangupAll();
                         break;
                case 19: sipStack.startRegistration();
                         break;
                case 20: sipStack.unregister();
                         break;
                case 21: sipStack.setNumber( (String)msg.obj );
                         break;
                // Message 25 ends the call; messages 33 and 34 apply the Bundle's "mute" boolean
                // and "volume" float to the stack.
                case 25: sipStack.endCall();
                         break;
                case 33: sipStack.setMuted( msg.getData().getBoolean( "mute" ) );
                         break;
                case 34: sipStack.setVolume( msg.getData().getFloat( "volume" ) );
                        break;
                // Message 35 replies with what 2 and the volume as a percentage.
                case 35: h = (Handler)msg.obj;
                         // Maps stack volume 1..16 to 0..100: 16 gives 100, 1 gives 0 and 8.5
                         // gives 50. The int cast truncates fractions.
                         int volume = (int)((((sipStack.getVolume()-1f)/15f)*100));
                         Message message = Message.obtain();
                         message.what = 2;
                         message.arg1 = volume;
                         h.sendMessage( message );
            }
        }
    }

    /**
     * Every bind returns the same LocalBinder.
     */
    @Override
    public IBinder onBind( Intent intent )
    {
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = this;
        PowerManager pm = (PowerManager)getSystemService( Context.POWER_SERVICE );
        // Not reference counted, so one release frees the lock however many times it was acquired.
        wakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "SipWakeLock" );
        wakeLock.setReferenceCounted( false );
        loadNativeLibraries();
    }

    @Override
    public void onDestroy()
    {
        // This only queues teardown (message 9); it runs on sipThread after this method has
        // released the locks and unbound MediaService.
        stopSipStack();
        if( wakeLock.isHeld() )
        {
            wakeLock.release();
        }
        if( wifiLock != null )
        {
            wifiLock.release();
            wifiLock = null;
        }
        if( mediaBound )
        {
            unbindService( mediaConnection );
            mediaBound = false;
        }
        // Unregisters the TimerScheduler's receiver once; an already unregistered receiver throws
        // IllegalArgumentException, which is only logged.
        TimerScheduler ts = TimerScheduler.getInstance();
        if( ts.registered )
        {
            ts.registered = false;
            try {
                ts.context.unregisterReceiver(ts);
            } catch (IllegalArgumentException e) {
                Log.e("ScheduleTimerWrapper", e.getMessage());
            }
        }
        // cancel all alarms
        if( ts.alarmManager != null )
        {
            // Rebuilds the PendingIntent for each scheduled id so the AlarmManager can cancel the
            // matching alarm; the id set is cleared afterwards in every case.
            for( Integer pendingIntentId : ts.scheduledIds ) {
                PendingIntent pendingIntent = ts.createPendingIntent( pendingIntentId );
                if( pendingIntent != null ) { ts.alarmManager.cancel( pendingIntent ); }
            }
        }
        ts.scheduledIds.clear();
        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        super.onStartCommand( intent, flags, startId );
        // The thread is static: a later start or a new service in the same process reuses it.
        if( sipThread.getState() == Thread.State.NEW )
        {
            sipThread.start();
        }
        looper = sipThread.getLooper();
        handler = new MessageHandler( looper );
        Message msg = handler.obtainMessage();
        msg.what = 1;
        handler.sendMessage( msg );
        // START_NOT_STICKY: the system does not recreate the service after killing it unless a new
        // start arrives.
        return START_NOT_STICKY;
    }

    /**
     * Creates the AccountHost if needed, then loads the native libraries; the result is true only
     * when all four loaded without error.
     */
    public final boolean loadNativeLibraries()
    {
        boolean initialized = false;
        if( sipStack == null )
        {
            sipStack = new AccountHost( this );
        }
        if( sipStack == null ) { return initialized; }
        try
        {
            // The libraries load in this order, and a failure partway leaves the earlier ones
            // loaded.
            System.loadLibrary( "crypto.1.0.0" );
            System.loadLibrary( "ssl.1.0.0" );
            System.loadLibrary( "pjsua2" );
            System.loadLibrary( "g729Codec" );
            initialized = true;
        }
        catch( UnsatisfiedLinkError | Exception e )
        {
            Log.e( TAG, e.toString() );
        }
        return initialized;
    }

    /**
     * After a call ends, queues a new registration (message 19) and broadcasts call-ended; on the
     * SBB bearer it also calls startBroadbandSession(false).
     */
    public void endCallBroadcast()
    {
        Message msg = Message.obtain();
        msg.what = 19;
        handler.sendMessage( msg );
        Intent localIntent = new Intent();
        localIntent.setAction( "com.solretra.texttalk.callEnded" );
        context.sendBroadcast( localIntent );

        if( SipManager.instance.statusManager.bearer.equals( BearerType.SBB ) )
        {
            SipManager.instance.startBroadbandSession( false );
        }
    }

    /**
     * Queues cleanup (message 8) and releases MediaService's locks and this service's; nothing
     * happens before a handler exists.
     */
    public void releaseLocks()
    {
        Message m = Message.obtain();
        m.what = 8;
        if( handler != null )
        {
            handler.sendMessage( m );
            sentMessages = null;
            if( mediaService != null )
            {
                mediaService.releaseLocks();
            }
            // The Wi-Fi lock is released only together with a held wake lock, matching startStack,
            // which takes both at once.
            if( wakeLock.isHeld() )
            {
                wakeLock.release();
                if( wifiLock != null )
                {
                    wifiLock.release();
                    wifiLock = null;
                }
            }
        }
    }

    /**
     * Starts account setup once per lock cycle: a held wake lock means the stack is already
     * running and the call does nothing.
     */
    public void startStack()
    {
        if( handler == null ) { looper = sipThread.getLooper(); handler = new MessageHandler( looper ); }
        if( !wakeLock.isHeld() )
        {
            Message msg = Message.obtain();
            msg.what = 2;
            // Account setup is queued behind any pending initialisation, so it sees the endpoint
            // initialised when message 1 succeeded.
            handler.sendMessage( msg );
            // MediaService is started before binding so it keeps running after this service
            // unbinds.
            if( !NetworkUtils.isServiceRunning( MediaService.class.getCanonicalName(), this ) )
            {
                startService( new Intent( this, MediaService.class ) );
            }
            mediaBound = bindService( new Intent( this, MediaService.class ), mediaConnection, BIND_AUTO_CREATE );
            WifiManager wm = (WifiManager)getSystemService( WIFI_SERVICE );
            // A full-mode Wi-Fi lock is paired with the partial wake lock for as long as the stack
            // is up.
            wifiLock = wm.createWifiLock( WifiManager.WIFI_MODE_FULL, "SipWifiLock" );
            wakeLock.acquire();
            if( wifiLock != null )
            {
                wifiLock.acquire();
            }
        }
    }

    /**
     * Queues a disconnect-and-refresh (message 3 with arg1 1) only when the connection is usable
     * and an account exists; otherwise it does nothing.
     */
    public void refreshRegistration()
    {
        Message msg;
        // If the connection is usable and the account is set up, do a refresh.
        if (SipManager.instance.isConnectionUsable()) {
            PjsipManager pjsip = sipStack.pjsipManager;
            if (pjsip.initialized && pjsip.account != null) {
                msg = Message.obtain();
                msg.what = 3;
                msg.arg1 = 1;
                handler.sendMessage( msg );
            }
        }
    }

    /**
     * Queues the call (message 12), then takes audio focus on the caller's thread, so focus can be
     * granted before the call is actually placed.
     */
    public final void dialNumber( String number )
    {
        Bundle b = new Bundle();
        b.putString( "number", number );
        Message msg = Message.obtain();
        msg.what = 12;
        msg.setData( b );
        handler.sendMessage( msg );
        lastNumber = null;
        requestAudioFocus();
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Stores the number under a fixed preference key with a synchronous commit.
        prefsEditor.putString("com.solretra.texttalk.lastNumberDialed", number);
        prefsEditor.commit();
    }

    /**
     * Sets speakerphone directly on the bound MediaService's AudioManager, not through the SIP
     * thread.
     */
    public void setSpeakerphone( boolean enabled )
    {
        MediaService media = mediaService;
        media.audioManager = (AudioManager)media.getSystemService( Context.AUDIO_SERVICE );
        media.audioManager.setSpeakerphoneOn( enabled );
    }

    /**
     * Takes call audio focus for MediaService and stores the result in its focusState; it then
     * unmutes the microphone and turns the speaker off.
     */
    public void requestAudioFocus()
    {
        MediaService media = mediaService;
        media.audioManager = (AudioManager)media.getSystemService( Context.AUDIO_SERVICE );
        AudioManager audioManager = media.audioManager;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage( AudioAttributes.USAGE_VOICE_COMMUNICATION )
                                      .setContentType( AudioAttributes.CONTENT_TYPE_SPEECH )
                                      .build();
            // Android O and later request transient focus for voice communication and do not pause
            // when ducked.
            media.focusRequest = new AudioFocusRequest.Builder( AudioManager.AUDIOFOCUS_GAIN_TRANSIENT )
                                  .setWillPauseWhenDucked( false )
                                  .setAudioAttributes( audioAttributes )
                                  .setOnAudioFocusChangeListener( media.audioFocusListener )
                                  .build();
            media.focusState = audioManager.requestAudioFocus( media.focusRequest );
        }
        else
        {
            // Older releases use the stream-based API with permanent gain on the voice-call
            // stream.
            media.focusState =
            audioManager.requestAudioFocus(
            media.audioFocusListener,
            AudioManager.STREAM_VOICE_CALL,
            AudioManager.AUDIOFOCUS_GAIN );
        }
        media.setMicrophoneMuted( false );
        media.setSpeakerphoneOn( false );
    }

    /**
     * Queues teardown (message 9) only when both the stack and the handler exist.
     */
    public void stopSipStack()
    {
        if( sipStack != null && handler != null )
        {
            Message msg = Message.obtain();
            msg.what = 9;
            handler.sendMessage( msg );
        }
    }

    /**
     * On the shared queue this posts cleanup (8), teardown (9), init (1) and then, through
     * startStack, account setup (2), so they run in that order. startStack proceeds because
     * releaseLocks freed the wake lock.
     */
    public void restart()
    {
        releaseLocks();
        stopSipStack();
        System.gc();
        Message msg = handler.obtainMessage();
        msg.what = 1;
        handler.sendMessage( msg );
        startStack();
    }

    /**
     * Mutes the microphone at once through MediaService's AudioManager, then queues message 33 so
     * the stack applies the same mute state.
     */
    public void setMute( boolean mute )
    {
        MediaService media = mediaService;
        media.audioManager = (AudioManager)media.getSystemService( Context.AUDIO_SERVICE );
        media.audioManager.setMicrophoneMute( mute );
        Message msg = Message.obtain();
        msg.what = 33;
        Bundle b = new Bundle();
        b.putBoolean( "mute", mute );
        msg.setData( b );
        handler.sendMessage( msg );
    }
}
