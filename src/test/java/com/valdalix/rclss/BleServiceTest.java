/*
 * Drives ScanActivity and BleService end to end under Robolectric, with Rig playing the radio:
 * advertisements are pushed into the app's scan callback, connections are completed by hand and
 * device frames are injected as characteristic changes. Time moves only when a test calls idle, so
 * each timing assertion marks when a timeout or retry falls due. Tests either open the scan screen
 * and tap a controller, or start from a Link whose handshake is already done. end tears down
 * whichever of the screen, service and link the test created.
 */
package com.valdalix.rclss;

import static com.valdalix.rclss.Rig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.valdalix.rclss.c.Packet;
import com.valdalix.rclss.c.Reply;
import com.valdalix.rclss.c.Status;
import com.valdalix.rclss.g.PacketBuilder;
import com.valdalix.rclss.model.DeviceInfo;
import com.valdalix.rclss.model.DeviceState;
import com.valdalix.rclss.service.BleService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The scan screen and BleService against a played controller. */
@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    private ServiceController<BleService> service;
    private ActivityController<ScanActivity> scan;
    private Link link;

    /**
     * A field stays null unless the test set it, so only what was started gets stopped; the
     * activity passes through pause and stop before destroy, as on a device.
     */
    @After
    public void end() {
        if (scan != null) {
            scan.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        if (link != null) {
            link.end();
        }
    }

    private ScanActivity openScanScreen() {
        // The service is only created, not started, and then the scan screen is brought up to
        // resumed with setup.
        service = Robolectric.buildService(BleService.class).create();
        scan = Robolectric.buildActivity(ScanActivity.class).setup();
        return scan.get();
    }

    /** Opens the scan screen, lets a controller advertise and taps its row. */
    private BluetoothDevice tapController() {
        bluetooth(true);
        openScanScreen();
        BluetoothDevice device = controller(ADDRESS, "GTP-RC");
        advertise(device, -50, advertisement());
        // Clicking row 0 asks the app to connect to that controller; the connection stays pending
        // until a test calls linkUp.
        shadowOf((ListView) scan.get().findViewById(R.id.lv)).performItemClick(0);
        return device;
    }

    private TextView rowText(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return row.findViewById(id);
    }

    @Test
    public void scanListsValidControllersOnly() {
        bluetooth(true);
        ScanActivity activity = openScanScreen();
        advertise(controller("AA:00:00:00:00:02", "GTP-B"), -61, advertisement());
        // Byte 13 takes part in the advertisement check, and the name OTHER is refused even with a
        // valid advertisement, so of the three only GTP-B is listed.
        byte[] wrong = advertisement();
        wrong[13] = 0;
        advertise(controller("AA:00:00:00:00:01", "GTP-A"), -40, wrong);
        advertise(controller("AA:00:00:00:00:03", "OTHER"), -40, advertisement());

        ListView list = activity.findViewById(R.id.lv);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("GTP-B", rowText(list, 0, R.id.txt_name).getText().toString());
        assertEquals("AA:00:00:00:00:02", rowText(list, 0, R.id.txt_mac).getText().toString());
        // The row shows the signal strength exactly as given to the scan callback, -61.
        assertEquals("-61", rowText(list, 0, R.id.txt_rssi).getText().toString());
    }

    @Test
    public void scanWithBluetoothOffOnlyWarns() {
        bluetooth(false);
        openScanScreen();
        assertEquals(app().getString(R.string.Bluetooth_not_enabled), ShadowToast.getTextOfLatestToast());
        // With the adapter off, the app registers no scan callback at all; bluetooth(false) is
        // called again here only to obtain the adapter.
        assertTrue(shadowOf(bluetooth(false)).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanMenuFollowsScanState() {
        bluetooth(true);
        ScanActivity activity = openScanScreen();
        Menu menu = ((Toolbar) activity.findViewById(R.id.bar)).getMenu();
        // idle(0) runs the tasks already posted without moving the clock, so the menu reflects a
        // running scan.
        idle(0);
        assertTrue(menu.findItem(R.id.menu_stop).isVisible());
        assertNotNull(menu.findItem(R.id.menu_fresh).getActionView());

        // After 10 s the scan has ended on its own: the menu swaps back and the scan callback is
        // removed.
        idle(10000);
        assertFalse(menu.findItem(R.id.menu_stop).isVisible());
        assertTrue(menu.findItem(R.id.menu_scan).isVisible());
        assertTrue(shadowOf(bluetooth(true)).getLeScanCallbacks().isEmpty());

        // Clicking the single ImageButton found in the toolbar finishes the screen.
        List<ImageButton> back = views(activity.findViewById(R.id.bar), ImageButton.class);
        assertEquals(1, back.size());
        back.get(0).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingARowConnectsAndClosesTheScanScreen() {
        BluetoothDevice device = tapController();
        ScanActivity activity = scan.get();
        // Tapping shows a progress dialog and stops the scan before any link is up.
        assertTrue(latestDialog().isShowing());
        assertTrue(shadowOf(bluetooth(true)).getLeScanCallbacks().isEmpty());
        BluetoothGatt gatt = linkUp(device);
        assertFalse(latestDialog().isShowing());
        assertTrue(activity.isFinishing());
        // The connected address is saved under CONNECTDEVICE in the config preferences; Link
        // writes the same key so the service reconnects at start.
        assertEquals(ADDRESS, app().getSharedPreferences("config", 0).getString("CONNECTDEVICE", ""));

        // Created after the link is up, so it records only what the two frames below cause.
        Recorder recorder = new Recorder();
        receive(gatt, frame(0x01, 'G', 'T', 'P'));
        // This frame carries 12 in byte 4 and the text V1.02 from byte 6, followed by zeros; the
        // assertions show both reaching DeviceInfo.
        receive(gatt, frame(0x03, 58, 0, 12, 0, 'V', '1', '.', '0', '2', 0));
        recorder.stop();
        DeviceInfo info = recorder.of(DeviceInfo.class).get(0);
        assertEquals("GTP", info.getName());
        assertEquals(12, info.getLevel());
        assertEquals("V1.02", info.getFirmware());
    }

    @Test
    public void failedConnectWarnsAfterTheRetry() {
        BluetoothDevice device = tapController();
        // Worked timing: at 10 s the first connect attempt is still the only one, by 15 s the
        // retry exists, and by 25 s the failure is reported, the dialog is gone and the scan
        // screen stays open for another try.
        idle(10000);
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        idle(5000);
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        idle(10000);
        assertEquals(app().getString(R.string.Connect_Fail), ShadowToast.getTextOfLatestToast());
        assertFalse(latestDialog().isShowing());
        assertFalse(scan.get().isFinishing());
    }

    @Test
    public void secondConnectWhileConnectingIsRefused() {
        BluetoothDevice device = tapController();
        // A second tap on the row while the first connect is pending is refused with a toast, and
        // no second link object is created.
        shadowOf((ListView) scan.get().findViewById(R.id.lv)).performItemClick(0);

        assertEquals(app().getString(R.string.Connecting_a_device), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void noHandshakeReplyDropsTheLink() {
        BluetoothDevice device = tapController();
        BluetoothGatt gatt = linkUp(device);
        // The scan screen is closed so that from here on only the service holds the link.
        scan.pause().stop().destroy();
        scan = null;

        // Without a 0x20 handshake frame the link is still up 2900 ms after linkUp and closed at
        // 3000 ms.
        idle(2900);
        assertTrue(shadowOf(gatt).isConnected());
        idle(100);
        assertFalse(shadowOf(gatt).isConnected());
        // an active disconnect: no reconnect
        idle(10000);
        // Still one link object after 10 s more, so the service made no reconnect attempt after
        // closing the link itself.
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void handshakeReplyKeepsTheLinkAndIsAnswered() {
        link = new Link();
        // A 0x20 frame with payload 0 is answered with the single byte 0xA1; after that nothing
        // more is written for 5 s and the link stays up.
        receive(link.gatt, frame(0x20, 0));
        assertArrayEquals(new byte[]{(byte) 0xA1}, written(link.gatt));
        idle(5000);
        assertTrue(shadowOf(link.gatt).isConnected());
        assertNull(written(link.gatt));
    }

    @Test
    public void droppedLinkReconnectsToTheRememberedController() {
        link = new Link();
        // A disconnect the service did not start: 3 s later it scans again, and although another
        // controller advertises first, the remembered device is the one that gets a second link
        // object.
        shadowOf(link.gatt).notifyDisconnection(ADDRESS);
        assertTrue(BleManager.getInstance().getAllConnectedDevice().isEmpty());
        idle(3000);
        advertise(controller("AA:00:00:00:00:09", "GTP-X"), -40, advertisement());
        advertise(link.device, -40, advertisement());
        assertEquals(2, shadowOf(link.device).getBluetoothGatts().size());
        linkUp(link.device);
        assertEquals(1, BleManager.getInstance().getAllConnectedDevice().size());
    }

    @Test
    public void commandIsRepeatedUntilTheDeviceEndsTheExchange() {
        link = new Link();
        byte[] command = PacketBuilder.buildQueryFrame();
        EventBus.getDefault().post(new Packet(command));
        // Worked timing: the same bytes are written every 300 ms, ten times in all, after which
        // writing stops and a Reply of type 1 carrying the command is posted.
        for (int i = 0; i < 10; i++) {
            assertArrayEquals("write " + i, command, written(link.gatt));
            idle(300);
        }
        assertNull(written(link.gatt));
        List<Reply> replies = link.recorder.of(Reply.class);
        assertEquals(1, replies.get(replies.size() - 1).getType());
        assertArrayEquals(command, replies.get(replies.size() - 1).getData());

        byte[] other = PacketBuilder.buildRestoreFrame();
        // A new command arrives 100 ms into the first one's repeats: a Reply for the first command
        // is posted before the second's, and the second also ends with type 1 within 3.3 s.
        EventBus.getDefault().post(new Packet(command));
        idle(100);
        EventBus.getDefault().post(new Packet(other));
        idle(3300);
        replies = link.recorder.of(Reply.class);
        assertArrayEquals(command, replies.get(replies.size() - 2).getData());
        assertArrayEquals(other, replies.get(replies.size() - 1).getData());
        assertEquals(1, replies.get(replies.size() - 1).getType());

        EventBus.getDefault().post(new Packet(command));
        idle(600);
        // Frame 0x0E from the device ends the exchange early: no more writes follow and the last
        // Reply has type 2.
        receive(link.gatt, frame(0x0E));
        // Clears whatever was written before 0x0E, so the null below covers only later writes.
        written(link.gatt);
        idle(3000);
        assertNull(written(link.gatt));
        assertEquals(2, link.recorder.of(Reply.class).get(link.recorder.of(Reply.class).size() - 1).getType());
    }

    @Test
    public void endOfTransferPublishesTheSettings() {
        link = new Link();
        EventBus.getDefault().post(new Packet(PacketBuilder.buildQueryFrame()));
        // Frame 0x0D publishes the collected settings once and also stops the command's repeats;
        // the count stays at 1 across the 3 s in which repeats would have continued.
        receive(link.gatt, frame(0x0D));
        assertEquals(1, link.recorder.of(DeviceState.class).size());
        written(link.gatt);
        idle(3000);
        assertNull(written(link.gatt));
        assertEquals(1, link.recorder.of(DeviceState.class).size());
    }

    @Test
    public void disconnectAndInfoRequests() {
        link = new Link();
        // Packet 5 posts a DeviceInfo; packet 3 closes the link, posts a Status of type 0 and,
        // being a requested disconnect, is followed by no reconnect.
        EventBus.getDefault().post(new Packet(5));
        assertEquals(1, link.recorder.of(DeviceInfo.class).size());

        EventBus.getDefault().post(new Packet(3));
        assertFalse(shadowOf(link.gatt).isConnected());
        List<Status> statuses = link.recorder.of(Status.class);
        assertEquals(0, statuses.get(statuses.size() - 1).getType());
        idle(10000);
        assertEquals(1, shadowOf(link.device).getBluetoothGatts().size());
    }

    /** The settings that the range checks guard, in frame order. */
    private static String fields(DeviceState state) {
        return Arrays.toString(new Object[]{state.getCurrentSound(), state.getLightMode(), state.isCxIsLight(),
                state.getLoudspeaker(), state.getMainvol(), state.isSwOverload(), state.getOverloadTime(),
                state.isSwStartStop(), state.getStartStopTime(), state.getAcceleratorSensitivity(),
                state.isSwRelief(), state.getReliefVol(), state.getBrakePosition(), state.getBrakeTime(),
                state.getTurnSensitivity(), state.getBatteryType(), state.getBatteryNum(), state.getVoltage()});
    }

    @Test
    public void reportsOutOfRangeKeepThePreviousValues() {
        link = new Link();
        // First round, all in range; in the 0x08 frame the bytes 0x70, 0x17 read low byte first
        // give 0x1770 = 6000, the voltage.
        receive(link.gatt, frame(0x04, 7, 0, 4, 1, 1, 100));
        receive(link.gatt, frame(0x05, 1, 10, 0, 200, 0, 0, 100, 1, 100, 1, 100, 0));
        receive(link.gatt, frame(0x07, 0, 100, 100, 15, 0, 0, 100));
        receive(link.gatt, frame(0x08, 2, 14, 0x70, 0x17, 0, 0, 0));
        receive(link.gatt, frame(0x0D));
        assertEquals("[7, 4, true, 1, 100, true, 10, false, 200, 100, true, 100, 100, 15, 100, 2, 14, 6000]",
                fields(link.recorder.of(DeviceState.class).get(0)));

        // Second round: each field whose new byte is out of range keeps its first-round value,
        // e.g. light mode 5 and volume 101 are refused where 4 and 100 were accepted; only the
        // sound 9, startStopTime 0 and voltage 0 are taken.
        receive(link.gatt, frame(0x04, 9, 0, 5, 2, 2, 101));
        receive(link.gatt, frame(0x05, 2, 11, 2, 0, 0, 101, 101, 2, 101, 2, 101, 101));
        receive(link.gatt, frame(0x07, 2, 101, 49, 3, 2, 101, 101));
        receive(link.gatt, frame(0x07, 2, 101, 101, 16, 2, 101, 101));
        receive(link.gatt, frame(0x08, 3, 1, 0, 0, 2, 2, 2));
        receive(link.gatt, frame(0x08, 3, 15));
        // Bumping a checksum byte makes the frame fail validation, so its sound value 1 is never
        // applied and 9 remains.
        byte[] corrupt = frame(0x04, 1);
        corrupt[16]++;
        receive(link.gatt, corrupt);
        // The second 0x0D publishes a second DeviceState, which is read at index 1.
        receive(link.gatt, frame(0x0D));
        assertEquals("[9, 4, true, 1, 100, true, 10, false, 0, 100, true, 100, 100, 15, 100, 2, 14, 0]",
                fields(link.recorder.of(DeviceState.class).get(1)));
    }
}
