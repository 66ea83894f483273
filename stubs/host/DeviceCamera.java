// Stand-in for the device's camera (the host has none). As a device does, it answers autofocus
// and delivers a real JPEG, read from the file that the property snapphoto.picture names
// (stubs/picture.jpg unless set), to the picture callbacks later, on the main thread, whatever
// thread asked for the picture.
package host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    @RealObject private Camera camera;

    public static byte[] picture() {
        try {
            return Files.readAllBytes(Paths.get(System.getProperty("snapphoto.picture", "stubs/picture.jpg")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    @Implementation
    protected void autoFocus(final Camera.AutoFocusCallback cb) {
        super.autoFocus(cb);
        // Focus always succeeds here, with true passed to the callback, where a device's camera
        // reports whether it managed to focus.
        new Handler(Looper.getMainLooper()).post(() -> cb.onAutoFocus(true, camera));
    }

    @Override
    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            final Camera.PictureCallback jpeg) {
        final byte[] data = picture();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (raw != null) {
                raw.onPictureTaken(null, camera);
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(data, camera);
            }
        });
    }
}
