/*
 * Static helpers for app folders, text and bitmap files, copying, deleting, HTTP downloads and HLS
 * playlists. Downloads go through one OkHttp client built on first use; the playlist helpers all
 * read through readLines, and every stream opened here is closed through closeQuietly in a finally
 * block.
 */
package com.garmeren.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.garmeren.android.ApplicationContext;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * File helpers: the app's folders, text and bitmap files, downloads and HLS playlists.
 * None of them throws; failures are logged and reported by the return value.
 */
public class FileUtil {
    private static final String TAG = "FileUtil";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Built by getClient on first use and then shared by every download.
     */
    private static OkHttpClient client;

    private FileUtil() {
    }

    /**
     * Synchronized so two threads downloading at once cannot each build their own client.
     */
    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * The app's folder of that name, under the app's external files folder when there is one,
     * else under its internal files folder. The folder is created.
     */
    public static File getDirectory(String name) {
        // The application context can be null here, so both the external and internal roots are
        // tried only when it exists.
        Context context = ApplicationContext.getApplication();
        File root = null;
        if (context != null) {
            root = context.getExternalFilesDir(null);
            if (root == null) {
                root = context.getFilesDir();
            }
        }
        // With no context or no files folder, the folder goes under the JVM temp directory
        // instead.
        if (root == null) {
            root = new File(System.getProperty("java.io.tmpdir"), "garmeren");
        }
        File dir = new File(root, name);
        // A failed mkdirs is only logged, so the returned folder may not exist and callers must
        // check before writing into it.
        if (!dir.exists() && !dir.mkdirs()) {
            CLog.e(TAG, "cannot create " + dir.getAbsolutePath());
        }
        return dir;
    }

    /**
     * The shared camera folder (DCIM/Camera), or DCIM itself when it has no Camera folder.
     */
    public static File getSystemPhotoDir() {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File camera = new File(dcim, "Camera");
        // Only existence is checked, so a file named Camera would also be returned.
        return camera.exists() ? camera : dcim;
    }

