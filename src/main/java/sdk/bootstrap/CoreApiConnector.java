/*
 * Drives startup. start obtains a base URL, either from the skip-forwarding preference or through
 * ApiBaseResolver, and setBaseUrl then registers with ConfigurationManager and fetches
 * configuration. Success marks the SDK as initialized and calls the attached ResultListener's
 * onReady, while errors from either stage go to its onFailure.
 */
package sdk.bootstrap;

import android.text.TextUtils;

import app.core.SdkException;
import app.net.HttpManager;

import com.ralvevan.coresdk.configuration.ConfigurationListener;
import com.ralvevan.coresdk.configuration.ConfigurationManager;
import com.ralvevan.coresdk.utils.Preferences;
import com.ralvevan.coresdk.utils.SdkLogger;

public class CoreApiConnector implements BaseUrlCallback, ConfigurationListener{
    private static volatile CoreApiConnector instance;
    /**
     * Set by attach. While it is null, results are dropped.
     */
    private ResultListener listener;

    private CoreApiConnector() {
    }

    /**
     * Shares one connector, and each call replaces the listener, so only the latest caller gets
     * results.
     */
    public static CoreApiConnector attach(final ResultListener listener) {
        ensureInstance();
        instance.setListener(listener);
        return instance;
    }

    private void setListener(ResultListener listener) {
        this.listener = listener;
    }

    private static void ensureInstance() {
        if (instance == null) {
            synchronized (CoreApiConnector.class) {
                if (instance == null)
                    instance = new CoreApiConnector();
            }
        }
    }

    @Override
    public void onSuccess() {
        // The flag is written before onReady, so it is already set when the listener runs.
        Preferences.setBooleanPref("bcnsdk-flag-initialized", true);
        notifyReady();
    }

    @Override
    public void onFailure(SdkException error) {
        if (null != listener)
            listener.onFailure(error);
    }

    @Override
    public void setBaseUrl(String baseUrl) {
        // Without an HttpManager the fetch is still requested, with an empty id.
        String deploymentIds = "";
        try {
            deploymentIds = HttpManager.getInstance().deploymentId;
        } catch (ErrorCodeException e) {
            SdkLogger.logException(e);
        }
        ConfigurationManager.register(this).fetchConfiguration(deploymentIds);
    }

    public void start()
    {
        // A non-empty value bypasses the forwarding request. It is stored as the base URL with
        // expiry 0 before configuration is fetched.
        final String skipUrl = Preferences.getStringPref("bcnsdk-base-url-to-skip-forwarding", "");
        if (TextUtils.isEmpty(skipUrl)) {
            ApiBaseResolver.getInstance().resolveBaseUrl(this);
        } else {
            Preferences.setStringPref("bcnsdk-core-api-base", skipUrl);
            Preferences.setLongPref("bcnsdk-config-sdk-expires", 0L);
            setBaseUrl(skipUrl);
        }
    }

    @Override
    public void onError(SdkException error) {
        if (null != listener)
            listener.onFailure(error);
    }

    public void notifyReady() {
        if (null != listener)
            listener.onReady();
    }
}
