package com.valdalix.rclss.g;

import java.util.Arrays;
import java.util.zip.CRC32;

// 数据帧构造类
public class PacketBuilder {

    /**
     * Accepts only 20-byte frames starting with 0xAA whose bytes 16..19 hold the little-endian
     * CRC32 of bytes 0..15.
     */
    public static boolean isValidFrame(byte[] frame) {
        if (frame == null) {
            return false;
        }

        if (frame.length != 20) {
            return false;
        }

        if (frame[0] != (byte) 0xAA) {
            return false;
        }

        // The four CRC bytes are widened to eight with zero high bytes, so they compare against
        // the unsigned 32-bit CRC value.
        byte[] checkData = new byte[8];
        checkData[0] = frame[16];
        checkData[1] = frame[17];
        checkData[2] = frame[18];
        checkData[3] = frame[19];
        checkData[4] = 0;
        checkData[5] = 0;
        checkData[6] = 0;
        checkData[7] = 0;

        byte[] dataToCheck = Arrays.copyOfRange(frame, 0, 16);
        CRC32 crc32 = new CRC32();
        crc32.update(dataToCheck);

        long calculatedCrc = crc32.getValue();
        long receivedCrc = readUnsignedLong(checkData);

        return calculatedCrc == receivedCrc;
    }

    /**
     * Writes the CRC32 of bytes 0..15 little-endian into bytes 16..19 and changes the passed array
     * in place.
     */
    private static byte[] appendChecksum(byte[] frame) {
        CRC32 crc32 = new CRC32();
        crc32.update(frame, 0, 16);
        long crcValue = crc32.getValue();

        // Only the low four of the eight bytes are used, since a CRC32 value fits in 32 bits.
        byte[] crcBytes = longToBytes(crcValue);
        frame[16] = crcBytes[0];
        frame[17] = crcBytes[1];
        frame[18] = crcBytes[2];
        frame[19] = crcBytes[3];

        return frame;
    }

    /**
     * Reads four bytes little-endian; needs start+3 inside the array.
     */
    public static int readIntLE(byte[] firm, int start) {
        int b0 = firm[start] & 0xFF;
        int b1 = (firm[start + 1] & 0xFF) << 8;
        int b2 = (firm[start + 2] & 0xFF) << 16;
        int b3 = (firm[start + 3] & 0xFF) << 24;
        return b0 | b1 | b2 | b3;
    }

    /**
     * Little-endian: 6000 (0x1770) becomes 70 17 00 00.
     */
    private static byte[] intToBytes(int num) {
        byte[] bytes = new byte[4];

        bytes[3] = (byte) ((num >> 24) & 0xFF);
        bytes[2] = (byte) ((num >> 16) & 0xFF);
        bytes[1] = (byte) ((num >> 8) & 0xFF);
        bytes[0] = (byte) (num & 0xFF);

        return bytes;
    }

    private static byte[] longToBytes(long num) {
        byte[] byteNum = new byte[8];
        for (int i = 0; i < byteNum.length; i++) {
            int offset = 8 * i;
            byteNum[i] = (byte) ((num >> offset) & 0xFF);
        }
        return byteNum;
    }

    private static long readUnsignedLong(byte[] data) {
        long value = 0;
        value |= (long) (data[0] & 0xFF);
        value |= (long) (data[1] & 0xFF) << 8;
        value |= (long) (data[2] & 0xFF) << 16;
        value |= (long) (data[3] & 0xFF) << 24;
        value |= (long) (data[4] & 0xFF) << 32;
        value |= (long) (data[5] & 0xFF) << 40;
        value |= (long) (data[6] & 0xFF) << 48;
        value |= (long) (data[7] & 0xFF) << 56;

        return value;
    }

    /**
     * Outgoing frames start with 0xBB and byte 1 is the command; incoming frames start with 0xAA.
     */
    public static byte[] buildSetBatteryFrame(int batteryMv, byte batteryType, boolean closeElec,
                                       byte cutVoltage, byte frequencyMode) {
        byte[] battData = intToBytes(batteryMv);

        byte[] packet = new byte[20];
        packet[0] = (byte) 0xBB;
        packet[1] = (byte) 0x04;
        // Only the low two bytes of the millivolt value are sent, so values above 65535 wrap.
        packet[2] = battData[0];
        packet[3] = battData[1];
        packet[4] = batteryType;
        packet[5] = boolToByte(closeElec);
        packet[6] = cutVoltage;
        packet[7] = frequencyMode;

        return appendChecksum(packet);
    }

