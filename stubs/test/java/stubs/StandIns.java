/*
 * Wires the stand-ins into a Robolectric run, for the example and the tests: the A/B server,
 * Play services' advertising-id service, and waiting on the main looper, where Robolectric
 * delivers service connections and broadcasts.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

public class StandIns {

    /** The sample data file beside the A/B server. */
    public static String sampleData() throws IOException {
        try (InputStream in = AbServer.class.getResourceAsStream("/abserver.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Starts the A/B server on this machine and points the library's HTTPS at it: the JVM's
     * proxy settings lead to it and its certificate is trusted. The trust store is set before
     * the first TLS use in the JVM, the server's included.
     */
    public static AbServer abServer(String dataJson) throws Exception {
        System.setProperty("javax.net.ssl.trustStore",
                new File(AbServer.class.getResource("/abserver.p12").toURI()).getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(AbServer.KEYSTORE_PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        AbServer server = new AbServer(dataJson);
        System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** Every bind to the advertising-id service connects to a stand-in answering this id. */
    public static void playServices(Application application, String gaid) {
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.google.android.gms",
                        "com.google.android.gms.ads.identifier.service.AdvertisingIdService"),
                new AdvertisingIdService(gaid));
    }

    /**
     * Idles the main looper until done holds or the time is up, letting Robolectric's clock
     * move on with real time so that delayed messages come due; returns done's last answer.
     */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return true;
    }
}
