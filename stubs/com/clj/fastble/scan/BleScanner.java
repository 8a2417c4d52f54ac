// Replaces FastBle (com.clj.fastble), which no registry here serves: one LE scan at a time on Android's own
// BluetoothAdapter, reporting on the main thread.
package com.clj.fastble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BleScanner {
    private static final BleScanner instance = new BleScanner();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, BleDevice> found = new LinkedHashMap<>();
    private final Runnable timeout = this::stopLeScan;
    private BleScanState scanState = BleScanState.STATE_IDLE;
    private BleScanRuleConfig rule;
    private BleScanCallback callback;

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            BleManager.runOnMain(() -> {
                if (scanState == BleScanState.STATE_SCANNING && rule.accepts(device)) {
                    BleDevice bleDevice = new BleDevice(device, rssi, scanRecord);
                    found.put(bleDevice.getMac(), bleDevice);
                    callback.onScanning(bleDevice);
                }
            });
        }
    };

    public static BleScanner getInstance() {
        return instance;
    }

    public BleScanState getScanState() {
        return scanState;
    }

    public void scan(BleScanRuleConfig rule, BleScanCallback callback) {
        this.rule = rule;
        this.callback = callback;
        found.clear();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean started = adapter != null && adapter.startLeScan(leScanCallback);
        if (started) {
            scanState = BleScanState.STATE_SCANNING;
            if (rule.getScanTimeOut() > 0) {
                handler.postDelayed(timeout, rule.getScanTimeOut());
            }
        }
        callback.onScanStarted(started);
    }

    /** Ends a running scan and reports every device it found; does nothing while idle. */
    public void stopLeScan() {
        if (scanState == BleScanState.STATE_IDLE) {
            return;
        }
        scanState = BleScanState.STATE_IDLE;
        handler.removeCallbacks(timeout);
        BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
        callback.onScanFinished(new ArrayList<>(found.values()));
    }
}
