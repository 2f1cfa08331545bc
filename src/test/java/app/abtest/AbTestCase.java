package app.abtest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.transsion.abtest.ABTest;
import com.transsion.abtest.ABTestListener;
import com.transsion.abtest.ABTestSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs each test on a new application, with the library's static state cleared. */
@RunWith(RobolectricTestRunner.class)
public abstract class AbTestCase {

    protected Application app;
    protected final Listener listener = new Listener();

    /** Records what the library tells the app. */
    protected static class Listener implements ABTestListener {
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

    @After
    public void stopWorker() {
        if (null != ABTestManager.instance) {
            ABTestManager.instance.handler.getLooper().quit();
        }
    }

    protected void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    protected static ABTestSetting setting(int appid, String username, String password) {
        return new ABTestSetting.Builder().setAppid(appid).setAbServer(ABTest.SERVER_TEST)
                .setUsername(username).setPassword(password).setDebug(true).build();
    }
}
