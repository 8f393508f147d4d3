/*
 * Runs under Robolectric and checks that an ACRA report made in the test process reaches the test
 * server, read back through Harness.state(). The shadow swaps the Apache client's route planner so
 * that its requests follow the JVM proxy to that server. Harness.reset runs before and after the
 * test so the server and the app's statics start from the seed.
 */
package com.dalrovan;

import static org.junit.Assert.assertTrue;

import org.acra.ACRA;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.net.ProxySelector;

/**
 * instrumentedPackages lets Robolectric apply the shadow to the Apache client classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CrashReportTest.ShadowAbstractHttpClient.class, instrumentedPackages = "org.apache.http.impl.client")
public class CrashReportTest {

    /** The platform's Apache HTTP client takes the JVM's proxy (http.proxyHost); Apache's own connects directly. */
    @Implements(AbstractHttpClient.class)
    public static class ShadowAbstractHttpClient {
        @RealObject
        AbstractHttpClient client;

        @Implementation
        protected HttpRoutePlanner createHttpRoutePlanner() {
            // ProxySelector.getDefault() follows the http.proxyHost and http.proxyPort system
            // properties.
            return new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault());
        }
    }

    @Before
    public void setUp() throws Exception {
        Harness.reset();
    }

    @After
    public void tearDown() throws Exception {
        Harness.reset();
    }

    /** A report made by the ACRA that defaultApplication sets up reaches the crash-report address. */
    @Test
    public void crashReportReachesServer() throws Exception {
        ACRA.getErrorReporter().handleSilentException(new RuntimeException("crash-report-test"));

        // The report arrives asynchronously, so the looper is driven until exactly one report is
        // stored.
        Harness.waitFor("crash report", () -> Harness.state().getJSONArray("crash_reports").length() == 1);
        JSONObject report = Harness.state().getJSONArray("crash_reports").getJSONObject(0);
        // The exception's message inside STACK_TRACE ties the stored report to this test.
        assertTrue(report.getString("STACK_TRACE").contains("crash-report-test"));
    }
}
