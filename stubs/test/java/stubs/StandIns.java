/*
 * Wires the stand-ins into a Robolectric run, for the example and the tests: Play services'
 * advertising-id service, and waiting on the main looper, where Robolectric delivers service
 * connections and broadcasts.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.util.function.BooleanSupplier;

public class StandIns {

    /** Every bind to the advertising-id service connects to a stand-in answering this id. */
    public static void playServices(Application application, String gaid) {
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.google.android.gms",
                        "com.google.android.gms.ads.identifier.service.AdvertisingIdService"),
                new AdvertisingIdService(gaid));
    }

    /** Idles the main looper until done holds or the time is up; returns done's last answer. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }
}
