/*
 * Tests the options menu, the quick-settings panel, the settings screen and the camera-button
 * receiver. Menu items are exercised through performIdentifierAction on the activity's options
 * menu. Quick settings are tested by tapping an indicator, opening the returned ViewSettingsList
 * intent as its own activity and picking a row, and then checking the stored preference and the
 * icon the camera shows once it resumes. The settings screen tests call preference listeners
 * directly and read back the summaries and stored values.
 */
package com.ap.SnapPhoto_Free;

import static com.ap.SnapPhoto_Free.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MenuAndSettingsTest {
    @After
    public void removeShots() {
        clearPictures();
    }

    private static Intent chosen(SnapCamera camera) {
        // Share and set-as both go through a chooser, and the intent they wrap is carried in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static Uri shotAndMenu(SnapCamera camera, Menu menu, int pictures) throws Exception {
        press(camera, KeyEvent.KEYCODE_CAMERA);
        // Waits until the store holds the given number of pictures with this shot as the newest.
        // After that, the menu must show the share item.
        Uri shot = PictureTest.stored(camera, pictures);
        camera.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(MenuHelper.MENU_IMAGE_SHARE).isVisible());
        return shot;
    }

    @Test
    public void menuOpensGalleryAndSettingsAndActsOnTheLastPicture() throws Exception {
        SnapCamera camera = PictureTest.camera("0");
        Menu menu = shadowOf(camera).getOptionsMenu();
        camera.onPrepareOptionsMenu(menu);
        // Before any picture has been taken, the share item is hidden.
        assertFalse(menu.findItem(MenuHelper.MENU_IMAGE_SHARE).isVisible());
        menu.performIdentifierAction(SnapCamera.MENU_GALLERY_PHOTOS, 0);
        Intent gallery = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gallery.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        menu.performIdentifierAction(SnapCamera.MENU_SETTINGS, 0);
        assertEquals(CameraSettings.class.getName(),
                shadowOf(camera).getNextStartedActivity().getComponent().getClassName());

        Uri shot = shotAndMenu(camera, menu, 1);
        menu.performIdentifierAction(MenuHelper.MENU_IMAGE_SHARE, 0);
        idle();
        Intent send = chosen(camera);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The type is the fixed JPEG MIME type that ImageManager writes.
        assertEquals("image/jpeg", send.getType());
        assertEquals(shot, send.getParcelableExtra(Intent.EXTRA_STREAM));

        shot = shotAndMenu(camera, menu, 2);
        menu.performIdentifierAction(MenuHelper.MENU_IMAGE_SET, 0);
        idle();
        Intent set = chosen(camera);
        assertEquals(Intent.ACTION_ATTACH_DATA, set.getAction());
        assertEquals(shot, set.getData());

        shotAndMenu(camera, menu, 3);
        menu.performIdentifierAction(MenuHelper.MENU_IMAGE_DELETE, 0);
        idle();
        // Delete removes only the third picture and leaves the earlier two.
        assertEquals(2, pictures());
    }

    /** Lets the animations on the screen run to their end. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Intent indicatorTap(SnapCamera camera, int indicator) {
        // The panel is opened first, so each indicator is tapped while it is on screen.
        camera.findViewById(R.id.expand_settings).performClick();
        camera.findViewById(indicator).performClick();
        return shadowOf(camera).getNextStartedActivity();
    }

    private static void pick(ActivityController<SnapCamera> camera, Intent list, int position) {
        // Pausing and stopping the camera while the list is open mirrors leaving the screen.
        // Restarting it afterwards lets the camera read the new preference and refresh its icons.
        camera.pause().stop();
        ViewSettingsList settings = Robolectric.buildActivity(ViewSettingsList.class, list).setup().get();
        ListView items = settings.getListView();
        // performItemClick receives the row view, its position and an id equal to that position.
        items.performItemClick(items.getChildAt(position), position, position);
        assertTrue(settings.isFinishing());
        camera.restart().start().resume();
    }

    private static int icon(SnapCamera camera, int indicator) {
        // getCreatedFromResId identifies which drawable resource the indicator shows.
        return shadowOf(((ImageView) camera.findViewById(indicator)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void quickSettingsOpenTheListStoreTheTappedValueAndTheIconFollows() throws Exception {
        ActivityController<SnapCamera> controller = started();
        SnapCamera camera = controller.get();
        camera.findViewById(R.id.expand_settings).performClick();
        settle();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.icon_back).getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.quality_indicator).getVisibility());
        // After 3.6 s of real time and a settle, the panel has hidden itself and only the expand
        // button remains.
        pass(3600);
        settle();
        assertEquals(View.GONE, camera.findViewById(R.id.quality_indicator).getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.expand_settings).getVisibility());

        Intent list = indicatorTap(camera, R.id.effect_indicator);
        assertEquals(ViewSettingsList.class.getName(), list.getComponent().getClassName());
        // The "setting" extra selects the list: 3 is the effect list and 5 is the timer list. The
        // table in the next test lists the other numbers.
        assertEquals(3, list.getIntExtra("setting", 0));
        pick(controller, list, 1);
        // Position 1 of the effect list stores "mono" and switches the indicator to the mono icon,
        // and position 0 switches back to noeffect.
        assertEquals("mono", PreferenceManager.getDefaultSharedPreferences(camera).getString("effect", null));
        assertEquals(R.drawable.mono, icon(camera, R.id.effect_indicator));
        pick(controller, indicatorTap(camera, R.id.effect_indicator), 0);
        assertEquals(R.drawable.noeffect, icon(camera, R.id.effect_indicator));

        list = indicatorTap(camera, R.id.timer_indicator);
        assertEquals(5, list.getIntExtra("setting", 0));
        pick(controller, list, 2);
        assertEquals(R.drawable.tensec, icon(camera, R.id.timer_indicator));

        ViewSettingsList untouched = Robolectric.buildActivity(ViewSettingsList.class,
                indicatorTap(camera, R.id.quality_indicator)).setup().get();
        // A list that is opened and left alone finishes itself within about 3.1 s of real time.
        pass(3100);
        settle();
        assertTrue(untouched.isFinishing());
    }

    @Test
    public void eachListPositionStoresTheValueThatRefreshIconsShows() throws Exception {
        // Each row holds the setting extra, the list position, the indicator view and the expected
        // drawable. For example, setting 1 at position 10 makes the quality indicator show
        // onehundredq.
        int[][] lists = { { 1, 10, R.id.quality_indicator, R.drawable.onehundredq },
                { 2, 7, R.id.whitebalance_indicator, R.drawable.shade },
                { 4, 0, R.id.nightshot_indicator, R.drawable.nightmode },
                { 6, 2, R.id.focus_indicator, R.drawable.prefocus },
                { 7, 2, R.id.size_indicator, R.drawable.small },
                { 8, 0, R.id.booth_indicator, R.drawable.photobooth },
                { 9, 1, R.id.shake_setind, R.drawable.cameranormal } };
        ActivityController<SnapCamera> controller = started();
        for (int[] l : lists) {
            pick(controller, new Intent(controller.get(), ViewSettingsList.class).putExtra("setting", l[0]), l[1]);
            assertEquals("setting " + l[0], l[3], icon(controller.get(), l[2]));
        }
    }

    private static CameraSettings settings() {
        return Robolectric.buildActivity(CameraSettings.class).setup().get();
    }

    private static void change(Preference pref, Object value) {
        // Calling the listener directly skips the preference's own persist step, so the stored
        // values checked in the tests come from what the listener itself writes.
        pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
        idle();
    }

    @Test
    public void settingsListsShowTheirSummariesAndStoreTheirValues() {
        CameraSettings settings = settings();
        // Each row holds the key, the summary before the change, the value that is set and the
        // summary afterwards. For example, nightshot set to "1" reads "On", and picsize set to "2"
        // reads "Medium".
        String[][] lists = { { "quality", "85", "90", "90" }, { "whitebalance", "Auto", "cloudy", "cloudy" },
                { "effect", "None", "sepia", "sepia" }, { "nightshot", "Off", "1", "On" },
                { "antibanding", "Auto", "60hz", "60hz" }, { "picsize", "Large", "2", "Medium" },
                { "timer", "Off", "10", "10" }, { "focus", "Focus when stable", "0", "No focus" },
                { "numPics", "Photobooth will take 6 pictures", "4", "Photobooth will take 4 pictures" } };
        for (String[] l : lists) {
            ListPreference pref = (ListPreference) settings.findPreference(l[0]);
            assertEquals(l[0], l[1], pref.getSummary().toString());
            change(pref, l[2]);
            assertEquals(l[0], l[3], pref.getSummary().toString());
            assertEquals(l[2], PreferenceManager.getDefaultSharedPreferences(settings).getString(l[0], null));
        }
    }

    @Test
    public void settingsBoxesEnableTheirFieldsSwapFocusAskBeforeOverrideAndShowAbout() {
        CameraSettings settings = settings();
        Preference prefixMsg = settings.findPreference("prefixMsg");
        Preference numPics = settings.findPreference("numPics");
        // The prefix message and the photo count stay disabled until their check boxes are turned
        // on.
        assertFalse(prefixMsg.isEnabled() || numPics.isEnabled());
        change(settings.findPreference("prefixMode"), true);
        change(settings.findPreference("boothMode"), true);
        assertTrue(prefixMsg.isEnabled() && numPics.isEnabled());
        assertTrue(((CheckBoxPreference) settings.findPreference("boothMode")).isChecked());
        for (String key : new String[] { "shutterSound", "pref_camera_postpicturemenu_key",
                "pref_camera_recordlocation_key" }) {
            assertTrue(key, settings.findPreference(key) instanceof CheckBoxPreference);
        }

        ListPreference focus = (ListPreference) settings.findPreference("focus");
        change(focus, "0");
        // Turning stableDetect on forces focus to "1" with the summary "Focus when stable", and a
        // freshly built settings screen shows the same. Turning it off changes the summary to
        // "Focus, then snap", and the focus list still has three entries.
        change(settings.findPreference("stableDetect"), true);
        assertEquals("1", focus.getValue());
        assertEquals("Focus when stable", focus.getSummary().toString());
        assertEquals("Focus when stable", settings().findPreference("focus").getSummary().toString());
        change(settings.findPreference("stableDetect"), false);
        assertEquals("Focus, then snap", focus.getSummary().toString());
        assertEquals(3, focus.getEntries().length);

        CheckBoxPreference override = (CheckBoxPreference) settings.findPreference("overrideButton");
        change(override, true);
        // Checking overrideButton first asks in an Attention dialog, and the box stays unchecked.
        // Cancelling leaves it unchecked, and only the positive button stores true.
        AlertDialog ask = (AlertDialog) shownDialog("Attention");
        assertFalse(override.isChecked());
        ask.cancel();
        idle();
        assertFalse(override.isChecked());
        change(override, true);
        click((AlertDialog) shownDialog("Attention"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("overrideButton", false));

        Preference about = settings.findPreference("about");
        about.getOnPreferenceClickListener().onPreferenceClick(about);
        idle();
        assertNotNull(shownDialog("About").findViewById(R.id.Version));
    }

    @Test
    public void cameraButtonStartsSnapPhotoAndEndsTheBroadcastOnlyWithOverride() {
        // A one-element array lets the anonymous receiver update a count that the test reads.
        final int[] lowerReceived = { 0 };
        IntentFilter lower = new IntentFilter(Intent.ACTION_CAMERA_BUTTON);
        // Priority -1 places this receiver after default-priority receivers in the ordered
        // broadcast, so it only sees broadcasts they let through.
        lower.setPriority(-1);
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lowerReceived[0]++;
            }
        }, lower, Context.RECEIVER_EXPORTED);
        Intent button = new Intent(Intent.ACTION_CAMERA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));

        app().sendOrderedBroadcast(button, null);
        idle();
        // Without the override, no activity is started and the broadcast reaches the lower
        // receiver.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(1, lowerReceived[0]);

        prefs().putBoolean("overrideButton", true).commit();
        app().sendOrderedBroadcast(button, null);
        idle();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(SnapCamera.class.getName(), started.getComponent().getClassName());
        // With the override, SnapCamera is started and the broadcast ends there, so the lower
        // count stays at 1.
        assertEquals(1, lowerReceived[0]);
    }
}