    public static byte[] buildFullConfigFrame(boolean enableReverse, byte reverseValue,
                                              boolean electricLow, int electricMv,
                                              byte protectMode, byte drag,
                                              boolean electricHigh,
                                              byte extraValue,
                                              boolean restoreDefaultsMark,
                                              byte brake, byte reserveBrake) {
        byte[] packet = new byte[20];
        packet[0] = (byte) 0xBB;
        packet[1] = (byte) 0x05;
        packet[2] = boolToByte(enableReverse);
        packet[3] = reverseValue;
        packet[4] = boolToByte(electricLow);
        byte[] battData = intToBytes(electricMv);
        packet[5] = battData[0];
        packet[6] = battData[1];
        packet[7] = protectMode;
        packet[8] = drag;
        packet[9] = boolToByte(electricHigh);
        packet[10] = extraValue;
        packet[11] = boolToByte(restoreDefaultsMark);
        packet[12] = brake;
        packet[13] = reserveBrake;

        return appendChecksum(packet);
    }

    public static byte[] buildOptionsFrame(boolean enableForward, byte reserveForward, byte leftAdjust,
                                           boolean cx1, boolean cx2, boolean cx3,
                                           boolean closeElec,
                                           boolean extraFlag,
                                           boolean restoreSteering,
                                           boolean resetStatus, boolean recover,
                                           boolean floatMode, boolean mark,
                                           boolean reserveFlag) {
        byte[] packet = new byte[20];
        packet[0] = (byte) 0xBB;
        packet[1] = (byte) 6;
        packet[2] = boolToByte(enableForward);
        packet[3] = reserveForward;
        packet[4] = leftAdjust;
        packet[5] = boolToByte(cx1);
        packet[6] = boolToByte(cx2);
        packet[7] = boolToByte(cx3);
        packet[8] = boolToByte(closeElec);
        packet[9] = boolToByte(extraFlag);
        packet[10] = boolToByte(restoreSteering);
        packet[11] = boolToByte(resetStatus);
        packet[12] = boolToByte(recover);
        packet[13] = boolToByte(floatMode);
        packet[14] = boolToByte(mark);
        packet[15] = boolToByte(reserveFlag);

        return appendChecksum(packet);
    }

    public static byte[] buildThresholdFrame(boolean ignoreThreshold, byte lowThreshold, byte highThreshold,
                                             byte lowTemp, boolean tempMarkc, byte battVoltage, byte accTemp) {
        byte[] packet = new byte[20];
        packet[0] = (byte) 0xBB;
        packet[1] = (byte) 7;
        packet[2] = boolToByte(ignoreThreshold);
        packet[3] = lowThreshold;
        packet[4] = highThreshold;
        packet[5] = lowTemp;
        packet[6] = boolToByte(tempMarkc);
        packet[7] = battVoltage;
        packet[8] = accTemp;

        return appendChecksum(packet);
    }

    /**
     * Command 8; minMv is stored as two little-endian bytes at 4..5, for example 6000 mV as 70 17.
     */
    public static byte[] buildLimitFrame(byte battType, byte cells, int minMv,
                                         boolean lowPower, boolean standby, boolean protectOff) {
        byte[] packet = new byte[20];
        packet[0] = (byte) 0xBB;
        packet[1] = (byte) 8;
        packet[2] = battType;
        packet[3] = cells;
        byte[] battData = intToBytes(minMv);
        packet[4] = battData[0];
        packet[5] = battData[1];
        packet[6] = boolToByte(lowPower);
        packet[7] = boolToByte(standby);
        packet[8] = boolToByte(protectOff);

        return appendChecksum(packet);
    }

    // 恢复默认设置指令
    public static byte[] buildRestoreFrame() {
        byte[] packet = new byte[20];
        packet[0] = (byte) 0xBB;
        packet[1] = (byte) 0x0B;

        return appendChecksum(packet);
    }

    public static byte[] buildQueryFrame() {
        byte[] packet = new byte[20];
        packet[0] = (byte) 0xBB;
        packet[1] = (byte) 0x10;

        return appendChecksum(packet);
    }

    private static byte boolToByte(boolean b) {
        return b ? (byte) 1 : (byte) 0;
    }

    /**
     * Any value other than 1 counts as false.
     */
    public static boolean byteToBool(byte b) {
        if (b == (byte) 1) {
            return true;
        } else if (b == (byte) 0) {
            return false;
        }
        return false;
    }

}
