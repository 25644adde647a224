/*
 * Builds an SdkException from an error code. The message comes from SDKErrorBuilder, except for
 * code 3000, which has a fixed text.
 */
package sdk.bootstrap;

import app.core.SdkException;

import com.ralvevan.coresdk.utils.SDKErrorBuilder;

public class ErrorCodeException extends SdkException {

    public ErrorCodeException(int errorCode) {
        super(errorCode, errorCode == 3000 ? "Context should not be null!" : SDKErrorBuilder.getErrorMessage(errorCode));
    }
}
