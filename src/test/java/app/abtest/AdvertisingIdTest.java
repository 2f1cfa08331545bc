/*
 * Tests that init reports the gaid error through onError, and that the worker thread then ends,
 * when Play services gives no advertising id: either the service cannot be bound, or it binds
 * without a binder.
 */
package app.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.transsion.abtest.ABTest;

import org.junit.Test;

import java.util.List;

import stubs.StandIns;

/** No advertising id from Play services and none cached. */
public class AdvertisingIdTest extends AbTestCase {

    private void assertInitFailsForTheGaidAndStopsTheWorker() throws Exception {
        ABTest.init(app, setting(1, "u", "p"), listener);
        assertTrue(StandIns.idleUntil(() -> !listener.errors.isEmpty(), 5000));
        assertEquals(List.of("Failed to obtain device gaid"), listener.errors);
        // The worker is the looper's thread; it must stop on its own within 5 s of the error.
        Thread worker = ABTestManager.instance.handler.getLooper().getThread();
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void unbindablePlayServicesGivesTheGaidError() throws Exception {
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        assertInitFailsForTheGaidAndStopsTheWorker();
    }

    @Test
    public void playServicesWithoutABinderGivesTheGaidError() throws Exception {
        // No service is registered for Play services here, so binding succeeds but connects with
        // no binder.
        assertInitFailsForTheGaidAndStopsTheWorker();
    }
}
