/*
 * Turns a numeric SDK error code into a throwable whose text comes from the shared error builder,
 * so callers catch one type and read getCode.
 */
package com.ralvevan.blesdk.scanning;

import app.core.SdkException;

import com.ralvevan.coresdk.utils.SDKErrorBuilder;

public class ScanException extends SdkException {

    /**
     * The message is looked up once, at construction, through getErrorMessage.
     */
    public ScanException(int errorCode) {
        super(errorCode, SDKErrorBuilder.getErrorMessage(errorCode));
    }
}
