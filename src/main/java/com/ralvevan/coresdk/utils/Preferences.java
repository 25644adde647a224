/*
 * A static front over one app-private SharedPreferences file, with in-memory caches for string,
 * long and boolean values, plus per-deployment config files named from the deployment id. init
 * must run first. Until then the typed getters log an error and return their default, and the
 * setters log and do nothing. Setters commit synchronously and then update the matching cache, so
 * later reads see the new value without touching storage. A JSON array under bcnsdk-deployment-ids
 * lists the deployments whose config saveConfig has written.
 */
package com.ralvevan.coresdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.CoreClient;

public class Preferences {

    private static volatile SharedPreferences prefs;
    /**
     * The caches fill on the first read and on every set. Nothing in the class clears them, so
     * once a key is cached, changes made to the file by other means are not seen.
     */
    private static Map<String, String> stringCache = new HashMap<>();
    private static Map<String, Long> longCache = new HashMap<>();
    private static Map<String, Boolean> boolCache = new HashMap<>();


    /**
     * Double-checked locking keeps the file opened with the first Context, and later calls change
     * nothing.
     */
    public static void init(Context context) {
        if (prefs == null) {
            synchronized (SharedPreferences.class) {
                if (prefs == null) {
                    prefs = context.getSharedPreferences("bcnsdk-preferences.pref", Context.MODE_PRIVATE);
                }
            }
        }
    }

    public static String getStringPref(String key, String defaultVal) {
        if (prefs == null) {
            SdkLogger.error("Preferences", "Preference not initialised yet.");
            return defaultVal;
        }

        if (stringCache.containsKey(key))
            return stringCache.get(key);

        // On a miss it caches whatever comes back, including the default when the key is absent. A
        // later call with a different default therefore still gets the first value until a setter
        // replaces it.
        String returnVal = prefs.getString(key, defaultVal);
        stringCache.put(key, returnVal);
        return returnVal;
    }

    /**
     * Plain concatenation: buildKey("bcnsdk-cloud-sense-id-", 42) gives
     * "bcnsdk-cloud-sense-id-42", and a null part becomes the text null.
     */
    public static String buildKey(String prefix, Object suffix) {
        return "" + prefix + suffix;
    }


    /**
     * Reads the string set directly from the preferences, without caching. The copy returned may be
     * changed and stored again; the set the preferences hold must stay as it is.
     */
    public static Set<String> getStringSetPref(String key) {
        if (prefs == null) {
            SdkLogger.error("Preferences", "Preference not initialised yet.");
            return new HashSet<>();
        }

        return new HashSet<>(prefs.getStringSet(key, new HashSet<String>()));
    }

