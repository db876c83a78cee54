package com.callatia.lptcontrol.packet;

/**
 * A packet made of a type, a data buffer and a size
 */

public class Packet {
    int type = 0;
    /**
     * Default 64-byte buffer; the three-argument constructor keeps the caller's array itself,
     * without copying or checking size.
     */
    byte[] data = new byte[64];
    int size = 0;

    public Packet() {}

    public Packet(int type, byte[] data, int size) {
        this.type = type;
        this.data = data;
        this.size = size;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    public int getSize() {
        return size;
    }
}
