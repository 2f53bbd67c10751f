// Stand-in for the camera hardware (see README): completes every capture request of CameraX's capture
// session: a capture gets one frame, a repeating request one frame every 50 ms. A JPEG reader among the request's targets gets an image (see
// SurfaceImageStandIn), and the session callback gets onCaptureStarted and onCaptureCompleted with a
// result whose sensor timestamp matches that image.
package com.lansalor.client.host;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.impl.PhysicalCaptureResultInfo;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCaptureResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class CaptureSessionStandIn extends ShadowCameraCaptureSessionImpl {
    private static final Map<ImageReader, Long> FRAME_TIMESTAMPS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final AtomicInteger SEQUENCE = new AtomicInteger();
    private static final AtomicLong FRAME = new AtomicLong();

    private static final long FRAME_INTERVAL_MS = 50;
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "camera-frames");
        thread.setDaemon(true);
        return thread;
    });

    @RealObject private CameraCaptureSession session;
    private ScheduledFuture<?> repeating;

    /** The timestamp of the last frame a JPEG reader was given, so that its image carries it too. */
    static Long frameTimestamp(ImageReader reader) {
        return FRAME_TIMESTAMPS.get(reader);
    }

    @Implementation
    protected int captureBurstRequests(List<CaptureRequest> requests, Executor executor, CameraCaptureSession.CaptureCallback callback) {
        int sequence = SEQUENCE.incrementAndGet();
        for (CaptureRequest request : requests) frame(request, executor, callback, sequence);
        return sequence;
    }

    /** A repeating request gives a frame every FRAME_INTERVAL_MS until it is replaced, stopped or closed. */
    @Implementation
    @Override
    protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor, CameraCaptureSession.CaptureCallback callback) {
        int sequence = SEQUENCE.incrementAndGet();
        stopRepeating();
        // Frames come from one shared daemon thread on a fixed 50 ms clock, starting at once,
        // rather than at a sensor's own frame rate.
        repeating = CLOCK.scheduleAtFixedRate(() -> frame(request, executor, callback, sequence), 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
        return sequence;
    }

    @Implementation
    protected void stopRepeating() {
        if (repeating != null) repeating.cancel(false);
        repeating = null;
    }

    @Implementation
    @Override
    protected void close() {
        stopRepeating();
        super.close();
    }

    private void frame(CaptureRequest request, Executor executor, CameraCaptureSession.CaptureCallback callback, int sequence) {
        long timestamp = System.nanoTime();
        long frame = FRAME.incrementAndGet();
        for (Surface target : request.getTargets()) {
            // Only Robolectric's ImageReader surfaces that read JPEG get an image. Any other
            // target, such as a preview surface or a YUV or private reader, gets nothing drawn,
            // unlike a real session, which fills every target of the request.
            if (!target.getClass().getName().equals("org.robolectric.shadows.ShadowImageReader$FakeSurface")) continue;
            ImageReader reader = (ImageReader) field(field(target, "this$0"), "imageReader");
            if (reader.getImageFormat() != ImageFormat.JPEG) continue;
            FRAME_TIMESTAMPS.put(reader, timestamp);
            target.unlockCanvasAndPost(target.lockCanvas(null));
        }
        String cameraId = session.getDevice().getId();
        executor.execute(() -> {
            callback.onCaptureStarted(session, request, timestamp, frame);
            // Apart from the keys set below, the result holds empty metadata, where a real camera
            // reports many more keys.
            TotalCaptureResult result = new TotalCaptureResult(cameraId, new CameraMetadataNative(), request, sequence, frame,
                    new ArrayList<>(), 0, new PhysicalCaptureResultInfo[0]);
            ShadowCaptureResult shadow = Shadow.extract(result);
            shadow.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
            // a fixed-focus camera whose exposure and white balance have settled
            shadow.set(CaptureResult.CONTROL_AF_MODE, CaptureResult.CONTROL_AF_MODE_OFF);
            shadow.set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_INACTIVE);
            shadow.set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED);
            shadow.set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED);
            callback.onCaptureCompleted(session, request, result);
        });
    }

    static Object field(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
