/*
 * Three proximity bands picked from an RSSI: above close is SHORT, above mid is MID, anything else
 * FAR.
 */
package com.ralvevan.coresdk.configuration;

public enum ProximityRange {

    SHORT,
    MID,
    FAR;

    static ProximityRange fromRssi(long rssi, int far, int mid, int close) {
        if (rssi > close) {
            return SHORT;
        } else if (rssi > mid) {
            return MID;
        } else {
            return FAR;
        }
    }
}
