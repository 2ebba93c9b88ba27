package com.garmeren.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.garmeren.android.transfer.TransferConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Account faces. An account's face is its head icon, the picture stored under "profile/<acct>"
 * (CropImageActivity uploads it there) and served at getHeadIconUrl(acct); an account without one
 * gets a letter face, its short name drawn by Util.drawDefaultFace on the colour the caller gives.
 * Head icons are kept in memory (removeFace drops one) and in the app's cache folder
 * (removeFaceCache drops that copy). Results reach ImageViews and FaceHandlers on the main thread.
 */
public class FaceLoader {
    private static final String TAG = "FaceLoader";

    /** A face, delivered on the main thread. */
    public interface FaceHandler {
        void handleBitmap(Bitmap bitmap);
    }

    /** How long a copy in the cache folder is used before the icon is fetched again. */
    private static final long DISK_MAX_AGE = TimeUnit.HOURS.toMillis(1);
    /** How long an account that has no head icon is not asked again. */
    private static final long MISSING_RETRY = TimeUnit.MINUTES.toMillis(1);
    /** Size of a composite room face whose caller gives no width. */
    private static final int DEFAULT_MULTI_SIZE = 200;
    /** Longest side kept of a downloaded head icon. */
    private static final int MAX_ICON_SIDE = 1024;

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    private static final LruCache<Long, Bitmap> FACES = new LruCache<Long, Bitmap>(cacheKb()) {
        @Override
        protected int sizeOf(Long key, Bitmap value) {
            return Math.max(1, value.getByteCount() / 1024);
        }
    };
    private static final LruCache<Long, Bitmap> ROOM_FACES = new LruCache<Long, Bitmap>(cacheKb() / 2) {
        @Override
        protected int sizeOf(Long key, Bitmap value) {
            return Math.max(1, value.getByteCount() / 1024);
        }
    };
    private static final Map<Long, Long> MISSING = new ConcurrentHashMap<>();
    /** The account each ImageView shows, so a late answer does not land on a reused view. */
    private static final Map<ImageView, Long> TARGETS = Collections.synchronizedMap(new WeakHashMap<ImageView, Long>());

