/*
 * Captures camera preview frames, turns each one upright for the chosen rotation and passes it to
 * a native encoder, whose output is forwarded to a FrameListener. startPreview opens a camera,
 * picks sizes near targetWidth and starts YV12 preview into one reused callback buffer. It then
 * creates the encoder. Each frame in previewCallback is repacked to remove stride padding, then
 * mirrored, rotated or flipped. Its two chroma planes are swapped before it goes to the encoder,
 * whose output reaches the caller through encodeListener. The volatile state field is 0 when idle,
 * 1 while starting or stopping and 2 while running; it keeps startPreview and stop from running
 * twice. setTargetWidth and setRotation must be called before startPreview because only openCamera
 * and the frame path read them.
 */
package app.util;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.box.satrizon.Native.FFEncoder;
import com.box.satrizon.Native.FFEncoderAgent;

import java.io.IOException;
import java.util.List;

public class CameraEncoder2 {
    /**
     * The info argument is always 0 when called from this class.
     */
    public interface FrameListener {
        void onEncodedData(byte[] data, int length, int info);
    }

    /**
     * Read only in openCamera, so a new value takes effect on the next start after stop.
     */
    public void setTargetWidth(int w) {
        this.targetWidth = w;
    }

    private volatile int state;
    private Context context;
    private Camera camera;
    /**
     * Output frame size after rotation: preview width and height are swapped for 90 and 270. Both
     * stay 0 until a camera is opened.
     */
    private int width, height;
    private int rotation;
    private SurfaceHolder holder;
    private Camera.Size previewSize = null;
    private int targetWidth;
    private FrameListener listener;

    /**
     * The only buffer queued to the camera; it must be queued again after every frame or no
     * further frames are delivered.
     */
    private byte[] callbackBuffer;
    private FFEncoder encoder;

    public CameraEncoder2(Context context) {
        this.width = 0;
        this.height = 0;
        this.context = context;
        this.state = 0;
        this.targetWidth = 320;
        this.rotation = 0;
    }

    public void setFrameListener(FrameListener listener) {
        this.listener = listener;
    }

    /**
     * Byte size of an Android YV12 preview frame with padded strides. The Y rows are padded to 16
     * bytes, and each chroma row is padded to 16 bytes at half width. For 176x144: Y stride 176,
     * chroma stride 96, so 25344 + 96*144 = 39168, against 38016 bytes once packed.
     */
    private int frameSize(int width, int height) {
        return (int) Math.ceil(width / 16.0) * 16 * height + (int) Math.ceil(width / 32.0) * 16 * height / 2 * 2;
    }

    // Copies a YV12 frame with aligned strides into packed planes, the layout the frame
    // transforms expect.
    private byte[] packYv12(byte[] src, int width, int height) {
        int yStride = (int) Math.ceil(width / 16.0) * 16;
        int cStride = (int) Math.ceil(width / 32.0) * 16;
        int cWidth = width / 2;
        int cHeight = height / 2;
        byte[] dst = new byte[width * height + cWidth * cHeight * 2];
        int d = 0;
        for (int y = 0; y < height; y++, d += width)
            System.arraycopy(src, y * yStride, dst, d, width);
        int s = yStride * height;
        // The V and U planes sit back to back with the same stride, so one loop over 2*cHeight
        // rows copies both of them in order.
        for (int y = 0; y < cHeight * 2; y++, d += cWidth)
            System.arraycopy(src, s + y * cStride, dst, d, cWidth);
        return dst;
    }

    /**
     * Copies a plane row by row; with flip set, each row is reversed left to right.
     */
    private void copyPlane(byte[] src, int srcOffset, int srcWidth, int srcHeight,
                           byte[] dst, int dstOffset, boolean flip) {
        if (flip) {
            for (int y = 0; y < srcHeight; y++) {
                for (int x = srcWidth - 1; x >= 0; x--) {
                    dst[dstOffset++] = src[srcOffset + x + y * srcWidth];
                }
            }
        } else {
            for (int y = 0; y < srcHeight; y++) {
                for (int x = 0; x < srcWidth; x++) {
                    dst[dstOffset++] = src[srcOffset + x + y * srcWidth];
                }
            }
        }
    }

    private void mirrorYv12Frame(byte[] src, int width, int height, byte[] dst, boolean mirror) {

        int yPlaneLen = width * height;

        copyPlane(src, 0, width, height, dst, 0, mirror);

        copyPlane(src, yPlaneLen, width / 2, height / 2, dst, yPlaneLen, mirror);

        // In the packed layout the second chroma plane starts at w*h + (w/2)*(h/2) = w*h*5/4 for
        // even sizes, e.g. 96000 for 320x240.
        copyPlane(src, yPlaneLen * 5 / 4, width / 2, height / 2, dst, yPlaneLen * 5 / 4, mirror);

    }

