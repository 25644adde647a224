/*
 * Sends the configuration GET request and routes the outcome back to a ConfigurationApi object. A
 * JSON response goes to applyConfigurations. Failures become notifyError calls, except a 2201
 * error when deployment ids are already stored, which is resolved with notifyObservers. The class
 * is a lazily created singleton.
 */
package com.ralvevan.coresdk.configuration;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.ralvevan.coresdk.utils.Preferences;
import com.ralvevan.coresdk.utils.SDKErrorBuilder;
import com.ralvevan.coresdk.utils.SdkLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.SdkException;
import app.net.ApiEndpoint;
import app.net.HttpManager;

class ConfigurationApiManager {

    /**
     * The volatile field together with the double null check in getInstance means concurrent first
     * callers create only one instance.
     */
    private static volatile ConfigurationApiManager instance;

    private ConfigurationApiManager() {}

    static ConfigurationApiManager getInstance() {
        if (null == instance) {
            synchronized (ConfigurationApiManager.class) {
                if (null == instance) {
                    instance = new ConfigurationApiManager();
                }
            }
        }
        return instance;
    }

    /**
     * deploymentId may be a single id, a comma-separated list or empty; it is passed through
     * unchanged as the deploymentIds parameter.
     */
    void fetchConfiguration(final ConfigurationApi api, final String deploymentId) {
        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                SdkLogger.info("getConfiguration()", String.valueOf(response));
                api.applyConfigurations(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SdkLogger.logException(error);
                // The error code comes from the HTTP response carried by the Volley error and is
                // turned into an SDK code by SDKErrorBuilder.
                int errorCode = SDKErrorBuilder.getErrorCode(SDKErrorBuilder.parseNetworkError(error.networkResponse));
                Log.e("ConfigurationApiManager", "onErrorResponse: Error Code" + errorCode);
                // For 2402, the stored configuration is removed only when exactly one id was
                // requested: " 12 " is trimmed to 12 and removed, while "12,34" removes nothing.
                // After that, the else branch below still reports the error.
                if (2402 == errorCode) {
                    try {
                        String[] deploymentIds = deploymentId.split(",");
                        if (deploymentIds.length == 1) {
                            ConfigurationManager.getInstance().removeConfiguration(Long.parseLong(deploymentIds[0].trim()));
                        }
                    } catch (Exception e) {
                        SdkLogger.logException(e);
                    }
                }
                // For 2201, the stored deployment ids decide the result: an empty list reports the
                // error, and any stored id resolves the request as success using what was already
                // saved.
                if (2201 == errorCode) {
                    // in case of connection error check if deployment already exists, resolve with error
                    // if deployment does not exists
                    JSONArray deployments = Preferences.getJsonArrayPref("bcnsdk-deployment-ids", new JSONArray());
                    if (deployments.length() == 0) {
                        api.notifyError(new ConfigurationException(errorCode));
                    }
                    // deployment exists, resolve with success
                    else {
                        api.notifyObservers();
                    }
                }
                // resolve with the error code received
                else {
                    api.notifyError(new ConfigurationException(errorCode));
                }
            }
        };

        try {
            HttpManager httpManager = HttpManager.getInstance();
            Map<String, String> params = new HashMap<>();
            params.put("serviceKey", httpManager.serviceKey);
            params.put("sourceKey", "SDK_ALGORITHM");
            params.put("status", "1");

            // Omitting the parameter for a null or empty id sends the request with only the
            // service key, source key and status.
            if (!TextUtils.isEmpty(deploymentId)) {
                params.put("deploymentIds", deploymentId);
            }

            httpManager.performHttpGet2(ApiEndpoint.CONFIG, params, listener, errorListener);

        } catch (SdkException e) {
            // An SdkException thrown while building or issuing the request is reported through the
            // same error path as a failed response.
            api.notifyError(e);
        }
    }
}