    private static void onMain(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    private static int cacheKb() {
        return (int) Math.max(1024, Runtime.getRuntime().maxMemory() / 1024 / 16);
    }

    /** Where the account's head icon is served, or null without an account. */
    public static String getHeadIconUrl(Long acct) {
        if (acct == null || acct == 0) {
            return null;
        }
        TransferConfig config = TransferConfig.get();
        String domain = !TextUtils.isEmpty(config.profileDomain) ? config.profileDomain : config.getS3Domain();
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        return (domain.contains("://") ? "" : "http://") + domain + "/profile/" + acct;
    }

    /**
     * Shows the account's face in view at size x size pixels: the letter face at once unless the
     * head icon is in memory, then the head icon when it arrives.
     */
    public static void load(Context context, final Long acct, String shortName, int color, final int size, final ImageView view) {
        if (view == null) {
            return;
        }
        TARGETS.put(view, acct);
        Bitmap icon = acct != null ? FACES.get(acct) : null;
        if (icon != null) {
            view.setImageBitmap(fit(icon, size));
            return;
        }
        view.setImageBitmap(letterFace(shortName, color, size));
        if (acct == null) {
            return;
        }
        final Context appContext = context != null ? context.getApplicationContext() : null;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap found = fetch(appContext, acct);
                if (found == null) {
                    return;
                }
                final Bitmap face = fit(found, size);
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (acct.equals(TARGETS.get(view))) {
                            view.setImageBitmap(face);
                        }
                    }
                });
            }
        });
    }

    /** Hands the account's face, size x size pixels, to handler once: the head icon, else the letter face. */
    public static void load(Context context, final Long acct, final String shortName, final int color, final int size, final FaceHandler handler) {
        if (handler == null) {
            return;
        }
        final Context appContext = context != null ? context.getApplicationContext() : null;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap found = fetch(appContext, acct);
                final Bitmap face = found != null ? fit(found, size) : letterFace(shortName, color, size);
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        handler.handleBitmap(face);
                    }
                });
            }
        });
    }

    /**
     * Builds a room's face from its members' faces (names are their letters) laid out in a grid,
     * keeps it for loadUpFace, and hands it to handler.
     */
    public static void loadMulti(Context context, final Long roomId, final Long[] ids, final String[] names, int size, final FaceHandler handler) {
        final Context appContext = context != null ? context.getApplicationContext() : null;
        final int side = size > 0 ? size : DEFAULT_MULTI_SIZE;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                int count = ids == null ? 0 : ids.length;
                Bitmap[] faces = new Bitmap[count];
                int cols = Math.max(1, (int) Math.ceil(Math.sqrt(count)));
                int rows = Math.max(1, (count + cols - 1) / cols);
                int cell = side / cols;
                for (int i = 0; i < count; i++) {
                    Bitmap icon = fetch(appContext, ids[i]);
                    String name = names != null && i < names.length ? names[i] : "";
                    faces[i] = icon != null ? fit(icon, cell) : letterFace(name, Util.getBackgroundColor(ids[i]), cell);
                }
                final Bitmap composite = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(composite);
                canvas.drawColor(Color.rgb(0xdd, 0xdd, 0xdd));
                int top = (side - rows * cell) / 2;
                for (int i = 0; i < count; i++) {
                    int row = i / cols;
                    // the last row is centred when it is not full
                    int inRow = row == rows - 1 ? count - row * cols : cols;
                    int left = (side - inRow * cell) / 2 + (i % cols) * cell;
                    int y = top + row * cell;
                    canvas.drawBitmap(faces[i], null, new Rect(left, y, left + cell, y + cell), null);
                }
                if (roomId != null) {
                    ROOM_FACES.put(roomId, composite);
                    saveRoomFace(appContext, roomId, composite);
                }
                if (handler != null) {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            handler.handleBitmap(composite);
                        }
                    });
                }
            }
        });
    }

    /** Shows the room face loadMulti made, if one is kept; false when there is none. */
    public static boolean loadUpFace(Context context, Long roomId, ImageView view) {
        if (roomId == null || view == null) {
            return false;
        }
        Bitmap face = ROOM_FACES.get(roomId);
        if (face == null && context != null) {
            File file = cacheFile(context, "room-" + roomId);
            if (file != null && file.isFile()) {
                face = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (face != null) {
                    ROOM_FACES.put(roomId, face);
                }
            }
        }
        if (face == null) {
            return false;
        }
        TARGETS.remove(view);
        view.setImageBitmap(face);
        return true;
    }

    /** Forgets the account's head icon held in memory. */
    public static void removeFace(Long acct) {
        if (acct != null) {
            FACES.remove(acct);
            MISSING.remove(acct);
        }
    }

    /** Deletes the account's head icon kept in the cache folder. */
    public static void removeFaceCache(Context context, Long acct) {
        if (context == null || acct == null) {
            return;
        }
        File file = cacheFile(context, String.valueOf(acct));
        if (file != null && file.exists() && !file.delete()) {
            CLog.e(TAG, "Cannot delete " + file);
        }
    }

    /** The head icon: from memory, the cache folder, or the server; null when there is none. */
    private static Bitmap fetch(Context context, Long acct) {
        if (acct == null || acct == 0) {
            return null;
        }
        Bitmap icon = FACES.get(acct);
        if (icon != null) {
            return icon;
        }
        Long missingSince = MISSING.get(acct);
        if (missingSince != null && System.currentTimeMillis() - missingSince < MISSING_RETRY) {
            return null;
        }
        File file = context != null ? cacheFile(context, String.valueOf(acct)) : null;
        if (file != null && file.isFile() && System.currentTimeMillis() - file.lastModified() < DISK_MAX_AGE) {
            icon = decode(readBytes(file));
            if (icon != null) {
                FACES.put(acct, icon);
                return icon;
            }
        }
        String url = getHeadIconUrl(acct);
        if (url == null) {
            return null;
        }
        byte[] bytes = null;
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                bytes = response.body().bytes();
            }
        } catch (IOException | IllegalArgumentException e) {
            CLog.e(TAG, "Head icon " + url + ": " + e);
        }
        icon = decode(bytes);
        if (icon == null) {
            MISSING.put(acct, System.currentTimeMillis());
            return null;
        }
        MISSING.remove(acct);
        FACES.put(acct, icon);
        if (file != null) {
            writeBytes(file, bytes);
        }
        return icon;
    }

    private static Bitmap decode(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_ICON_SIDE) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /** The centre square of the picture scaled to size x size (the picture itself when size <= 0). */
    private static Bitmap fit(Bitmap source, int size) {
        if (size <= 0) {
            return source;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        if (w == size && h == size) {
            return source;
        }
        int side = Math.min(w, h);
        Bitmap square = side == w && side == h ? source
                : Bitmap.createBitmap(source, (w - side) / 2, (h - side) / 2, side, side);
        return Bitmap.createScaledBitmap(square, size, size, true);
    }

    private static Bitmap letterFace(String shortName, int color, int size) {
        Bitmap face = Util.drawDefaultFace(shortName != null ? shortName : "", color);
        if (face == null) {
            face = Bitmap.createBitmap(Math.max(1, size), Math.max(1, size), Bitmap.Config.ARGB_8888);
            face.eraseColor(color);
            return face;
        }
        if (size > 0 && (face.getWidth() != size || face.getHeight() != size)) {
            face = Bitmap.createScaledBitmap(face, size, size, true);
        }
        return face;
    }

    private static File cacheFile(Context context, String name) {
        File dir = new File(context.getCacheDir(), "faces");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, name);
    }

    private static void saveRoomFace(Context context, Long roomId, Bitmap face) {
        File file = context != null ? cacheFile(context, "room-" + roomId) : null;
        if (file == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            face.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            CLog.e(TAG, "Cannot keep room face " + roomId + ": " + e);
        }
    }

    private static byte[] readBytes(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private static void writeBytes(File file, byte[] bytes) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            CLog.e(TAG, "Cannot keep head icon " + file + ": " + e);
        }
    }
}
