/*
 * Holds one process-wide set of service key, app secret and deployment id, and sends Volley
 * requests signed with them. getInstance returns the cached object or rebuilds it from three
 * encrypted preference entries. init replaces the cached object whenever any of the three values
 * differs, and the constructor writes the values back encrypted, calling ConfigurationManager
 * reset when they changed. performHttpGet2 and performLogUpload each cancel any earlier request
 * with the same tag before queueing a new one on the shared RequestQueue, and build their headers
 * through RequestSigner only when Volley asks for them.
 */
package app.net;

import android.content.Context;
import android.text.TextUtils;

import app.core.CoreClient;
import app.core.SdkException;
import sdk.bootstrap.ErrorCodeException;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.ralvevan.coresdk.configuration.ConfigurationManager;
import com.ralvevan.coresdk.utils.CryptoHelper;
import com.ralvevan.coresdk.utils.Preferences;
import com.ralvevan.coresdk.utils.SdkLogger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONObject;

public class HttpManager {

    private static final String TAG = "HttpManager";
    public final String serviceKey;
    public final String appSecret;
    public final String deploymentId;
    /**
     * Cached object; volatile so the double-checked creation in init publishes a fully built
     * instance to other threads.
     */
    static volatile HttpManager instance;

    public static HttpManager getInstance() throws ErrorCodeException {
        // Rebuilds when nothing is cached or the cached key or secret is empty; an empty
        // deployment id alone does not trigger a rebuild.
        if (instance == null || TextUtils.isEmpty(instance.serviceKey) || TextUtils.isEmpty(instance.appSecret)) {
            try {
                String key = Preferences.getStringPref("SDK_DEED_1", "");
                String secret = Preferences.getStringPref("SDK_DEED_2", "");
                String deploymentId = Preferences.getStringPref("SDK_DEED_3", "");
                key = key.trim();
                secret = secret.trim();
                deploymentId = deploymentId.trim();
                // Only key and secret are required and the deployment id may be empty. The
                // exception thrown here is caught below and replaced by a new one with the same
                // code 160.
                if(TextUtils.isEmpty(key) || TextUtils.isEmpty(secret ))
                    throw new ErrorCodeException(160);

                // The helper is created with the same arguments as in the constructor, which is
                // where these three entries are written.
                CryptoHelper cryptoHelper = CryptoHelper.create("BP", "SDK", new byte[16]);
                return HttpManager.init(cryptoHelper.decrypt(key), cryptoHelper.decrypt(secret), cryptoHelper.decrypt(deploymentId));
            } catch (Exception e) {
                SdkLogger.logException(e);
                throw new ErrorCodeException(160);
            }
        }
        return instance;
    }

