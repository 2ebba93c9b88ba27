package com.garmeren.android.transfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garmeren.android.ApplicationContext;
import com.garmeren.android.utils.CLog;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * File hosts for uploads and downloads, read from the same config JSON as AppConfiguration
 * (keys s3Domain, s3Bucket, profileDomain, usS3Domain, isInChina). A file's public URL is
 * "http://" + host + "/" + key. Kept in SharedPreferences like AppConfiguration, because the
 * bundled config is parsed again only after a version change.
 */
public class TransferConfig {
    private static final String TAG = "TransferConfig";
    private static final String PREFS_NAME = "TransferConfig";
    private static final String PREFS_KEY = "config";

    private static TransferConfig instance;

    public String s3Domain = "";
    public String s3Bucket = "";
    public String profileDomain = "";
    public String usS3Domain = "";
    public boolean isInChina;

    public static synchronized TransferConfig get() {
        if (instance == null) {
            Context context = ApplicationContext.getApplication();
            if (context != null) {
                load(context);
            } else {
                instance = new TransferConfig();
            }
        }
        return instance;
    }

    public static synchronized void load(Context context) {
        TransferConfig config = null;
        String json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREFS_KEY, null);
        if (!TextUtils.isEmpty(json)) {
            try {
                config = new Gson().fromJson(json, TransferConfig.class);
            } catch (Exception e) {
                CLog.e(TAG, "saved transfer config unreadable: " + e.getMessage());
            }
        }
        instance = config != null ? config : new TransferConfig();
    }

    private static synchronized void save() {
        Context context = ApplicationContext.getApplication();
        if (context == null || instance == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREFS_KEY, new Gson().toJson(instance)).apply();
    }

    /**
     * Merges a config JSON; keys that are absent leave their value.
     */
    public void parseInitData(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        if (object.has("s3Domain")) {
            s3Domain = object.optString("s3Domain");
        }
        if (object.has("s3Bucket")) {
            s3Bucket = object.optString("s3Bucket");
        }
        if (object.has("profileDomain")) {
            profileDomain = object.optString("profileDomain");
        }
        if (object.has("usS3Domain")) {
            usS3Domain = object.optString("usS3Domain");
        }
        if (object.has("isInChina")) {
            Object value = object.get("isInChina");
            if (value instanceof Number) {
                isInChina = ((Number) value).intValue() != 0;
            } else {
                String text = String.valueOf(value);
                isInChina = "true".equalsIgnoreCase(text) || "1".equals(text);
            }
        }
        save();
    }

    public String getS3Domain() {
        return s3Domain;
    }

    /**
     * The alternate host; the S3 domain when no bucket host is configured.
     */
    public String getS3Bucket() {
        return TextUtils.isEmpty(s3Bucket) ? s3Domain : s3Bucket;
    }
}
