// Replaces FastBle (com.clj.fastble), which no registry here serves: which advertisers a scan reports, and for how long.
package com.clj.fastble.scan;

import android.bluetooth.BluetoothDevice;

public class BleScanRuleConfig {
    private String[] deviceNames = new String[0];
    private boolean fuzzy;
    private String deviceMac;
    /**
     * Unset, this stays 0, so the scan runs until cancelled; FastBle's default is ten seconds.
     */
    private long scanTimeOut;

    /** Scan time in ms; at most 0 scans until the scan is cancelled. */
    public long getScanTimeOut() {
        return scanTimeOut;
    }

    /** Fuzzy names match when the device name contains one of them, others when it equals one. */
    public boolean accepts(BluetoothDevice device) {
        if (deviceMac != null && !deviceMac.equalsIgnoreCase(device.getAddress())) {
            return false;
        }
        if (deviceNames.length == 0) {
            return true;
        }
        String name = device.getName();
        for (String wanted : deviceNames) {
            if (name != null && (fuzzy ? name.contains(wanted) : name.equals(wanted))) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.fuzzy = fuzzy;
            config.deviceNames = names;
            return this;
        }

        public Builder setDeviceMac(String mac) {
            config.deviceMac = mac;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