    /**
     * The two chroma planes keep the same byte size after transposing, so the plane offsets are
     * the same as for the source.
     */
    private void rotateYv12Frame(byte[] src, int width, int height, byte[] dst, boolean clockwise, boolean flip) {

        int yPlaneLen = width * height;

        if (clockwise) {
            rotatePlane270(src, 0, width, height, dst, 0, flip);

            rotatePlane270(src, yPlaneLen, width / 2, height / 2, dst, yPlaneLen, flip);

            rotatePlane270(src, yPlaneLen * 5 / 4, width / 2, height / 2, dst, yPlaneLen * 5 / 4, flip);
        } else {
            rotatePlane90(src, 0, width, height, dst, 0, flip);

            rotatePlane90(src, yPlaneLen, width / 2, height / 2, dst, yPlaneLen, flip);

            rotatePlane90(src, yPlaneLen * 5 / 4, width / 2, height / 2, dst, yPlaneLen * 5 / 4, flip);
        }
    }

    /**
     * Reads rows bottom to top. With mirror set, each row keeps its order, giving a vertical flip
     * only; otherwise each row is also reversed, turning the plane by 180 degrees.
     */
    private void copyPlaneFlipped(byte[] src, int srcOffset, int srcWidth, int srcHeight,
                                  byte[] dst, int dstOffset, boolean mirror) {
        if (mirror) {
            for (int y = srcHeight - 1; y >= 0; y--) {
                for (int x = 0; x < srcWidth; x++) {
                    dst[dstOffset++] = src[srcOffset + x + y * srcWidth];
                }
            }
        } else {
            for (int y = srcHeight - 1; y >= 0; y--) {
                for (int x = srcWidth - 1; x >= 0; x--) {
                    dst[dstOffset++] = src[srcOffset + x + y * srcWidth];
                }
            }
        }
    }

    private void flipYv12Frame(byte[] src, int width, int height, byte[] dst, boolean mirror) {

        int yPlaneLen = width * height;

        copyPlaneFlipped(src, 0, width, height, dst, 0, mirror);

        copyPlaneFlipped(src, yPlaneLen, width / 2, height / 2, dst, yPlaneLen, mirror);

        copyPlaneFlipped(src, yPlaneLen * 5 / 4, width / 2, height / 2, dst, yPlaneLen * 5 / 4, mirror);

    }

    /**
     * Writes the source columns from right to left, one output row per column. Without flip, pixel
     * (r,c) lands at row width-1-c, column r; with flip it lands at column height-1-r instead.
     */
    private void rotatePlane90(byte[] src, int srcStart, int width, int height, byte[] dst, int dstStart, boolean flip) {
        if (flip) {
            for (int c = (width - 1); c >= 0; c--) {
                // each source column is written reversed into the next block of `height` bytes
                int aboveRow = dstStart + height - 1;
                for (int r = 0; r < height; r++) {
                    dst[aboveRow] = src[srcStart + r * width + c];
                    aboveRow--;
                }
                // aboveRow ends one byte before the block, so this advances dstStart by exactly
                // height.
                dstStart = aboveRow + height + 1;
            }
        } else {
            for (int c = (width - 1); c >= 0; c--) {
                for (int r = 0; r < height; r++) {
                    dst[dstStart++] = src[srcStart + r * width + c];
                }
            }
        }
    }

    /**
     * Writes the source columns from left to right, reading each from bottom to top. Without flip,
     * pixel (r,c) lands at row c, column height-1-r; with flip it lands at column r, a plain
     * transpose.
     */
    private void rotatePlane270(byte[] src, int srcStart, int width, int height, byte[] dst, int dstStart, boolean flip) {
        if (flip) {
            for (int c = 0; c < width; c++) {
                // each source column is written reversed into the next block of `height` bytes
                int belowRow = dstStart + height - 1;
                for (int r = height - 1; r >= 0; r--) {
                    dst[belowRow] = src[srcStart + r * width + c];
                    belowRow--;
                }
                dstStart = belowRow + height + 1;
            }
        } else {
            for (int c = 0; c < width; c++) {
                for (int r = height - 1; r >= 0; r--) {
                    dst[dstStart++] = src[srcStart + r * width + c];
                }
            }
        }
    }

    /**
     * Values that are not accepted are ignored. A negative value skips setDisplayOrientation and
     * leaves frames untransformed.
     */
    public void setRotation(int rv) {
        if (rv <= 0 || rv == 90 || rv == 180 || rv == 270)
            this.rotation = rv;
    }

