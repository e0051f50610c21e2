/*
 * Holds the settings of an on-disk image cache: a named folder under the app's cache directory,
 * which the constructor creates, plus a byte limit and the compression format and quality for
 * bitmaps.
 */
package app.cache;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

/**
 * A cache of images in a folder of the app's cache directory.
 */
public class DiskImageCache {

    public final File directory;
    public final int maxBytes;
    public final Bitmap.CompressFormat format;
    public final int quality;

    public DiskImageCache(Context context, String name, int maxBytes, Bitmap.CompressFormat format, int quality) {
        this.directory = new File(context.getCacheDir(), name);
        // mkdirs returns false without throwing, whether the folder already exists or cannot be
        // made.
        this.directory.mkdirs();
        this.maxBytes = maxBytes;
        this.format = format;
        this.quality = quality;
    }
}
