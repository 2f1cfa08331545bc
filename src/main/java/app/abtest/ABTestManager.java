/*
 * Keeps a per-process cache of A/B test variants and refreshes it from a server on its own worker
 * thread. The constructor queues INIT, which restores the token, variants, revision and interval
 * from a JSON file, looks up the advertising id and then queues CHECK_EMPTY; CHECK_EMPTY decides
 * whether a fetch is due and, when the server rejects the token, gets a new one and fetches again.
 * ABTestState holds the shared data, written on the worker thread and read by findVariant from any
 * thread. Results reach the listener as a JSON array string in the same shape the server and the
 * cache file use.
 */
package app.abtest;

import static app.abtest.AbTestUtils.log;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import app.abtest.support.AdvertisingIdProvider;

import com.transsion.abtest.ABTestListener;
import com.transsion.abtest.ABTestSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ABTestManager implements Handler.Callback {

    /**
     * Message codes for the worker. INIT is sent once, from the constructor; CHECK_EMPTY is sent
     * by INIT and, after connectivity returns, by NetworkChangeReceiver.
     */
    static final int EVENT_WHAT_INIT = 100;
    static final int EVENT_WHAT_CHECK_EMPTY = 101;

    /**
     * Singleton slot, assigned only inside the class lock in getInstance.
     */
    public static ABTestManager instance = null;

    public final Context context;
    public final ABTestState state;
    public final Handler handler;

    /**
     * Advertising id sent with each variant request and saved to the cache. A null or empty value
     * makes CHECK_EMPTY stop the worker.
     */
    public String gaid = null;
    /**
     * Supplies the credentials, app id and both endpoint URLs read by refreshToken and
     * fetchVariants, so it must be set before the worker reaches CHECK_EMPTY.
     */
    public ABTestSetting setting;
    /**
     * May stay null; each call to it is preceded by a null check.
     */
    public ABTestListener listener;

    /**
     * Double-checked creation: only the first caller's context is kept, and later callers get the
     * same instance whatever context they pass.
     */
    public static ABTestManager getInstance(Context context) {
        if (null == instance) {
            synchronized (ABTestManager.class) {
                if (null == instance) {
                    instance = new ABTestManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * INIT is queued before the constructor returns. It starts once ABTest, holding
     * ABTestManager.class, has assigned setting and listener.
     */
    public ABTestManager(Context context) {
        this.context = context;
        this.state = new ABTestState();
        // All messages run one at a time on this thread, so the blocking network calls and
        // Thread.sleep in CHECK_EMPTY stall only this worker and never the caller.
        HandlerThread handlerThread = new HandlerThread("ABTest Worker");
        handlerThread.setPriority(Thread.MAX_PRIORITY);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
        handler.sendEmptyMessage(EVENT_WHAT_INIT);
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        switch (message.what) {
            case EVENT_WHAT_INIT:
                // The lock is taken and released only to wait; the rest of INIT runs without it.
                synchronized (ABTestManager.class) {
                    log.i("-->WHAT_INIT");
                }

                try {
                    // A registration failure is only logged, so INIT still goes on to restore the
                    // cache, but checks then come only from INIT.
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    context.registerReceiver(new NetworkChangeReceiver(), filter);
                } catch (Exception e) {
                    log.e(Log.getStackTraceString(e));
                }

                try {
                    // If the provider throws, gaid stays null and the cached id read below may
                    // fill it.
                    AdvertisingIdProvider.AdInfo adInfo = AdvertisingIdProvider.getInfo(context);
                    gaid = adInfo.gaid;
                } catch (Exception e) {
                    log.e(Log.getStackTraceString(e));
                }

                // One file per process, for example the files directory plus "/abtest_" plus the
                // process name, so processes of one app do not overwrite each other. save() builds
                // the same path.
                if (TextUtils.isEmpty(state.filePath)) {
                    state.filePath = context.getFilesDir().getPath() + File.separator + "abtest_" +
                            AbTestUtils.getProcessName(context);
                }

                // readFile returns "" for a missing or unreadable file, so a first run skips
                // straight to queuing CHECK_EMPTY.
                String content = AbTestUtils.readFile(new File(state.filePath));
                if (!TextUtils.isEmpty(content)) {
                    try {
                        // getString and getLong throw on a missing key; the catch below then
                        // leaves fields set before that key as they are and the rest at their
                        // defaults.
                        JSONObject json = new JSONObject(content);
                        state.token = json.getString("token");
                        String cache_gaid = json.getString("gaid");
                        // A freshly obtained id wins; the cached one is used only when the
                        // provider gave none.
                        if (TextUtils.isEmpty(gaid)) {
                            gaid = cache_gaid;
                        }
                        JSONArray targetVars = json.optJSONArray("target_vars");
                        // An absent or empty array leaves state.variants as it is, which at this
                        // point is the empty starting list.
                        if (null != targetVars && targetVars.length() > 0) {
                            List<TargetVariant> temp = new ArrayList<>();
                            for (int i = 0; i < targetVars.length(); i++) {
                                JSONObject object = targetVars.getJSONObject(i);
                                temp.add(new TargetVariant(
                                        object.getLong("exp_id"),
                                        object.getLong("layer_id"),
                                        object.getLong("id"),
                                        object.getJSONObject("info")
                                ));
                            }
                            state.variants.clear();
                            state.variants.addAll(temp);
                        }
                        state.revision = json.getLong("version");
                        state.intervalMillis = json.getLong("interval");
                        state.lastUpdateTime = json.getLong("lastUpdateTime");

                        // Fourteen days is 1,209,600,000 ms. Because of Math.abs, a timestamp that
                        // far in the future also counts as stale. Clearing the token and zeroing
                        // lastUpdateTime makes needsUpdate true and makes the first fetch return
                        // 1, which forces a token refresh. Revision and interval are kept.
                        long daysMillis = 14 * 24 * 60 * 60 * 1000L;
                        if (Math.abs(state.lastUpdateTime - System.currentTimeMillis()) >= daysMillis) {
                            state.token = null;
                            state.lastUpdateTime = 0;
                            state.variants.clear();
                        } else if (null != listener && !state.needsUpdate()) {
                            listener.onGetTargetVars(state.serializeVariants(state.variants));
                        }
                    } catch (Exception e) {
                        log.e(Log.getStackTraceString(e));
                    }
                }
                // Queued on every path, including no file and a parse failure, so a fetch is
                // always considered after INIT.
                handler.sendEmptyMessage(EVENT_WHAT_CHECK_EMPTY);
                log.i("ABTest SDK version is 2.0.0.1");
                // With false the Handler's own handleMessage also runs, which for a plain Handler
                // does nothing.
                return false;

            case EVENT_WHAT_CHECK_EMPTY:
                log.i("-->WHAT_CHECK_EMPTY");
                // Quitting the looper ends the worker for good, so later CHECK_EMPTY messages from
                // the receiver are dropped.
                if (TextUtils.isEmpty(gaid)) {
                    log.d("Device gaid is empty, so exit");
                    try {
                        handler.getLooper().quit();
                        if (null != listener) {
                            listener.onError("Failed to obtain device gaid");
                        }
                    } catch (Exception e) {
                        log.e(Log.getStackTraceString(e));
                    }
                    return false;
                }
                // No reschedule here; NetworkChangeReceiver queues the next check when
                // connectivity comes back.
                if (!AbTestUtils.isNetworkAvailable(context)) {
                    return false;
                }
                if (!state.needsUpdate()) {
                    log.d("ABTest data is not expired");
                    return false;
                }
                //拉取实验变量
                int message_status = state.fetchVariants();
                if (message_status != 1) {
                    return false;
                }

                //状态为1表示token为空、过期或无效，需要先更新token再重新拉取
                final int max_times = 2; //最多尝试两次
                boolean done = false;
                // Trace: in pass one a token is requested, and if that succeeds and the fetch
                // returns 0, the method returns. Otherwise the worker sleeps 3 s and tries pass
                // two, which skips the token request if pass one already got a token. That is at
                // most two token requests and two fetches. The sleep also runs after a failed
                // second pass, so the worker can be held for about 6 s.
                for (int i = 0; i < max_times; i++) {
                    if (!done) {
                        done = state.refreshToken() == 0;
                    }
                    if (done && state.fetchVariants() == 0) {
                        return false;
                    }
                    try {
                        //延迟3秒
                        Thread.sleep(3000);
                    } catch (Exception e) {
                        log.e(Log.getStackTraceString(e));
                    }
                }
                return false;

            default:
                return false;
        }
    }

    /**
     * Returns the first variant whose layer matches, or null for a negative id, no match, or an
     * error while iterating.
     */
    public TargetVariant findVariant(long layerId) {
        if (layerId < 0) {
            return null;
        }
        try {
            for (TargetVariant variant : state.variants) {
                if (layerId == variant.layerId) {
                    return variant;
                }
            }
        } catch (Exception e) {
            log.e(Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * Inner class, so each state belongs to one manager; manager is that enclosing instance, used
     * for gaid, setting and listener.
     */
    public class ABTestState {

        public String filePath;
        public String token;
        public final ABTestManager manager;
        public long revision;
        /**
         * Zero means never fetched, or dropped as stale; needsUpdate treats it as due.
         */
        public long lastUpdateTime = 0;
        /**
         * Set by fetchVariants to at least 900,000 ms; read from the cache in INIT.
         */
        public long intervalMillis;
        /**
         * Copy-on-write, so findVariant can iterate while the worker replaces the contents without
         * a ConcurrentModificationException.
         */
        public List<TargetVariant> variants = new CopyOnWriteArrayList<>();

        public ABTestState() {
            this.manager = ABTestManager.this;
        }

        /**
         * A null list gives null. Otherwise it returns a JSON array string using the same keys as
         * the server and the cache file. If a put throws partway, the string holds only the items
         * before it.
         */
        public final String serializeVariants(List<TargetVariant> variants) {
            String result = null;
            if (null != variants) {
                JSONArray jsonArray = new JSONArray();
                try {
                    for (TargetVariant variant : variants) {
                        JSONObject item = new JSONObject()
                                .put("exp_id", variant.expId)
                                .put("layer_id", variant.layerId)
                                .put("id", variant.targetId)
                                .put("info", variant.info);
                        jsonArray.put(item);
                    }
                } catch (Exception e) {
                    log.e(Log.getStackTraceString(e));
                }
                result = jsonArray.toString();
            }
            return result;
        }

        /**
         * Writes the whole state as one JSON object whose keys must match those INIT reads back.
         * Failures are only logged, so the in-memory state stays ahead of the file.
         */
        public void save() {
            if (TextUtils.isEmpty(state.filePath)) {
                state.filePath = context.getFilesDir().getPath() + File.separator + "abtest_" +
                        AbTestUtils.getProcessName(context);
            }
            JSONArray jsonArray = new JSONArray();
            try {
                for (TargetVariant variant : variants) {
                    JSONObject item = new JSONObject()
                            .put("exp_id", variant.expId)
                            .put("layer_id", variant.layerId)
                            .put("id", variant.targetId)
                            .put("info", variant.info);
                    jsonArray.put(item);
                }
            } catch (Exception e) {
                log.e(Log.getStackTraceString(e));
            }
            try {
                JSONObject json = new JSONObject()
                        .put("token", token)
                        .put("gaid", manager.gaid)
                        .put("target_vars", jsonArray)
                        .put("version", revision)
                        .put("interval", intervalMillis)
                        .put("lastUpdateTime", lastUpdateTime);
                AbTestUtils.writeFile(state.filePath, json.toString());
            } catch (Exception e) {
                log.e(Log.getStackTraceString(e));
            }
        }

        /**
         * Example: with an interval of 900,000 ms, a last update at 10:00 makes a fetch due from
         * 10:15 on. Math.abs makes a clock set back by that much also count as due.
         */
        public boolean needsUpdate() {
            return (lastUpdateTime == 0) || (Math.abs(System.currentTimeMillis() - lastUpdateTime) >= intervalMillis);
        }

        /**
         * Returns 0 once a new token is stored and 2 for any other outcome: a network failure, a
         * non-200 status, or a bad body. The request carries no bearer token.
         */
        public int refreshToken() {
            int status = 2;
            String json = "";
            try {
                json = new JSONObject()
                        .put("username", manager.setting.getUserName())
                        .put("password", manager.setting.getPassword()).toString();
            } catch (Exception e) {
                log.e(Log.getStackTraceString(e));
            }
            // Code 0 means some body was read, from a 200 or an error response, so the JSON
            // "status" field decides success.
            ApiResponse<String> apiResponse = AbTestUtils.postJson(manager.setting.getTokenUrl(), json, null);
            log.d("updateToken response code = " + apiResponse.code);
            if (apiResponse.code == 0) {
                try {
                    JSONObject responseJson = new JSONObject(apiResponse.body);
                    if (responseJson.optInt("status") == 200) {
                        JSONObject data = responseJson.getJSONObject("data");
                        token = data.getString("token");
                        status = 0;
                    } else {
                        String msg = responseJson.optString("message", "");
                        // Only a non-empty server message is passed on; a bare failure reaches the
                        // listener through no call here.
                        if (null != manager.listener && !TextUtils.isEmpty(msg)) {
                            manager.listener.onError(msg);
                        }
                    }
                } catch (Exception e) {
                    log.e(Log.getStackTraceString(e));
                }
            }
            return status;
        }

        /**
         * With no token it returns 1 without any request, which sends CHECK_EMPTY into the token
         * refresh. The request carries the app id, gaid and current revision, and the token as
         * bearer.
         */
        public int fetchVariants() {
            if (TextUtils.isEmpty(token)) {
                return 1;
            }

            // Stays 2 unless the fetch succeeds or the server reports a token problem.
            int message_status = 2;
            String json = "";
            try {
                json = new JSONObject()
                        .put("project_id", manager.setting.getAppid())
                        .put("gaid", manager.gaid)
                        .put("revision", revision).toString();
            } catch (Exception e) {
                log.e(Log.getStackTraceString(e));
            }
            ApiResponse<String> apiResponse = AbTestUtils.postJson(manager.setting.getVariantUrl(), json, token);
            log.d("updateVariants response = " + apiResponse.body);
            if (apiResponse.code == 0) {
                try {
                    JSONObject responseJson = new JSONObject(apiResponse.body);
                    if (responseJson.optInt("status") == 200) {
                        JSONObject data = responseJson.optJSONObject("data");
                        // The list is replaced only after the whole response has parsed. A bad
                        // item or a missing project_info gives status 2 and keeps the current
                        // list, revision and interval, and nothing is saved. Readers can still see
                        // an empty list between clear and addAll.
                        if (null != data) {
                            //更新数据
                            List<TargetVariant> temp = new ArrayList<>();
                            JSONArray targetVars = data.optJSONArray("target_vars");
                            if (null != targetVars) {
                                for (int i = 0; i < targetVars.length(); i++) {
                                    JSONObject object = targetVars.getJSONObject(i);
                                    temp.add(new TargetVariant(
                                            object.getLong("exp_id"),
                                            object.getLong("layer_id"),
                                            object.getLong("id"),
                                            object.getJSONObject("info")
                                    ));
                                }
                            }
                            JSONObject project_info = data.getJSONObject("project_info");
                            revision = project_info.optLong("revision");
                            long interval_seconds = project_info.optLong("interval_seconds");
                            // Server seconds with a floor of 900. For example, 300 s or a missing
                            // value gives 900,000 ms, and 3600 s gives 3,600,000 ms.
                            intervalMillis = Math.max(interval_seconds, 900) * 1000L;
                            variants.clear();
                            variants.addAll(temp);

                            if (null != manager.listener) {
                                manager.listener.onGetTargetVars(serializeVariants(variants));
                            }
                        } else {
                            // No data block: only a message containing "no new content" hands the
                            // current list to the listener again. Either way the fetch counts as a
                            // success below.
                            String msg = responseJson.optString("message", "");
                            if (msg.contains("no new content")) {
                                if (null != manager.listener) {
                                    manager.listener.onGetTargetVars(serializeVariants(variants));
                                }
                            }
                        }
                        //即使没有新版本，也会更新updateTime
                        lastUpdateTime = System.currentTimeMillis();
                        // Success also rewrites the cache file, so a later INIT restores this
                        // revision and interval.
                        message_status = 0;
                        //状态正常，则保存文件
                        save();
                    } else {
                        String msg = responseJson.optString("message", "");
                        // Only these two messages map to 1 and trigger a token refresh; any other
                        // server error stays 2.
                        if (msg.contains("Token is expired")) {
                            message_status = 1;
                        } else if (msg.contains("signature is invalid")) {
                            message_status = 1;
                        }
                    }
                } catch (Exception e) {
                    log.e(Log.getStackTraceString(e));
                }
            }
            return message_status;
        }
    }
}
