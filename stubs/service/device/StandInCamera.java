/*
 * Stand-in for the device's cameras (Robolectric's camera has none until a test adds them, and
 * hands over a picture of 0 bytes): a Robolectric shadow of android.hardware.Camera, registered
 * for the start and every test in robolectric.properties, with a back camera (id 0) and a front
 * camera (id 1) whose picture is the JPEG stubs/media/camera.jpg, a plain placeholder.
 */
package device;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
        cameraInfo.facing = cameraId == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        cameraInfo.orientation = cameraId == 0 ? 90 : 270;
    }

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            try {
                jpeg.onPictureTaken(Files.readAllBytes(new File(System.getProperty("iloveny.stubs.dir", "stubs"), "media/camera.jpg").toPath()), null);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
