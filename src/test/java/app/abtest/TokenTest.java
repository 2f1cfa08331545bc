package app.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.transsion.abtest.ABTest;

import org.junit.Test;

import java.util.List;

import stubs.StandIns;

/** Token refresh. */
public class TokenTest extends AbTestCase {

    @Test
    public void aTokenTheServerCannotVerifyIsReplacedAndTheFetchRepeated() throws Exception {
        startServer("device-1");
        // Due (an hour old), with a token whose signature the server does not accept.
        writeCache("eyJ1c2VyIjoiZGVtbyJ9.Zm9yZ2Vk", System.currentTimeMillis() - 3_600_000, "[]");
        ABTest.init(app, sampleSetting("demo-secret"), listener);
        assertTrue(StandIns.idleUntil(() -> !listener.targetVars.isEmpty(), 20000));
        assertEquals(List.of("/api/abtest", "/token", "/api/abtest"), server.requests);
        // The sample project has two experiments, so the repeated fetch leaves two variants in
        // state.
        assertEquals(2, ABTest.instance(app).client.state.variants.size());
    }

    @Test
    public void aRefusedLoginPassesTheServerMessageToOnError() throws Exception {
        startServer("device-1");
        // The wrong password makes /token answer 401, and that answer's message text reaches
        // onError unchanged.
        ABTest.init(app, sampleSetting("wrong-password"), listener);
        assertTrue(StandIns.idleUntil(() -> !listener.errors.isEmpty(), 20000));
        assertEquals("username or password is incorrect", listener.errors.get(0));
        assertTrue(listener.targetVars.isEmpty());
    }
}