    /**
     * String sets bypass the caches, so this write is seen by getStringSetPref, which always reads
     * the file.
     */
    public static void setStringSetPref(String key, Set<String> set) {
        if (prefs == null) {
            SdkLogger.error("Preferences", "Preference not initialised yet.");
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(key, set);
        editor.commit();
    }


    public static long getLongPref(String key, long defaultVal) {
        if (prefs == null) {
            SdkLogger.error("Preferences", "Preference not initialised yet.");
            return defaultVal;
        }

        if (longCache.containsKey(key))
            return longCache.get(key);

        Long returnVal = prefs.getLong(key, defaultVal);
        longCache.put(key, returnVal);
        return returnVal;
    }

    public static boolean getBooleanPref(String key, boolean defaultVal) {
        if (prefs == null) {
            SdkLogger.error("Preferences", "Preference not initialised yet.");
            return defaultVal;
        }

        if (boolCache.containsKey(key))
            return boolCache.get(key);

        boolean returnVal = prefs.getBoolean(key, defaultVal);
        boolCache.put(key, returnVal);
        return returnVal;
    }


    public static JSONArray getJsonArrayPref(String key, JSONArray defaultVal) {
        if (prefs == null) {
            SdkLogger.error("Preferences", "Preference not initialised yet.");
            return defaultVal;
        }

        try {
            // A missing key reads as "[]" here and gives an empty array. defaultVal comes back
            // only before init or when the stored text is not a JSON array.
            String str = getStringPref(key, "[]");
            return new JSONArray(str);
        } catch (JSONException e) {
            SdkLogger.logException(e);
        }
        return defaultVal;
    }


    public static void setStringPref(String key, String value) {
        if (prefs == null) {
            SdkLogger.error("Preferences", "Preference not initialised yet.");
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
        stringCache.put(key, value);
    }

    public static void setLongPref(String key, long value) {
        if (prefs == null) {
            SdkLogger.error("Preferences", "Preference not initialised yet.");
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
        longCache.put(key, value);
    }

    public static void setBooleanPref(String key, boolean value) {
        if (prefs == null) {
            SdkLogger.error("Preferences", "Preference not initialised yet.");
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
        boolCache.put(key, value);
    }

    /**
     * Resets the listed SDK keys to their starting values through the setters, which also
     * overwrite the cached entries.
     */
    public static void initDefaults() {
        setStringPref("bcnsdk-deployment-ids", "[]");
        setLongPref("bcnsdk-config-sdk-expires", -1L);
        setStringSetPref("bcnsdk-active-scans", new HashSet<String>());
        setStringSetPref("bcnsdk-scans-to-resume", new HashSet<String>());
        setStringPref("bcnsdk-scan-power-mode", "BALANCED");
        setLongPref("bcnsdk-scan-result-mode", 1L);
        setBooleanPref("bcnsdk-flag-initialized", false);
        setStringPref("bcnsdk-user-devices-json-array", "");
    }

    /**
     * Rewrites the id list without deploymentId and empties that deployment's config file only if
     * an id was actually dropped. For example, [5,7] with 7 becomes [5] and bcnsdk-config-7.pref
     * is cleared. Entries that are not numbers read as 0 through optLong and are kept as 0.
     * Failures are logged, not thrown.
     */
    public static void removeDeployment(long deploymentId) {
        try {
            String str = getStringPref("bcnsdk-deployment-ids", "[]");
            JSONArray arr = new JSONArray(str);
            JSONArray newArr = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                long value = arr.optLong(i);
                if (value != deploymentId)
                    newArr.put(value);
            }
            Preferences.setStringPref("bcnsdk-deployment-ids", newArr.toString());
            if (arr.length() != newArr.length()) {
                // The Context comes from the CoreClient instance rather than from a parameter.
                SharedPreferences configPrefs = CoreClient.getInstance(null).context.getSharedPreferences(String.format("bcnsdk-config-%s.pref", String.valueOf(deploymentId)), Context.MODE_PRIVATE);
                configPrefs.edit().clear().commit();
            }
        } catch (Exception e) {
            SdkLogger.logException(e);
        }
    }

    /**
     * Adds deploymentId to the id list when it is missing, so [5] becomes [5,7] for 7. It then
     * stores configJson in that deployment's own file under bcnsdk-config-json. An id already
     * present leaves the list unchanged.
     */
    public static void saveConfig(long deploymentId, String configJson) {
        try {
            String str = getStringPref("bcnsdk-deployment-ids", "[]");
            JSONArray arr = new JSONArray(str);
            int i = 0;
            for (; i < arr.length(); i++) {
                long value = arr.optLong(i);
                if (value == deploymentId)
                    break;
            }
            // The loop reached the end without a match, so the id is new.
            if (i == arr.length()) {
                arr.put(deploymentId);
                Preferences.setStringPref("bcnsdk-deployment-ids", arr.toString());
            }
            SharedPreferences configPrefs = CoreClient.getInstance(null).context.getSharedPreferences(String.format("bcnsdk-config-%s.pref", String.valueOf(deploymentId)), Context.MODE_PRIVATE);
            configPrefs.edit().putString("bcnsdk-config-json", configJson).commit();
        } catch (Exception e) {
            SdkLogger.logException(e);
        }
    }

    /**
     * A missing config gives an empty JSONObject. null is returned only when the stored text fails
     * to parse or reading throws.
     */
    public static JSONObject getConfigObject(Context context, long deploymentId) {
        try {
            SharedPreferences configPrefs = context.getSharedPreferences(String.format("bcnsdk-config-%s.pref", String.valueOf(deploymentId)), Context.MODE_PRIVATE);
            String configJson = configPrefs.getString("bcnsdk-config-json", "{}");

            return new JSONObject(configJson);
        } catch (Exception e) {
            SdkLogger.logException(e);
        }
        return null;
    }
}
