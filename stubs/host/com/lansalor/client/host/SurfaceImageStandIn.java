// Stand-in for the camera hardware (see README): the images a JPEG ImageReader hands out carry a
// small JPEG made at run time, with the timestamp of the frame they belong to.
package com.lansalor.client.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;

/**
 * Unlike a real camera image, each image gets one plane holding the same fixed 64×48 solid-colour
 * JPEG, whatever plane count or format is asked for, and takes its frame's timestamp when one is
 * known.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class SurfaceImageStandIn extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject private Object image;

    @Override
    public void setTimeStamp(long timestamp) {
        Long frame = CaptureSessionStandIn.frameTimestamp((ImageReader) CaptureSessionStandIn.field(image, "this$0"));
        super.setTimeStamp(frame != null ? frame : timestamp);
    }

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long readerUsage) throws ReflectiveOperationException {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(90, 140, 200));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Constructor<?> constructor = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
        constructor.setAccessible(true);
        Object planes = Array.newInstance(planeClass, 1);
        Array.set(planes, 0, constructor.newInstance(image, 0, 0, ByteBuffer.wrap(jpeg.toByteArray())));
        return planes;
    }
}
