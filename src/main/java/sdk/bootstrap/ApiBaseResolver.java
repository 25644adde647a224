/*
 * Asks the forwarding endpoint for the core API base URL and reports it through a BaseUrlCallback.
 * A valid answer is saved to preferences with its expiry before the callback runs. On a network
 * error with code 2201, the last saved base URL is reused instead, and every other outcome ends in
 * onError.
 */
package sdk.bootstrap;

import android.text.TextUtils;

import app.core.SdkException;
import app.net.ApiEndpoint;
import app.net.HttpManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.ralvevan.coresdk.utils.Preferences;
import com.ralvevan.coresdk.utils.SDKErrorBuilder;
import com.ralvevan.coresdk.utils.SdkLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class ApiBaseResolver {
    private static volatile ApiBaseResolver instance;

    private ApiBaseResolver() {
    }

    public static ApiBaseResolver getInstance() {
        if (instance == null) {
            synchronized (ApiBaseResolver.class) {
                if (instance == null) {
                    instance = new ApiBaseResolver();
                }
            }
        }
        return instance;
    }

    void resolveBaseUrl(final BaseUrlCallback listener) {
        final Response.Listener<JSONObject> listener1 = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                SdkLogger.info("getCoreApiBase()", String.valueOf(response));
                String baseUrl = response.optString("baseUrl", "");
                // A missing expiryDate reads as -1 and falls into the default below.
                long expires = response.optLong("expiryDate", -1);
                if (!baseUrl.isEmpty()) {
                    long currentTimestamp = System.currentTimeMillis();
                    // If no expiration or wrong expiration, valid for next 2 days by default
                    if (0 == expires || -1 == expires) {
                        // 2 * 24 * 60 * 60 * 1000 = 172800000 ms ahead of now. The product fits in
                        // int before the cast to long.
                        expires = currentTimestamp + (long) (2 * 24 * 60 * 60 * 1000);
                    }
                    // Only accept the base url while it has not expired
                    if (currentTimestamp < expires) {
                        Preferences.setStringPref("bcnsdk-core-api-base", baseUrl);
                        Preferences.setLongPref("bcnsdk-config-sdk-expires", expires);
                        listener.setBaseUrl(baseUrl);
                    } else {
                        // An expiry already in the past rejects the URL with code 2500 and saves
                        // nothing.
                        listener.onError(new ErrorCodeException(2500));
                    }
                } else {
                    listener.onError(new ErrorCodeException(2102));
                }
            }
        };

        Response.ErrorListener listener2 = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SdkLogger.logException(error);
                JSONObject errRes = SDKErrorBuilder.parseNetworkError(error.networkResponse);
                int errorCode = SDKErrorBuilder.getErrorCode(errRes);
                // Only code 2201 falls back to the saved base URL. With nothing saved, it is
                // reported like any other code.
                if (2201 == errorCode) {
                    String lastUrl = Preferences.getStringPref("bcnsdk-core-api-base", "");
                    if (!lastUrl.isEmpty()) {
                        listener.setBaseUrl(lastUrl);
                        return;
                    }
                }
                listener.onError(new ErrorCodeException(errorCode));

            }
        };

        try {
            HttpManager httpManager = HttpManager.getInstance();
            Map<String, String> params = new HashMap<>();
            params.put("appSecret", httpManager.appSecret);
            if (!TextUtils.isEmpty(httpManager.deploymentId)) {
                // deploymentId is sent only when it holds a single id. A comma-separated value
                // such as "a,b" splits into two parts and is left out.
                String[] lastSplit = httpManager.deploymentId.split(",");
                if (lastSplit.length == 1) {
                    params.put("deploymentId", httpManager.deploymentId);
                }
            }
            // The service key is the endpoint's path argument, so it also shapes the cancellation
            // tag.
            httpManager.performHttpGet2(ApiEndpoint.FORWARD, params, listener1, listener2, httpManager.serviceKey);
        } catch (SdkException e) {
            listener.onError(e);
        }
    }
}
