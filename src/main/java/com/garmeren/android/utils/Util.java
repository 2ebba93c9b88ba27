package com.garmeren.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.widget.TextView;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * General helpers: units, letter faces, parsing, distances and the OAuth signature.
 */
public class Util {
    private static final String TAG = "Util";
    private static final Pattern URL_PATTERN = Pattern.compile("(?i)\\bhttps?://[^\\s<>\"]+");
    private static final double EARTH_RADIUS_METRES = 6371000.0;

    /** Face colours, picked by account id. */
    private static final int[] FACE_COLORS = {
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6,
            0xFF4FC3F7, 0xFF4DD0E1, 0xFF4DB6AC, 0xFF81C784, 0xFFAED581, 0xFFFFB74D,
            0xFFFF8A65, 0xFFA1887F, 0xFF90A4AE
    };

    private Util() {
    }

    public static int dip2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * The background colour of an account's letter face; the same id always gives the same colour.
     */
    public static int getBackgroundColor(long id) {
        return FACE_COLORS[(int) (Math.abs(id) % FACE_COLORS.length)];
    }

    public static int getBackgroundColor(Long id) {
        return getBackgroundColor(id == null ? 0L : id.longValue());
    }

    /**
     * The colour of a group's letter face, from the same palette.
     */
    public static int getFontColor(Long id) {
        return getBackgroundColor(id);
    }

    /**
     * Initials for a letter face: the first letter of the first and of the last name ("Ann Lee"
     * gives "AL"); for a Chinese name, the first character of the family name.
     */
    public static String getShortName(String firstName, String lastName) {
        String first = firstName == null ? "" : firstName.trim();
        String last = lastName == null ? "" : lastName.trim();
        if (SpellUtil.hasChinese(first) || SpellUtil.hasChinese(last)) {
            return !last.isEmpty() ? last.substring(0, 1) : first.substring(0, 1);
        }
        StringBuilder sb = new StringBuilder();
        if (!first.isEmpty()) {
            sb.append(first.charAt(0));
        }
        if (!last.isEmpty()) {
            sb.append(last.charAt(0));
        }
        return sb.toString().toUpperCase(Locale.getDefault());
    }

    /**
     * A square face with the text in white on the given colour.
     */
    public static Bitmap drawDefaultFace(String text, int color) {
        int size = 200;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        String label = text == null ? "" : text;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(label.length() > 1 ? size * 0.4f : size * 0.5f);
        Rect bounds = new Rect();
        paint.getTextBounds(label, 0, label.length(), bounds);
        canvas.drawText(label, size / 2f, size / 2f + bounds.height() / 2f, paint);
        return bitmap;
    }

    public static boolean isLong(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            Long.parseLong(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isInteger(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            Integer.parseInt(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True for an http or https URL with a host; a street address is not a URL.
     */
    public static boolean validateUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String lower = url.trim().toLowerCase(Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            return false;
        }
        try {
            return !TextUtils.isEmpty(new URL(url.trim()).getHost());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The first http(s) URL in the text, or null.
     */
    public static String findUrl(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        Matcher matcher = URL_PATTERN.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * Splits a query string "a=1&b=2" into its decoded parameters.
     */
    public static Map<String, String> parseUrlParas(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (TextUtils.isEmpty(query)) {
            return map;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            map.put(decode(key), decode(value));
        }
        return map;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * A unique string for file keys.
     */
    public static String getUnique() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static long[] toPrimitives(Long[] objects) {
        if (objects == null) {
            return new long[0];
        }
        long[] result = new long[objects.length];
        for (int i = 0; i < objects.length; i++) {
            result[i] = objects[i] == null ? 0L : objects[i];
        }
        return result;
    }

    /**
     * Great-circle distance in metres between two points given in degrees.
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return EARTH_RADIUS_METRES * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * A distance in metres for display: "350 m", or "2.4 km" from 1000 m on.
     */
    public static String convertDistance(Context context, Double metres) {
        if (metres == null) {
            return "";
        }
        if (metres < 1000) {
            return Math.round(metres) + " m";
        }
        return String.format(Locale.getDefault(), "%.1f km", metres / 1000.0);
    }

    /**
     * True for a real position: both set, in range, and not the 0,0 default.
     */
    public static boolean validateLocation(Double lat, Double lng) {
        if (lat == null || lng == null || lat.isNaN() || lng.isNaN()) {
            return false;
        }
        if (lat == 0.0 && lng == 0.0) {
            return false;
        }
        return lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180;
    }

    /**
     * Joins the non-empty parts with the separator.
     */
    public static String joinString(String[] parts, String separator) {
        StringBuilder sb = new StringBuilder();
        if (parts == null) {
            return "";
        }
        for (String part : parts) {
            if (TextUtils.isEmpty(part)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * OAuth 1.0 HMAC-SHA1 signature of the base string with the key, Base64 and then
     * percent-encoded, ready for the Authorization header.
     */
    public static String generateSignature(String base, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            byte[] raw = mac.doFinal(base.getBytes("UTF-8"));
            String signature = Base64.encodeToString(raw, Base64.NO_WRAP);
            return URLEncoder.encode(signature, "UTF-8");
        } catch (Exception e) {
            CLog.e(TAG, "signature failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * Rewrites an RTMP URL to go through the given RTMP domain: the host is replaced with the
     * domain and a "vhost" query parameter is dropped. The URL is returned as is when no domain
     * is given.
     */
    public static String parseRtmpVhost(String url, String domain) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(domain) || !url.startsWith("rtmp://")) {
            return url;
        }
        String rest = url.substring("rtmp://".length());
        int slash = rest.indexOf('/');
        String path = slash >= 0 ? rest.substring(slash) : "";
        int q = path.indexOf('?');
        if (q >= 0) {
            StringBuilder query = new StringBuilder();
            for (String pair : path.substring(q + 1).split("&")) {
                if (pair.isEmpty() || pair.startsWith("vhost=")) {
                    continue;
                }
                query.append(query.length() > 0 ? "&" : "").append(pair);
            }
            path = path.substring(0, q) + (query.length() > 0 ? "?" + query : "");
        }
        return "rtmp://" + domain + path;
    }

    /**
     * Shows simple HTML in the text view (line breaks kept), with its links clickable.
     */
    @SuppressWarnings("deprecation")
    public static void setRichText(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setText("");
            return;
        }
        String html = text.replace("\n", "<br>");
        if (Build.VERSION.SDK_INT >= 24) {
            textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(html));
        }
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
