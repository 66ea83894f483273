// Stand-in for the rest of the device under Robolectric: a mounted SD card with room, an
// accelerometer, playable sounds, and the preview surface being shown.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

public final class Device {
    /** Where the app keeps its photobooth shots: a real folder of the host. */
    public static final File PICTURES = new File("/sdcard/dcim/camera");

    private Device() {
    }

    public static void start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        PICTURES.mkdirs();
    }

    /** Calls what a device calls when the view's surface appears: created, then sized. */
    public static void showSurface(SurfaceView view) {
        SurfaceHolder shown = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public boolean isCreating() {
                return true;
            }
        };
        ShadowSurfaceView surface = (ShadowSurfaceView) shadowOf(view);
        for (SurfaceHolder.Callback cb : new ArrayList<>(surface.getFakeSurfaceHolder().getCallbacks())) {
            cb.surfaceCreated(shown);
            // Every callback always gets RGB_565 at 480 by 320, whatever the view's layout, where
            // Android reports the surface's actual format and size.
            cb.surfaceChanged(shown, PixelFormat.RGB_565, 480, 320);
        }
    }
}
