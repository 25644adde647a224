/*
 * Turns server error responses into the SDK's numeric error codes, and numeric codes into
 * localized messages. A failed Volley NetworkResponse goes through parseNetworkError to become a
 * JSONObject. getErrorCode matches that object's "error" text to a code, and getErrorMessage looks
 * the code up among the string resources of CoreClient's context.
 */
package com.ralvevan.coresdk.utils;

import android.content.Context;

import app.core.CoreClient;
import app.core.StringResources;

import com.android.volley.NetworkResponse;

import org.json.JSONObject;

public class SDKErrorBuilder {

    /**
     * Each "error" string is matched exactly, except the deployments-not-enabled text, which only
     * has to be a prefix; a message with a service name appended still gives 2402. A null object
     * falls through to 2201, as does a missing "error" key (optString yields an empty string) or
     * any text not listed. That is the same code the network-connection message gets.
     */
    public static int getErrorCode(JSONObject errorObject) {
        if (errorObject != null) {
            String errorMessage = errorObject.optString("error");

            if (errorMessage.equals("Authentication Failed: Service details invalid")) return 2102;
            if (errorMessage.equals("Authentication Failed: Required headers not present or not valid"))
                return 2102;
            if (errorMessage.equals("Service not enabled")) return 2102;
            if (errorMessage.equals("No forward details registered for service"))
                return 2102;
            if (errorMessage.equals("Authentication Failed: Signature not matching"))
                return 2102;

            if (errorMessage.equals("Authentication Failed: Request Expired")) return 2104;

            if (errorMessage.equals("Please check your network connection and try again"))
                return 2201;

            if (errorMessage.startsWith("Deployments not enabled for Service"))
                return 2402;

            if (errorMessage.equals("Deployments not found for Service"))
                return 2102;
            if (errorMessage.equals("deploymentIds may not be empty")) return 2102;

            if (errorMessage.equals("Authentication Failed: Application details invalid"))
                return 2102;

        }
        return 2201;
    }

    /**
     * A code without a case, e.g. 9999, gets txt_error_default. Any exception, such as one from
     * obtaining the context, is logged, and its message is returned in place of a resource string,
     * so the result may be null.
     */
    public static String getErrorMessage(int errorCode) {
        try {
            Context context = CoreClient.getInstance(null).context;

            switch (errorCode) {
                case 160:
                    return context.getString(StringResources.txt_error_init_error_uninitialized_httpmanager);
                case 3000:
                    return context.getString(StringResources.txt_error_null_context);
                case 2401:
                    return context.getString(StringResources.txt_error_not_initialized);
                case 2402:
                    return context.getString(StringResources.txt_error_invalid_config_json);
                case 2500:
                    return context.getString(StringResources.txt_error_sdk_expired);
                case 2501:
                    return context.getString(StringResources.txt_error_un_supported_mode);
                case 2104:
                    return context.getString(StringResources.txt_error_invalid_date_time);
                case 2001:
                    return context.getString(StringResources.txt_error_loc_not_turned_on);
                case 2102:
                    return context.getString(StringResources.txt_error_invalid_parametres);
                case 2201:
                    return context.getString(StringResources.txt_error_network_unavailable);
                case 2002:
                    return context.getString(StringResources.txt_error_bt_le_not_turned_on);
                default:
                    return context.getString(StringResources.txt_error_default);
            }
        } catch (Exception e) {
            SdkLogger.logException(e);
            return e.getMessage();
        }
    }

    /**
     * With no response or no body, a fixed JSON body holding the network-connection message is
     * parsed instead, so getErrorCode maps it to 2201. Body bytes are decoded with the platform
     * default charset. A body that isn't valid JSON is logged and null is returned, which
     * getErrorCode also maps to 2201.
     */
    public static JSONObject parseNetworkError(NetworkResponse networkResponse) {
        String errorResponse = null;
        if (networkResponse != null && networkResponse.data != null) {
            errorResponse = new String(networkResponse.data);
        } else {
            errorResponse = "{        \"error\": \"Please check your network connection and try again\"    }";
        }

        JSONObject errorObject = null;
        try {
            errorObject = new JSONObject(errorResponse);
            SdkLogger.error("SDKErrorBuilder:parseNetworkError()", errorObject.toString(4));
        } catch (Exception e) {
            SdkLogger.logException(e);
        }
        return errorObject;
    }


}
