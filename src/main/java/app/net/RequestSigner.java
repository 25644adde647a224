/*
 * Produces signed request headers. Each builder takes the current time in milliseconds and writes
 * a newline-separated canonical string of the HTTP method, the URL parameters, that time and any
 * non-empty parameters in key order. It then signs that string with HMAC-SHA256 under a derived
 * key: the secret is first hashed under the time string, and the Base64 of that result keys the
 * second HMAC. The signature goes into X_AUTHORIZATION after "VENDOR:", beside X_DATE, which holds
 * the same time, so the pieces always agree.
 */
package app.net;

import android.content.Context;
import android.os.Build;

import app.core.SdkException;

import com.ralvevan.coresdk.utils.SDKUtils;
import com.ralvevan.coresdk.utils.SdkLogger;

import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestSigner {

	/**
	 * Returns Base64 of HMAC-SHA256 over stringToSign, keyed by awsKey. Both strings become bytes
	 * in the platform default charset, and any failure, including a null argument, is rethrown as
	 * SignatureException.
	 */
	public static String signString(String stringToSign, String awsKey)
	throws SignatureException {
	    try {
	        SecretKeySpec signingKey = new SecretKeySpec(awsKey.getBytes(), "HmacSHA256");
	        Mac mac = Mac.getInstance("HmacSHA256");
	        mac.init(signingKey);
	        byte[] rawHmac = mac.doFinal(stringToSign.getBytes());
	        StringBuilder buffer = new StringBuilder();
	        // The 32-byte HMAC encodes to (32+2)/3*4 = 44 chars, the last one '=' since the
	        // unpadded length is (32*4+2)/3 = 43.
	        char[] encode = Base64Encoder.encode(rawHmac);
	        for (char c : encode) {
                buffer.append(c);
            }
	        return buffer.toString();
	    } catch (Exception e) {
	    	throw new SignatureException(e);
	    }
	}

    /**
     * Every line ends in "\n": method, urlParams, date, then key=value for each entry with a
     * non-empty value, in map order. A null map yields only the first three lines.
     */
    public static String buildCanonicalString(LinkedHashMap<String, String> lhm, String currentDate, String httpMethod, String urlParams){
        StringBuilder sb = new StringBuilder();

        sb.append(httpMethod + "\n");
        sb.append(urlParams + "\n");
        sb.append(currentDate + "\n");

        if (lhm != null) {
            for (Map.Entry<String, String> entry : lhm.entrySet()) {
                // The non-greedy match turns each bracketed part into "[]", so "tags[0]" becomes
                // "tags[]" and "a[1][2]" becomes "a[][]".
                String key = entry.getKey().replaceAll("\\[(.+?)\\]", "[]");
                if (entry.getValue() != null && entry.getValue().length() != 0) {
                    sb.append(key + "=" + entry.getValue() + "\n");
                }
            }
        }

        return sb.toString();
    }

    /**
     * Orders entries with String.compareTo, so uppercase keys come before lowercase, and copies
     * them into a LinkedHashMap that keeps that order. A null input returns null, which
     * buildCanonicalString accepts.
     */
    public static LinkedHashMap<String, String> sortParams(Map<String, String> params) {
        if (params == null) return null;
        List<Map.Entry<String, String>> mappingList = new ArrayList<Map.Entry<String, String>>(
                params.entrySet());
        Collections.sort(mappingList,
                new Comparator<Map.Entry<String, String>>() {
                    public int compare(Map.Entry<String, String> mapping1,
                                       Map.Entry<String, String> mapping2) {
                        return mapping1.getKey().compareTo(mapping2.getKey());
                    }
                });


        LinkedHashMap<String,String>  m = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> entry : mappingList) {
            m.put(entry.getKey(), entry.getValue());
        }
        return m;
    }

    static Map<String, String> buildSecretHeaders(Context context, String urlParams, String secret, long deploymentId) {
        // Drops the first character, so "?a=1" becomes "a=1". An empty urlParams throws
        // StringIndexOutOfBoundsException.
        String urlParams_ = urlParams.substring(1);

        // current date
        final String currentDate = String.valueOf(System.currentTimeMillis());

        String stringForSignature;
        // get the string to be signed
        stringForSignature =  buildCanonicalString(null, currentDate, "POST", urlParams_);
        SdkLogger.info("signatureString", stringForSignature);

        // sign the string
        String signature = "";
        try {
            // The secret is the message and the time string is the key; the Base64 result then
            // keys the HMAC over the canonical string.
            String signedStringSecret = signString(secret, currentDate);
            signature = signString(stringForSignature, signedStringSecret);
            SdkLogger.info("signature", signature);
        } catch (SignatureException e) {
            SdkLogger.logException(e);
        }

        String authString = "VENDOR:" + signature;

        String deploymentId_ = String.valueOf(deploymentId);

        Map<String, String> headers = new HashMap<>();
        headers.put("X_DATE", currentDate);
        headers.put("X_BUNDLE_ID", context.getPackageName());
        // Reads serviceKey from the shared HttpManager.instance, so that instance must exist
        // before this call.
        headers.put("X_SERVICE_KEY", HttpManager.instance.serviceKey);
        headers.put("X_DEPLOYMENT_ID", deploymentId_);
        headers.put("X_SDK_INSTANCE_ID", String.valueOf(1));
        headers.put("X_AUTHORIZATION", authString);
        return headers;
    }

    static Map<String, String> buildSignedHeaders(Context context, String httpMethod, String urlParams, Map<String, String> params, boolean forBusinessEvt) throws SdkException {
        // current date
        final String currentDate = String.valueOf(System.currentTimeMillis());

        String stringForSignature;
        // get the string to be signed
        stringForSignature = buildCanonicalString(sortParams(params), currentDate, httpMethod, urlParams);
        SdkLogger.info("signatureString", stringForSignature);

        // sign the string
        String signature = "";
        try {
            // forBusinessEvt picks a fixed literal secret instead of appSecret from
            // HttpManager.instance.
            final String generateSecretString = forBusinessEvt ? "YOUR_BUSINESS_EVENT_SECRET" : HttpManager.instance.appSecret;
            String signedStringSecret = signString(generateSecretString, currentDate);
            signature = signString(stringForSignature, signedStringSecret);
            SdkLogger.info("signature", signature);
        } catch (SignatureException e) {
            SdkLogger.logException(e);
        }

        String authString = "VENDOR:" + signature;

        Map<String, String> headers = new HashMap<>();
        headers.put("X_DATE", currentDate);
        headers.put("X_BUNDLE_ID", context.getPackageName());
        headers.put("X_SDK_INSTANCE_ID", String.valueOf(SDKUtils.getUniqueInstallId()));
        headers.put("X_AUTHORIZATION", authString);
        headers.put("X_APP_VERSION", "2.1.0");
        headers.put("X_DEVICE_TYPE", "Android " + Build.VERSION.RELEASE);
        return headers;
    }
}
