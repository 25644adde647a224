/*
 * Log event kinds, each holding the numeric string code that opens every log line built for that
 * kind.
 */
package com.ralvevan.coresdk.logging;

public enum LogEventType {

    LOG_META_DATA("3000"), DEVICE_FOUND_LOG("3001"), SPOT_ENTRY_LOG("3002"), SPOT_EXIT_LOG("3003"), CLIENT_INSTALL_LOG("3004"), SPOT_PING_LOG("3005"), GPS_POINT("1");

    private final String value;

    LogEventType(String value) {
        this.value = value;
    }

    public String getValue() {return value;}
}
