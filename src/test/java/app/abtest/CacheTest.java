/*
 * Tests the cache read at init. A cache written a minute ago reaches the listener as it is and
 * answers getVariant with no server request. One fourteen days old is discarded along with its
 * token, so a new token and a new variant list are fetched. The cached list holds two experiments
 * in layer 1, to show which one getVariant returns.
 */
package app.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.transsion.abtest.ABTest;

import org.json.JSONArray;
import org.junit.Test;

import java.util.List;

import stubs.StandIns;

/** Cache restore at init, and the first variant of a layer wins. */
public class CacheTest extends AbTestCase {

    /**
     * Both items share layer_id 1; id 51 belongs to the first, so getting 51 for layer 1 shows the
     * first item wins.
     */
    private static final String CACHED = "[{\"exp_id\":5,\"layer_id\":1,\"id\":51,\"info\":{\"v\":\"a\"}},"
            + "{\"exp_id\":6,\"layer_id\":1,\"id\":61,\"info\":{\"v\":\"b\"}}]";

    @Test
    public void aCacheThatIsNotDueGivesItsVariantsWithoutARequest() throws Exception {
        startServer("device-1");
        writeCache("cached-token", System.currentTimeMillis() - 60_000, CACHED);
        ABTest.init(app, sampleSetting("demo-secret"), listener);
        assertTrue(StandIns.idleUntil(() -> !listener.targetVars.isEmpty(), 20000));
        // Also waits for the check that INIT queues, so any request it made would already be
        // recorded.
        awaitWorker();
        assertEquals(List.of(new JSONArray(CACHED).toString()), listener.targetVars);
        assertTrue(server.requests.isEmpty());
        assertEquals(51, ABTest.instance(app).getVariant(1).targetId);
    }

    @Test
    public void aCacheFourteenDaysOldIsDroppedAndFetchedAnew() throws Exception {
        startServer("device-1");
        writeCache("cached-token", System.currentTimeMillis() - 14 * 24 * 3_600_000L, CACHED);
        ABTest.init(app, sampleSetting("demo-secret"), listener);
        assertTrue(StandIns.idleUntil(() -> !listener.targetVars.isEmpty(), 20000));
        // The cached token was dropped too, so a new one is fetched first.
        assertEquals(List.of("/token", "/api/abtest"), server.requests);
        // The server picks the variant from its own data, so only a value other than the cached 51
        // is asserted.
        assertNotEquals(51, ABTest.instance(app).getVariant(1).targetId);
    }
}
