package com.garmeren.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap helpers: pictures from the assets, a shrunk JPEG copy for upload, a picture's size, and
 * a blur.
 */
public class ImageUtil {
    private static final String TAG = "ImageUtil";

    /** Longest side of a compressed copy. */
    private static final int COMPRESS_MAX_SIDE = 1280;
    private static final int COMPRESS_QUALITY = 80;

    /** The picture at that path in the assets, or null when there is none. */
    public static Bitmap loadAssetsImage(Context context, String name) {
        InputStream in = null;
        try {
            in = context.getAssets().open(name);
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Writes src to dst as a JPEG whose longest side is at most 1280 px. A file that is no picture
     * is copied as it is.
     */
    public static void compressImage(String src, String dst) {
        int[] size = getImageSize(src);
        if (size[0] <= 0 || size[1] <= 0) {
            copy(src, dst);
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        while (Math.max(size[0], size[1]) / (sample * 2) >= COMPRESS_MAX_SIDE) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(src, options);
        if (bitmap == null) {
            copy(src, dst);
            return;
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > COMPRESS_MAX_SIDE) {
            float scale = COMPRESS_MAX_SIDE / (float) longest;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        OutputStream out = null;
        boolean ok = false;
        try {
            out = new FileOutputStream(dst);
            ok = bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, out);
        } catch (IOException e) {
            CLog.e(TAG, "compressImage " + src + " -> " + dst + " failed: " + e);
        } finally {
            closeQuietly(out);
            bitmap.recycle();
            if (!ok && out != null) {
                new File(dst).delete();
            }
        }
    }

    /** {width, height} of the picture at path, {0, 0} when it is none. */
    public static int[] getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{Math.max(0, options.outWidth), Math.max(0, options.outHeight)};
    }

    /**
     * A blurred copy of the bitmap (or the bitmap itself, blurred in place, when canReuseInBitmap
     * and it is mutable). radius is in pixels; large radii blur a scaled-down copy.
     */
    public static Bitmap blurImage(Bitmap source, int radius, boolean canReuseInBitmap) {
        if (source == null || source.getWidth() == 0 || source.getHeight() == 0) {
            return source;
        }
        if (radius < 1) {
            radius = 1;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        // shrink first for big radii so the blur stays cheap; scaling back smooths further
        int factor = Math.max(1, radius / 8);
        factor = Math.min(factor, Math.min(width, height));
        Bitmap work;
        if (factor > 1) {
            work = Bitmap.createScaledBitmap(source, Math.max(1, width / factor), Math.max(1, height / factor), true);
        } else if (canReuseInBitmap && source.isMutable()) {
            work = source;
        } else {
            work = source.copy(Bitmap.Config.ARGB_8888, true);
        }
        int r = Math.max(1, radius / factor);
        int w = work.getWidth();
        int h = work.getHeight();
        int[] pixels = new int[w * h];
        work.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] buffer = new int[w * h];
        // three box passes in each direction approach a gaussian
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, w, h, r, true);
            boxBlur(buffer, pixels, w, h, r, false);
        }
        if (!work.isMutable()) {
            Bitmap mutable = work.copy(Bitmap.Config.ARGB_8888, true);
            if (work != source) {
                work.recycle();
            }
            work = mutable;
        }
        work.setPixels(pixels, 0, w, 0, 0, w, h);
        if (factor > 1) {
            Bitmap result = Bitmap.createScaledBitmap(work, width, height, true);
            if (result != work) {
                work.recycle();
            }
            return result;
        }
        return work;
    }

    /** One box blur of radius r along rows (horizontal) or columns, from src into dst. */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * w : line;
            long a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int p = src[start + clamp(i, length) * step];
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                dst[start + i * step] = (int) ((a / window) << 24 | (red / window) << 16 | (g / window) << 8 | (b / window));
                int out = src[start + clamp(i - r, length) * step];
                int in = src[start + clamp(i + r + 1, length) * step];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    private static void copy(String src, String dst) {
        if (src == null || dst == null || new File(src).getAbsolutePath().equals(new File(dst).getAbsolutePath())) {
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            CLog.e(TAG, "copy " + src + " -> " + dst + " failed: " + e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
