/*
 * Tests photobooth mode. With boothMode on, a single camera key press takes numPics shots into
 * temporary files under /sdcard/dcim/camera and then starts BoothGallery. The gallery test swipes
 * between shots, saves one into the media store under a prefixed title, discards the others, and
 * checks that the gallery closes when it runs out of shots or on back.
 */
package com.ap.SnapPhoto_Free;

import static com.ap.SnapPhoto_Free.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import host.DeviceCamera;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BoothTest {
    @After
    public void removeShots() {
        clearPictures();
    }

    private static File shot(int n) {
        // Shot files are numbered from 0, so a row of three uses tmp-0 to tmp-2.
        return new File("/sdcard/dcim/camera/tmp-" + n + ".jpg");
    }

    /** Takes a photobooth row of that many shots and returns the intent that opens the gallery. */
    private static Intent boothRow(int shots) throws Exception {
        // numPics is stored as a string, the form in which the settings lists keep their values.
        prefs().putBoolean("boothMode", true).putString("numPics", "" + shots).commit();
        SnapCamera camera = started().get();
        press(camera, KeyEvent.KEYCODE_CAMERA);
        // The counter view appears as soon as the row starts.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.whatPic).getVisibility());
        // Waits up to five seconds of real time for the row to finish and start the next activity.
        waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null, 5000);
        assertEquals("" + shots, ((TextView) camera.findViewById(R.id.whatPic)).getText().toString());
        return shadowOf(camera).getNextStartedActivity();
    }

    @Test
    public void onePressTakesTheRowWritesItsShotsAndOpensTheGallery() throws Exception {
        Intent gallery = boothRow(3);
        assertEquals(BoothGallery.class.getName(), gallery.getComponent().getClassName());
        for (int n = 0; n < 3; n++) {
            assertArrayEquals(DeviceCamera.picture(), Files.readAllBytes(shot(n).toPath()));
        }
        // No file exists beyond the set count, and the row puts nothing into the media store.
        assertFalse(shot(3).exists());
        assertEquals(0, pictures());
    }

    private static void swipe(BoothGallery gallery, float dx) {
        long t = SystemClock.uptimeMillis();
        // The drag starts at x = 400 and passes through the halfway point at 10 ms steps. A
        // negative dx therefore moves to the next shot and a positive one moves back.
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 400 + dx / 2, 300, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 400 + dx, 300, 0));
        settle();
    }

    private static void settle() {
        // Advances the looper clock by one second, so the gallery's scrolling and animations run
        // to their end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String shown(BoothGallery gallery) {
        // Reads the first preview view's private mUri field by reflection. Its string form is the
        // shot's file path.
        Uri uri = ReflectionHelpers.getField(gallery.findViewById(R.id.boothprev_0), "mUri");
        return uri.toString();
    }

    @Test
    public void galleryBrowsesSavesWithPrefixDiscardsAndClosesWhenEmptyOrOnBack() throws Exception {
        prefs().putBoolean("prefixMode", true).putString("prefixMsg", "booth").commit();
        BoothGallery gallery = Robolectric.buildActivity(BoothGallery.class, boothRow(3)).setup().get();
        assertEquals(shot(0).getPath(), shown(gallery));
        swipe(gallery, -300);
        assertEquals(shot(1).getPath(), shown(gallery));
        swipe(gallery, 300);
        assertEquals(shot(0).getPath(), shown(gallery));

        gallery.findViewById(R.id.save).performClick();
        settle();
        // Saving files the shown shot under "booth-", fourteen digits and ".jpg", deletes its
        // temporary file and moves on to the next shot.
        assertTrue(titles(), titles().matches("booth-\\d{14}\\.jpg;"));
        assertFalse(shot(0).exists());
        assertEquals(shot(1).getPath(), shown(gallery));

        gallery.findViewById(R.id.discard).performClick();
        settle();
        assertFalse(shot(1).exists());
        assertEquals(shot(2).getPath(), shown(gallery));
        // Discarding the last remaining shot finishes the gallery at once, with no settle needed.
        gallery.findViewById(R.id.discard).performClick();
        assertTrue(gallery.isFinishing());
        assertEquals(1, pictures());

        gallery = Robolectric.buildActivity(BoothGallery.class, boothRow(2)).setup().get();
        // Removing the file behind the shown shot makes save add nothing, and the gallery stays on
        // that shot.
        shot(0).delete();
        gallery.findViewById(R.id.save).performClick();
        assertEquals(1, pictures());
        assertEquals(shot(0).getPath(), shown(gallery));
        // Back deletes every remaining temporary shot before the gallery finishes.
        gallery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(shot(0).exists() || shot(1).exists());
        assertTrue(gallery.isFinishing());
    }
}
