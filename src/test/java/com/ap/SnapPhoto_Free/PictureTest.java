/*
 * Tests taking and storing pictures on the host's simulated device. Shots are triggered by key
 * presses, simulated accelerometer readings, the self-timer and storage broadcasts, and the store
 * helper waits until the newest media-store row carries the device camera's JPEG bytes. The tests
 * cover the focus modes, stability detection and the shake icon, the self-timer, the post-picture
 * panel, pick mode, location parameters, missing or full storage, and orientation rounding.
 */
package com.ap.SnapPhoto_Free;

import static com.ap.SnapPhoto_Free.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import host.Device;
import host.DeviceCamera;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {
    @After
    public void removeShots() {
        clearPictures();
    }

    /** Waits until the store holds that many pictures, the newest one the camera's last JPEG. */
    static Uri stored(SnapCamera camera, int pictures) throws InterruptedException {
        // The condition holds only once the count matches, the last capture uri is the newest row,
        // and that row's bytes equal the device camera's picture. A read that fails because the
        // row is not yet written counts as "not yet".
        waitFor(() -> {
            Uri uri = camera.mCaptureObject.getLastCaptureUri();
            if (pictures() != pictures) {
                return false;
            }
            try {
                return uri != null && uri.equals(newest()) && Arrays.equals(DeviceCamera.picture(), bytes(uri));
            } catch (Exception notYet) {
                return false;
            }
        }, 3000);
        return camera.mCaptureObject.getLastCaptureUri();
    }

    static SnapCamera camera(String focus) throws Exception {
        // stableDetect is switched off so that a press does not wait for steady readings. The
        // tests show that focus "0" snaps at once, while "1" and "2" ask for autofocus first.
        prefs().putBoolean("stableDetect", false).putString("focus", focus).commit();
        return started().get();
    }

    @Test
    public void normalShotFocusesThenStoresTheJpegUnderItsPrefixedTitle() throws Exception {
        prefs().putBoolean("prefixMode", true).putString("prefixMsg", "party").commit();
        SnapCamera camera = camera("1");
        press(camera, KeyEvent.KEYCODE_CAMERA);
        assertTrue(shadowOf(camera.mCameraDevice).hasRequestedAutoFocus());
        stored(camera, 1);
        // The title is the prefix, a dash, fourteen digits and ".jpg".
        assertTrue(titles(), titles().matches("party-\\d{14}\\.jpg;"));
        assertEquals(View.VISIBLE, camera.mPostPictureAlert.getVisibility());

        prefs().putString("focus", "0").commit();
        ActivityController<SnapCamera> left = started();
        left.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        // Pausing right after the key down still lets the shot reach the store. Destroying the
        // activity afterwards releases both media players to END.
        left.pause();
        stored(left.get(), 2);
        left.stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(left.get().mClickSound).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(left.get().mTimerBeep).getState());
    }

    @Test
    public void focusZeroSnapsAtOnceAndFocusTwoFocusesFirst() throws Exception {
        SnapCamera camera = camera("0");
        press(camera, KeyEvent.KEYCODE_CAMERA);
        assertFalse(shadowOf(camera.mCameraDevice).hasRequestedAutoFocus());
        stored(camera, 1);

        camera = camera("2");
        press(camera, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shadowOf(camera.mCameraDevice).hasRequestedAutoFocus());
        stored(camera, 2);
        assertEquals(2, pictures());
    }

    private static void tilt(float x) {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] { x, 0f, 9.8f }).setTimestamp(System.nanoTime()).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    private static int shake(SnapCamera camera) {
        return shadowOf(((ImageView) camera.findViewById(R.id.shake_indicator)).getDrawable())
                .getCreatedFromResId();
    }

    @Test
    public void stableShotWaitsForStableReadingsAndASecondPressCancels() throws Exception {
        SnapCamera camera = started().get();
        press(camera, KeyEvent.KEYCODE_CAMERA);
        assertEquals("Detecting Stability", ShadowToast.getTextOfLatestToast());
        // Stability detection is on by default here. Waiting 1.1 s lets the detection begin before
        // any readings arrive.
        pass(1100);
        tilt(0f);
        tilt(0.6f);
        assertEquals(R.drawable.shake_low, shake(camera));
        tilt(1.35f);
        assertEquals(R.drawable.shake_med, shake(camera));
        // After the first large change, no picture has been stored yet. Only further equal
        // readings lead to the stored shot.
        assertEquals("", titles());
        tilt(1.35f);
        tilt(1.35f);
        assertEquals(R.drawable.shake_med, shake(camera));
        tilt(1.35f);
        stored(camera, 1);

        camera = started().get();
        press(camera, KeyEvent.KEYCODE_CAMERA);
        // A second press while detection is waiting cancels it, so four steady readings afterwards
        // take no new shot.
        press(camera, KeyEvent.KEYCODE_CAMERA);
        assertEquals("Disabling Stability Detect ", ShadowToast.getTextOfLatestToast());
        pass(1100);
        for (int i = 0; i < 4; i++) {
            tilt(0f);
        }
        pass(200);
        assertEquals(1, pictures());
    }

    @Test
    public void shakeLevelsFollowTheMovement() throws Exception {
        SnapCamera camera = started().get();
        float[] shakes = { 0.6f, 0.75f, 0.9f, 1.5f, 0.2f };
        int[] shown = { R.drawable.shake_low, R.drawable.shake_med, R.drawable.shake_above,
                R.drawable.shake_full, R.drawable.shake_full };
        for (int i = 0; i < shakes.length; i++) {
            // 0.6 shows the low icon, 0.75 medium, 0.9 above and 1.5 full. The next reading of 0.2
            // still shows full.
            camera.updateShake(shakes[i]);
            assertEquals("shake " + shakes[i], shown[i], shake(camera));
        }
    }

    @Test
    public void selfTimerBeepsAtThreeSecondsAndSnapsAfterTheSetTime() throws Exception {
        prefs().putString("timer", "5").commit();
        SnapCamera camera = camera("1");
        press(camera, KeyEvent.KEYCODE_CAMERA);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Snap Photo in 5 seconds"));
        pass(2500);
        // With a five-second timer, the beep is playing at 2.5 s and no picture exists yet. The
        // picture appears within the next four seconds.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(camera.mTimerBeep).getState());
        assertEquals("", titles());
        waitFor(() -> !titles().isEmpty(), 4000);
        stored(camera, 1);
    }

    @Test
    public void panelPressOrSaveKeepsDiscardDeletesAndShareOffersThePicture() throws Exception {
        SnapCamera camera = camera("0");
        press(camera, KeyEvent.KEYCODE_CAMERA);
        stored(camera, 1);
        // A key press while the post-picture panel is showing only hides the panel and keeps the
        // picture. The press after that takes a new shot.
        press(camera, KeyEvent.KEYCODE_CAMERA);
        assertEquals(View.INVISIBLE, camera.mPostPictureAlert.getVisibility());
        press(camera, KeyEvent.KEYCODE_CAMERA);
        stored(camera, 2);
        camera.findViewById(R.id.save).performClick();
        // Save hides the panel within 2.7 s and the preview runs again.
        pass(2700);
        assertEquals(View.INVISIBLE, camera.mPostPictureAlert.getVisibility());
        assertTrue(shadowOf(camera.mCameraDevice).isPreviewing());
        assertEquals(2, pictures());

        press(camera, KeyEvent.KEYCODE_CAMERA);
        stored(camera, 3);
        // Discard deletes the picture that was just stored and restarts the preview.
        camera.findViewById(R.id.discard).performClick();
        idle();
        assertEquals(2, pictures());
        assertTrue(shadowOf(camera.mCameraDevice).isPreviewing());

        press(camera, KeyEvent.KEYCODE_CAMERA);
        Uri shot = stored(camera, 3);
        camera.findViewById(R.id.share).performClick();
        idle();
        pass(2700);
        Intent chooser = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(shot, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void pickReturnsTheScaledPictureWithoutStoringIt() throws Exception {
        prefs().putBoolean("stableDetect", false).putString("focus", "0").commit();
        // The activity is built directly with a pick intent, so the device and its preview surface
        // are set up here instead of through the launcher helper.
        Device.start();
        SnapCamera camera = Robolectric.buildActivity(SnapCamera.class,
                new Intent(Intent.ACTION_PICK).setType("image/*")).setup().get();
        Device.showSurface((SurfaceView) camera.findViewById(R.id.camera_preview));
        click((android.app.AlertDialog) shownDialog("License"), android.app.AlertDialog.BUTTON_POSITIVE);
        press(camera, KeyEvent.KEYCODE_CAMERA);
        waitFor(() -> camera.mImageCapture.getLastBitmap() != null, 3000);
        pass(100);
        // Pick mode keeps the shot in memory and adds nothing to the media store.
        assertEquals("", titles());

        Menu menu = shadowOf(camera).getOptionsMenu();
        camera.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(SnapCamera.MENU_SAVE_SELECT_PHOTOS).isVisible());
        assertTrue(menu.findItem(SnapCamera.MENU_SAVE_NEW_PHOTO).isVisible());
        assertNotNull(menu.findItem(SnapCamera.MENU_SAVE_TAKE_NEW_VIDEO));
        Bitmap shot = camera.mImageCapture.getLastBitmap();
        menu.performIdentifierAction(SnapCamera.MENU_SAVE_SELECT_PHOTOS, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Bitmap data = shadowOf(camera).getResultIntent().getParcelableExtra("data");
        // The returned bitmap is half as wide as the captured one, and the activity finishes with
        // RESULT_OK.
        assertEquals(shot.getWidth() / 2, data.getWidth());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void recordLocationPutsTheLastFixIntoThePictureParameters() throws Exception {
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        prefs().putBoolean("pref_camera_recordlocation_key", true).commit();
        SnapCamera camera = camera("0");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(9.25);
        fix.setAltitude(310);
        fix.setTime(1765000000000L);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The simulated fix is delivered to the location manager, and the next shot's camera
        // parameters carry its values as strings.
        shadowOf(locations).simulateLocation(fix);
        idle();
        press(camera, KeyEvent.KEYCODE_CAMERA);
        stored(camera, 1);
        android.hardware.Camera.Parameters taken = camera.mCameraDevice.getParameters();
        assertEquals("48.5", taken.get("gps-latitude"));
        assertEquals("9.25", taken.get("gps-longitude"));
        assertEquals("310.0", taken.get("gps-altitude"));
        assertEquals("1765000000000", taken.get("gps-timestamp"));

        prefs().putBoolean("pref_camera_recordlocation_key", false).commit();
        camera = camera("0");
        press(camera, KeyEvent.KEYCODE_CAMERA);
        stored(camera, 2);
        // With recording off, the parameters of the next shot carry no latitude.
        assertNull(camera.mCameraDevice.getParameters().get("gps-latitude"));
    }

    @Test
    public void noCardOrNoRoomShowsItsToastAndTakesNoShotUntilThereIsRoom() throws Exception {
        SnapCamera camera = camera("0");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With the card removed, both the unmount broadcast and a later press show the no_storage
        // toast, and no post-picture panel appears.
        camera.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
        idle();
        assertEquals(app().getString(R.string.no_storage), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        press(camera, KeyEvent.KEYCODE_CAMERA);
        assertEquals(app().getString(R.string.no_storage), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, camera.mPostPictureAlert.getVisibility());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The arguments are block count, free blocks and available blocks. Zero available blocks
        // makes both the mount broadcast and a press show not_enough_space, and no picture is
        // stored.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 0, 0);
        camera.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        idle();
        assertEquals(app().getString(R.string.not_enough_space), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        press(camera, KeyEvent.KEYCODE_CAMERA);
        assertEquals(app().getString(R.string.not_enough_space), ShadowToast.getTextOfLatestToast());
        pass(200);
        assertEquals("", titles());

        // Once every block is available, the next press stores a picture.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        camera.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        idle();
        press(camera, KeyEvent.KEYCODE_CAMERA);
        stored(camera, 1);

        // When the media scanner starts, the wait toast is shown.
        camera.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, Uri.parse("file:///sdcard")));
        idle();
        assertEquals(app().getString(R.string.wait), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void orientationRoundsToTheNearestQuarterTurn() {
        // 44 gives 0.49, which rounds to 0, while 46 gives 0.51, which rounds to 90. 449 gives
        // 4.99, then 5 and 450, which the modulo turns into 90.
        int[][] cases = { { 89, 90 }, { 0, 0 }, { 44, 0 }, { 46, 90 }, { 224, 180 }, { 226, 270 }, { 359, 0 }, { 449, 90 } };
        for (int[] c : cases) {
            assertEquals("orientation " + c[0], c[1], ImageManager.roundOrientation(c[0]));
        }
    }
}