    /**
     * Returns true at once if a camera is already open, without choosing sizes again.
     */
    private boolean openCamera() {
        if (camera != null)
            return true;

        Camera.CameraInfo info = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        int frontOpenFailed = 0;

        // Tries only the first front-facing camera. If opening it throws, camera 0 is tried. If
        // neither gives a camera, or there is no front camera, Camera.open() is the last attempt.
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    camera = Camera.open(i);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    frontOpenFailed = 1;
                }
                break;
            }
        }

        if (frontOpenFailed == 1) {
            try {
                camera = Camera.open(0);
            } catch (RuntimeException e) {
                e.printStackTrace();
                camera = null;
            }
        }


        if (camera == null) {
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                e.printStackTrace();
                camera = null;
            }
        }
        if (camera == null)
            return false;

        Camera.Parameters params = camera.getParameters();

        // With the default 320, the fallback range is widths 160 to 640.
        int maxWidth = targetWidth * 2;
        int minWidth = targetWidth / 2;
        params.setPreviewFormat(ImageFormat.YV12);
        Camera.Size tempSize = null;

        List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
        int minSize = 99999;
        int minIndex = 0;
        // Picks the last size whose width equals targetWidth. Failing that, it picks the last size
        // in the fallback range, then the narrowest size. minIndex stays 0 if every width is at
        // least 99999.
        for (int i = 0; i < pictureSizes.size(); i++) {
            if (pictureSizes.get(i).width < minSize) {
                minSize = pictureSizes.get(i).width;
                minIndex = i;
            }
            if (pictureSizes.get(i).width == targetWidth)
                tempSize = pictureSizes.get(i);
        }
        if (tempSize == null) {
            for (int i = 0; i < pictureSizes.size(); i++) {
                if (pictureSizes.get(i).width <= maxWidth && pictureSizes.get(i).width >= minWidth)
                    tempSize = pictureSizes.get(i);
            }
        }
        if (tempSize == null) {
            tempSize = pictureSizes.get(minIndex);
        }
        params.setPictureSize(tempSize.width, tempSize.height);

        List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
        minSize = 99999;
        minIndex = 0;
        previewSize = null;
        // The preview size is chosen by the same three steps as the picture size and stored in
        // previewSize, which the frame path and encoder read.
        for (int i = 0; i < previewSizes.size(); i++) {
            if (previewSizes.get(i).width < minSize) {
                minSize = previewSizes.get(i).width;
                minIndex = i;
            }
            if (previewSizes.get(i).width == targetWidth) {
                tempSize = previewSizes.get(i);
                this.previewSize = tempSize;
            }
        }
        if (previewSize == null) {
            for (int i = 0; i < previewSizes.size(); i++) {
                if (previewSizes.get(i).width <= maxWidth && previewSizes.get(i).width >= minWidth) {
                    tempSize = previewSizes.get(i);
                    previewSize = tempSize;
                }
            }
        }
        if (previewSize == null) {
            tempSize = previewSizes.get(minIndex);
            previewSize = tempSize;
        }
        // tempSize holds the chosen preview size here.
        params.setPreviewSize(tempSize.width, tempSize.height);

        Display display = ((WindowManager) (context.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
        if (rotation >= 0)
            camera.setDisplayOrientation(rotation);

        // Derives the reported width and height from the preview size, swapped for 90 and 270.
        if (rotation == 90 || rotation == 270) {
            width = previewSize.height;
            height = previewSize.width;
        } else {
            width = previewSize.width;
            height = previewSize.height;
        }
        display.getRotation();
        camera.setParameters(params);

        return true;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The encoder object is created once and reused, so a later start calls FFInit again on it.
     * The listener is registered on the shared agent before initialising.
     */
    private void initEncoder() {
        if (encoder == null)
            encoder = new FFEncoder();
        FFEncoderAgent.getInstance().setOnEncodeDataListener(encodeListener);
        if (rotation == 90 || rotation == 270)
            encoder.FFInit(FFEncoderAgent.getInstance(), previewSize.height, previewSize.width);
        else
            encoder.FFInit(FFEncoderAgent.getInstance(), previewSize.width, previewSize.height);

    }

    /**
     * Setting camera to null makes the next openCamera open a fresh camera.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Detaches the listener first so no output reaches the FrameListener during release. encoder
     * stays non-null so initEncoder can reuse it.
     */
    private void releaseEncoder() {
        FFEncoderAgent.getInstance().setOnEncodeDataListener(null);
        if (encoder != null) {
            encoder.FFRelease();
        }
    }

    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // data is the strided buffer, so it is packed using the unrotated preview size before
            // any transform.
            data = packYv12(data, previewSize.width, previewSize.height);
            byte[] temp = null;
            // Rotation 0 mirrors left to right, 90 and 270 use the flipped column writes, and 180
            // flips vertically only. Each transform writes into a new array of the same length.
            if (rotation == 0) {
                temp = new byte[data.length];
                mirrorYv12Frame(data, previewSize.width, previewSize.height, temp, true);
                data = temp;
            } else if (rotation == 90) {
                temp = new byte[data.length];
                rotateYv12Frame(data, previewSize.width, previewSize.height, temp, false, true);
                data = temp;
            } else if (rotation == 180) {
                temp = new byte[data.length];
                flipYv12Frame(data, previewSize.width, previewSize.height, temp, true);
                data = temp;
            } else if (rotation == 270) {
                temp = new byte[data.length];
                rotateYv12Frame(data, previewSize.width, previewSize.height, temp, true, true);
                data = temp;
            }

            int w, h;
            if (rotation == 90 || rotation == 270) {
                w = previewSize.height;
                h = previewSize.width;
            } else {
                w = previewSize.width;
                h = previewSize.height;
            }

            // The transformed frame has its rows swapped for 90 and 270, so the chroma swap needs
            // the output width and height.
            byte[] newBuf = reorderChroma(data, w, h);
            int encoded = 0;
            // Guards against frames that reach the callback before initEncoder has created the
            // encoder.
            if (encoder != null)
                encoded = encoder.FFGetEncodeFrame(newBuf, newBuf.length);
            // Both branches queue the same buffer again, since it is the camera's only one.
            byte[] tempBuffer = callbackBuffer;
            if (encoded <= 0) {
                camera.addCallbackBuffer(tempBuffer);
                return;
            } else {
                camera.addCallbackBuffer(tempBuffer);
            }
        }
    };

    FFEncoderAgent.OnEncodeDataListener encodeListener = new FFEncoderAgent.OnEncodeDataListener() {

        @Override
        public void OnEncodeData(byte[] buf, int length) {
            if (listener != null) {
                listener.onEncodedData(buf, length, 0);
            }
        }
    };

    /**
     * Starts with fps 0.
     */
    public boolean start(SurfaceHolder holder, int width, int height) {
        return startPreview(holder, width, height, 0);
    }

    public boolean startPreview(SurfaceHolder holder, int width, int height, int fps) {
        synchronized (this) {
            // A start already in progress or running counts as success.
            if (state != 0)
                return true;
            if (holder == null || width <= 0 || height <= 0) {
                return false;
            }
            // State 1 blocks a second start and makes stop return until setup ends.
            state = 1;
            this.holder = holder;
            if (!openCamera()) {
                releaseCamera();
                state = 0;
                return false;
            }
            byte[] tempBuffer = null;
            try {
                camera.setPreviewDisplay(this.holder);
                // The buffer is sized for the padded YV12 layout. It is queued together with the
                // callback before preview starts, so the first frame has somewhere to go.
                tempBuffer = new byte[frameSize(previewSize.width, previewSize.height)];
                callbackBuffer = tempBuffer;
                camera.addCallbackBuffer(tempBuffer);
                camera.setPreviewCallbackWithBuffer(previewCallback);
            } catch (IOException e) {
                releaseCamera();
                state = 0;
                throw new RuntimeException(e);
            }
            camera.startPreview();
            initEncoder();
            state = 2;

            return true;
        }
    }

    // Swaps the two chroma planes that follow the Y plane.
    public byte[] reorderChroma(byte[] buf, int w, int h) {
        int yPlaneLen = w * h;
        // Evaluates as ((w/2)*h)/2. For a 240x320 output, the Y plane is 76800 bytes and each
        // chroma plane is 19200. Swapping YV12's V,U order gives Y,U,V.
        int cSize = w / 2 * h / 2;

        byte[] temp = new byte[buf.length];
        for (int i = 0; i < w * h; i++) {
            temp[i] = buf[i];
        }
        for (int i = yPlaneLen; i < yPlaneLen + cSize; i++) {
            temp[i] = buf[i + cSize];
        }
        for (int i = yPlaneLen + cSize; i < yPlaneLen + (2 * cSize); i++) {
            temp[i] = buf[i - cSize];
        }
        return temp;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Only a running instance is stopped. State 1 during release keeps startPreview from reopening
     * the camera midway.
     */
    public void stop() {
        synchronized (this) {
            if (state < 2)
                return;
            state = 1;
            // The camera is stopped before the encoder is released, so no further frames are
            // handed to it.
            releaseCamera();
            releaseEncoder();
            state = 0;
        }
    }
}