    /**
     * Reads the stream as UTF-8 text and closes it.
     */
    public static String convertStreamToString(InputStream in) {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding once at the end, not per chunk, keeps a multi-byte UTF-8 character intact
            // when it is split across two 8192-byte reads.
            return new String(out.toByteArray(), UTF8);
        } catch (IOException e) {
            CLog.e(TAG, "read failed: " + e.getMessage());
            return "";
        } finally {
            // The stream is closed on success and on failure, so callers must not reuse it.
            closeQuietly(in);
        }
    }

    /**
     * The extension with its dot (".mp4"), or "" when the name has none.
     */
    public static String getEXT(String path) {
        if (path == null) {
            return "";
        }
        // Only the last name is searched, so "a.b/clip" gives "" while "dir/clip.mp4" gives ".mp4"
        // and "x.tar.gz" gives ".gz".
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
    }

    /**
     * Writes the bitmap as JPEG (for .jpg/.jpeg names) or PNG.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        if (bitmap == null || file == null) {
            return false;
        }
        // Lower-casing with Locale.US makes ".JPG" match on any device locale.
        String name = file.getName().toLowerCase(Locale.US);
        boolean jpeg = name.endsWith(".jpg") || name.endsWith(".jpeg");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // The quality of 90 matters only for JPEG; PNG is lossless and ignores it.
            return bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
        } catch (IOException e) {
            CLog.e(TAG, "save bitmap failed: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * With append false the file is truncated first; null text is written as an empty string, and
     * a failed write may leave part of the text behind.
     */
    public static boolean writeStringToFile(String text, File file, boolean append) {
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, append), UTF8);
            writer.write(text == null ? "" : text);
            return true;
        } catch (IOException e) {
            CLog.e(TAG, "write failed: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * The whole file as UTF-8 text; "" when it cannot be read.
     */
    public static String readAllText(File file) {
        try {
            // A missing file throws FileNotFoundException here, an IOException, so it also ends in
            // "".
            return convertStreamToString(new FileInputStream(file));
        } catch (IOException e) {
            CLog.e(TAG, "read failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * dst is overwritten; when copying fails midway it may be left holding part of src.
     */
    public static boolean copy(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            CLog.e(TAG, "copy failed: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static boolean deleteDirectory(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        // listFiles gives null for a plain file or an unreadable folder, and then only dir itself
        // is deleted.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Failures inside the tree are not reported; they surface only when the final
                    // delete of a non-empty folder returns false.
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete();
    }

    /**
     * Downloads the URL into the file at path; true on success. A failed download leaves no file.
     */
    public static boolean download(String url, String path) {
        File target = new File(path);
        // Bytes go to path + ".tmp" first so the target is only replaced by a complete download.
        File temp = new File(path + ".tmp");
        Request request;
        try {
            // Request.Builder.url throws IllegalArgumentException for a malformed or non-HTTP URL,
            // which is caught before any network call.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            CLog.e(TAG, "bad url " + url);
            return false;
        }
        Response response = null;
        OutputStream out = null;
        try {
            // execute() blocks until the response arrives, so this must run off the main thread.
            response = getClient().newCall(request).execute();
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                CLog.e(TAG, "download " + url + " failed: HTTP " + response.code());
                return false;
            }
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            InputStream in = body.byteStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Closing before the rename flushes every byte; out is then set to null so the finally
            // block does not close it twice.
            out.close();
            out = null;
            if (target.exists()) {
                // The old file is deleted before the rename; if the rename then fails, no file is
                // left at path.
                target.delete();
            }
            return temp.renameTo(target);
        } catch (IOException e) {
            CLog.e(TAG, "download " + url + " failed: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(out);
            if (response != null) {
                response.close();
            }
            // After a successful rename temp no longer exists, so this only removes what a failed
            // or partial download left.
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    /**
     * Behaves exactly like download.
     */
    public static boolean downloadBinary(String url, String path) {
        return download(url, path);
    }

    /**
     * The segment names of an m3u8 playlist: its lines that are neither empty nor tags.
     */
    public static List<String> fetchSegmentInM3u8(File m3u8) {
        List<String> segments = new ArrayList<>();
        // A missing or unreadable playlist gives an empty list, because readLines returns what it
        // managed to read.
        for (String line : readLines(m3u8)) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                segments.add(trimmed);
            }
        }
        return segments;
    }

    /**
     * The playlist's duration in whole seconds: the sum of its #EXTINF durations.
     */
    public static int statisticDurationTimeInM3u8(File m3u8) {
        double total = 0;
        for (String line : readLines(m3u8)) {
            String trimmed = line.trim();
            if (trimmed.startsWith("#EXTINF:")) {
                String value = trimmed.substring("#EXTINF:".length());
                // Example: "#EXTINF:9.76,Intro" keeps "9.76"; a line with no comma is parsed
                // whole.
                int comma = value.indexOf(',');
                if (comma >= 0) {
                    value = value.substring(0, comma);
                }
                try {
                    total += Double.parseDouble(value.trim());
                } catch (NumberFormatException e) {
                    CLog.e(TAG, "bad EXTINF " + trimmed);
                }
            }
        }
        // Rounded to the nearest second: 9.76 + 10.0 + 4.74 = 24.5 gives 25.
        return (int) Math.round(total);
    }

    /**
     * Removes the #EXT-X-ENDLIST tag so the playlist can be continued.
     */
    public static void deleteEndListFromVod(File vod) {
        StringBuilder sb = new StringBuilder();
        for (String line : readLines(vod)) {
            // Every other line is kept with its own spacing, but written back ending in '\n',
            // whatever terminator it had.
            if (!line.trim().startsWith("#EXT-X-ENDLIST")) {
                sb.append(line).append('\n');
            }
        }
        // Rewritten in place: append is false, so the file is truncated before the lines are
        // written.
        writeStringToFile(sb.toString(), vod, false);
    }

    /**
     * Collects lines until end of file or the first read error; on error the lines read so far are
     * returned and nothing is thrown.
     */
    private static List<String> readLines(File file) {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF8));
            String line;
            // readLine strips the line terminator, so "\r\n" and "\n" endings both give the bare
            // text.
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            CLog.e(TAG, "read failed: " + e.getMessage());
        } finally {
            closeQuietly(reader);
        }
        return lines;
    }

    /**
     * Accepts null, for streams whose opening failed, and ignores errors from close.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
