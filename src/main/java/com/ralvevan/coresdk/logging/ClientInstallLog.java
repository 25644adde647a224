package com.ralvevan.coresdk.logging;

import android.os.Build;

import com.ralvevan.coresdk.utils.SDKUtils;
import com.ralvevan.coresdk.utils.SdkLogger;

import app.core.Beacon;

/**
 * The message is comma-separated: event type value, current time in ms, install id, SDK version
 * string, and "Android " plus the OS release. Deployment id is always 0.
 */
public class ClientInstallLog extends LogEntry {
    public ClientInstallLog() {
        super(LogEventType.CLIENT_INSTALL_LOG, 0);
        buildMessage(null);
    }

    void buildMessage(Beacon unused) {
        try {
            final StringBuilder log = new StringBuilder();
            log.append(super.getType().getValue())
                    .append(",").append(System.currentTimeMillis())
                    .append(",").append(SDKUtils.getUniqueInstallId())
                    .append(",").append("2.1.0")
                    .append(",").append("Android ").append(Build.VERSION.RELEASE);
            logMessage = log.toString();
        } catch (Exception e) {
            SdkLogger.logException(e);
        }
    }
}
