// Replaces FastBle (com.clj.fastble), which no registry here serves.
package com.clj.fastble.utils;

public class HexUtil {

    public static String formatHexString(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
