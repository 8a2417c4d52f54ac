/*
 * Shapes advertisements and 20-byte device frames, delivers them through the shadow adapter and
 * the link's callback, reads back what the app wrote and advances the main looper. Link chains
 * these into a ready connection, and Recorder captures bus events so tests can assert on what the
 * service posted.
 */
package com.valdalix.rclss;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.valdalix.rclss.service.BleService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

/** Plays the Bluetooth controller and the clock for the tests, through Robolectric's shadows. */
public class Rig {
    /**
     * The address Link remembers and the scan tests tap.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Identifiers that controller attaches to each link and that receive looks up to inject
     * frames.
     */
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    /** Every event posted on the bus while registered. */
    public static class Recorder {
        final List<Object> events = new ArrayList<>();

        /**
         * Registers at construction, so only events posted after this point are kept; stop must be
         * called or the recorder stays on the default bus across tests.
         */
        Recorder() {
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void onEvent(Object event) {
            events.add(event);
        }

        <T> List<T> of(Class<T> type) {
            // Filters in posting order, so the last element is the most recent event of that type.
            List<T> found = new ArrayList<>();
            for (Object event : events) {
                if (type.isInstance(event)) {
                    found.add(type.cast(event));
                }
            }
            return found;
        }

        void stop() {
            EventBus.getDefault().unregister(this);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle(long millis) {
        // Runs every main-looper task that falls due within the period while moving the fake clock
        // forward; nothing time-based happens between calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static BluetoothAdapter bluetooth(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Returns the adapter so tests can inspect its shadow, e.g. the registered scan callbacks.
        shadowOf(adapter).setEnabled(on);
        return adapter;
    }

    /** An advertisement that passes DeviceScanner's check. */
    static byte[] advertisement() {
        // Every other byte stays zero. Bytes 11 and 12 are derived from bytes 20 and 19: 0x10 + 1
        // = 0x11, XOR 0x11 gives 0; 0x7F + 1 = 0x80 as a byte, XOR 0x22 gives 0xA2. RulesTest
        // shows that raising any of bytes 5, 6, 11, 12, 13 or 14 by 2 makes the check fail.
        byte[] data = new byte[31];
        data[5] = (byte) 0xE0;
        data[6] = (byte) 0xFF;
        data[19] = 0x7F;
        data[20] = 0x10;
        data[11] = (byte) ((byte) (0x10 + 1) ^ 0x11);
        data[12] = (byte) ((byte) (0x7F + 1) ^ 0x22);
        data[13] = (byte) 0x88;
        data[14] = (byte) 0xA1;
        return data;
    }

    /** A controller that, once the app connects, offers the 0000ffe0 service with its 0000ffe1 characteristic. */
    static BluetoothDevice controller(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The interceptor runs when the app connects, so each new link gets its own service and
        // characteristic, both allowing writes and notifications.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            service.addCharacteristic(characteristic);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        });
        return device;
    }

    static void advertise(BluetoothDevice device, int rssi, byte[] data) {
        // Hands the advertisement to the scan callback the app registered, so a scan must be
        // running.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, rssi, data);
    }

    /** The latest link the app opened to the device. */
    static BluetoothGatt gatt(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Each connect attempt adds a link object, which is why tests count them to count
        // attempts.
        return gatts.get(gatts.size() - 1);
    }

    static BluetoothGatt linkUp(BluetoothDevice device) {
        BluetoothGatt gatt = gatt(device);
        // Reports the connection as established to the app's callback; until then a connect stays
        // pending.
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    /** A device frame: 0xAA, the type, the payload from byte 2, and the CRC32 of bytes 0..15 at 16..19. */
    static byte[] frame(int type, int... payload) {
        // Unset bytes stay zero; the payload must fit in bytes 2 to 15, at most 14 values, or it
        // overlaps or overruns the checksum.
        byte[] frame = new byte[20];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) type;
        for (int i = 0; i < payload.length; i++) {
            frame[2 + i] = (byte) payload[i];
        }
        CRC32 crc = new CRC32();
        crc.update(frame, 0, 16);
        for (int i = 0; i < 4; i++) {
            // Shifting right by 8 * i and casting to byte stores the checksum low byte first,
            // which is how RulesTest reads it back with readIntLE.
            frame[16 + i] = (byte) (crc.getValue() >> (8 * i));
        }
        return frame;
    }

    static void receive(BluetoothGatt gatt, byte[] frame) {
        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(CHARACTERISTIC);
        // Delivers the frame as a notification on the link's callback, as if the controller had
        // sent it.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, frame);
    }

    /** The last bytes the app wrote since the previous call, or null. */
    static byte[] written(BluetoothGatt gatt) {
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        // Clears the shadow's record so the next call returns null unless the app wrote again,
        // which lets tests prove that writes stopped.
        ReflectionHelpers.setField(shadowOf(gatt), "writtenBytes", null);
        return bytes;
    }

    /**
     * BleService started as the app starts it, with a remembered controller and the location
     * permission, so it reconnects at once; the link is up and the handshake answered.
     */
    static class Link {
        /**
         * Field initializers run before the constructor body, so the recorder already captures
         * everything the setup posts.
         */
        final Recorder recorder = new Recorder();
        final BluetoothDevice device = controller(ADDRESS, "GTP-RC");
        final ServiceController<BleService> service;
        final BluetoothGatt gatt;

        Link() {
            // Bluetooth on, permission granted and address remembered must all come before
            // creating the service, since it reconnects at start only in that state.
            bluetooth(true);
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            app().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("CONNECTDEVICE", ADDRESS).commit();
            service = Robolectric.buildService(BleService.class).create();
            advertise(device, -50, advertisement());
            gatt = linkUp(device);
            // Answers the handshake, then discards the app's reply write so tests start with
            // nothing written.
            receive(gatt, frame(0x20, 1));
            written(gatt);
        }

        void end() {
            service.destroy();
            recorder.stop();
        }
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first with the root included, so results come in tree order.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** In the open option picker, picks the item of each list, then submits. */
    static void pick(int... positions) {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<ListView> lists = views(root, ListView.class);
        for (int i = 0; i < positions.length; i++) {
            lists.get(i).performItemClick(null, positions[i], positions[i]);
        }
        // The second Button in tree order among the dialog's buttons is taken as the submit
        // button.
        views(root, Button.class).get(1).performClick();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
