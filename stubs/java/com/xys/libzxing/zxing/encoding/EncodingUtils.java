// Stand-in for libzxing's EncodingUtils (com.xys.libzxing): the QR code is encoded by zxing core.
package com.xys.libzxing.zxing.encoding;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class EncodingUtils {

    /**
     * A black-on-white QR code of content, widthPix x heightPix; logoBm (may be null) is drawn in
     * the middle at a fifth of the width. Null when content cannot be encoded.
     */
    public static Bitmap createQRCode(String content, int widthPix, int heightPix, Bitmap logoBm) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // High error correction keeps the code readable under the logo.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int[] pixels = new int[widthPix * heightPix];
        for (int y = 0; y < heightPix; y++) {
            for (int x = 0; x < widthPix; x++) {
                pixels[y * widthPix + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);
        if (logoBm != null && logoBm.getWidth() > 0 && logoBm.getHeight() > 0) {
            float size = widthPix / 5f;
            float scale = Math.min(size / logoBm.getWidth(), size / logoBm.getHeight());
            float w = logoBm.getWidth() * scale, h = logoBm.getHeight() * scale;
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(logoBm, null, new RectF((widthPix - w) / 2, (heightPix - h) / 2,
                    (widthPix + w) / 2, (heightPix + h) / 2), null);
        }
        return bitmap;
    }
}
