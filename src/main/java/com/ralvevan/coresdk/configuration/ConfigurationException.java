package com.ralvevan.coresdk.configuration;

import com.ralvevan.coresdk.utils.SDKErrorBuilder;

import app.core.SdkException;

/**
 * Exception that is provided in {@link ConfigurationListener} on failure when attempt to sync
 * configuration has failed.
 *
 * @see ConfigurationListener
 * @see ConfigurationManager
 */
public class ConfigurationException extends SdkException {

    /**
     * The message is looked up from the error code, so callers pass only the code.
     */
    public ConfigurationException(int error) {
        super(error, SDKErrorBuilder.getErrorMessage(error));
    }
}
