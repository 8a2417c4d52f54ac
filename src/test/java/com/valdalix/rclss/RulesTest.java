/*
 * Checks the rules behind the link without a connection: the bytes of each command frame,
 * validation of device frames, the scanner's filtering and ordering, and PermissionHelper's
 * request, rationale and result handling. Frames are compared as hex of their first 16 bytes, plus
 * a CRC check of the last four.
 */
package com.valdalix.rclss;

import static com.valdalix.rclss.Rig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AlertDialog;

import com.clj.fastble.data.BleDevice;
import com.valdalix.rclss.g.PacketBuilder;
import com.valdalix.rclss.g.PermissionHelper;
import com.valdalix.rclss.model.DeviceScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/** Command and device frames, the advertisement check and the permission paths. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static String hex(byte[] frame, int to) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < to; i++) {
            // A Byte is formatted as unsigned, so 0xBB prints as BB rather than as a negative
            // number.
            builder.append(String.format("%02X", frame[i]));
        }
        return builder.toString();
    }

    private static void assertCrc(byte[] frame) {
        assertEquals(20, frame.length);
        CRC32 crc = new CRC32();
        crc.update(frame, 0, 16);
        // The mask drops the sign of the int read back, so a checksum above 0x7FFFFFFF still
        // equals CRC32's long value.
        assertEquals(crc.getValue(), PacketBuilder.readIntLE(frame, 16) & 0xFFFFFFFFL);
    }

    @Test
    public void commandFramesCarryTheirFieldsAndChecksum() {
        byte[][] frames = {
                PacketBuilder.buildModeFrame(70000, (byte) 3, true, (byte) 1, (byte) 50),
                PacketBuilder.buildMainFrame(true, (byte) 5, false, 300, (byte) 2, (byte) 3, true, (byte) 4,
                        true, (byte) 6, (byte) 7),
                PacketBuilder.buildThirdChannelFrame(true, (byte) 9, (byte) 8, true, false, true, false, true, false,
                        true, false, true, false, true),
                PacketBuilder.buildBrakeFrame(false, (byte) 1, (byte) 2, (byte) 3, true, (byte) 4, (byte) 5),
                PacketBuilder.buildLimitFrame((byte) 2, (byte) 14, 6000, true, false, true),
                PacketBuilder.buildRestoreFrame(),
                PacketBuilder.buildQueryFrame()};
        // Worked values: 300 = 0x012C appears as 2C01 and 6000 = 0x1770 as 7017, low byte first;
        // 70000 = 0x11170 appears as 7011, so only its low 16 bits are written. Booleans are 01 or
        // 00, and unused bytes up to 15 are zero.
        String[] expected = {
                "BB047011030101320000000000000000",
                "BB050105002C01020301040106070000",
                "BB060109080100010001000100010001",
                "BB070001020301040500000000000000",
                "BB08020E701701000100000000000000",
                "BB0B0000000000000000000000000000",
                "BB100000000000000000000000000000"};
        for (int i = 0; i < frames.length; i++) {
            assertCrc(frames[i]);
            assertEquals(expected[i], hex(frames[i], 16));
        }
    }

    @Test
    public void onlyWholeDeviceFramesWithTheirChecksumAreValid() {
        byte[] valid = frame(0x04, 1, 2, 3);
        assertTrue(PacketBuilder.isValidFrame(valid));
        assertFalse(PacketBuilder.isValidFrame(null));
        // A device frame must be exactly 20 bytes; one byte short or one byte long is rejected.
        assertFalse(PacketBuilder.isValidFrame(Arrays.copyOf(valid, 19)));
        assertFalse(PacketBuilder.isValidFrame(Arrays.copyOf(valid, 21)));
        byte[] outgoing = valid.clone();
        // 0xBB, the first byte of command frames, replaces 0xAA here without the checksum being
        // recomputed.
        outgoing[0] = (byte) 0xBB;
        assertFalse(PacketBuilder.isValidFrame(outgoing));
        // Flips bytes at both ends of the checksummed range and at both ends of the checksum
        // itself.
        for (int i : new int[]{2, 15, 16, 19}) {
            byte[] corrupt = valid.clone();
            corrupt[i] ^= 0x40;
            assertFalse("byte " + i, PacketBuilder.isValidFrame(corrupt));
        }
        // 0x40, 0x9C read low byte first give 0x9C40 = 40000.
        assertEquals(40000, PacketBuilder.readIntLE(new byte[]{0x40, (byte) 0x9C, 0, 0}, 0));
        // 2 reads as false, so a boolean byte is not true for just any non-zero value.
        assertFalse(PacketBuilder.byteToBool((byte) 2));
    }

    private static BleDevice device(String address, String name, int rssi, byte[] record) {
        return new BleDevice(controller(address, name), rssi, record);
    }

    @Test
    public void scannerKeepsValidControllersOnlyOncePerAddressInAddressOrder() {
        DeviceScanner scanner = new DeviceScanner();
        List<String> calls = new ArrayList<>();
        // Records, for each report, whether the address was already known and whether the list
        // changed.
        DeviceScanner.ScanCallback callback = (existed, change) -> calls.add(existed + "/" + change);

        scanner.onDeviceScanned(device("BB:00:00:00:00:01", "GTP-1", -50, advertisement()), callback);
        byte[] second = advertisement();
        second[14] = (byte) 0xA2;
        scanner.onDeviceScanned(device("AA:00:00:00:00:02", "GTP-2", -50, second), callback);
        scanner.onDeviceScanned(device("BB:00:00:00:00:01", "GTP-1", -50, advertisement()), callback);
        scanner.onDeviceScanned(device("BB:00:00:00:00:01", "GTP-1", -70, advertisement()), callback);
        // Worked sequence: two new addresses give false/true each, a repeat with the same signal
        // gives true/false, and the same address with -50 changed to -70 gives true/true.
        assertEquals("[false/true, false/true, true/false, true/true]", calls.toString());

        scanner.onDeviceScanned(device("CC:00:00:00:00:03", "RC-3", -50, advertisement()), callback);
        // The name RC-3, any listed byte raised by 2, and null are all refused without reaching
        // the callback, so the count stays 4.
        for (int i : new int[]{5, 6, 11, 12, 13, 14}) {
            byte[] wrong = advertisement();
            wrong[i] += 2;
            scanner.onDeviceScanned(device(String.format("CC:00:00:00:00:%02d", i), "GTP-X", -50, wrong), callback);
        }
        scanner.onDeviceScanned(null, callback);
        assertEquals(4, calls.size());

        // Sorted by address, so AA comes before BB, and the BB entry holds its latest signal, -70.
        List<BleDevice> sorted = scanner.getSortedDevices();
        assertEquals("AA:00:00:00:00:02", sorted.get(0).getMac());
        assertEquals(-70, sorted.get(1).getRssi());
        assertEquals(2, sorted.size());
        scanner.clear();
        assertTrue(scanner.getSortedDevices().isEmpty());
    }

    /** Records what a PermissionHelper reports. */
    private static class Answers implements PermissionHelper.PermissionCallback {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onPermissionsGranted(String... granted) {
            calls.add("granted " + Arrays.toString(granted));
        }

        @Override
        public void onPermissionsDenied(String... denied) {
            calls.add("denied " + Arrays.toString(denied));
        }
    }

    @Test
    public void permissionRequestGrantedDeniedAndExplained() {
        String location = Manifest.permission.ACCESS_COARSE_LOCATION;
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        PermissionHelper helper = new PermissionHelper(host.get());
        Answers answers = new Answers();

        // The request goes to the host activity; results are then matched by request code.
        helper.requestPermissions("why", answers, location);
        assertEquals(location, shadowOf(host.get()).getLastRequestedPermission().requestedPermissions[0]);
        // A result under code 11 is ignored, while the two under code 10 report denied and then
        // granted, in that order.
        helper.onRequestPermissionsResult(11, new String[]{location}, new int[]{PackageManager.PERMISSION_DENIED});
        helper.onRequestPermissionsResult(10, new String[]{location}, new int[]{PackageManager.PERMISSION_DENIED});
        helper.onRequestPermissionsResult(10, new String[]{location}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("[denied [" + location + "], granted [" + location + "]]", answers.calls.toString());

        // With a rationale due, the helper shows an explaining dialog instead of requesting, so
        // the last request stays the same object; confirming the dialog requests again once
        // idle(0) runs the posted work.
        shadowOf(host.get().getPackageManager()).setShouldShowRequestPermissionRationale(location, true);
        Object first = shadowOf(host.get()).getLastRequestedPermission();
        helper.requestPermissions("why", null, location);
        assertSame(first, shadowOf(host.get()).getLastRequestedPermission());
        AlertDialog rationale = (AlertDialog) latestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertNotSame(first, shadowOf(host.get()).getLastRequestedPermission());

        // By this point answers holds a third report, although both later requests passed null, so
        // the first callback is still in use.
        shadowOf(app()).grantPermissions(location);
        helper.requestPermissions("why", null, location);
        assertEquals(3, answers.calls.size());
        assertTrue(PermissionHelper.hasPermissions(app(), location));
        host.destroy();

        try {
            // The helper needs an activity: the application context is refused with
            // IllegalArgumentException.
            new PermissionHelper(app());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
