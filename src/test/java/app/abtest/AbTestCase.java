package app.abtest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.transsion.abtest.ABTest;
import com.transsion.abtest.ABTestListener;
import com.transsion.abtest.ABTestSetting;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.AbServer;
import stubs.StandIns;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** Runs each test on a new application, with the library's static state cleared. */
@RunWith(RobolectricTestRunner.class)
public abstract class AbTestCase {

    protected Application app;
    /**
     * JUnit makes a new test object for each test method, so each test starts with an empty
     * listener.
     */
    protected final Listener listener = new Listener();
    protected AbServer server;

    /** Records what the library tells the app. */
    protected static class Listener implements ABTestListener {
        /**
         * Copy-on-write lists, because the library may call the listener on another thread than
         * the test thread that reads them.
         */
        public final List<String> targetVars = new CopyOnWriteArrayList<>();
        public final List<String> errors = new CopyOnWriteArrayList<>();

        @Override
        public void onGetTargetVars(String targetVars) {
            this.targetVars.add(targetVars);
        }

        @Override
        public void onError(String errorMessage) {
            errors.add(errorMessage);
        }
    }

    @Before
    public void clearLibraryState() {
        app = RuntimeEnvironment.getApplication();
        ABTest.instances.clear();
        ABTestManager.instance = null;
    }

    /**
     * Lets the worker finish what it is doing, so that none of its requests reaches the next
     * test's server, then stops the server.
     */
    @After
    public void stopWorkerAndServer() throws Exception {
        if (null != ABTestManager.instance) {
            // quitSafely still runs messages that are already due and then stops the looper; join
            // waits up to 15 s for the thread to end.
            ABTestManager.instance.handler.getLooper().quitSafely();
            ABTestManager.instance.handler.getLooper().getThread().join(15000);
        }
        // server stays null in tests that never start it.
        if (null != server) {
            server.close();
        }
    }

    /** Starts the A/B server with its sample data and registers a device with this gaid. */
    protected void startServer(String gaid) throws Exception {
        server = StandIns.abServer(StandIns.sampleData());
        StandIns.playServices(app, gaid);
    }

    /** A setting for the sample data's project and user. */
    protected static ABTestSetting sampleSetting(String password) {
        return setting(1001, "demo", password);
    }

    /**
     * Waits until the worker has handled what is queued now and what that queues in turn, such
     * as the check that INIT queues.
     */
    protected void awaitWorker() throws Exception {
        // Two rounds: the first marker runs after everything queued now, the second after what
        // those messages queued in turn. Each round waits up to 20 s and fails the test if its
        // marker never runs.
        for (int round = 0; round < 2; round++) {
            AtomicBoolean reached = new AtomicBoolean();
            // A Looper runs due messages in the order they were queued, so when this marker runs,
            // every message queued before it without a delay has run.
            ABTestManager.instance.handler.post(() -> reached.set(true));
            assertTrue(StandIns.idleUntil(reached::get, 20000));
        }
    }

    /** The cache file that INIT restores and a fetch writes. */
    protected File cacheFile() {
        // This must be the path the library itself uses, with Robolectric's default package name
        // as the suffix; any other name would leave INIT nothing to restore.
        return new File(app.getFilesDir(), "abtest_org.robolectric.default");
    }

    /** Writes a cache file as the library saves it, for a 900 s interval. */
    protected void writeCache(String token, long lastUpdateTime, String targetVars) throws Exception {
        // The gaid is always device-1, so tests that register that device get a cache the library
        // takes. Both times are in milliseconds: against the 900 000 ms interval, a cache 60 000
        // ms old is not due and one 3 600 000 ms old is.
        AbTestUtils.writeFile(cacheFile().getPath(), new JSONObject().put("token", token)
                .put("gaid", "device-1").put("target_vars", new JSONArray(targetVars))
                .put("version", 3).put("interval", 900_000).put("lastUpdateTime", lastUpdateTime).toString());
    }

    protected void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline; online means a connected Wi-Fi
        // network.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    protected static ABTestSetting setting(int appid, String username, String password) {
        // Every test setting uses the test server and turns debug on, so the library log reaches
        // ShadowLog for the tests that read it.
        return new ABTestSetting.Builder().setAppid(appid).setAbServer(ABTest.SERVER_TEST)
                .setUsername(username).setPassword(password).setDebug(true).build();
    }
}
