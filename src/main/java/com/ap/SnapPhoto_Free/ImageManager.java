/*
 * Keeps one shared instance that adds picture rows to the external image media store, fills them
 * with JPEG bytes and looks them up again by uri. A caller first gets a row's uri from addImage,
 * then passes it to storeImage, whose returned object writes the bytes only when get() is called
 * and skips the write if cancel() came first. allImages opens one cursor that every lookup of the
 * returned list shares, and it stays open until deactivate() closes it.
 */
package com.ap.SnapPhoto_Free;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stores pictures in the media store and reads them back.
 */
public class ImageManager {
    /**
     * Created on the first call to instance() and returned by every later call.
     */
    private static ImageManager sInstance = null;

    public enum DataLocation { EXTERNAL }

    /**
     * One picture row of the media store.
     */
    public interface IImage {
        String getMimeType();
    }

    public interface IImageList {
        IImage getImageForUri(Uri uri);

        void deactivate();
    }

    /**
     * The writing of a picture's bytes, which can be called off until it has run.
     */
    public interface IAddImage_cancelable {
        void get();

        void cancel();
    }

    public static ImageManager instance() {
        if (sInstance == null) {
            sInstance = new ImageManager();
        }
        return sInstance;
    }

    public static boolean hasStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Rounds an orientation in degrees to the nearest quarter turn, from 0 to 270.
     */
    public static int roundOrientation(int orientation) {
        // Math.round rounds halves up, so 45 gives 0.5, which rounds to 1 and then to 90. For 226
        // the steps are 2.51, 3 and 270; for 359 they are 3.99, 4 and 360, which becomes 0. Adding
        // 360 before the second modulo keeps negative input in range: -100 gives -1, then -90,
        // then 270.
        return (Math.round(orientation / 90f) * 90 % 360 + 360) % 360;
    }

    /**
     * Inserts the row of a new picture and returns its uri, or null when the media store refuses
     * it.
     */
    public Uri addImage(Context ctx, ContentResolver cr, String title, String description,
            long dateTaken, Location location, int orientation, String directory, String filename) {
        ContentValues values = new ContentValues();
        values.put(Images.Media.TITLE, title);
        values.put(Images.Media.DISPLAY_NAME, filename);
        values.put(Images.Media.DESCRIPTION, description);
        values.put(Images.Media.DATE_TAKEN, dateTaken);
        // The MIME type is always JPEG, and MenuHelper reads it back through IImage.getMimeType
        // for the share and set-as intents.
        values.put(Images.Media.MIME_TYPE, "image/jpeg");
        values.put(Images.Media.ORIENTATION, orientation);
        // insert returns null when the store rejects the row, and that null goes to the caller
        // unchanged.
        return cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Writes the JPEG bytes into the row at uri when get() is called, unless cancelled first.
     */
    public IAddImage_cancelable storeImage(final Uri uri, Context ctx, final ContentResolver cr,
            int orientation, final Bitmap source, final byte[] jpegData) {
        return new IAddImage_cancelable() {
            // The field is volatile so that a cancel() from another thread is seen by the thread
            // that runs get().
            private volatile boolean mCancelled = false;

            public void get() {
                // cancel() only stops the write if it runs before this check, because nothing
                // checks the flag again once writing has begun.
                if (mCancelled) {
                    return;
                }
                // The try-with-resources block closes the stream whether or not the write throws.
                try (OutputStream out = cr.openOutputStream(uri)) {
                    out.write(jpegData);
                } catch (IOException ex) {
                    // The checked IOException is wrapped in an unchecked one that names the uri,
                    // so callers of get() do not have to declare it.
                    throw new IllegalStateException("Cannot write " + uri, ex);
                }
            }

            public void cancel() {
                mCancelled = true;
            }
        };
    }

    public IImageList allImages(Context ctx, ContentResolver cr, DataLocation location,
            int inclusion, int sort) {
        // The lookups below rely on this column order: index 0 is _ID and index 1 is MIME_TYPE.
        final Cursor cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { Images.Media._ID, Images.Media.MIME_TYPE }, null, null, null);
        return new IImageList() {
            public IImage getImageForUri(Uri uri) {
                long id = ContentUris.parseId(uri);
                // Each lookup scans the shared cursor from its first row, so the cost grows with
                // the number of stored pictures.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    if (cursor.getLong(0) == id) {
                        final String mimeType = cursor.getString(1);
                        return new IImage() {
                            public String getMimeType() {
                                return mimeType;
                            }
                        };
                    }
                }
                // Returns null when no row has the uri's id.
                return null;
            }

            public void deactivate() {
                // Any getImageForUri call after this one would use a closed cursor.
                cursor.close();
            }
        };
    }
}
