// The start: the host's part of running SnapPhoto under Robolectric, and no more. It starts the
// activity that the manifest's launcher intent names, on the device stand-ins, shows its preview
// surface, and prints what shows. README: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.ap.SnapPhoto_Free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Starts the app as the launcher does, on the device stand-ins, its preview surface shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        Device.start();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity through create, start, resume and visible in one go on the
        // test thread, where on a device the system delivers each step separately.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        Device.showSurface((SurfaceView) controller.get().findViewById(R.id.camera_preview));
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        System.out.println("Started " + activity.getComponentName().getClassName()
                + " from " + activity.getIntent());
        System.out.println("Preview surface: " + shown(activity.findViewById(R.id.camera_preview))
                + ", shake indicator: " + shown(activity.findViewById(R.id.shake_indicator))
                + ", settings expander: " + shown(activity.findViewById(R.id.expand_settings)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            AlertDialog alert = (AlertDialog) dialog;
            System.out.println("Dialog \"" + shadowOf(alert).getTitle() + "\": "
                    + ((TextView) alert.findViewById(R.id.license)).getText());
            System.out.println("Buttons: [" + alert.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                    + "] [" + alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
