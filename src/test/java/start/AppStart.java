package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import host.ContactsProviderStandIn;
import servers.Servers;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start (README): the host's part. Robolectric creates the manifest's application; this starts
 * the launcher activity as Android does, runs the services that the app starts or binds, prints the
 * texts on the screen and writes it to target/start.png.
 * Run with: mvn -B test -Dtest=AppStart (a new user), add -Dregistered=true for a registered phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** The services the app has, created by the host as Android would when they are started or bound. */
    public static final Map<Class<?>, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    /**
     * Given to the activity manager, so the app sees which services run.
     */
    public static final List<ActivityManager.RunningServiceInfo> RUNNING = new ArrayList<>();
    /** The launched activities' controllers: a test pauses and resumes an activity through them, as Android does. */
    public static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new HashMap<>();
    /**
     * The application the device was prepared for; Robolectric makes a new one for each test,
     * which resets the host's records.
     */
    private static Application prepared;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Started " + app.getClass().getName());
        // A system property, set with -Dregistered=true.
        if (Boolean.getBoolean("registered")) {
            registeredInFlight(app);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = launch(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        System.out.println("Screen: " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        printTexts(root);
        // The decor view has been laid out by now; a width or height of 0 would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/start.png");
    }

    /** A phone that registered on the ground, in flight: airplane mode with the aircraft's Wi-Fi. */
    public static void registeredInFlight(Application app) {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        // commit writes at once, so the launch below reads the registration.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("reg", true)
                .putString("gdid", "0a1b2c3d").putString("password", "secret").putString("msisdn", "15550123").commit();
        // The user allows what the app asks for.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * The device's parts and the replacement servers. The app's services are bound through the host:
     * a bind hands over the binder of the service, created on first use.
     */
    public static void prepareDevice(Application app) throws Exception {
        Servers.start();
        // The device log, which the logcat stand-in (stubs/servers/bin) reads.
        ShadowLog.stream = new PrintStream(new FileOutputStream(System.getenv("DEVICE_LOG"), true), true);
        // The carrier that the registration tests name as supported.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("310260");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        for (String name : new String[] {"com.solretra.gogosiplibrary.service.SipService",
                "com.solretra.gogosiplibrary.service.AMPService", "com.solretra.gogosiplibrary.service.MediaService",
                "com.solretra.businessaviationsip.service.CallService"}) {
            Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
            Intent intent = new Intent(app, type);
            // Binding hands over the binder of the one shared service instance, so every bind
            // reaches the same service.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    service(type).get().onBind(intent));
        }
    }

    public static ServiceController<? extends Service> service(Class<? extends Service> type) {
        // One controller per service class, created once and kept until the next prepare.
        return SERVICES.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    /**
     * Delivers startService calls to the services, as Android does, and lists the started services as
     * running. The app starts a service only when it is not listed; a start that it made before the
     * host could list the service is one start.
     */
    public static void runStartedServices(Application app) {
        // Drains every start queued so far, including ones the services themselves make.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            // A final copy for the lambda below.
            Intent started = next;
            if (RUNNING.stream().noneMatch(info -> info.service.equals(started.getComponent()))) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = started.getComponent();
                RUNNING.add(info);
                // Updated before the start command, so a service that checks the running list
                // while starting already finds itself.
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(RUNNING);
                try {
                    // Start id 1; a test that starts a service again uses 2.
                    service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class))
                            .withIntent(started).startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Runs the work the services posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device of this application, once. */
    public static void prepare(Application app) throws Exception {
        // Compared by identity: only a new application instance prepares the device again.
        if (prepared != app) {
            prepared = app;
            SERVICES.clear();
            RUNNING.clear();
            prepareDevice(app);
        }
    }

    /** Starts the activity as Android does; one that finishes in onCreate hands over to the one it started. */
    public static Activity launch(Class<? extends Activity> activityClass, Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        prepare(app);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).create();
        Activity activity = controller.get();
        // Kept so tests can pause and resume the activity later.
        CONTROLLERS.put(activity, controller);
        // Services started in onCreate run before the activity is judged.
        runStartedServices(app);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // An activity that finished without starting another goes on through its lifecycle like
        // any other.
        if (activity.isFinishing() && next != null) {
            return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        controller.start().postCreate(null).resume().visible();
        // Services started while the activity started or resumed.
        runStartedServices(app);
        return activity;
    }

    private static void printTexts(View view) {
        // A hidden view hides all its children, so the whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
