/*
 * Checks CaptureActivity's decoding in two ways. The first is onFrame on a whole bitmap, which
 * finishes the activity with the text as its result once a code is found. The second is the static
 * decode on a raw camera-style byte frame. Both use a 240 by 240 QR code generated by ZXing's
 * QRCodeWriter for the same text.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    private static final String CODE = "caccount://garmeren/1002";
    private static final int SIZE = 240;

    @Test
    public void scannedFrameGoesBackAsRequest15Result() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // As ActivityHelper's "qrcode://" action starts the scanner.
        host.startActivityForResult(new Intent(host, CaptureActivity.class), 15);
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, asked.intent).setup().get();

        Bitmap blank = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // A plain white frame holds no code, so onFrame returns false and the scanner stays open.
        assertFalse(capture.onFrame(blank));
        assertFalse(capture.isFinishing());

        assertTrue(capture.onFrame(qrBitmap(CODE)));
        // A readable frame returns true, finishes the activity and sets RESULT_OK, with the text
        // under the extra named result.
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals(CODE, shadowOf(capture).getResultIntent().getExtras().getString("result"));
    }

    @Test
    public void decodesACameraPreviewFrame() throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(CODE, BarcodeFormat.QR_CODE, SIZE, SIZE);
        // NV21: the luminance plane, then the interleaved chroma at half resolution.
        byte[] nv21 = new byte[SIZE * SIZE * 3 / 2];
        // 128 is neutral chroma, so only the luminance plane carries the code.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Dark modules become luminance 0 and light ones 255, giving a black-on-white
                // code.
                nv21[y * SIZE + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        assertEquals(CODE, CaptureActivity.decode(nv21, SIZE, SIZE));
        // A frame of only zeros contains no code, so decode returns null.
        assertNull(CaptureActivity.decode(new byte[SIZE * SIZE * 3 / 2], SIZE, SIZE));
    }

    private static Bitmap qrBitmap(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        int[] pixels = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // matrix.get takes the column first and then the row, while the pixel array is
                // row-major, hence y * SIZE + x.
                pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
        return bitmap;
    }
}
