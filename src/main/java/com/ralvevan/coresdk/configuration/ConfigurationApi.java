/*
 * Declares the hooks for applying fetched configuration JSON and reporting success or an error to
 * observers.
 */
package com.ralvevan.coresdk.configuration;

import org.json.JSONObject;

import app.core.SdkException;

interface ConfigurationApi {
    void notifyObservers();

    void notifyError(SdkException ex);

    void applyConfigurations(JSONObject configJsonObject);
}
