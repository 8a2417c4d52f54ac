package com.valdalix.rclss.g;

import android.bluetooth.BluetoothManager;
import android.content.Context;

public class BluetoothUtils {

    /**
     * True only when the phone has a Bluetooth adapter and it is switched on.
     */
    public static boolean isBluetoothEnabled(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getSystemService or getAdapter can return null on phones without Bluetooth; either one
        // gives false instead of throwing.
        return manager != null && manager.getAdapter() != null && manager.getAdapter().isEnabled();
    }
}
