/*
 * Checks that ErrorCodeException takes its message from the SDK's resources by code, and that
 * SDKErrorBuilder.getErrorMessage gives the generic text for code 1.
 */
package com.ralvevan.coresdk.utils;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.CoreClient;
import sdk.bootstrap.ErrorCodeException;

@RunWith(RobolectricTestRunner.class)
public class SDKErrorBuilderTest {

    @Test
    public void errorCodesCarryTheirResourceMessages() {
        // The result is discarded; the call is made only for what getInstance sets up before the
        // messages are read.
        CoreClient.getInstance(RuntimeEnvironment.getApplication());
        ErrorCodeException expired = new ErrorCodeException(2500);
        assertEquals(2500, expired.getCode());
        assertEquals("The SDK has expired.", expired.getMessage());
        assertEquals("An unknown error occurred.", SDKErrorBuilder.getErrorMessage(1));
    }
}
