/*
 * Carries one integer status type code, fixed when constructed.
 */
package com.valdalix.rclss.c;

/**
 * 向Activity返回状态通知
 */

public class Status {
    private int type = -1;
    public Status(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }


}
