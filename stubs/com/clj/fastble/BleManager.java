// Replaces FastBle (com.clj.fastble), which no registry here serves: scans, connects, subscribes to and writes
// GATT characteristics on Android's own Bluetooth API, and reports every result on the main thread.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.scan.BleScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    private static final BleManager instance = new BleManager();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Application context;
    private boolean log;
    private int reConnectCount;
    private long reConnectInterval;
    private int splitWriteNum = 20;
    private long connectOverTime = 10000;
    private int operateTimeout = 5000;
    private int maxConnectCount = 7;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    /** Links being connected or connected, by address, oldest first. */
    private final Map<String, Link> links = new LinkedHashMap<>();

    public static BleManager getInstance() {
        return instance;
    }

    /** Runs the task at once on the main thread, or posts it there from any other. */
    public static void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    /**
     * Only stores the application in this stub, unlike FastBle, whose init also fetches the system
     * BluetoothManager and adapter when the device supports BLE.
     */
    public void init(Application application) {
        context = application;
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setSplitWriteNum(int num) {
        splitWriteNum = num;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public BleManager setMaxConnectCount(int count) {
        maxConnectCount = count;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public void scan(BleScanCallback callback) {
        BleScanner.getInstance().scan(scanRule, callback);
    }

    public void cancelScan() {
        BleScanner.getInstance().stopLeScan();
    }

    /**
     * Returns nothing in this stub, unlike FastBle, whose connect returns the BluetoothGatt.
     * FastBle also reports onConnectFail when Bluetooth is off, a check this stub does not make.
     */
    public void connect(BleDevice device, BleGattCallback callback) {
        Link link = new Link(device, callback);
        links.put(device.getMac(), link);
        callback.onStartConnect();
        link.attempt();
    }

    public boolean isConnected(BleDevice device) {
        return connectedLink(device) != null;
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (Link link : links.values()) {
            if (link.connected) {
                devices.add(link.device);
            }
        }
        return devices;
    }

    /** Asks every connected device to disconnect; each reports onDisConnected as an active disconnect. */
    public void disconnectAllDevice() {
        for (Link link : new ArrayList<>(links.values())) {
            if (link.connected) {
                link.disconnect();
            }
        }
    }

    /** Stops the scan and closes every link, connected or not, without reporting. */
    public void destroy() {
        cancelScan();
        for (Link link : links.values()) {
            link.close();
        }
        links.clear();
    }

    public void notify(BleDevice device, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        Link link = connectedLink(device);
        BluetoothGattCharacteristic characteristic = link == null ? null : link.find(serviceUuid, characteristicUuid);
        if (characteristic == null || !link.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException("this characteristic does not notify"));
            return;
        }
        link.notifyCallbacks.put(characteristic.getUuid(), callback);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        // A missing client configuration descriptor counts as success in this stub, unlike
        // FastBle, which reports onNotifyFailure for it.
        if (descriptor == null) {
            callback.onNotifySuccess();
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        link.pendingNotify = callback;
        handler.postDelayed(link.notifyTimeout, operateTimeout);
        if (!link.gatt.writeDescriptor(descriptor)) {
            link.notifyDone(false);
        }
    }

    /** Writes the data in pieces of at most the split size, each after the previous one is acknowledged. */
    public void write(BleDevice device, String serviceUuid, String characteristicUuid, byte[] data,
                      BleWriteCallback callback) {
        Link link = connectedLink(device);
        BluetoothGattCharacteristic characteristic = link == null ? null : link.find(serviceUuid, characteristicUuid);
        if (characteristic == null) {
            callback.onWriteFailure(new BleException("characteristic not found"));
            return;
        }
        link.pieces = new ArrayList<>();
        // A null data array is not checked here, unlike FastBle, which reports it through
        // onWriteFailure.
        for (int start = 0; start < data.length; start += splitWriteNum) {
            link.pieces.add(Arrays.copyOfRange(data, start, Math.min(data.length, start + splitWriteNum)));
        }
        link.written = 0;
        link.writeCallback = callback;
        link.writeCharacteristic = characteristic;
        link.writeNext();
    }

    private Link connectedLink(BleDevice device) {
        Link link = device == null ? null : links.get(device.getMac());
        return link != null && link.connected ? link : null;
    }

    private void log(String message) {
        if (log) {
            Log.d("BleManager", message);
        }
    }

    /** One device's GATT link; Android calls it on a binder thread, and it reports on the main thread. */
    private class Link extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        BluetoothGatt gatt;
        boolean connected;
        boolean active;
        int retries;
        BleNotifyCallback pendingNotify;
        BleWriteCallback writeCallback;
        BluetoothGattCharacteristic writeCharacteristic;
        List<byte[]> pieces;
        int written;
        final Runnable retry = this::attempt;
        final Runnable connectTimeout = () -> attemptFailed(new BleException("connect timed out"));
        final Runnable notifyTimeout = () -> notifyDone(false);
        final Runnable writeTimeout = () -> writeFailed(new BleException("write timed out"));

        Link(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void attempt() {
            log("connect " + device.getMac());
            gatt = device.getDevice().connectGatt(context, false, this);
            handler.postDelayed(connectTimeout, connectOverTime);
        }

        /** A connect that failed is tried again after the reconnect interval, until the retries are used up. */
        void attemptFailed(BleException exception) {
            close();
            if (retries++ < reConnectCount) {
                handler.postDelayed(retry, reConnectInterval);
            } else {
                links.remove(device.getMac());
                callback.onConnectFail(device, exception);
            }
        }

        /** Asks the device to disconnect; the link then reports an active disconnect. */
        void disconnect() {
            active = true;
            gatt.disconnect();
        }

        void close() {
            handler.removeCallbacks(retry);
            handler.removeCallbacks(connectTimeout);
            handler.removeCallbacks(notifyTimeout);
            handler.removeCallbacks(writeTimeout);
            BluetoothGatt closing = gatt;
            gatt = null;
            if (closing != null) {
                closing.disconnect();
                closing.close();
            }
        }

        BluetoothGattCharacteristic find(String serviceUuid, String characteristicUuid) {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        }

        void notifyDone(boolean success) {
            handler.removeCallbacks(notifyTimeout);
            BleNotifyCallback notifyCallback = pendingNotify;
            pendingNotify = null;
            if (notifyCallback != null && success) {
                notifyCallback.onNotifySuccess();
            } else if (notifyCallback != null) {
                notifyCallback.onNotifyFailure(new BleException("notification could not be enabled"));
            }
        }

        void writeNext() {
            writeCharacteristic.setValue(pieces.get(written));
            handler.postDelayed(writeTimeout, operateTimeout);
            if (!gatt.writeCharacteristic(writeCharacteristic)) {
                writeFailed(new BleException("write was refused"));
            }
        }

        void writeFailed(BleException exception) {
            handler.removeCallbacks(writeTimeout);
            BleWriteCallback failed = writeCallback;
            writeCallback = null;
            if (failed != null) {
                failed.onWriteFailure(exception);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            runOnMain(() -> {
                if (g != gatt) {
                    return;
                }
                log("state " + newState + " status " + status + " " + device.getMac());
                if (newState == BluetoothProfile.STATE_CONNECTED && !connected) {
                    if (!g.discoverServices()) {
                        attemptFailed(new BleException("service discovery did not start"));
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED && connected) {
                    connected = false;
                    links.remove(device.getMac());
                    close();
                    callback.onDisConnected(active, device, g, status);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    attemptFailed(new BleException("gatt status " + status));
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            runOnMain(() -> {
                if (g != gatt || connected) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    attemptFailed(new BleException("service discovery failed, status " + status));
                    return;
                }
                handler.removeCallbacks(connectTimeout);
                connected = true;
                callback.onConnectSuccess(device, g, status);
                List<BleDevice> all = getAllConnectedDevice();
                if (all.size() > maxConnectCount) {
                    links.get(all.get(0).getMac()).disconnect();
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            runOnMain(() -> notifyDone(status == BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            runOnMain(() -> {
                if (writeCallback == null) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    writeFailed(new BleException("write failed, status " + status));
                    return;
                }
                handler.removeCallbacks(writeTimeout);
                byte[] piece = pieces.get(written++);
                BleWriteCallback current = writeCallback;
                if (written == pieces.size()) {
                    writeCallback = null;
                }
                current.onWriteSuccess(written, pieces.size(), piece);
                if (written < pieces.size()) {
                    writeNext();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            runOnMain(() -> {
                BleNotifyCallback notifyCallback = notifyCallbacks.get(characteristic.getUuid());
                if (g == gatt && notifyCallback != null) {
                    notifyCallback.onCharacteristicChanged(value);
                }
            });
        }

        /** Before Android 13 the value arrives in the characteristic itself. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }
    }
}
