package com.garmeren.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garmeren.android.utils.CLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;

/**
 * App-wide settings and the session. The public fields are named like the keys of the config
 * JSON (the bundled asset and the remote configs), which parseInitData merges in. The whole
 * object is kept as one Gson string in SharedPreferences, so it survives restarts.
 */
public class AppConfiguration {
    private static final String TAG = "AppConfiguration";
    private static final String PREFS_NAME = "AppConfiguration";
    private static final String PREFS_KEY = "config";
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private static AppConfiguration instance;

    // session: GID null means logged out
    public Long GID;
    public Long ACCOUNT_ID = 0L;
    public Long PROFILE_ID = 0L;
    public int VERSIONCODE;

    // app and servers
    public String APP = "";
    public String apiDomain = "";
    public String webDomain = "";
    public String downloadUrl = "";
    public String zorroDomain = "";
    public String rtmpDomain = "";
    public String rtmpVhost = "";
    public String rtmpReplayDomain = "";
    public String st_ip = "";
    public int ccdnStat;
    public String toolotsOauthURL = "";
    public String toolotsOauthKey = "";
    public String toolotsOauthSecret = "";
    public String androidKiipKey = "";
    public String androidKiipSecret = "";
    public String stripeAccount = "";

    // language: locale comes from the config, language is the UI choice (0 system, 1 English, 2 Chinese)
    public int locale;
    public int language;

    // channels
    public Long homeId = 0L;
    public Long discoverId;
    public Long actionId;
    public Long activityId;
    public Long moreId;
    public Long postId = 0L;
    public Long channelId;
    public Long likeId = 0L;
    public Long verifyId;
    public Long verifyingId = 0L;
    public Long verifiedId = 0L;
    public Long geoId = 0L;
    public Long cartId;
    public Long reportEventId = 0L;
    public Long profileStoryId = 0L;

    // look
    public long ltMenu;
    public long rtMenu;
    public Integer homeStyle = 0;
    public Integer appProfile;
    public String postStyle = "";
    public Integer InviteFriend = 0;
    public int topAds;
    public int midAds;
    public int bottomAds;
    public long EXPIRED_TIME;

    // location
    public double lat;
    public double lng;
    public String offsetGeo = "";

    // cupid filters
    public int cupid_gender;
    public int cupid_minAge = 18;
    public int cupid_maxAge = 60;
    public int cupid_distance = 100;
    public int cupid_college_type;
    public int cupid_minSat = 400;
    public int cupid_maxSat = 1600;
    public int cupid_college_distance;

    // set for debugging only; cleared at every start
    private transient String debugApi;

    public static synchronized AppConfiguration get() {
        if (instance == null) {
            Context context = ApplicationContext.getApplication();
            if (context != null) {
                load(context);
            } else {
                instance = new AppConfiguration();
            }
        }
        return instance;
    }

    /**
     * Reads the saved configuration, or starts with the defaults when nothing was saved.
     */
    public static synchronized void load(Context context) {
        AppConfiguration config = null;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(PREFS_KEY, null);
        if (!TextUtils.isEmpty(json)) {
            try {
                config = GSON.fromJson(json, AppConfiguration.class);
            } catch (Exception e) {
                CLog.e(TAG, "saved configuration unreadable: " + e.getMessage());
            }
        }
        instance = config != null ? config : new AppConfiguration();
    }

    public static synchronized void save() {
        Context context = ApplicationContext.getApplication();
        if (context == null || instance == null) {
            return;
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PREFS_KEY, GSON.toJson(instance))
                .apply();
    }

    /**
     * Merges a config JSON: each key that names a public field sets that field; fields whose key
     * is absent keep their value. The result is saved.
     */
    public void parseInitData(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Field field;
            try {
                field = AppConfiguration.class.getField(key);
            } catch (NoSuchFieldException e) {
                continue;
            }
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                setField(field, object.get(key));
            } catch (Exception e) {
                CLog.e(TAG, "config key " + key + " not applied: " + e.getMessage());
            }
        }
        save();
    }

    private void setField(Field field, Object value) throws IllegalAccessException {
        Class<?> type = field.getType();
        boolean isNull = value == null || value == JSONObject.NULL;
        if (isNull) {
            if (!type.isPrimitive()) {
                field.set(this, null);
            }
            return;
        }
        String text = String.valueOf(value);
        if (type == String.class) {
            field.set(this, text);
        } else if (type == int.class || type == Integer.class) {
            field.set(this, value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text.trim()));
        } else if (type == long.class || type == Long.class) {
            field.set(this, value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text.trim()));
        } else if (type == double.class || type == Double.class) {
            field.set(this, value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text.trim()));
        } else if (type == boolean.class || type == Boolean.class) {
            field.set(this, value instanceof Boolean ? (Boolean) value : ("true".equalsIgnoreCase(text) || "1".equals(text)));
        }
    }

    /**
     * The API host: the debug API when one is set, otherwise the configured apiDomain.
     */
    public String getApiDomain() {
        if (!TextUtils.isEmpty(debugApi)) {
            return debugApi;
        }
        return apiDomain;
    }

    public void setDebugApi(String debugApi) {
        this.debugApi = debugApi;
    }
}
