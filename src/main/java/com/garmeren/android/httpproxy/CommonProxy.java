package com.garmeren.android.httpproxy;

import android.text.TextUtils;
import android.util.Log;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.utils.CLog;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Service calls (ping, push token, purchase, SAT search, plain URLs), plus the HTTP core every
 * proxy uses: one shared OkHttpClient, requests to "http://" + apiDomain + "/api/" + op, GET with
 * a query for reads and POST with a form for writes, and the reply envelope
 * {"ret":1,"error":null,...}. Callbacks run on OkHttp's thread.
 */
public class CommonProxy {
    private static final String TAG = "CommonProxy";
    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded");

    static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();
    static final Gson gson = new Gson();

    private static CommonProxy instance;

    public static synchronized CommonProxy getInstance() {
        if (instance == null) {
            instance = new CommonProxy();
        }
        return instance;
    }

    /**
     * Gets the raw reply: ret is 1 for HTTP 200, otherwise 0 with the message as response.
     */
    public interface OKCallback {
        void callback(int ret, String response);
    }

    /**
     * What a proxy does with a reply. json is the envelope, or an empty object after a failure;
     * the callback's ret and error are already set.
     */
    interface Reply {
        void deliver(JSONObject json);
    }

    /**
     * Synchronous; run it off the UI thread. True when the server answers ret 1.
     */
    public boolean pingServer() {
        try {
            Response response = client.newCall(build("ping", false, null, null)).execute();
            try {
                return response.isSuccessful() && new JSONObject(response.body().string()).optInt("ret") == 1;
            } finally {
                response.close();
            }
        } catch (Exception e) {
            CLog.e(TAG, "ping: " + e.getMessage());
            return false;
        }
    }

    /**
     * "" clears the token on logout; callback may be null.
     */
    public void setToken(String token, BaseCallback callback) {
        send("push/token", true, nv("token", token), callback, null);
    }

    public void submitPurchase(String productId, int qty, String transId, Integer agent, BaseCallback callback) {
        send("purchase", true, nv("productid", productId, "qty", qty, "transid", transId, "agent", agent), callback, null);
    }

    public void analyzeProfileLegal() {
        send("profile/analyze", true, null, null, null);
    }

    /**
     * GETs an absolute URL (not under the API) and hands on the body.
     */
    public void call(String url, OKCallback callback) {
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (RuntimeException e) {
            callback.callback(0, e.getMessage());
            return;
        }
        raw(request, callback);
    }

    /**
     * The body is a JSON array of SatSubject objects.
     */
    public void searchSat(String title, OKCallback callback) {
        rawOp("sat/search", nv("title", title), callback);
    }

    /**
     * The body is a SatStats object (it contains "itemId" when found).
     */
    public void searchSatStats(Object itemId, OKCallback callback) {
        rawOp("sat/stats", nv("itemid", itemId), callback);
    }

    private void rawOp(String op, List<NameValue> params, OKCallback callback) {
        Request request;
        try {
            request = build(op, false, params, null);
        } catch (RuntimeException e) {
            callback.callback(0, e.getMessage());
            return;
        }
        raw(request, callback);
    }

