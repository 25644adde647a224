package app.net;

import com.ralvevan.coresdk.utils.SdkLogger;

import java.io.UnsupportedEncodingException;

import c.b.a.k;
import c.b.a.n;
import c.b.a.p;
import c.b.a.u;
import c.b.a.w.g_2;

/**
 * Request whose response body is read as a Boolean.
 */
public class BooleanRequest extends n<Boolean> {
    private static final String CONTENT_TYPE = String.format("application/json; charset=%s", "utf-8");

    private final p.b_2<Boolean> listener;
    private final p.a_2 errorListener;

    public BooleanRequest(int method, String url, String requestBody, p.b_2<Boolean> listener, p.a_2 errorListener) {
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
    protected p<Boolean> a(k response) {
        Boolean parsed;
        try {
            // Boolean.valueOf yields true only for "true", ignoring case. Any other body,
            // including an empty one or "1", gives false and never null.
            parsed = Boolean.valueOf(new String(response.a, g_2.a(response.b)));
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset.
            parsed = Boolean.valueOf(new String(response.a));
            SdkLogger.logException(e);
        }
        return p.a(parsed, g_2.a(response));
    }

    /**
     * Passes the error to the error listener.
     *
     * @param error the error to report
     */
    @Override
    public void a(u error) {
        errorListener.a(error);
    }

    /**
     * Passes the parsed result to the listener.
     *
     * @param response the parsed response
     */
    @Override
    protected void a(Boolean response) {
        listener.a(response);
    }

    /**
     * Lets the superclass handle the error and returns it unchanged.
     *
     * @param error the error retrieved from the network
     * @return the same error
     */
    @Override
    protected u b(u error) {
        super.b(error);
        return error;
    }
}
