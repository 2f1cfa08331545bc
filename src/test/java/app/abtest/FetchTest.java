package app.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.transsion.abtest.ABTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import stubs.StandIns;

/** The fetch, and looking up what it fetched. */
public class FetchTest extends AbTestCase {

    @Test
    public void initFetchesCachesAndLooksUpVariantsThenWaitsForTheInterval() throws Exception {
        startServer("device-1");
        ABTest.init(app, sampleSetting("demo-secret"), listener);
        assertTrue(StandIns.idleUntil(() -> !listener.targetVars.isEmpty(), 20000));
        awaitWorker();
        assertEquals(List.of("/token", "/api/abtest"), server.requests);

        // The listener gets the list as a JSON string; its second item is the one for layer 2.
        JSONArray fetched = new JSONArray(listener.targetVars.get(0));
        assertEquals(2, fetched.length());
        ABTest abTest = ABTest.instance(app);
        TargetVariant variant = abTest.getVariant(2);
        assertEquals(21, variant.expId);
        assertEquals(2, variant.layerId);
        assertEquals(fetched.getJSONObject(1).getLong("id"), variant.targetId);
        assertEquals(fetched.getJSONObject(1).getJSONObject("info").toString(), variant.info.toString());
        // Layers with no fetched item, a negative id among them, give null.
        assertNull(abTest.getVariant(3));
        assertNull(abTest.getVariant(-1));

        JSONObject cache = new JSONObject(AbTestUtils.readFile(cacheFile()));
        assertEquals("device-1", cache.getString("gaid"));
        assertEquals(fetched.toString(), cache.getJSONArray("target_vars").toString());
        assertEquals(4, cache.getLong("version"));
        // The sample's 60 s interval is raised to the 900 s floor.
        assertEquals(900_000, cache.getLong("interval"));

        // Not due yet: nothing is fetched.
        abTest.client.handler.sendEmptyMessage(ABTestManager.EVENT_WHAT_CHECK_EMPTY);
        awaitWorker();
        assertEquals(2, server.requests.size());

        // Due again at the same revision: "no new content" hands the current list on.
        abTest.client.state.lastUpdateTime = 0;
        // With lastUpdateTime zeroed the last fetch looks older than any interval, so this check
        // is due; the token is still valid, so only /api/abtest is requested.
        abTest.client.handler.sendEmptyMessage(ABTestManager.EVENT_WHAT_CHECK_EMPTY);
        awaitWorker();
        assertEquals(List.of("/token", "/api/abtest", "/api/abtest"), server.requests);
        assertEquals(List.of(fetched.toString(), fetched.toString()), listener.targetVars);
    }

    @Test
    public void aResponseWithABadItemKeepsTheCurrentVariants() throws Exception {
        JSONObject data = new JSONObject(StandIns.sampleData());
        // Strips info from every variant of the first experiment, so the server's item for layer 1
        // has no info.
        JSONArray layer1 = data.getJSONArray("projects").getJSONObject(0).getJSONArray("experiments")
                .getJSONObject(0).getJSONArray("variants");
        for (int i = 0; i < layer1.length(); i++) {
            layer1.getJSONObject(i).remove("info");
        }
        server = StandIns.abServer(data.toString());
        StandIns.playServices(app, "device-1");
        // An hour-old cache is due at the 900 s interval, so INIT requests at once with this
        // cached token.
        writeCache("cached.token", System.currentTimeMillis() - 3_600_000,
                "[{\"exp_id\":5,\"layer_id\":1,\"id\":51,\"info\":{}}]");
        ABTest.init(app, sampleSetting("demo-secret"), listener);
        awaitWorker();
        assertEquals(List.of("/api/abtest", "/token", "/api/abtest", "/api/abtest"), server.requests);
        assertEquals(51, ABTest.instance(app).getVariant(1).targetId);
    }
}
