/*
 * Works last in, first out: push adds at the head and poll takes from the head, so after pushes of
 * p1 then p2, pop returns p2 and then p1.
 */
package com.ralvevan.blesdk.scanning;

import java.util.ArrayDeque;

/**
 * Hands scan records from the Bluetooth callback threads to the process task. Both methods lock
 * the stack, so a push and a pop never interleave.
 */
class ScanPacketStack {
    private final ArrayDeque<ScanPacket> packets = new ArrayDeque<>();

    synchronized void push(long timestamp, byte rssi, byte[] data) {
        packets.push(new ScanPacket(timestamp, rssi, data));
    }

    /**
     * Returns the newest packet, or null when the stack is empty.
     */
    synchronized ScanPacket pop() {
        return packets.poll();
    }
}
