/*
 * Builds and checks fixed 20-byte frames. Each builder fills a zeroed array with lead byte 0xBB, a
 * type byte that differs per builder, and its fields from offset 2. appendChecksum then writes the
 * CRC32 of bytes 0–15 into bytes 16–19, low byte first. isValidFrame checks that checksum on
 * frames that start with 0xAA. Multi-byte fields are little-endian, and int fields keep only their
 * low two bytes.
 */
package com.valdalix.rclss.g;

import java.util.Arrays;
import java.util.zip.CRC32;

// 数据帧构造类
public class PacketBuilder {

    /**
     * A frame is valid only if it is non-null, exactly 20 bytes long, starts with 0xAA and ends
     * with the CRC32 of its first 16 bytes.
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

        // Pads the four stored checksum bytes with four zero bytes, so readUnsignedLong gives a
        // value from 0 to 2^32 − 1, the same range CRC32.getValue returns.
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
     * Writes into the given array and returns it. Bytes 0–15 must be filled first because the CRC
     * covers them. longToBytes gives eight bytes, but the CRC fits in the low four.
     */
    private static byte[] appendChecksum(byte[] frame) {
        CRC32 crc32 = new CRC32();
        crc32.update(frame, 0, 16);
        long crcValue = crc32.getValue();

        byte[] crcBytes = longToBytes(crcValue);
        frame[16] = crcBytes[0];
        frame[17] = crcBytes[1];
        frame[18] = crcBytes[2];
        frame[19] = crcBytes[3];

        return frame;
    }

    /**
     * Reads four bytes from start, lowest first: 0x70 0x17 0x00 0x00 gives 0x1770 = 6000. The
     * array must reach start + 3.
     */
    public static int readIntLE(byte[] bytes, int start) {
        int b0 = bytes[start] & 0xFF;
        int b1 = (bytes[start + 1] & 0xFF) << 8;
        int b2 = (bytes[start + 2] & 0xFF) << 16;
        int b3 = (bytes[start + 3] & 0xFF) << 24;
        return b0 | b1 | b2 | b3;
    }

    /**
     * Little-endian: bytes[0] holds the lowest eight bits.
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

    /**
     * Masking with 0xFF before shifting stops negative bytes from sign-extending into the higher
     * bits.
     */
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
     * Fields sit at offsets 2–7; bytes 8–15 stay zero.
     */
    public static byte[] buildModeFrame(int sound, byte lightMode, boolean light,
                                        byte loudspeaker, byte volume) {
        byte[] soundData = intToBytes(sound);

        byte[] packet = new byte[20];
        packet[0] = (byte) 0xBB;
        packet[1] = (byte) 0x04;
        // Only the low two bytes of the sound number are sent, so values above 65535 wrap.
        packet[2] = soundData[0];
        packet[3] = soundData[1];
        packet[4] = lightMode;
        packet[5] = boolToByte(light);
        packet[6] = loudspeaker;
        packet[7] = volume;

        return appendChecksum(packet);
    }

    /**
     * startStopTime goes into bytes 5–6 as its low two bytes; bytes 14–15 stay zero.
     */
    public static byte[] buildMainFrame(boolean overload, byte overloadTime,
                                        boolean startStop, int startStopTime,
                                        byte acceleratorSpeed, byte acceleratorSensitivity,
                                        boolean relief,
                                        byte reliefVol,
                                        boolean shift,
                                        byte shiftPosition, byte shiftVol) {
        byte[] packet = new byte[20];
        packet[0] = (byte) 0xBB;
        packet[1] = (byte) 0x05;
        packet[2] = boolToByte(overload);
        packet[3] = overloadTime;
        packet[4] = boolToByte(startStop);
        byte[] timeData = intToBytes(startStopTime);
        packet[5] = timeData[0];
        packet[6] = timeData[1];
        packet[7] = acceleratorSpeed;
        packet[8] = acceleratorSensitivity;
        packet[9] = boolToByte(relief);
        packet[10] = reliefVol;
        packet[11] = boolToByte(shift);
        packet[12] = shiftPosition;
        packet[13] = shiftVol;

        return appendChecksum(packet);
    }

    /**
     * Fills every data byte from 2 to 15, leaving no zero bytes before the checksum.
     */
    public static byte[] buildThirdChannelFrame(boolean thirdChannel, byte whistleVol, byte beepVol,
                                                boolean forward1, boolean forward2, boolean forward3,
                                                boolean forward4,
                                                boolean forward5,
                                                boolean backward1,
                                                boolean backward2, boolean backward3,
                                                boolean backward4, boolean backward5,
                                                boolean fourChannel) {
        byte[] packet = new byte[20];
        packet[0] = (byte) 0xBB;
        packet[1] = (byte) 6;
        packet[2] = boolToByte(thirdChannel);
        packet[3] = whistleVol;
        packet[4] = beepVol;
        packet[5] = boolToByte(forward1);
        packet[6] = boolToByte(forward2);
        packet[7] = boolToByte(forward3);
        packet[8] = boolToByte(forward4);
        packet[9] = boolToByte(forward5);
        packet[10] = boolToByte(backward1);
        packet[11] = boolToByte(backward2);
        packet[12] = boolToByte(backward3);
        packet[13] = boolToByte(backward4);
        packet[14] = boolToByte(backward5);
        packet[15] = boolToByte(fourChannel);

        return appendChecksum(packet);
    }

    public static byte[] buildBrakeFrame(boolean brake, byte brakeVol, byte brakePosition,
                                         byte brakeTime, boolean turn, byte turnVol, byte turnSensitivity) {
        byte[] packet = new byte[20];
        packet[0] = (byte) 0xBB;
        packet[1] = (byte) 7;
        packet[2] = boolToByte(brake);
        packet[3] = brakeVol;
        packet[4] = brakePosition;
        packet[5] = brakeTime;
        packet[6] = boolToByte(turn);
        packet[7] = turnVol;
        packet[8] = turnSensitivity;

        return appendChecksum(packet);
    }

    /**
     * minMv goes into bytes 4–5, low byte first: 6000 (0x1770) becomes 0x70, 0x17. A value above
     * 65535 loses its high bytes.
     */
    public static byte[] buildLimitFrame(byte battType, byte cells, int minMv,
                                         boolean closeSound, boolean closeElec, boolean restoreSteering) {
        byte[] packet = new byte[20];
        packet[0] = (byte) 0xBB;
        packet[1] = (byte) 8;
        packet[2] = battType;
        packet[3] = cells;
        byte[] battData = intToBytes(minMv);
        packet[4] = battData[0];
        packet[5] = battData[1];
        packet[6] = boolToByte(closeSound);
        packet[7] = boolToByte(closeElec);
        packet[8] = boolToByte(restoreSteering);

        return appendChecksum(packet);
    }

    // 恢复默认设置指令
    public static byte[] buildRestoreFrame() {
        // Only the lead and type bytes are set; the checksum covers an otherwise zeroed body.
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
     * Only 1 maps to true; 0 and every other value map to false.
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
