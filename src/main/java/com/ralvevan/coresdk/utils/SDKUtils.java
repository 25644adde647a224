/*
 * Small stateless helpers: MD5 hex digests, URL query strings, connectivity and location-provider
 * checks, and a UUID from 16 bytes. There is also an install id that is generated once from the
 * device's ANDROID_ID and kept in Preferences.
 */
package com.ralvevan.coresdk.utils;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import app.core.CoreClient;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;

/**
 * This class contains the generic utility functions used across the SDK
 */
public class SDKUtils {


    /**
     * The string is encoded as ASCII, so characters outside it become '?' before hashing, and the
     * result is 32 lowercase hex characters. A null input or any failure is logged and gives null.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("ASCII"));
            return toHex(digest.digest());

        } catch (Exception e) {
            SdkLogger.logException(e);
        }
        return null;
    }


    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte aByte : bytes) {
            // %02x prints each byte unsigned with two digits, so -1 becomes "ff" and 10 becomes
            // "0a".
            builder.append(String.format("%02x", aByte));
        }
        return builder.toString();
    }

    /**
     * Pairs follow the map's iteration order; e.g. {a=1, b=x y} gives "a=1&b=x+y", since
     * URLEncoder turns spaces into '+'. If encoding fails partway, as on a null key or value, the
     * pairs already appended are returned.
     */
    public static String toQueryString(Map<String, String> keyValMap) {
        if (keyValMap == null) {
            return "";
        }

        StringBuilder queryString = new StringBuilder();

        try {
            boolean first = true;

            for (Map.Entry<String, String> entry : keyValMap.entrySet()) {
                if (first) {
                    first = false;
                } else {
                    queryString.append("&");
                }
                queryString.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                queryString.append("=");
                queryString.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            SdkLogger.logException(e);
        }

        return queryString.toString();
    }


    /**
     * Any failure, such as a null ConnectivityManager, is logged and reported as not connected.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean networkConnected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            networkConnected = (networkInfo != null && networkInfo.isConnected());
        } catch (Exception exception) {
            SdkLogger.logException(exception);
        }
        return networkConnected;
    }

    private static String generateDeviceId() {
        Context context = null;
        try {
            context = CoreClient.getInstance(null).context;
        } catch (RuntimeException e) {
            SdkLogger.logException(e);
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Prefixing the current time in milliseconds makes each call's id different even on one
        // device; getUniqueInstallId stores the first one so it stays fixed.
        id = (System.currentTimeMillis() + "") + id;

        return md5(id);
    }

    /**
     * The stored id is returned when present. Otherwise one is generated and saved only if
     * non-empty, so an empty result (context unavailable) is retried on the next call. Errors give
     * an empty string.
     */
    public static String getUniqueInstallId() {
        try {
            String id = Preferences.getStringPref(
                    "bcnsdk-unique-install-id", "");
            if (id != null && id.length() > 0) {
                return id;
            }

            id = generateDeviceId();
            if (id != null && id.length() > 0) {
                Preferences.setStringPref(
                        "bcnsdk-unique-install-id", id);
            }

            return id;
        } catch (Exception e) {
            SdkLogger.logException(e);
        }
        return "";
    }


    public static UUID uuidFromBytes(byte[] bytes) {
        // ByteBuffer reads big-endian, so bytes 0–7 become the most significant half and bytes
        // 8–15 the least. Fewer than 16 bytes throws BufferUnderflowException, and bytes past 16
        // are ignored.
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        long high = byteBuffer.getLong();
        long low = byteBuffer.getLong();
        return new UUID(high, low);
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager =(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        try{
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // True when either the GPS or the network provider is on; if the second check throws,
            // the first result is kept.
            gpsEnabled |= locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            SdkLogger.logException(e);
        }
        return gpsEnabled;
    }

}
