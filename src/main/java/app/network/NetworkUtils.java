package app.network;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.core.GogoApp;

/**
 * Network, service, file and display helpers shared by the services and the screens.
 */
public class NetworkUtils {

    public static boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, so airplane mode then counts as off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /** True while a network is connected. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network rather than throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable() {
        // Requires GogoApp.instance to be set before this is called.
        return isNetworkAvailable(GogoApp.instance);
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /** True on an emulator, where no aircraft network (AMP) can be reached. */
    public static boolean isAvailable() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator");
    }

    /** Whether a service of this class name runs in this app. */
    public static boolean isServiceRunning(String className, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Compares the full class name, so pass getName(), not getSimpleName().
            if (service.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /** Writes the text to a file of that name in the app's files directory. */
    public static void writeToFile(String name, String text, Context context) {
        // MODE_PRIVATE replaces any earlier file of that name. On failure the error is only logged
        // and the caller is not told.
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e("NetworkUtils", "Could not write " + name, e);
        }
    }

    /** The time of a call or message for a list row, as the message search shows it: HH:mm today, else the date. */
    public static String formatTime(long millis) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        // The year is compared first because DAY_OF_YEAR alone would also match the same day of
        // another year. Such a date shows with its year, not as HH:mm.
        String pattern = now.get(Calendar.YEAR) != then.get(Calendar.YEAR) ? "MMM dd, yyyy"
                : now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR) ? "HH:mm" : "MMM dd";
        // Locale.US keeps month abbreviations in English whatever the phone's language.
        return new SimpleDateFormat(pattern, Locale.US).format(then.getTime());
    }

    /** Crops a contact photo to a circle. */
    public static Bitmap prepareBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The shader is drawn from the top-left corner, so a 300x200 photo yields a 200x200 circle
        // cut from its left part.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}
