/*
 * Tests the connectivity receiver. After an offline init that makes no request, each
 * CONNECTIVITY_ACTION broadcast may queue a check on the worker, and the test records which ones
 * did. The first broadcast queues nothing. The next three do, the first of them fetching a token
 * and the variants, and a fifth is refused.
 */
package app.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.transsion.abtest.ABTest;

import org.junit.Test;

import java.util.List;

import stubs.StandIns;

/** Connectivity. */
public class ConnectivityTest extends AbTestCase {

    /** Sends a connectivity broadcast; tells whether it queued a check, then lets that run. */
    private boolean broadcastQueuesACheck() throws Exception {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Robolectric delivers the broadcast when the main looper runs, so idling it lets the
        // receiver act before hasMessages is read.
        shadowOf(Looper.getMainLooper()).idle();
        Handler worker = ABTest.instance(app).client.handler;
        boolean queued = worker.hasMessages(ABTestManager.EVENT_WHAT_CHECK_EMPTY);
        // Waits up to 5 s for the queued check to be taken, then for what it queued, so the next
        // broadcast starts from an idle worker.
        assertTrue(StandIns.idleUntil(() -> !worker.hasMessages(ABTestManager.EVENT_WHAT_CHECK_EMPTY), 5000));
        awaitWorker();
        return queued;
    }

    @Test
    public void offlineInitFetchesNothingThenBroadcastsQueueAtMostThreeChecks() throws Exception {
        startServer("device-1");
        setOnline(false);
        ABTest.init(app, sampleSetting("demo-secret"), listener);
        assertTrue(StandIns.idleUntil(() -> null != ABTest.instance(app).client.state.filePath, 5000));
        awaitWorker();
        assertTrue(server.requests.isEmpty());

        setOnline(true);
        assertFalse(broadcastQueuesACheck()); // the first broadcast is skipped
        assertTrue(broadcastQueuesACheck());
        // The first queued check ran online with no cache, so it fetched a token and then the
        // variants.
        assertEquals(List.of("/token", "/api/abtest"), server.requests);
        assertEquals(1, listener.targetVars.size());
        assertTrue(broadcastQueuesACheck());
        assertTrue(broadcastQueuesACheck());
        assertFalse(broadcastQueuesACheck()); // three in this 24-hour window
    }
}
