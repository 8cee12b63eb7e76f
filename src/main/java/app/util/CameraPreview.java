package app.util;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraPreview {

    private static final int
        STATE_STOPPED = 0,
        STATE_STARTING = 1,
        STATE_STARTED = 2;

    private volatile int state;

    private Context context;
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private Camera.Size previewSize = null;
    private byte[] previewBuffer;

    private long lastFrameTime;
    private long minInterval;
    private boolean mirror;
    private int targetWidth;
    private int rotation;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private FrameCallback callback;

    /**
     * Size for one NV21 frame with a luma stride aligned to 16 and a chroma stride of half the
     * width aligned to 16. For 320x240: 76800 + 2 * 19200 = 115200 bytes, which is 320 * 240 * 3 /
     * 2.
     */
    private int calculateBufferSize(int width, int height) {
        int y_size = (int)Math.ceil(width / 16.) * 16 * height;
        int c_stride = (int)Math.ceil(width / 32.) * 16;
        int c_size = c_stride * height / 2;
        return y_size + c_size * 2;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    /**
     * Expects NV21 data laid out at width x height. For 90 and 270 the output is height x width.
     * Several source pixels map to one chroma pair, and the last write wins.
     */
    private byte[] rotateYuv(byte[] yuv, int width, int height, int degrees) {
        if(degrees == 0) {
            return yuv;
        } else if(degrees % 90 != 0 || degrees < 0 || degrees > 270) {
            throw new IllegalArgumentException("0 <= rotation < 360, rotation % 90 == 0");
        }

        // Same length as the input, so the larger stride-padded buffer size carries over.
        byte[] rotatedYuv = new byte[yuv.length];

        int yuv_offset = width * height;

        // 90 swaps and flips x, 180 flips x and y, and 270 swaps and flips y.
        boolean swap = (degrees % 180 != 0);
        boolean xflip = (degrees % 270 != 0);
        boolean yflip = (degrees >= 180);

        for(int j = 0; j < height; j++) {
            for(int i = 0; i < width; i++) {
                // Display position before transformation
                int y = j * width + i;
                int u = yuv_offset + (j >> 1) * width + (i & ~1);
                int v = u + 1;

                int nx = (swap ? height : width);
                int ny = (swap ? width : height);
                int ni = (swap ? j : i);
                int nj = (swap ? i : j);

                if (xflip) {
                    ni = nx - ni - 1;
                }
                if (yflip) {
                    nj = ny - nj - 1;
                }

                // Display position after transformation
                int ny_offset = yuv_offset + (nj >> 1) * nx + (ni & ~1);
                int nu = ny_offset;
                int nv = nu + 1;

                rotatedYuv[nj * nx + ni] = (byte) (yuv[y] & 0xff);
                rotatedYuv[nu] = (byte) (yuv[u] & 0xff);
                rotatedYuv[nv] = (byte) (yuv[v] & 0xff);
            }
        }

        return rotatedYuv;
    }

    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            // The buffer must be queued again even for a skipped frame. Otherwise the camera stops
            // delivering frames with setPreviewCallbackWithBuffer.
            if (minInterval != 0) {
                long ts = System.currentTimeMillis();
                if (ts - lastFrameTime < minInterval) {
                    cam.addCallbackBuffer(previewBuffer);
                    return;
                } else {
                    lastFrameTime = ts;
                }
            }

            // Mirror the frame horizontally
            if (mirror) {
                // Works in place on the camera buffer, which is queued again below.
                data = mirrorFrame(data, previewSize.width, previewSize.height);
            }

            // Any other value, including a negative one, leaves the frame unrotated.
            switch(rotation) {
                case 0:
                    data = rotateYuv(data, previewSize.width, previewSize.height, 0);
                    break;
                case 90:
                    data = rotateYuv(data, previewSize.width, previewSize.height, 90);
                    break;
                case 180:
                    data = rotateYuv(data, previewSize.width, previewSize.height, 180);
                    break;
                case 270:
                    data = rotateYuv(data, previewSize.width, previewSize.height, 270);
                    break;

            }

            // Transform NV21 into JPEG and send it
            YuvImage yuvImage = new YuvImage(data, 17, frameWidth, frameHeight, null);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 70, byteStream);
            byte[] jpeg = byteStream.toByteArray();

            if(callback != null) {
                callback.onFrame(jpeg, jpeg.length, 0);
            }

            // Queue the buffer again so the next preview frame has somewhere to land.
            cam.addCallbackBuffer(previewBuffer);
        }
    };

    public CameraPreview(Context context) {
        this.context = context;
        this.state = STATE_STOPPED;
        this.minInterval = 0;
        this.mirror = true;
        this.targetWidth = 320;
        this.rotation = 0;
    }

    public interface FrameCallback {
        void onFrame(byte[] data, int length, int format);
    }

    private boolean openCamera() {
        if(camera != null) {
            return true;
        }

        // The order is the first front-facing camera, then camera 0 if opening it failed, then
        // Camera.open(), which gives null when there is no back-facing camera.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraProbe = Camera.getNumberOfCameras();
        boolean frontCameraFailed = false;
        // Try the first front-facing camera
        for(int i = 0; i < cameraProbe; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    camera = Camera.open(i);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    frontCameraFailed = true;
                }
                break;
            }
        }

        if(frontCameraFailed) {
            try {
                camera = Camera.open(0);
            } catch (RuntimeException e) {
                e.printStackTrace();
                camera = null;
            }
        }

        if(camera == null) {
            // Open default camera
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                e.printStackTrace();
                camera = null;
            }
        }

        if (camera == null) {
            return false;
        }

        Camera.Parameters params = camera.getParameters();

        // Set up preview size:
        int maxWidth = targetWidth * 2;
        int minWidth = targetWidth / 2;

        params.setPreviewFormat(ImageFormat.NV21);

        // Set picture size:
        List<Camera.Size> sizes = params.getSupportedPictureSizes();

        Camera.Size size = null;
        int bestCameraWidth = 99999;
        int bestMatch = 0;

        for (int i = 0; i < sizes.size(); i++)
        {
            if (sizes.get(i).width < bestCameraWidth) {
                bestMatch = i;
                bestCameraWidth = sizes.get(i).width;
            }
            if (sizes.get(i).width == targetWidth) {
                size = sizes.get(i);
            }
        }

        // Without an exact width match, take the last size whose width is within half to double
        // the target. For a target of 320 that is 160..640. Failing that, take the smallest width.
        if (size == null) {
            for (int i = 0; i < sizes.size(); i++) {
                if ((sizes.get(i).width <= maxWidth) && sizes.get(i).width >= minWidth) {
                    size = sizes.get(i);
                }
            }
        }

        if (size == null) {
            size = sizes.get(bestMatch);
        }

        params.setPictureSize(size.width, size.height);

        sizes = params.getSupportedPreviewSizes();

        // The smallest width found among picture sizes is carried over
        bestMatch  = 0;

        for (int i = 0; i < sizes.size(); i++) {
            if (sizes.get(i).width < bestCameraWidth) {
                bestMatch = i;
                bestCameraWidth = sizes.get(i).width;
            }
            if (sizes.get(i).width == targetWidth) {
                size = sizes.get(i);
                previewSize = size;
            }
        }

        if(previewSize == null) {
            for (int i = 0; i < sizes.size(); i++) {
                if ((sizes.get(i).width <= maxWidth) && sizes.get(i).width >= minWidth) {
                    size = sizes.get(i);
                    previewSize = size;
                }
            }
        }

        if (previewSize == null) {
            size = sizes.get(bestMatch);
            previewSize = size;
        }

        params.setPreviewSize(size.width, size.height);

        WindowManager windowMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();

        if(rotation >= 0) {
            camera.setDisplayOrientation(rotation);
        }

        // Quarter turns swap the frame dimensions so they match rotateYuv's output.
        if(rotation == 90 || rotation == 270) {
            frameWidth = previewSize.height;
            frameHeight = previewSize.width;
        } else {
            frameWidth = previewSize.width;
            frameHeight = previewSize.height;
        }

        display.getRotation();

        camera.setParameters(params);

        return true;
    }

    private void releaseCamera() {
        if(camera != null) {
            // Stop the preview before release. Both run only while a camera is held.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Positive values other than 90, 180 and 270 are ignored. Zero and negative values are stored.
     * This takes effect on the next start for the display orientation and on the next frame for
     * the callback.
     */
    public void setRotation(int deg) {
        if(deg > 0) {
            if ((deg != 90) && (deg != 180) && (deg != 270)) {
                return;
            }
        }

        this.rotation = deg;
    }

    /**
     * Zero turns throttling off. Negative values are ignored.
     */
    public void setMinInterval(long interval) {
        if(interval < 0) {
            return;
        }

        this.minInterval = interval;
    }

    public void setCallback(FrameCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns true without doing anything while already starting or started. The width and height
     * are only checked to be positive.
     */
    public boolean start(SurfaceHolder holder, int width, int height) {
        synchronized (this) {
            if(state != STATE_STOPPED) {
                return true;
            }

            if(holder == null || width <= 0 || height <= 0) {
                return false;
            }

            // STARTING makes a concurrent start return early while the camera is being opened.
            state = STATE_STARTING;
            this.lastFrameTime = 0;
            this.surfaceHolder = holder;

            if (!openCamera()) {
                releaseCamera();
                state = STATE_STOPPED;
                return false;
            }

            try {
                camera.setPreviewDisplay(this.surfaceHolder);

                // Allocated from the chosen preview size, so it matches the frames the camera
                // fills.
                previewBuffer = new byte[calculateBufferSize(previewSize.width, previewSize.height)];

                camera.addCallbackBuffer(previewBuffer);

                camera.setPreviewCallbackWithBuffer(previewCallback);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            camera.startPreview();

            state = STATE_STARTED;

            return true;
        }
    }

    /**
     * Modifies data in place and returns the same array.
     */
    byte[] mirrorFrame(byte[] data, int width, int height) {
        // Mirror Y
        int i = 0;
        while (i < height) {
            int j = i * width;
            int k = j + width -1;

            while(j < k) {
                byte temp = data[j];
                data[j++] = data[k];
                data[k--] = temp;
            }
            i++;
        }

        // Mirror the interleaved chroma pairs
        int offset = width * height;
        for(int h = 0; h < (height / 2); h++) {
            int line = h * width;

            int j = offset + line;
            int k = j + width - 2;

            while (j < k) {
                byte temp = data[j];
                data[j++] = data[k];
                data[k--] = temp;
                temp = data[j];
                data[j++] = data[k];
                data[k--] = temp;
            }
        }

        return data;
    }

    /**
     * Used only when the camera is next opened.
     */
    public void setTargetWidth(int width) {
        this.targetWidth = width;
    }

    public void stop() {
        synchronized (this) {
            // Only a fully started preview is stopped. Stopped or starting states return.
            if(state < STATE_STARTED) {
                return; // we're not even running
            }

            state = STATE_STARTING;

            releaseCamera();

            state = STATE_STOPPED;
        }
    }
}
