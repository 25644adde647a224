package com.ralvevan.coresdk.logging;

import com.ralvevan.coresdk.utils.SDKErrorBuilder;

import app.core.SdkException;

/**
 * Carries an upload error code together with the message SDKErrorBuilder maps to it.
 */
public class UploadFailure extends SdkException {

    public UploadFailure(int errorCode) {
        super(errorCode, SDKErrorBuilder.getErrorMessage(errorCode));
    }
}
