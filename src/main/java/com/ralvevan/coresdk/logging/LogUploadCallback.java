package com.ralvevan.coresdk.logging;

import app.core.SdkException;

/**
 * Result of a single LogUploader.upload call, for either the spot or the custom log batch.
 */
interface LogUploadCallback {
    void onSuccess();

    void onFailure(SdkException e);
}
