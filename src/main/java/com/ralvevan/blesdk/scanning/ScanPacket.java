/*
 * Plain holder with final fields; rssi fits a signed byte, and data is the array passed in, not a
 * copy.
 */
package com.ralvevan.blesdk.scanning;

/**
 * One scan record as the Bluetooth callback received it, waiting for the process task.
 */
class ScanPacket {
    final long timestamp;
    final byte rssi;
    final byte[] data;

    ScanPacket(long timestamp, byte rssi, byte[] data) {
        this.timestamp = timestamp;
        this.rssi = rssi;
        this.data = data;
    }
}
