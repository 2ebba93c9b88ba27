/*
 * Static helpers over Android system services, the window, the package manager and runtime
 * permissions, with no state of their own. Most methods stand alone. requestRecordPermission and
 * requestCallPhonePermission share requestPermissions, requestFloatWindowPermission checks
 * canFloatWindow first, and getConfigParameter falls back to getApplicationMetaData. The request
 * methods return false when they start a request; the answer arrives later in the activity's
 * result callback under the request codes declared here. Many methods return false, 0, null or a
 * fallback value, or log and do nothing, when a service, package or settings screen is missing.
 */
package com.garmeren.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Device, screen, permission and package helpers.
 */
public class SystemUtil {
    private static final String TAG = "SystemUtil";
    /** Request code of the camera + microphone request; EventTimelineActivity handles it. */
    public static final int REQUEST_RECORD_PERMISSION = 13;
    /**
     * Request code passed with the CALL_PHONE request from requestCallPhonePermission.
     */
    public static final int REQUEST_CALL_PHONE_PERMISSION = 14;
    /** Request code of the overlay settings screen, as ActivityHelper uses it. */
    public static final int REQUEST_FLOAT_WINDOW_PERMISSION = 35;

    /**
     * Only static members; the class is not meant to be instantiated.
     */
    private SystemUtil() {
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The screen diagonal in inches.
     */
    public static double getScreenInch(Activity activity) {
        // getRealMetrics counts the full display including system bars, unlike getDisplayMetrics
        // used by the width and height helpers above.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        double width = dm.widthPixels / (double) dm.xdpi;
        double height = dm.heightPixels / (double) dm.ydpi;
        // Pixels over dots per inch give inches per side: 1080 x 1920 at 420 dpi is 2.571 by 4.571
        // inches, so the diagonal is sqrt(6.61 + 20.90) ≈ 5.25.
        return Math.sqrt(width * width + height * height);
    }

    /**
     * Applies AppConfiguration.language: 1 English, 2 Simplified Chinese, anything else the
     * system language.
     */
    @SuppressWarnings("deprecation")
    public static void setLanguage(Context context) {
        Locale locale;
        int language = AppConfiguration.get().language;
        if (language == 1) {
            locale = Locale.ENGLISH;
        } else if (language == 2) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else {
            // Reads the device locale from the system resources, so a locale set earlier on this
            // context does not carry over.
            locale = Resources.getSystem().getConfiguration().locale;
        }
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        // Changes this context's resources in place; strings loaded afterwards from them use the
        // new locale.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * A meta-data value of the application in the manifest, or null.
     */
    public static String getApplicationMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.containsKey(key)) {
                Object value = metaData.get(key);
                // Non-string meta-data such as an integer 5 or a boolean is turned into its text,
                // "5" or "true".
                return value == null ? null : String.valueOf(value);
            }
        } catch (PackageManager.NameNotFoundException e) {
            CLog.e(TAG, "no package info: " + e.getMessage());
        }
        return null;
    }

    /**
     * A build setting: the string resource of that name when there is one, otherwise the
     * manifest meta-data of that name, or null.
     */
    public static String getConfigParameter(Context context, String key) {
        // getIdentifier returns 0 when no string resource has that name, so a string resource
        // takes precedence over manifest meta-data.
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        if (id != 0) {
            return context.getString(id);
        }
        return getApplicationMetaData(context, key);
    }

    @SuppressWarnings("deprecation")
    public static int getAppVersion(Context context) {
        try {
            // Returns 0 when the package cannot be found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static void hideSystemStatusBar(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void hideSystemNavBar(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // With IMMERSIVE_STICKY, a swipe shows the navigation bar for a short while and it then
        // hides again without the app being told.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static boolean isDebuggable(Context context) {
        // Reads the debuggable flag that the installed build carries.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isScreenOpen(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive is true while the screen is on and ready for input; a missing PowerManager
        // counts as off.
        return pm != null && pm.isInteractive();
    }

    public static boolean isAppOnForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only a process whose name equals the package name counts, so processes that run
            // under another process name are not matched.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && packageName.equals(process.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the app may draw over other apps.
     */
    public static boolean canFloatWindow(Context context) {
        // Before API 23 the overlay permission is granted at install time, so it is taken as held.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * The window type of an overlay over other apps: TYPE_APPLICATION_OVERLAY from Android O on,
     * TYPE_PHONE before.
     */
    public static int floatWindowType() {
        // TYPE_PHONE can no longer be used by apps for overlays from Android O on, hence the
        // switch.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }

    /**
     * True when the overlay permission is held; otherwise opens its settings screen and returns
     * false.
     */
    public static boolean requestFloatWindowPermission(Activity activity) {
        if (canFloatWindow(activity)) {
            return true;
        }
        // The package: URI opens the overlay settings page for this app itself.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivityForResult(intent, REQUEST_FLOAT_WINDOW_PERMISSION);
        } catch (ActivityNotFoundException e) {
            CLog.e(TAG, "no overlay settings screen");
        }
        // Also false when the settings screen could not be opened; the caller can check
        // canFloatWindow again when the result for REQUEST_FLOAT_WINDOW_PERMISSION comes back.
        return false;
    }

    /**
     * True when camera and microphone are granted; otherwise asks for them (request code 13) and
     * returns false.
     */
    public static boolean requestRecordPermission(Activity activity) {
        return requestPermissions(activity, REQUEST_RECORD_PERMISSION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean requestCallPhonePermission(Activity activity) {
        return requestPermissions(activity, REQUEST_CALL_PHONE_PERMISSION, Manifest.permission.CALL_PHONE);
    }

    private static boolean requestPermissions(Activity activity, int requestCode, String... permissions) {
        // Below API 23 permissions are granted at install, so nothing is asked.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // Only the permissions not yet granted are asked for; with CAMERA granted, just
        // RECORD_AUDIO is requested. The answer arrives in onRequestPermissionsResult with
        // requestCode.
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * Calls the number, or opens the dialer with it when calling is not permitted.
     */
    public static void callPhone(Activity activity, String phone) {
        if (phone == null) {
            return;
        }
        Uri uri = Uri.parse("tel:" + phone.trim());
        // Without the permission, ACTION_DIAL is used, which only fills in the number and needs no
        // permission.
        boolean canCall = Build.VERSION.SDK_INT < 23
                || activity.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
        try {
            activity.startActivity(new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, uri));
        } catch (ActivityNotFoundException | SecurityException e) {
            CLog.e(TAG, "cannot call: " + e.getMessage());
        }
    }

    /**
     * True when the device has an ABI the ijk player is built for.
     */
    public static boolean checkCpuArchInfo() {
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis == null) {
            return false;
        }
        for (String abi : abis) {
            // One matching ABI is enough; a device listing only other ABIs gets false.
            if ("armeabi-v7a".equals(abi) || "arm64-v8a".equals(abi) || "x86".equals(abi) || "x86_64".equals(abi)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only the active network is checked, and it must be connected and of Wi-Fi type; a mobile
        // connection gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The device's first non-loopback IPv4 address, or 127.0.0.1.
     */
    public static String getIPAddress(Context context) {
        try {
            // The address found first in interface order wins; a null interface list makes
            // Collections.list throw, which the catch below turns into the fallback.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            CLog.e(TAG, "no address: " + e.getMessage());
        }
        // Loopback fallback when no IPv4 address is found or the lookup fails.
        return "127.0.0.1";
    }

    /**
     * Free bytes where the app keeps its files (FileUtil's folder).
     */
    public static long getAvailableStorage() {
        try {
            // Measures the file system holding the directory FileUtil returns for an empty name;
            // any failure there gives 0.
            StatFs stat = new StatFs(FileUtil.getDirectory("").getAbsolutePath());
            return stat.getAvailableBytes();
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean checkGPS(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Checks only the GPS provider; network-based location being on does not count.
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void goSetGPS(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Needed when the context is not an Activity, as for the share chooser.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CLog.e(TAG, "no location settings screen");
        }
    }

    public static boolean isLandscape(Context context) {
        // Compares against ORIENTATION_LANDSCAPE only, so portrait and undefined both give false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Copies the text to the clipboard and shows the given message.
     */
    public static void copy2Clipboard(Context context, int toastRes, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            // The clip label is fixed; the toast only shows when the clipboard service was found
            // and the text was set.
            cm.setPrimaryClip(ClipData.newPlainText("text", text));
            Toast.makeText(context, toastRes, Toast.LENGTH_SHORT).show();
        }
    }
}
