/*
 * Tests MainActivity's three tab screens against a controller whose side each test plays through
 * Rig's Link. Every test starts a fresh MainActivity and Link and tears both down after. receive
 * pushes device frames, built by frame from a command byte and payload, into link.gatt, and
 * written reads the app's last frame back. The report helper replays a whole device state; each
 * screen writes nothing before it. Expected outgoing frames come from PacketBuilder, so the tests
 * check which values each screen puts into a command, not the byte layout.
 */
package com.valdalix.rclss;

import static com.valdalix.rclss.Rig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valdalix.rclss.d.SoundTestFragment;
import com.valdalix.rclss.g.PacketBuilder;
import com.valdalix.rclss.service.BleService;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The app's start and its three screens, connected to a played controller. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Rebuilt in start and destroyed in end, so no screen state carries from one test to the next.
     */
    private ActivityController<MainActivity> main;
    private Link link;

    @Before
    public void start() {
        // setup runs create, start, resume and makes the window visible, so the tab fragments
        // exist before the first step.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        link = new Link();
    }

    @After
    public void end() {
        main.pause().stop().destroy();
        link.end();
    }

    /**
     * Generic, so callers get the type they assign to without a cast; a wrong type fails with
     * ClassCastException at the call site.
     */
    private <T extends View> T view(int id) {
        return main.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CompoundButton) view(id)).isChecked();
    }

    /**
     * Idles after the click, so the fragment switch has happened before the caller asserts.
     */
    private void tab(int id) {
        view(id).performClick();
        idle(0);
    }

    /** The frame the app wrote last, after which the device ends the exchange. */
    private byte[] sent() {
        byte[] frame = written(link.gatt);
        // The reply is received and idled through before returning, so the test's next action
        // starts after this exchange is over.
        receive(link.gatt, frame(0x0E));
        idle(0);
        return frame;
    }

    /**
     * Replays one full state report: frames 0x04 to 0x08 in order, then 0x0D. From the asserts,
     * 0x04 carries sound 7, light mode 2, a flag, mode 0 and volume 40. 0x05 carries the
     * main-light settings and 0x06 the third-channel values 33 and 44. 0x07 carries brake and turn
     * settings, and 0x08 the battery type, cells, voltage and three flags.
     */
    private void report() {
        receive(link.gatt, frame(0x04, 7, 0, 2, 1, 0, 40));
        receive(link.gatt, frame(0x05, 1, 3, 1, 20, 0, 60, 55, 0, 45, 1, 65, 75));
        receive(link.gatt, frame(0x06, 0, 33, 44));
        receive(link.gatt, frame(0x07, 1, 35, 85, 6, 1, 25, 15));
        receive(link.gatt, frame(0x08, 1, 3, 0x88, 0x13, 1, 0, 1));
        receive(link.gatt, frame(0x0D));
        idle(0);
    }

    @Test
    public void launcherLeadsToTheTabsAndTheService() {
        ActivityController<SplashTestActivity> splash = Robolectric.buildActivity(SplashTestActivity.class).setup();
        idle(1000);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // The launcher forwards to MainActivity and finishes itself, so it does not stay on the
        // back stack.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        splash.destroy();

        // Checked on the activity built in start, which asked for BleService on its own.
        assertEquals(BleService.class.getName(), shadowOf(main.get()).getNextStartedService().getComponent().getClassName());
        Fragment[] screens = new Fragment[3];
        for (int i = 0; i < 3; i++) {
            // Tags tab0 to tab2 hold the sound, light and settings screens in tab order; tab0 is
            // later cast to SoundTestFragment.
            screens[i] = main.get().getSupportFragmentManager().findFragmentByTag("tab" + i);
        }
        assertEquals("[true, false, false]", visible(screens));
        tab(R.id.tab_light);
        assertEquals("[false, true, false]", visible(screens));
        tab(R.id.tab_settings);
        assertEquals("[false, false, true]", visible(screens));
        tab(R.id.tab_sound);
        assertEquals("[true, false, false]", visible(screens));
    }

    /**
     * Arrays.toString yields e.g. "[true, false, false]", so one assert checks which screen is
     * shown and that the other two are hidden.
     */
    private static String visible(Fragment[] screens) {
        boolean[] shown = new boolean[screens.length];
        for (int i = 0; i < screens.length; i++) {
            shown[i] = screens[i].isVisible();
        }
        return java.util.Arrays.toString(shown);
    }

    @Test
    public void deviceReportsUpdateTheScreensWithoutEcho() {
        receive(link.gatt, frame(0x01, 'G', 'T', 'P', '-', 'S'));
        receive(link.gatt, frame(0x02, 'I', 'D', '9'));
        // Device info: 58 and 21 come out as the sound max and count, the bytes V2.10 as the
        // version. The final 0 contrasts with the 1 in miniControllerDisablesTheModesItLacks.
        receive(link.gatt, frame(0x03, 58, 0, 21, 0, 'V', '2', '.', '1', '0', 0));
        idle(0);
        assertEquals("GTP-S ID9 V2.10 58 21", text(R.id.tv_device_type) + " " + text(R.id.tv_device_num) + " "
                + text(R.id.tv_version) + " " + text(R.id.tv_sound_max) + " " + text(R.id.tv_sound_num));

        report();
        // Applying the report moves switches and sliders, yet nothing is written back; a listener
        // that echoed those changes would fail here.
        assertNull(written(link.gatt));
        assertEquals("07: BB-01", text(R.id.tv_current_vol));
        assertEquals(40, ((SeekBar) view(R.id.seekbar_main_vol)).getProgress());
        assertEquals("40%", text(R.id.tv_main_vol));

        // The 2 in frame 0x04 selects rg1_rb3, the third button, and its 1 checks checkbox1.
        assertTrue(checked(R.id.rg1_rb3) && !checked(R.id.rg1_rb1) && checked(R.id.checkbox1) && checked(R.id.rg2_rb1));
        // Brake time 6 in frame 0x07 shows as 600, byte times 100; start-stop 20 is the pair 20, 0
        // read low byte first.
        assertEquals("3 20 85 600", text(R.id.tv_overload_time) + " " + text(R.id.tv_start_stop_time) + " "
                + text(R.id.tv_brake_position) + " " + text(R.id.tv_brake_time));
        assertTrue(checked(R.id.sw_overload) && checked(R.id.sw_start_stop) && !checked(R.id.sw_relief)
                && checked(R.id.sw_shift) && !checked(R.id.sw_third_channel) && checked(R.id.sw_brake));
        assertEquals(75, ((SeekBar) view(R.id.seekbar_shift_vol)).getProgress());
        assertEquals(44, ((SeekBar) view(R.id.seekbar_beep_vol)).getProgress());
        assertEquals(15, ((SeekBar) view(R.id.seekbar_turn_sensitivity)).getProgress());

        // Type 1 with 3 cells shows LIFE and a 3.0V to 9.0V range. The pair 0x88, 0x13 read low
        // byte first is 0x1388 = 5000, shown as 5.0V.
        assertEquals("LIFE 3 3.0V 9.0V 5.0V", text(R.id.tv_battery_type) + " " + text(R.id.tv_battery_num) + " "
                + text(R.id.label_low_voltage_min) + " " + text(R.id.label_low_voltage_max) + " "
                + text(R.id.tv_low_voltage));
        // 5.0V lies (5.0 - 3.0) / (9.0 - 3.0) = 33% of the way along the range, hence progress 33.
        assertEquals(33, ((SeekBar) view(R.id.seekbar_low_voltage)).getProgress());
        assertTrue(checked(R.id.cx1) && !checked(R.id.cx2) && checked(R.id.cx3));
    }

    @Test
    public void soundScreenAuditionsSelectsAndUpdates() {
        // ShadowMediaPlayer needs both: the transform keys an asset's file descriptor by its
        // offset. The provider gives every source 1000 ms of duration and no preparation delay, so
        // playback can start.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Numbers formatted under ar-EG can use Arabic-Indic digits, so the label asserts below
        // also check which digits the screen produces.
        Locale.setDefault(new Locale("ar", "EG"));
        view(R.id.tv_select_vol).performClick();
        // Index 6 of the list is the seventh sound, labelled 07.
        pick(6);
        idle(0);
        assertEquals("07: BB-01", text(R.id.tv_select_vol));
        // Choosing a sound starts its preview, so the listen button turns into stop.
        assertEquals(app().getString(R.string.stop), text(R.id.btn_listening_test));
        Fragment sound = main.get().getSupportFragmentManager().findFragmentByTag("tab0");
        MediaPlayer player = ((SoundTestFragment) sound).getMediaPlayer();
        assertTrue(player.isPlaying());
        long offset;
        try {
            // The expected source is rebuilt from team_07.mp3's start offset through the same
            // transform, proving the player plays that asset.
            offset = app().getAssets().openFd("team_07.mp3").getStartOffset();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        assertEquals(DataSource.toDataSource("offset " + offset), shadowOf(player).getDataSource());

        view(R.id.btn_sound_select).performClick();
        assertNull("no command before the device reported its state", written(link.gatt));
        report();
        view(R.id.btn_sound_select).performClick();
        // Selecting sound 7 sends a mode frame carrying the reported light values and stops the
        // preview.
        assertArrayEquals(PacketBuilder.buildModeFrame(7, (byte) 2, true, (byte) 0, (byte) 40), sent());
        assertFalse(player.isPlaying());
        assertEquals("07: BB-01", text(R.id.tv_current_vol));

        view(R.id.btn_update_setting).performClick();
        assertArrayEquals(PacketBuilder.buildQueryFrame(), sent());
        // END is the shadow's state after release(), so removing the fragment must release its
        // player.
        main.get().getSupportFragmentManager().beginTransaction().remove(sound).commitNow();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void lightScreenSendsEachControl() {
        tab(R.id.tab_light);
        view(R.id.rg1_rb2).performClick();
        assertNull("no mode frame before the device reported its state", written(link.gatt));
        report();

        // The fifth button gives mode 4 in place of the reported 2; the other reported values stay
        // in the frame.
        view(R.id.rg1_rb5).performClick();
        assertArrayEquals(PacketBuilder.buildModeFrame(7, (byte) 4, true, (byte) 0, (byte) 40), sent());
        view(R.id.rg2_rb2).performClick();
        assertArrayEquals(PacketBuilder.buildModeFrame(7, (byte) 4, true, (byte) 1, (byte) 40), sent());

        // Relief was off in the report, so the click turns it on, enables its slider and sends the
        // main frame with relief true.
        view(R.id.sw_relief).performClick();
        assertTrue(view(R.id.seekbar_relief_vol).isEnabled());
        assertArrayEquals(PacketBuilder.buildMainFrame(true, (byte) 3, true, 20, (byte) 60, (byte) 55,
                true, (byte) 45, true, (byte) 65, (byte) 75), sent());
        // Picking index 16 gives 200, which replaces the reported 20 in the next main frame.
        view(R.id.tv_start_stop_time).performClick();
        pick(16);
        assertEquals("200", text(R.id.tv_start_stop_time));
        assertArrayEquals(PacketBuilder.buildMainFrame(true, (byte) 3, true, 200, (byte) 60, (byte) 55,
                true, (byte) 45, true, (byte) 65, (byte) 75), sent());

        // The third channel was reported off; switching it on keeps the reported 33 and 44 and
        // sends every other flag false.
        view(R.id.sw_third_channel).performClick();
        assertArrayEquals(PacketBuilder.buildThirdChannelFrame(true, (byte) 33, (byte) 44, false, false, false, false,
                false, false, false, false, false, false, false), sent());

        // Index 11 gives 1500, sent as 15 in place of the reported 6, again the shown time divided
        // by 100.
        view(R.id.tv_brake_time).performClick();
        pick(11);
        assertEquals("1500", text(R.id.tv_brake_time));
        assertArrayEquals(PacketBuilder.buildBrakeFrame(true, (byte) 35, (byte) 85, (byte) 15, true, (byte) 25,
                (byte) 15), sent());
        // Turning the turn signal off disables its slider and sends the brake frame with that flag
        // false.
        view(R.id.sw_turn).performClick();
        assertFalse(view(R.id.seekbar_turn_vol).isEnabled());
        assertArrayEquals(PacketBuilder.buildBrakeFrame(true, (byte) 35, (byte) 85, (byte) 15, false, (byte) 25,
                (byte) 15), sent());
    }

    @Test
    public void miniControllerDisablesTheModesItLacks() {
        // The trailing 1 marks a mini controller; after the report the app toasts R.string.mini
        // and disables the controls listed below.
        receive(link.gatt, frame(0x03, 58, 0, 1, 0, 'V', '1', '.', '0', '0', 1));
        report();
        assertEquals(app().getString(R.string.mini), ShadowToast.getTextOfLatestToast());
        for (int id : new int[]{R.id.rg1_rb1, R.id.rg1_rb5, R.id.rg2_rb1, R.id.checkbox1, R.id.sw_third_channel,
                R.id.seekbar_beep_vol, R.id.sw_turn, R.id.seekbar_turn_vol, R.id.cx2, R.id.cx3}) {
            assertFalse(view(id).isEnabled());
        }
        assertTrue(view(R.id.sw_brake).isEnabled() && view(R.id.seekbar_brake_vol).isEnabled()
                && view(R.id.cx1).isEnabled());
    }

    @Test
    public void settingsScreenSendsLimitsAndRestores() {
        tab(R.id.tab_settings);
        // Before any report the screen shows a 2-cell LIPO with 4.0V to 7.0V.
        assertEquals("LIPO 2 4.0V 7.0V", text(R.id.tv_battery_type) + " " + text(R.id.tv_battery_num) + " "
                + text(R.id.label_low_voltage_min) + " " + text(R.id.label_low_voltage_max));
        view(R.id.tv_battery_type).performClick();
        // Two wheels: type index 2 and cell index 0, shown as NIMH/NICD and 5; the range becomes
        // 4.0V to 6.0V and the limit sent is 5300.
        pick(2, 0);
        assertEquals("NIMH/NICD 5 4.0V 6.0V", text(R.id.tv_battery_type) + " " + text(R.id.tv_battery_num) + " "
                + text(R.id.label_low_voltage_min) + " " + text(R.id.label_low_voltage_max));
        assertArrayEquals(PacketBuilder.buildLimitFrame((byte) 2, (byte) 5, 5300, false, false, false), sent());

        // German writes decimals with a comma, so 5.0V below checks the voltage text keeps a point
        // under any locale.
        Locale.setDefault(Locale.GERMANY);
        SeekBar slider = view(R.id.seekbar_low_voltage);
        slider.setProgress(50);
        ((SeekBar.OnSeekBarChangeListener) main.get().getSupportFragmentManager().findFragmentByTag("tab2"))
                .onStopTrackingTouch(slider);
        // Progress 50 is halfway from 4.0V to 6.0V, which gives 5.0V and a limit of 5000.
        assertEquals("5.0V", text(R.id.tv_low_voltage));
        assertArrayEquals(PacketBuilder.buildLimitFrame((byte) 2, (byte) 5, 5000, false, false, false), sent());
        view(R.id.cx2).performClick();
        // cx2 was off; checking it sets the second flag, and the type, cells and limit stay
        // unchanged.
        assertArrayEquals(PacketBuilder.buildLimitFrame((byte) 2, (byte) 5, 5000, false, true, false), sent());

        view(R.id.btn_restore).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the confirmation must send nothing.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertNull(written(link.gatt));
        view(R.id.btn_restore).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertArrayEquals(PacketBuilder.buildRestoreFrame(), sent());
    }

    @Test
    public void manualButtonOpensTheManual() {
        // The manual opens in PDFViewActivity.
        view(R.id.btn_manual).performClick();
        assertEquals(PDFViewActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
