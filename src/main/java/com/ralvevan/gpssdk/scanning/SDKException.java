/*
 * Wraps an SDK error code with its localized message from SDKErrorBuilder.getErrorMessage.
 */
package com.ralvevan.gpssdk.scanning;

import app.core.SdkException;

import com.ralvevan.coresdk.utils.SDKErrorBuilder;

public class SDKException extends SdkException {

    public SDKException(int errorCode) {
        super(errorCode, SDKErrorBuilder.getErrorMessage(errorCode));
    }
}
