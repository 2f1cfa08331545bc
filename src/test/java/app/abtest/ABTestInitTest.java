/*
 * Tests ABTest.init. Invalid arguments leave no registered instance and no manager, and a look-up
 * then hands out a placeholder that logs and answers an all-zero variant. A valid init repeated
 * for the same application keeps the first setting and listener, and starts a worker that reads
 * the gaid and registers a connectivity receiver.
 */
package app.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.transsion.abtest.ABTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import stubs.StandIns;

/** Init, and a look-up before init. */
public class ABTestInitTest extends AbTestCase {

    @Test
    public void badInitRegistersNothingAndLookUpGivesAnEmptyVariant() {
        // A null context and then an empty username are each rejected before anything is
        // registered.
        ABTest.init(null, setting(1, "u", "p"), listener);
        ABTest.init(app, setting(1, "", "p"), listener);
        assertTrue(ABTest.instances.isEmpty());
        assertNull(ABTestManager.instance);

        ABTest abTest = ABTest.instance(app);
        assertTrue(abTest instanceof UninitializedABTest);
        TargetVariant variant = abTest.getVariant(1);
        assertEquals(0, variant.expId);
        assertEquals(0, variant.layerId);
        assertEquals(0, variant.targetId);
        assertNull(variant.info);
        assertTrue(ShadowLog.getLogsForTag("ABTest").toString().contains("ABTest init method not called"));
    }

    @Test
    public void initStartsTheWorkerOnceAndARepeatKeepsTheFirst() throws Exception {
        StandIns.playServices(app, "device-1");
        // Offline, so the queued check returns without a request.
        setOnline(false);
        ABTest.init(app, setting(1, "u", "p"), listener);
        // A second init for the same application, with another appid and listener, must not
        // replace the first.
        ABTest.init(app, setting(2, "u", "p"), new Listener());

        ABTest abTest = ABTest.instance(app);
        assertSame(listener, abTest.client.listener);
        assertEquals(1, abTest.client.setting.getAppid());
        // Waits up to 5 s for state.filePath, the sign used here that the worker has done its init
        // step, so gaid is set when read.
        assertTrue(StandIns.idleUntil(() -> null != abTest.client.state.filePath, 5000));
        assertEquals("device-1", abTest.client.gaid);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof NetworkChangeReceiver));
    }
}
