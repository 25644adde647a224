package com.ralvevan.coresdk.configuration;

import app.core.SdkException;

/**
 * Interface that is notified about the result of a configuration sync.
 *
 * @see ConfigurationManager
 */
public interface ConfigurationListener {
    /**
     * Notified when configuration synchronization completed successfully.
     */
    void onSuccess();

    /**
     * Notified when configuration synchronization failed.
     *
     * @param e {@link SdkException} that contains more info why the request failed.
     */
    void onFailure(SdkException e);
}
