/*
 * Loads one contact's photo off the UI thread and shows it in an ImageView, with a generated
 * avatar as the fallback. doInBackground reads either the full-size display photo through an asset
 * file descriptor or the thumbnail blob from the contact's photo directory, then decodes it.
 * onPostExecute gets that bitmap, or null, on the UI thread. The disk image cache is static, so
 * all loaders share the one built by the first constructor.
 */
package app.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import app.cache.DiskImageCache;
import app.analytics.support.AvatarDrawable;
import app.network.NetworkUtils;

import com.gogo.netjetsconnects.R;
import com.solretra.gogosiplibrary.classes.Contact;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An async loader to retrieve and load the user's contact photo and display it.
 */
public class ContactPhotoLoader extends AsyncTask<Contact, Void, Bitmap> {

    public static final String TAG = ContactPhotoLoader.class.getSimpleName();

    public Context context;
    public ImageView imageView;
    /**
     * Shared by all loaders and created once, by whichever constructor runs first.
     */
    public static DiskImageCache diskCache;
    /**
     * Minus one means no contact; doInBackground only queries for ids above it.
     */
    public long contactId = -1;
    /**
     * Kept so onPostExecute can build the fallback avatar from the contact's name and id.
     */
    public Contact contact;
    /**
     * Chooses both the photo source and whether the bitmap is post-processed before display.
     */
    public boolean useDisplayPhoto = false;

    /**
     * Create a contact photo loader to retrieve a contact photo from the contacts database.
     *
     * @param imageView The image view that shows the photo
     * @param context The context in which to work
     * @param useDisplayPhoto True to load the full size display photo, false to load the
     *                        thumbnail photo.
     */
    public ContactPhotoLoader(ImageView imageView, Context context, Boolean useDisplayPhoto) {
        this.imageView = imageView;
        this.context = context;
        this.useDisplayPhoto = useDisplayPhoto;
        // Later loaders reuse this cache, so it keeps the context passed by the first caller.
        if (diskCache == null) {
            diskCache = new DiskImageCache(context, "GogoPhotoCache", 2000000,
                    Bitmap.CompressFormat.JPEG, 100);
        }
    }

    @Override
    public Bitmap doInBackground(Contact... contacts) {
        // Only the first argument is used; any further contacts passed to execute are ignored.
        contact = contacts[0];
        Bitmap returnBitmap = null;
        contactId = contact.id;
        if (contactId > -1) {
            // For example, id 42 gives the contacts content URI with /42 appended.
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                    contactId);

            // Read either the high resolution display photo or the thumbnail stored with the
            // contact.
            InputStream photoDataStream = null;
            // If opening the display photo throws an IOException, the stream stays null and the
            // avatar fallback is shown.
            if (useDisplayPhoto) {
                Uri displayPhotoUri = Uri.withAppendedPath(contactUri,
                        ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
                try {
                    AssetFileDescriptor fd = context.getContentResolver()
                            .openAssetFileDescriptor(displayPhotoUri, "r");
                    photoDataStream = fd.createInputStream();
                } catch (IOException e) {

                }

            } else {
                Uri photoUri = Uri.withAppendedPath(contactUri,
                        ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                String[] photoProjection = new String[] {
                        ContactsContract.CommonDataKinds.Photo.PHOTO
                };

                // Query for the image
                Cursor cursor = context.getContentResolver().query(photoUri,
                        photoProjection, null, null, null);

                try {
                    // Only the first row is read; an empty cursor or a null blob leaves the stream
                    // null.
                    if (cursor.moveToFirst()) {
                        byte[] photoBytes = cursor.getBlob(0);
                        if (photoBytes != null) {
                            cursor.close();
                            photoDataStream = new ByteArrayInputStream(photoBytes);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            if (photoDataStream != null) {
                // decodeStream returns null for bytes it cannot decode, which also leads to the
                // fallback.
                returnBitmap = BitmapFactory.decodeStream(photoDataStream);
            }
        }
        return returnBitmap;
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            // Only thumbnails go through NetworkUtils.prepareBitmap; display photos are shown as
            // decoded.
            if (!useDisplayPhoto) {
                bitmap = NetworkUtils.prepareBitmap(bitmap);
            }
            imageView.setImageBitmap(bitmap);
        } else {
            Drawable d;
            // The color key joins name and id, so name Ann with id 7 gives Ann7; in the full-size
            // view, a color picked from that key fills the background behind a generic person
            // icon.
            if (useDisplayPhoto) {
                AvatarDrawable avatar = new AvatarDrawable(context);
                String colorKey = contact.name + contact.id;
                avatar.letter = contact.name;
                avatar.identifier = colorKey;
                imageView.setBackgroundColor(avatar.pickColor(colorKey));
                d = ContextCompat.getDrawable(context, R.drawable.ic_person_no_image);
            } else {
                AvatarDrawable avatar = new AvatarDrawable(context);
                String colorKey = contact.name + contact.id;
                avatar.letter = contact.name;
                avatar.identifier = colorKey;
                // In the thumbnail fallback, the avatar itself, drawn as a circle, becomes the
                // image.
                avatar.isCircle = true;
                avatar.draw(new Canvas());
                d = avatar;
            }
            imageView.setImageDrawable(d);
        }
    }
}
