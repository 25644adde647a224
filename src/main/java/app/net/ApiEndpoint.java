package app.net;

import com.ralvevan.coresdk.utils.Preferences;
import com.ralvevan.coresdk.utils.SDKUtils;

import java.util.Map;

public enum ApiEndpoint {
    /**
     * The path holds exactly one %s, so callers must pass one path argument. With none,
     * String.format throws MissingFormatArgumentException, and any extra arguments are ignored.
     */
    FORWARD("api/forwardServer/%s", true),
    CONFIG("api/config");

    private final String path;
    public final boolean fixedBase; // true = always use the default base URL

    ApiEndpoint(String path) {
        this.path = path;
        this.fixedBase = false;
    }

    ApiEndpoint(String path, boolean fixedBase) {
        this.path = path;
        this.fixedBase = fixedBase;
    }

    /**
     * Build the full URL with query params using the endpoint's configured base.
     */
    public String buildUrl(Map<String, String> params, Object... pathParams) {
        final String base = resolveBaseUrl(pathParams);
        // Null or empty params return the bare base, with no trailing "?".
        if (params == null || params.isEmpty()) return base;
        return base + "?" + SDKUtils.toQueryString(params);
    }

    /**
     * Build the URL without query params:
     *   - fixedBase=true  → always the default base URL
     *   - fixedBase=false → try Preferences key, fallback to the default base URL
     */
    public String resolveBaseUrl(Object... pathParams) {
        // The path is appended directly, so the base, including a stored preference value, must
        // end with "/".
        String base = fixedBase
                ? defaultBase()
                : Preferences.getStringPref(
                "bcnsdk-core-api-base",
                defaultBase()
        );
        return base + formatPath(pathParams);
    }

    /**
     * The default base URL. The JVM property coresdk.api.base points it at another server, such as
     * the backend stand-in in stubs/server.
     */
    static String defaultBase() {
        return System.getProperty("coresdk.api.base", "https://api.example/");
    }

    public String formatPath(Object... pathParams) {
        return String.format(path, pathParams);
    }
}
