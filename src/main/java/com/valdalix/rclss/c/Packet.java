/*
 * Holds one outgoing message type code, plus a BLE device for type 2 or a raw byte payload for
 * type 4; callers read the type to know which getter carries data.
 */
package com.valdalix.rclss.c;

/**
 * 发送蓝牙通知数据包
 */

public class Packet {
    /**
     * The -1 default never survives, because every constructor assigns the type.
     */
    private int type = -1;
    private byte[] data;
    private com.clj.fastble.data.BleDevice device;

    public Packet(int type) {
        this.type = type;
    }

    public Packet(com.clj.fastble.data.BleDevice device) {
        this.device = device;
        this.type = 2;
    }

    public Packet(byte[] data) {
        this.data = data;
        this.type = 4;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    public com.clj.fastble.data.BleDevice getDevice() {
        return device;
    }
}
