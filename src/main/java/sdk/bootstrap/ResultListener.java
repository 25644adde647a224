/*
 * Receives the outcome of startup: ready, or the error that stopped it.
 */
package sdk.bootstrap;

import app.core.SdkException;

public interface ResultListener {
    void onReady();
    void onFailure(SdkException error);
}
