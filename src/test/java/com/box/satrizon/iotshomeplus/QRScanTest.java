package com.box.satrizon.iotshomeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
// ApplicationIOTNoGroup is not in the build yet (README: files still out).
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRScanTest {

    /** Shows a picture holding a QR code of text to the phone camera of the scan screen started by start. */
    public static ActivityQRScan scan(String text, Intent start) throws Exception {
        // A picture holding a QR code, served by the stand-in camera as its preview frames.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap picture = Bitmap.createBitmap(320, 280, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 190, 170));
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                picture.setPixel(40 + x, 20 + y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File file = File.createTempFile("qrscan", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(CameraManager.PICTURE_PROPERTY, file.getPath());

        ActivityQRScan activity = Robolectric.buildActivity(ActivityQRScan.class, start).setup().get();
        SurfaceView preview = activity.findViewById(R.id.preview_view);
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void qrCodeInThePictureTheCameraSeesIsReadAndReturned() throws Exception {
        ActivityQRScan activity = scan("{\"Fun\":\"1\",\"ID1\":\"box01\",\"ID2\":\"9F3A\"}",
                new Intent().putExtra("USE_TYPE", 2));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        Intent result = Shadows.shadowOf(activity).getResultIntent();
        assertEquals("box01", result.getStringExtra("ID1"));
        assertEquals("9F3A", result.getStringExtra("ID2"));
    }
}
