/*
 * The example: an app's use of the library, run in Robolectric (the Android host) against the
 * stand-ins in stubs/. It starts the A/B server with a data file, registers Play services'
 * advertising-id service for a device, calls ABTest.init with a listener that prints what it
 * gets, then prints the device's variant for each layer. Run it with the README's command.
 */

import android.app.Application;

import app.abtest.TargetVariant;

import com.transsion.abtest.ABTest;
import com.transsion.abtest.ABTestListener;
import com.transsion.abtest.ABTestSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.AbServer;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, the library's log included when example.debug is true, to
        // standard output beside the printed results.
        ShadowLog.stream = System.out;
        String dataPath = System.getProperty("example.data");
        // Without the example.data property the server gets the built-in sample data; otherwise
        // the named file is read as UTF-8 and passed on unchanged.
        String data = null == dataPath ? StandIns.sampleData()
                : new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8);
        Application app = RuntimeEnvironment.getApplication();
        // try-with-resources closes the server's listening socket when the run ends, even if a
        // step throws.
        try (AbServer server = StandIns.abServer(data)) {
            // Registered before init, since the library reads the gaid from this service on its
            // worker thread.
            StandIns.playServices(app, System.getProperty("example.gaid", "example-device"));

            // Each value can be overridden with a system property; the defaults, appid 1001 and
            // user demo, are the sample data's project and user, as in AbTestCase.sampleSetting.
            ABTestSetting setting = new ABTestSetting.Builder()
                    .setAppid(Integer.getInteger("example.appid", 1001))
                    .setAbServer(Integer.getInteger("example.server", ABTest.SERVER_TEST))
                    .setUsername(System.getProperty("example.user", "demo"))
                    .setPassword(System.getProperty("example.password", "demo-secret"))
                    .setDebug(Boolean.parseBoolean(System.getProperty("example.debug", "false")))
                    .build();
            // The callback writes this flag and the wait below reads it, possibly on different
            // threads, so an AtomicBoolean keeps the write visible.
            AtomicBoolean answered = new AtomicBoolean();
            ABTest.init(app, setting, new ABTestListener() {
                @Override
                public void onGetTargetVars(String targetVars) {
                    System.out.println("onGetTargetVars: " + targetVars);
                    answered.set(true);
                }

                @Override
                public void onError(String errorMessage) {
                    System.out.println("onError: " + errorMessage);
                    answered.set(true);
                }
            });
            // Nothing to wait for when init registered nothing.
            StandIns.idleUntil(() -> answered.get() || null == ABTest.instance(app).client, 30000);

            // Runs after the wait even if it timed out, since idleUntil's result is not checked.
            // Layers are a comma list, 1,2 by default; each entry is trimmed, and one that is not
            // a number makes Long.parseLong throw and ends the run.
            for (String layer : System.getProperty("example.layers", "1,2").split(",")) {
                TargetVariant variant = ABTest.instance(app).getVariant(Long.parseLong(layer.trim()));
                // null prints as none; after a failed init the placeholder instance gives an
                // all-zero variant instead, as ABTestInitTest shows.
                System.out.println("layer " + layer.trim() + ": " + (null == variant ? "none"
                        : "exp " + variant.expId + ", layer " + variant.layerId + ", variant "
                        + variant.targetId + ", info " + variant.info));
            }
        }
    }
}
