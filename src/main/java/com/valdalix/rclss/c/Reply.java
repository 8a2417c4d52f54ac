/*
 * Holds a reply type code with an optional byte payload; the one-argument constructor leaves data
 * null.
 */
package com.valdalix.rclss.c;

/**
 * 返回蓝牙通知数据包
 */

public class Reply {
    private int type = -1; //回复消息的类型
    private byte[] data;
    public Reply(int type){
        this.type = type;
    }

    public Reply(int type,byte[] data) {
        this.type = type;
        this.data = data;
    }
    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }
}
