package com.ralvevan.coresdk.logging;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.ralvevan.coresdk.utils.SDKErrorBuilder;
import com.ralvevan.coresdk.utils.SdkLogger;

import app.core.SdkException;
import app.net.HttpManager;

/**
 * Process-wide singleton with double-checked locking. The volatile field makes the unlocked first
 * check see a fully constructed instance.
 */
class LogUploader {
    private static volatile LogUploader instance;

    private LogUploader() {
    }

    static LogUploader getInstance() {
        if (instance == null) {
            synchronized (LogUploader.class) {
                if (instance == null) {
                    instance = new LogUploader();
                }

            }
        }
        return instance;
    }

    void upload(final String serverUrl, final String uploadToken, final long deploymentId, final String logMessage, final LogUploadCallback callback) {
        final Response.Listener<Boolean> successListener = new Response.Listener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                SdkLogger.info("uploadLogs()", String.valueOf(response));
                callback.onSuccess();
            }
        };
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SdkLogger.logException(error);
                // The error body is parsed into an SDK error code and wrapped in UploadFailure, so
                // callbacks only see SdkException codes such as 2201.
                int errorCode = SDKErrorBuilder.getErrorCode(SDKErrorBuilder.parseNetworkError(error.networkResponse));
                callback.onFailure(new UploadFailure(errorCode));
            }
        };
        try {
            HttpManager.getInstance().performLogUpload(serverUrl, uploadToken, deploymentId, logMessage, successListener, errorListener);
        } catch (SdkException exception) {
            callback.onFailure(exception);
        }


    }
}
