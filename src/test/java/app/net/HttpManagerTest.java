/*
 * Checks that credentials given to HttpManager.init come back after its singleton is dropped,
 * without the secret stored as plain text.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.ralvevan.coresdk.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.CoreClient;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

    @Test
    public void credentialsSurviveARestartEncrypted() throws Exception {
        CoreClient.getInstance(RuntimeEnvironment.getApplication());
        HttpManager.init("service-key", "app-secret", "");
        // The stored preference must differ from the plain secret.
        assertNotEquals("app-secret", Preferences.getStringPref("SDK_DEED_2", ""));

        // Clearing the singleton makes getInstance rebuild the manager from preferences.
        HttpManager.instance = null;
        HttpManager restored = HttpManager.getInstance();
        assertEquals("service-key", restored.serviceKey);
        assertEquals("app-secret", restored.appSecret);
        assertEquals("", restored.deploymentId);
    }
}
