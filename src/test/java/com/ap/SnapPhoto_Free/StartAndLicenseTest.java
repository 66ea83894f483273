/*
 * Robolectric tests of the app's first screen. Start.launch runs the launcher activity with its
 * preview surface shown, and the tests then find the License dialog through shownDialog, press its
 * buttons, and check the acceptance value that LicenseDbProvider keeps in its single row. That row
 * persists between launches within one test. An UpdateServer on this machine answers the app's
 * version request: a served 127 brings up a New Version dialog, while 126, 90 or no server bring
 * none.
 */
package com.ap.SnapPhoto_Free;

import static com.ap.SnapPhoto_Free.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;

import host.Start;
import host.UpdateServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartAndLicenseTest {
    @After
    public void removeShots() {
        // Runs after every test, including failed ones, so pictures saved by one test are gone
        // before the next begins.
        clearPictures();
    }

    @Test
    public void launcherStartsTheCameraPreviewBehindTheLicense() throws Exception {
        // launch idles the main looper before returning, so the preview, the indicators and the
        // License dialog are already up when these checks run.
        SnapCamera camera = Start.<SnapCamera>launch().get();
        assertTrue(shadowOf(camera.mCameraDevice).isPreviewing());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.shake_indicator).getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.expand_settings).getVisibility());
        assertNotNull(shownDialog("License"));
    }

    @Test
    public void acceptIsStoredAndLaterStartsDoNotAsk() throws Exception {
        Start.launch();
        AlertDialog license = (AlertDialog) shownDialog("License");
        assertEquals("Accept", license.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // Accepting has to write 1 into the license row, because the second launch below reads
        // that row and must then show no dialog and keep running.
        click(license, AlertDialog.BUTTON_POSITIVE);
        assertFalse(license.isShowing());
        assertEquals(1, accepted());

        SnapCamera again = Start.<SnapCamera>launch().get();
        assertNull(shownDialog("License"));
        assertFalse(again.isFinishing());
    }

    @Test
    public void declineClosesTheCameraAndTheNextStartAsksAgain() throws Exception {
        SnapCamera camera = Start.<SnapCamera>launch().get();
        // Declining finishes the activity and leaves the stored value at 0, so the license is
        // still unaccepted.
        click((AlertDialog) shownDialog("License"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(camera.isFinishing());
        assertEquals(0, accepted());

        // Forgets the dialogs recorded so far, so the check below can only see a dialog shown by
        // the second launch and not the one just declined.
        ShadowDialog.reset();
        Start.launch();
        assertNotNull(shownDialog("License"));
    }

    @Test
    public void licenseRowsStartUnacceptedAndOnlyTheSeededRowUpdates() {
        // A fresh database holds exactly one license row, with the value 0.
        LicenseDbProvider db = new LicenseDbProvider(app()).open();
        try (Cursor c = db.fetchLicense()) {
            assertEquals(1, c.getCount());
            assertEquals(0, c.getInt(c.getColumnIndex(LicenseDbProvider.KEY_STRING)));
        }
        // updateLicense reports whether a row changed: id 2 matches nothing and gives false, while
        // the seeded row, id 1, takes the value 1 and gives true.
        assertFalse(db.updateLicense(2, 1));
        assertTrue(db.updateLicense(1, 1));
        db.close();
    }

    /**
     * Reads the acceptance value, 0 or 1 in these tests, from a cursor that fetchLicense leaves on
     * its single row. The cursor closes before the provider does, because try-with-resources
     * finishes before finally runs.
     */
    private static int accepted() {
        LicenseDbProvider db = new LicenseDbProvider(app()).open();
        try (Cursor c = db.fetchLicense()) {
            return c.getInt(c.getColumnIndex(LicenseDbProvider.KEY_STRING));
        } finally {
            db.close();
        }
    }

    @Test
    public void aHigherVersionOnTheUpdateServerShowsTheNewVersionDialog() throws Exception {
        // The server answers only inside this block, and waitFor gives the dialog up to 5000 to
        // appear.
        try (UpdateServer server = new UpdateServer("127")) {
            started();
            waitFor(() -> shownDialog("New Version") != null, 5000);
        }
    }

    @Test
    public void theSameOrALowerVersionOrNoAnswerShowsNoDialog() throws Exception {
        // For each version that isn't higher, the loop first waits until the server has answered
        // at least once. It then lets 300 more pass, so a dialog raised late by that answer would
        // still be caught.
        for (String version : new String[] { "126", "90" }) {
            try (UpdateServer server = new UpdateServer(version)) {
                started();
                waitFor(() -> server.answered.get() > 0, 5000);
                pass(300);
                assertNull(shownDialog("New Version"));
            }
        }
        // No server is running here, so the version request gets no answer, and after 500 no
        // dialog may be shown.
        started();
        pass(500);
        assertNull(shownDialog("New Version"));
    }
}
