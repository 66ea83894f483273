/*
 * Static helpers that let the Robolectric tests act as user and host. They launch SnapCamera and
 * accept its License dialog, press keys, drain the main looper and poll a condition against real
 * time while the app's threads work. They also read the media store's titles, newest uri and
 * bytes. Each helper that triggers UI work ends by idling the main looper, so posted messages have
 * run before the test asserts. The tests call clearPictures after each case to remove the shots
 * left in Device.PICTURES.
 */
package com.ap.SnapPhoto_Free;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import host.Device;
import host.Start;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the tests do as the app's user and host: start it, press keys, wait, look at its store. */
final class AppHost {
    private AppHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Returns an editor, so callers must commit() before the app reads the values.
     */
    static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app()).edit();
    }

    /** Starts SnapCamera from the launcher and accepts the License dialog where it asks. */
    static ActivityController<SnapCamera> started() throws Exception {
        ActivityController<SnapCamera> camera = Start.launch();
        AlertDialog license = (AlertDialog) shownDialog("License");
        // When no showing dialog has the title License, the launch continues without a click.
        if (license != null) {
            click(license, AlertDialog.BUTTON_POSITIVE);
        }
        return camera;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static void press(SnapCamera camera, int keyCode) {
        // Both the down and the up event are sent, so handlers for either edge fire.
        camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    static void idle() {
        // Runs every main-looper message that is due now without moving the looper clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, as threads of the app finish their work. */
    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // The deadline uses the wall clock, not the looper clock, because the work being waited on
        // runs on real threads.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, and that ends the loop.
                fail("timed out");
            }
            // The short sleep gives the app's background threads time to make progress between
            // checks.
            Thread.sleep(20);
        }
    }

    /** Lets the app's timers and threads run for the given real time, then the main thread. */
    static void pass(long millis) throws InterruptedException {
        Thread.sleep(millis);
        idle();
    }

    static Dialog shownDialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // isShowing skips dialogs that were shown and later dismissed. String.valueOf turns a
            // missing title into the text "null" instead of throwing.
            if (d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()))) {
                return d;
            }
        }
        return null;
    }

    /** The titles of the pictures in the media store. */
    static String titles() {
        StringBuilder titles = new StringBuilder();
        try (Cursor c = app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.TITLE }, null, null, null)) {
            while (c.moveToNext()) {
                // Each title is followed by ';', so two pictures give "a;b;" and an empty store
                // gives "".
                titles.append(c.getString(0)).append(';');
            }
        }
        return titles.toString();
    }

    /** The uri of the newest picture in the media store, or null when there is none. */
    static Uri newest() {
        try (Cursor c = app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID }, null, null, MediaStore.Images.Media._ID + " DESC")) {
            return c.moveToFirst()
                    ? ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)) : null;
        }
    }

    static int pictures() {
        // Splitting "a;b;" drops the trailing empty string and gives 2. An empty string would
        // split into one empty element, which is why that case returns 0 first.
        return titles().isEmpty() ? 0 : titles().split(";").length;
    }

    static byte[] bytes(Uri uri) throws IOException {
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** Removes the device's picture folder that the tests made, with the shots they left there. */
    static void clearPictures() {
        File[] files = Device.PICTURES.listFiles();
        if (files != null) {
            for (File f : files) {
                // Only files directly inside the folder are deleted, and any failed delete is
                // ignored.
                f.delete();
            }
        }
        // Walks up the path, deleting each directory. The loop stops at the first one that cannot
        // be deleted, for example because it still holds other files.
        for (File dir = Device.PICTURES; dir != null && dir.delete(); dir = dir.getParentFile()) {
        }
    }
}
