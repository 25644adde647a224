package app.net;

import com.ralvevan.coresdk.utils.SdkLogger;

import java.io.UnsupportedEncodingException;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Request whose response body is read as a Boolean.
 */
public class BooleanRequest extends Request<Boolean> {
    private static final String CONTENT_TYPE = String.format("application/json; charset=%s", "utf-8");

    private final Response.Listener<Boolean> listener;
    private final Response.ErrorListener errorListener;

    public BooleanRequest(int method, String url, String requestBody, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /**
     * Parses the response body as a boolean, using the default charset when the declared one is unsupported.
     *
     * @param response Response from the network after a success has occurred.
     * @return The parsed response.
     */
    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        Boolean parsed;
        try {
            // Boolean.valueOf yields true only for "true", ignoring case. Any other body,
            // including an empty one or "1", gives false and never null.
            parsed = Boolean.valueOf(new String(response.data, HttpHeaderParser.parseCharset(response.headers)));
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset.
            parsed = Boolean.valueOf(new String(response.data));
            SdkLogger.logException(e);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Passes the error to the error listener.
     *
     * @param error the error to report
     */
    @Override
    public void deliverError(VolleyError error) {
        errorListener.onErrorResponse(error);
    }

    /**
     * Passes the parsed result to the listener.
     *
     * @param response the parsed response
     */
    @Override
    protected void deliverResponse(Boolean response) {
        listener.onResponse(response);
    }

    /**
     * Lets the superclass handle the error and returns it unchanged.
     *
     * @param error the error retrieved from the network
     * @return the same error
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError error) {
        super.parseNetworkError(error);
        return error;
    }
}
