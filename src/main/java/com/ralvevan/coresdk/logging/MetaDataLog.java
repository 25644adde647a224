package com.ralvevan.coresdk.logging;

import android.os.Build;
import android.text.TextUtils;

import com.ralvevan.coresdk.utils.Preferences;
import com.ralvevan.coresdk.utils.SDKUtils;
import com.ralvevan.coresdk.utils.SdkLogger;

import app.core.Beacon;

/**
 * The message is comma-separated: event type value, install id, SDK version string, and "Android "
 * plus the OS release. Deployment id is always 0.
 */
public class MetaDataLog extends LogEntry {

    public MetaDataLog() {
        super(LogEventType.LOG_META_DATA, 0);
        buildMessage(null);
    }

    void buildMessage(Beacon unused) {
        String refid;
        try {
            refid=Preferences.getStringPref("bcnsdk-reference-id","");
            final StringBuilder log = new StringBuilder();
            log.append(super.getType().getValue())
                    .append(",").append(SDKUtils.getUniqueInstallId())
                    .append(",").append("2.1.0")
                    .append(",").append("Android ").append(Build.VERSION.RELEASE)
                    .append(TextUtils.isEmpty(refid)?"":","+refid);

            logMessage = log.toString();
        } catch (Exception e) {
            SdkLogger.logException(e);
        }
    }
}
