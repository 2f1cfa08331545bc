/*
 * Tests ABTestSetting: which missing or out-of-range values verifyIllegal flags, how the abServer
 * number picks the base URL that the token and variant URLs are built on, and that building a
 * setting switches the shared library log on or off by its debug flag.
 */
package app.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.transsion.abtest.ABTestSetting;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Settings. */
public class ABTestSettingTest extends AbTestCase {

    /**
     * A setting that passes verifyIllegal; each check changes one field of it, so only that field
     * can cause the failure.
     */
    private static ABTestSetting.Builder valid() {
        return new ABTestSetting.Builder().setAppid(7).setAbServer(3).setUsername("u").setPassword("p");
    }

    @Test
    public void verifyIllegalRejectsMissingIdsAndCredentials() {
        assertFalse(valid().build().verifyIllegal());
        assertTrue(valid().setAppid(0).build().verifyIllegal());
        assertTrue(valid().setAbServer(-1).build().verifyIllegal());
        assertTrue(valid().setUsername("").build().verifyIllegal());
        assertTrue(valid().setPassword(null).build().verifyIllegal());
        // A setting made from a null builder is reported illegal rather than throwing.
        assertTrue(new ABTestSetting(null).verifyIllegal());
    }

    @Test
    public void abServerPicksTheBaseUrlAndUnknownMeansTest() {
        assertEquals(ABTestSetting.URL_TEST, valid().setAbServer(1).build().getBaseUrl());
        assertEquals(ABTestSetting.URL_PRE, valid().setAbServer(2).build().getBaseUrl());
        ABTestSetting online = valid().setAbServer(3).build();
        assertEquals(ABTestSetting.URL_ONLINE + "/token", online.getTokenUrl());
        assertEquals(ABTestSetting.URL_ONLINE + "/api/abtest", online.getVariantUrl());
        // The value 5 is none of the three known servers and falls back to the test URL.
        assertEquals(ABTestSetting.URL_TEST, valid().setAbServer(5).build().getBaseUrl());
    }

    @Test
    public void setDebugTurnsTheLibraryLogOnAndOff() {
        // build applies the debug flag to the static AbTestUtils.log, so the last setting built
        // decides whether later messages are written.
        valid().setDebug(false).build();
        AbTestUtils.log.i("hidden");
        valid().setDebug(true).build();
        AbTestUtils.log.i("shown");
        String logged = ShadowLog.getLogsForTag("ABTest").toString();
        assertFalse(logged.contains("hidden"));
        assertTrue(logged.contains("shown"));
    }
}
