/*
 * Keeps one ABTest per application context in a static map. init creates the entry only after the
 * setting passes validation, and instance hands it out. When the context is null or init has not
 * registered one, instance returns an UninitializedABTest instead. Each registered instance stores
 * the setting and listener on the shared ABTestManager singleton, and getVariant passes layer
 * lookups to that manager.
 */
package com.transsion.abtest;

import app.abtest.ABTestManager;
import app.abtest.TargetVariant;
import app.abtest.UninitializedABTest;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class ABTest {
    public ABTestManager client;

    public ABTest() {
    }

    public ABTest(Context context, ABTestSetting setting, ABTestListener listener) {
        if (context != null) {
            // The worker's INIT waits for this lock, so it starts with the setting and listener.
            synchronized (ABTestManager.class) {
                client = ABTestManager.getInstance(context);
                client.setting = setting;
                client.listener = listener;
            }
        }
    }

    /**
     * Keyed by application context. Both init and instance read and write it only while holding
     * the ABTest.class lock.
     */
    public static final HashMap<Context, ABTest> instances = new HashMap<>(4);

    /**
     * 初始化，同一个applicationContext只会初始化一次
     */
    public static void init(Context context, ABTestSetting setting, ABTestListener listener) {
        // Invalid input is only logged, so later instance calls keep returning the uninitialized
        // fallback.
        if (context == null || setting == null || setting.verifyIllegal()) {
            Log.e("ABTest", "ABTest call init with illegal parameters");
            return;
        }
        synchronized (ABTest.class) {
            // Activity and application contexts collapse to one key, so a second init for the same
            // application is ignored and keeps the first setting and listener.
            Context c = context.getApplicationContext();
            if (!instances.containsKey(c)) {
                instances.put(c, new ABTest(c, setting, listener));
            }
        }
    }

    public static ABTest instance(Context context) {
        if (context == null) {
            return new UninitializedABTest();
        }
        synchronized (ABTest.class) {
            Context c = context.getApplicationContext();
            ABTest abTest = instances.get(c);
            if (abTest == null) {
                abTest = new UninitializedABTest();
            }
            return abTest;
        }
    }

    /**
     * 获取命中变体
     */
    public TargetVariant getVariant(long layerId) {
        // client stays null after the no-argument constructor or a null context, so the lookup
        // yields null.
        if (client != null) {
            return client.findVariant(layerId);
        }
        return null;
    }

    /**
     * getBaseUrl maps these codes to endpoints, and any other value falls back to the test URL.
     */
    public static final int SERVER_TEST = 1;
    public static final int SERVER_PRE = 2;
    public static final int SERVER_ONLINE = 3;

}
