/*
 * Writes a byte array to a private file in the app's files directory, replacing any earlier
 * content; a failed write is logged and not rethrown.
 */
package app.storage;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes files into the app's files directory.
 */
public class FileUtils {

    public static void writeFile(String name, byte[] data, Context context) {
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(data);
        } catch (IOException e) {
            Log.e("FileUtils", "Could not write " + name, e);
        }
    }
}
