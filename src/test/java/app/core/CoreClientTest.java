/*
 * Drives CoreClient end to end against the test backend: connecting with an explicit or default
 * base, failure codes reaching the listener, offline use, removal and reset, and the config sync
 * job. Each test starts from startServer and newProcess, so SDK singletons are fresh while stored
 * data and the shared server data copy persist; tests that edit a deployment file restore it in
 * finally, since later tests read the same copy. Where a test calls newProcess again, it checks
 * what survives in storage.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.app.job.JobService;

import com.ralvevan.coresdk.configuration.ConfigurationManager;
import com.ralvevan.coresdk.configuration.DeploymentConfiguration;
import com.ralvevan.coresdk.utils.Preferences;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdk.bootstrap.ErrorCodeException;
import sdk.bootstrap.ResultListener;
import sdk.bootstrap.ServerMode;

@RunWith(RobolectricTestRunner.class)
public class CoreClientTest {
    private Path data;
    private Application app;

    /**
     * Fields are volatile because the SDK calls back on its own threads while await polls them
     * from the test thread.
     */
    static class Result implements ResultListener {
        volatile boolean ready;
        volatile SdkException error;

        @Override
        public void onReady() {
            ready = true;
        }

        @Override
        public void onFailure(SdkException e) {
            error = e;
        }
    }

    @Before
    public void setUp() throws Exception {
        data = TestHost.startServer();
        app = TestHost.newProcess();
    }

    /**
     * Returns once either callback has fired; idleUntil fails with an AssertionError after 20
     * seconds.
     */
    static Result await(Result result) throws InterruptedException {
        TestHost.idleUntil(() -> result.ready || result.error != null);
        return result;
    }

    /**
     * Always connects in server mode with the reference ref-1; ids are the deployments to fetch.
     */
    static Result connect(Application app, String baseUrl, String key, String secret, String devicesJson, long... ids) throws InterruptedException {
        Result result = new Result();
        CoreClient.getInstance(app).connect(ServerMode.WITH_SERVER, baseUrl, key, secret, "ref-1", ids, devicesJson, result);
        return await(result);
    }

    /**
     * getDevices throws ErrorCodeException when called on a client instance from before
     * newProcess.
     */
    private Set<Long> heldIds() throws ErrorCodeException {
        Set<Long> ids = new HashSet<>();
        for (DeploymentConfiguration deployment : CoreClient.getInstance(app).getDevices()) {
            ids.add(deployment.getDeploymentId());
        }
        return ids;
    }

    private int codeOf(Result result) {
        assertNotNull("expected a failure", result.error);
        return result.error.getCode();
    }

    @Test
    public void connectsWithTheGivenBaseFetchesStoresAndSchedulesAndUserDevicesWin() throws Exception {
        // The default base points at a closed port, so success shows the explicit base argument
        // was used.
        System.setProperty("coresdk.api.base", "http://127.0.0.1:1/");
        String devices = "[{\"deviceId\": \"11111111-2222-3333-4444-555555555555-7-9\", \"spotId\": \"U1\", \"spotName\": \"Mine\", \"type\": 1002}]";
        assertTrue(connect(app, TestHost.base, "demo-service-key", "demo-app-secret", devices, 101, 102).ready);
        assertEquals(Set.of(101L, 102L), heldIds());
        assertTrue(ConfigurationManager.getInstance().getConfiguration(101).getLogServerURL().startsWith(TestHost.base));
        // Exactly the one device from devicesJson, where loading deployment 101 alone gives two
        // (see the offline test).
        assertEquals(1, ConfigurationManager.getInstance().getConfiguration(101).getDevices().size());
        assertEquals("11111111-2222-3333-4444-555555555555-7-9", ConfigurationManager.getInstance().getConfiguration(101).getDevices().get(0).getIdString());
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Jobs are found by the hashCode of their tag, one tag per job kind and deployment.
        assertNotNull(scheduler.getPendingJob("config-sync-scheduler-job-101".hashCode()));
        assertNotNull(scheduler.getPendingJob("log-upload-scheduler-job-102".hashCode()));

        // A new process reads the held deployments back from storage.
        TestHost.newProcess();
        assertEquals(Set.of(101L, 102L), heldIds());
    }

    @Test
    public void failuresReachTheListenerAsCodes() throws Exception {
        System.setProperty("coresdk.api.base", "http://127.0.0.1:1/");
        // With an empty base the default, still the closed port, is used and the call fails with
        // 2201.
        assertEquals(2201, codeOf(connect(app, "", "demo-service-key", "demo-app-secret", "", 101)));
        // startServer points the default base at the running test backend again, so the same
        // empty-base call now gets 2500.
        TestHost.startServer();
        assertEquals(2500, codeOf(connect(app, "", "demo-service-key", "demo-app-secret", "", 101)));
        // A missing service key and a wrong secret both give 2102.
        assertEquals(2102, codeOf(connect(app, "", "", "demo-app-secret", "", 101)));
        assertEquals(2102, codeOf(connect(app, "", "demo-service-key", "wrong", "", 101)));
        assertEquals(2402, codeOf(connect(app, TestHost.base, "demo-service-key", "demo-app-secret", "", 999)));

        Path deployment = data.resolve("deployments/101.json");
        String original = Files.readString(deployment);
        // A threshold of 10 instead of -100 is refused with the same 2402 as an unknown id.
        Files.writeString(deployment, original.replace("\"thresholdSignal\": -100,", "\"thresholdSignal\": 10,"));
        try {
            assertEquals(2402, codeOf(connect(app, TestHost.base, "demo-service-key", "demo-app-secret", "", 101)));
        } finally {
            // Restored because startServer copies the data only once per JVM and later tests read
            // this file.
            Files.writeString(deployment, original);
        }
    }

    @Test
    public void worksOfflineAndRestoresAtTheNextStart() throws Exception {
        Result result = new Result();
        // Offline mode needs no base, credentials, devices or ids.
        CoreClient.getInstance(app).connect(ServerMode.WITHOUT_SERVER, "", "", "", null, result);
        assertTrue(await(result).ready);
        TestHost.loadDeployment(app, 101, new JSONObject());
        assertEquals(2, ConfigurationManager.getInstance().getConfiguration(101).getDevices().size());

        TestHost.newProcess();
        assertEquals(Set.of(101L), heldIds());
    }

    @Test
    public void listRemoveAndReset() throws Exception {
        // Kept across newProcess to show that a stale client refuses with 2401.
        CoreClient before = CoreClient.getInstance(app);
        TestHost.newProcess();
        try {
            before.getDevices();
            fail();
        } catch (ErrorCodeException e) {
            assertEquals(2401, e.getCode());
        }

        assertTrue(connect(app, TestHost.base, "demo-service-key", "demo-app-secret", "", 101, 102).ready);
        assertTrue(ConfigurationManager.getInstance().removeConfiguration(101));
        assertEquals(Set.of(102L), heldIds());
        // Removing a deployment also cancels its config sync job.
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob("config-sync-scheduler-job-101".hashCode()));

        CoreClient.getInstance(app).reset();
        assertTrue(heldIds().isEmpty());
        assertEquals(0, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        // The expiry preference reads -1 rather than the default 5, so reset writes it instead of
        // deleting it.
        assertEquals(-1L, Preferences.getLongPref("bcnsdk-config-sdk-expires", 5L));
        TestHost.newProcess();
        assertTrue(heldIds().isEmpty());
    }

    @Test
    public void configJobFetchesAgainAndAnExpiredSdkResetsOnFailure() throws Exception {
        assertTrue(connect(app, TestHost.base, "demo-service-key", "demo-app-secret", "", 101).ready);
        Path deployment = data.resolve("deployments/101.json");
        String original = Files.readString(deployment);
        // minIn goes from 1 to 4 in the data; after the job runs, getMinIn reports 4000, the
        // stored value times 1000.
        Files.writeString(deployment, original.replace("\"minIn\": 1,", "\"minIn\": 4,"));
        try {
            JobService job = TestHost.runJob("config-sync-scheduler-job-101");
            TestHost.idleUntil(() -> shadowOf(job).getIsJobFinished());
            assertEquals(4000, ConfigurationManager.getInstance().getConfiguration(101).getMinIn());

            // A lapsed lease: a past expiry and no skip URL; the config fetch then fails.
            Files.delete(deployment);
            Preferences.setLongPref("bcnsdk-config-sdk-expires", 1000L);
            Preferences.setStringPref("bcnsdk-base-url-to-skip-forwarding", "");
            JobService expired = TestHost.runJob("config-sync-scheduler-job-101");
            TestHost.idleUntil(() -> shadowOf(expired).getIsJobFinished());
            // A failed fetch with a lapsed expiry drops every held configuration, and the job does
            // not ask to be rescheduled.
            TestHost.idleUntil(() -> ConfigurationManager.getInstance().getConfigurations().isEmpty());
            assertFalse(shadowOf(expired).getIsRescheduleNeeded());
        } finally {
            Files.writeString(deployment, original);
        }
    }
}
