package com.garmeren.android;

import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.FileUtil;
import com.squareup.otto.Bus;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.BackendServer;

import static org.junit.Assert.assertTrue;

/**
 * Test support: starts the backend stand-in on the port of the bundled config's apiDomain, loads
 * that config the way the splash does, and waits for the proxies' callbacks.
 */
public final class TestBackend {
    public static final String ASSET = "garmeren.json";

    private TestBackend() {
    }

    /** A fresh stand-in (seed data) and a fresh process state with the bundled config parsed. */
    public static BackendServer start() throws Exception {
        restartProcess();
        String json = FileUtil.convertStreamToString(RuntimeEnvironment.getApplication().getAssets().open(ASSET));
        AppConfiguration.get().parseInitData(json);
        TransferConfig.get().parseInitData(json);
        String domain = new JSONObject(json).getString("apiDomain");
        return BackendServer.start(Integer.parseInt(domain.substring(domain.lastIndexOf(':') + 1)));
    }

    /** Forgets what only lives in memory, as a new process would (the bus's subscribers too); what was saved stays. */
    public static void restartProcess() throws Exception {
        setStatic(AppConfiguration.class, "instance", null);
        setStatic(TransferConfig.class, "instance", null);
        Field memory = DaoCore.class.getDeclaredField("memory");
        memory.setAccessible(true);
        ((Map<?, ?>) memory.get(null)).clear();
        for (String name : new String[]{"handlersByType", "producersByType"}) {
            Field handlers = Bus.class.getDeclaredField(name);
            handlers.setAccessible(true);
            ((Map<?, ?>) handlers.get(EventBus.getBus())).clear();
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Holds what a callback hands back and lets the test wait for it. */
    public static class Result<T> {
        private final CountDownLatch latch = new CountDownLatch(1);
        public volatile int ret;
        public volatile String error;
        public volatile T value;

        public void set(int ret, String error, T value) {
            this.ret = ret;
            this.error = error;
            this.value = value;
            latch.countDown();
        }

        public T get() throws InterruptedException {
            assertTrue("no callback in time", latch.await(10, TimeUnit.SECONDS));
            return value;
        }
    }
}