    private static void raw(Request request, final OKCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CLog.e(TAG, call.request().url() + " failed: " + e.getMessage());
                callback.callback(0, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                int ret;
                String body;
                try {
                    body = response.body().string();
                    ret = response.code() == 200 ? 1 : 0;
                } catch (IOException e) {
                    ret = 0;
                    body = e.getMessage();
                } finally {
                    response.close();
                }
                callback.callback(ret, body);
            }
        });
    }

    private Call send(String op, boolean post, List<NameValue> params, BaseCallback cb, Reply reply) {
        return request(TAG, op, post, params, null, cb, reply);
    }

    // ---- HTTP core shared by the proxies ----

    /**
     * Builds a list of fields from name/value pairs: nv("id", 5, "force", 1).
     */
    static List<NameValue> nv(Object... pairs) {
        List<NameValue> list = NameValue.list();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            list.add(new NameValue((String) pairs[i], pairs[i + 1]));
        }
        return list;
    }

    static List<NameValue> plus(List<NameValue> list, List<NameValue> extra) {
        if (extra != null) {
            for (NameValue v : extra) {
                if (v != null) {
                    list.add(v);
                }
            }
        }
        return list;
    }

    /**
     * Sends op and hands the reply to reply (or to cb.callback() when reply is null). A failure
     * (network, HTTP status, unreadable reply) sets ret 0 and the message as error, and still
     * calls back. Nothing is called back when cb is null. rawForm, when given, is a pre-encoded
     * form sent ahead of the fields.
     */
    static Call request(final String tag, final String op, boolean post, List<NameValue> params, String rawForm,
                        final BaseCallback cb, final Reply reply) {
        Call call;
        try {
            call = client.newCall(build(op, post, params, rawForm));
        } catch (RuntimeException e) {
            CLog.e(tag, op + ": " + e.getMessage());
            finish(tag, op, cb, reply, 0, e.getMessage(), null, null);
            return null;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CLog.e(tag, op + " failed: " + e.getMessage());
                finish(tag, op, cb, reply, 0, e.getMessage(), null, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                int ret;
                String error;
                String body = null;
                JSONObject json = null;
                try {
                    body = response.body().string();
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    json = new JSONObject(body);
                    ret = json.optInt("ret", 0);
                    error = json.isNull("error") ? null : json.optString("error");
                } catch (Exception e) {
                    CLog.e(tag, op + " bad reply: " + e.getMessage());
                    ret = 0;
                    error = e.getMessage();
                    json = null;
                } finally {
                    response.close();
                }
                finish(tag, op, cb, reply, ret, error, body, json);
            }
        });
        return call;
    }

    private static void finish(String tag, String op, BaseCallback cb, Reply reply, int ret, String error,
                               String body, JSONObject json) {
        if (cb == null) {
            return;
        }
        cb.ret = ret;
        cb.error = error;
        cb.result = body;
        try {
            if (reply != null) {
                reply.deliver(json != null ? json : new JSONObject());
            } else {
                cb.callback();
            }
        } catch (RuntimeException e) {
            CLog.e(tag, op + " callback threw: " + Log.getStackTraceString(e));
        }
    }

    /**
     * "http://" + apiDomain + "/api/" + op with the fields, plus gid/aid/pid unless op's own
     * fields already name them. Nulls are skipped.
     */
    static Request build(String op, boolean post, List<NameValue> params, String rawForm) {
        String domain = AppConfiguration.get().getApiDomain();
        if (TextUtils.isEmpty(domain)) {
            throw new IllegalStateException("no API domain");
        }
        String base = domain.contains("://") ? domain : "http://" + domain;
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        HttpUrl url = HttpUrl.parse(base + "/api/" + op);
        if (url == null) {
            throw new IllegalArgumentException("bad API url: " + base);
        }

        List<NameValue> fields = new ArrayList<>();
        plus(fields, params);
        addCommon(fields, "gid", AppConfiguration.get().GID);
        addCommon(fields, "aid", AppConfiguration.get().ACCOUNT_ID);
        addCommon(fields, "pid", AppConfiguration.get().PROFILE_ID);

        if (!post) {
            HttpUrl.Builder builder = url.newBuilder();
            for (NameValue v : fields) {
                if (v.name != null && v.value != null) {
                    builder.addQueryParameter(v.name, String.valueOf(v.value));
                }
            }
            return new Request.Builder().url(builder.build()).get().build();
        }
        FormBody.Builder form = new FormBody.Builder();
        for (NameValue v : fields) {
            if (v.name != null && v.value != null) {
                form.add(v.name, String.valueOf(v.value));
            }
        }
        RequestBody body = form.build();
        if (rawForm != null) {
            FormBody encoded = (FormBody) body;
            StringBuilder sb = new StringBuilder(rawForm);
            for (int i = 0; i < encoded.size(); i++) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(encoded.encodedName(i)).append('=').append(encoded.encodedValue(i));
            }
            body = RequestBody.create(FORM, sb.toString());
        }
        return new Request.Builder().url(url).post(body).build();
    }

    private static void addCommon(List<NameValue> fields, String name, Object value) {
        if (value == null) {
            return;
        }
        for (NameValue v : fields) {
            if (name.equals(v.name)) {
                return;
            }
        }
        fields.add(new NameValue(name, value));
    }

    /**
     * The object under key parsed with Gson, or null when absent. An unreadable object sets ret 0.
     */
    static <T> T obj(BaseCallback cb, JSONObject json, String key, Class<T> type) {
        if (json == null || json.isNull(key)) {
            return null;
        }
        try {
            return gson.fromJson(json.get(key).toString(), type);
        } catch (Exception e) {
            fail(cb, key, e);
            return null;
        }
    }

    /**
     * The array under key parsed element by element; empty (and mutable) when absent.
     */
    static <T> List<T> list(BaseCallback cb, JSONObject json, String key, Class<T> type) {
        List<T> list = new ArrayList<>();
        JSONArray array = json == null ? null : json.optJSONArray(key);
        if (array == null) {
            return list;
        }
        try {
            for (int i = 0; i < array.length(); i++) {
                if (!array.isNull(i)) {
                    list.add(gson.fromJson(array.get(i).toString(), type));
                }
            }
        } catch (Exception e) {
            fail(cb, key, e);
        }
        return list;
    }

    private static void fail(BaseCallback cb, String key, Exception e) {
        CLog.e(TAG, "unreadable " + key + ": " + e.getMessage());
        if (cb != null) {
            cb.ret = 0;
            cb.error = e.getMessage();
        }
    }
}
