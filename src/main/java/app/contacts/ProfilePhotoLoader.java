package app.contacts;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.widget.ImageView;

import app.network.NetworkUtils;

import java.io.ByteArrayInputStream;

/**
 * An async loader to retrieve and load the user's profile photo and display it.
 */
public class ProfilePhotoLoader extends AsyncTask<Void, Void, Bitmap> {

    public static final String TAG = ProfilePhotoLoader.class.getSimpleName();

    public Context context;
    public ImageView imageView;

    /**
     * Create a profile photo loader for the current user. The profile photo is captured from the
     * current "Me" contact.
     *
     * @param imageView The image view that shows the photo
     * @param context The context in which to work
     */
    public ProfilePhotoLoader(ImageView imageView, Context context) {
        this.imageView = imageView;
        this.context = context;
    }

    /**
     * Reads the thumbnail PHOTO blob of the device's "Me" profile contact. It returns null when
     * there is no profile photo.
     */
    @Override
    public Bitmap doInBackground(Void... voids) {
        Bitmap returnBitmap = null;

        ByteArrayInputStream photoDataStream = null;
        Uri photoUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        String[] photoProjection = new String[] {
                ContactsContract.CommonDataKinds.Photo.PHOTO
        };

        // Query for the image
        Cursor cursor = context.getContentResolver().query(photoUri,
                photoProjection, null, null, null);

        try {
            // Only the first row counts. If there is no row or the blob is null, nothing is
            // decoded.
            if (cursor.moveToFirst()) {
                byte[] photoBytes = cursor.getBlob(0);
                if (photoBytes != null) {
                    // The close here is repeated in finally. A second close on a Cursor has no
                    // effect, and the bytes are already held by the stream.
                    cursor.close();
                    photoDataStream = new ByteArrayInputStream(photoBytes);
                }
            }
        } finally {
            cursor.close();
        }
        if (photoDataStream != null) {
            returnBitmap = BitmapFactory.decodeStream(photoDataStream);
        }
        return returnBitmap;
    }

    /**
     * With no photo the image view is left unchanged, with no placeholder.
     */
    @Override
    public void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap = NetworkUtils.prepareBitmap(bitmap);
            imageView.setImageBitmap(bitmap);
        }
    }
}
