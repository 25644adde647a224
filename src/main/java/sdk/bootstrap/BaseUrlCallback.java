/*
 * Receives either the resolved base URL or the error that stopped resolution.
 */
package sdk.bootstrap;

import app.core.SdkException;

interface BaseUrlCallback {
    void onError(SdkException error);
    void setBaseUrl(String baseUrl);
}
