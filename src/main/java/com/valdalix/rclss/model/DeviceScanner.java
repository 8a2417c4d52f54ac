/*
 * Accepts only scan results whose name and advertising bytes match a fixed pattern, and keeps the
 * latest result per MAC. Each accepted result is reported to a callback as new, as seen again, or
 * as seen again with a changed signal value. getSortedDevices returns a snapshot ordered by MAC,
 * and clear empties the store.
 */
package com.valdalix.rclss.model;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceScanner {
    /**
     * Keyed by MAC, so a device seen again replaces its earlier entry instead of adding a row.
     */
    private final Map<String, BleDevice> devicesByAddress = new HashMap<>();

    /**
     * callback must be non-null whenever a device passes the checks; rejected devices never reach
     * it.
     */
    public void onDeviceScanned(BleDevice device, ScanCallback callback) {
        if (device == null) {
            return;
        }

        byte[] data = device.getScanRecord();

        // Bytes 11 and 12 must match values derived from bytes 20 and 19: add one with byte
        // wraparound, then XOR. For example, data[20] = 0x10 gives 0x11 ^ 0x11 = 0x00, and -1
        // wraps to 0, giving 0x11. The record needs at least 21 bytes, since these reads come
        // before any check.
        byte next20 = (byte) (data[20] + 1);
        byte expected11 = (byte) (next20 ^ 0x11);
        byte next19 = (byte) (data[19] + 1);
        byte expected12 = (byte) (next19 ^ 0x22);

        // 校验设备名称与广播数据特征
        if (!device.getName().startsWith("GTP")
                || data[5] != -32
                || data[6] != -1
                || data[11] != expected11
                || data[12] != expected12
                || -120 != data[13]) {

            return;
        }
        // Byte 14 must be one of two values; anything else drops the device with no callback.
        if (data[14] != -95 && data[14] != -94) return;


        if (devicesByAddress.containsKey(device.getMac())) {

            // A device that is already known is always stored again, and only the changed flag
            // shows whether its signal value (getRssi()) differs from the earlier one.
            if (devicesByAddress.get(device.getMac()).getRssi() != device.getRssi()) {
                devicesByAddress.put(device.getMac(), device);
                callback.onDeviceChanged(true, true);
            } else {
                devicesByAddress.put(device.getMac(), device);
                callback.onDeviceChanged(true, false);
            }

        } else {
            devicesByAddress.put(device.getMac(), device);
            callback.onDeviceChanged(false, true);
        }
    }

    public void clear() {
        devicesByAddress.clear();
    }

    public List<BleDevice> getSortedDevices() {
        // Builds a new list on each call and sorts it by MAC ignoring case, because HashMap order
        // is arbitrary; changing the returned list leaves the store as it is.
        List<BleDevice> devices = new ArrayList<>(devicesByAddress.values());
        Collections.sort(devices, new Comparator<BleDevice>() {
            @Override
            public int compare(BleDevice lhs, BleDevice rhs) {
                return compareDevices(lhs, rhs);
            }

            public int compareDevices(BleDevice lhs, BleDevice rhs) {
                return lhs.getMac().compareToIgnoreCase(rhs.getMac());
            }
        });
        return devices;
    }


    public interface ScanCallback {

        /**
         * @param existed 该设备在之前是否已扫描到
         * @param change  当existed为true时 该设备的RSSI是否发生变化
         */
        void onDeviceChanged(boolean existed, boolean change);
    }
}