    /**
     * Init http object based on project's deed
     */
    public static HttpManager init(String serviceKey, String appSecret, String deploymentId) {
        // Must run before the null check: it drops the cached object when any value differs, so
        // the check below then builds a new one.
        clearIfChanged(serviceKey, appSecret, deploymentId);
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager(serviceKey, appSecret, deploymentId);
                }
            }
        }
        return instance;
    }

    /**
     * Sorts ascending and drops duplicates through a TreeSet, so {5, 1, 5, 3} gives "1,3,5". A
     * null array gives "", and so does an empty one.
     */
    public static String toSortedCsv(final long[] source) {
        if (source != null) {
            SortedSet<Long> sorted = new TreeSet<>();
            for (long id : source) {
                sorted.add(id);
            }
            StringBuilder stringBuilder = new StringBuilder();
            boolean first = true;
            for (long id : sorted) {
                if (first)
                    first = false;
                else
                    stringBuilder.append(",");
                stringBuilder.append(id);
            }
            return stringBuilder.toString();
        } else
            return "";
    }

    public void performHttpGet2(ApiEndpoint endpoint, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Object... args) {
        final Context context = CoreClient.getInstance(null).context;
        // The tag depends only on the formatted path, so a second call for the same path cancels a
        // first request that is still pending, whatever its params.
        String tag = endpoint.formatPath(args) + "_TAG";
        SdkLogger.info("performHttpGet()", "Canceling " + tag);
        RequestQueue.getInstance(context).getQueue().cancelAll(tag);
        // Method 0 is Volley's GET. The URL carries the params and no body is sent.
        JsonObjectRequest request = new JsonObjectRequest(0, endpoint.buildUrl(params, args), null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                try {
                    return RequestSigner.buildSignedHeaders(context, "GET", endpoint.formatPath(args), params, endpoint.fixedBase);
                } catch (SdkException e) {
                    SdkLogger.logException(e);
                    return new HashMap<>();
                }
            }

            @Override
            public Request.Priority getPriority() {
                return Request.Priority.IMMEDIATE;
            }
        };
        request.setTag(tag);
        SdkLogger.info("performHttpGet()", "Requesting - " + request.getUrl());
        // Initial timeout is 10 * 1000 = 10000 ms with backoff multiplier 1. With a negative retry
        // count, Volley's default policy does not retry after a timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, -1, 1f));
        RequestQueue.getInstance(context).add(request);
    }

    public void performLogUpload(String completeURL, final String token, final long deploymentId, final String postBody, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        URI uri;
        try {
            uri = new URI(completeURL);
        } catch (URISyntaxException e) {
            SdkLogger.logException(e);
            // An unparsable URL is reported to the error listener, like a failed request.
            errorListener.onErrorResponse(new VolleyError(e));
            return;
        }
        final Context context = CoreClient.getInstance(null).context;
        // The tag comes from the whole URL, query included, so an upload to a different URL is not
        // cancelled.
        String tag = uri.toString() + "_TAG";
        SdkLogger.info("performLogUpload()", "Canceling " + tag);
        RequestQueue.getInstance(context).getQueue().cancelAll(tag);
        Request<Boolean> request = new BooleanRequest(Request.Method.POST, uri.toString(), null, listener, errorListener) {
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public Map<String, String> getHeaders() {
                // Only the URI path, not the host or query, goes into the header computation,
                // along with the token and deployment id.
                return RequestSigner.buildSecretHeaders(context, uri.getPath(), token, deploymentId);
            }

            @Override
            public byte[] getBody() {
                // Encoded with the platform default charset.
                return postBody.getBytes();
            }

            @Override
            public Request.Priority getPriority() {
                return Request.Priority.NORMAL;
            }
        };
        request.setTag(tag);
        SdkLogger.info("performLogUpload()", "Requesting - " + request.getUrl() + "\nPost Body is - " + postBody);
        request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, -1, 1f));
        RequestQueue.getInstance(context).add(request);
    }

    private static void clearIfChanged(String serviceKey, String appSecret, String deploymentIds) {
        try {
            // A null field on the cached object throws here. The catch then drops the object too,
            // so a fresh one gets built.
            if (instance != null && (!instance.serviceKey.equals(serviceKey) || !instance.appSecret.equals(appSecret) || !instance.deploymentId.equals(deploymentIds)))
                instance = null;
        } catch (Exception e) {
            SdkLogger.logException(e);
            instance = null;
        }
    }

    /**
     * Besides storing the values, persists them encrypted and trimmed under the same keys that
     * getInstance reads.
     */
    private HttpManager(String serviceKey, String appSecret, String deploymentIds) {
        this.serviceKey = serviceKey;
        this.appSecret = appSecret;
        this.deploymentId = deploymentIds;
        SdkLogger.info(TAG, "Service Key" + this.serviceKey);
        SdkLogger.info(TAG, "Deployment ID " + this.deploymentId);
        try {
            final CryptoHelper cryptoHelper = CryptoHelper.create("BP", "SDK", new byte[16]);
            final String encryptedKey = cryptoHelper.encrypt(serviceKey).trim();
            final String encryptedSecret = cryptoHelper.encrypt(appSecret).trim();
            final String encryptedDeeds = cryptoHelper.encrypt(deploymentIds).trim();
            final String existingKey = Preferences.getStringPref("SDK_DEED_1", "").trim();
            final String existingSecret = Preferences.getStringPref("SDK_DEED_2", "").trim();
            final String existingDeeds = Preferences.getStringPref("SDK_DEED_3", "").trim();
            Preferences.setStringPref("SDK_DEED_1", encryptedKey);
            Preferences.setStringPref("SDK_DEED_2", encryptedSecret);
            Preferences.setStringPref("SDK_DEED_3", encryptedDeeds);
            // Compares the new encrypted forms with what was stored before; any difference in the
            // three calls ConfigurationManager reset.
            if (!encryptedSecret.equals(existingSecret) || !encryptedKey.equals(existingKey) || !encryptedDeeds.equals(existingDeeds))
                ConfigurationManager.getInstance().reset();
        } catch (Exception e) {
            // Failures while encrypting or persisting are only logged. The fields are already set,
            // so the object is still returned to init.
            SdkLogger.logException(e);
        }
    }
}
