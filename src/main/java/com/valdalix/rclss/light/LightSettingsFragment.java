/*
 * Keeps a settings screen and a remote device in step in both directions. User edits flow from the
 * listener callbacks into one of four send methods. Each send method reads the current values
 * straight from the widgets, has PacketBuilder turn them into bytes and posts a Packet on the
 * default EventBus. Device reports arrive as DeviceState events on the main thread: the handler
 * stores the state, mutes the compound-button and relay listeners, writes every value into the
 * widgets, restores the listeners with matching enablement and finally limits controls by the
 * device mark.
 */
package com.valdalix.rclss.light;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.valdalix.rclss.R;
import com.valdalix.rclss.model.DeviceState;
import com.valdalix.rclss.g.BaseFragment;
import com.valdalix.rclss.g.PacketBuilder;
import com.valdalix.rclss.c.Packet;
import com.valdalix.rclss.view.GTSwitch;
import com.valdalix.rclss.view.MyRadioGroup;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Settings screen for the light/sound controller. Every user edit is turned into one of four
 * frames (mode, main, third channel, brake) and posted as a Packet on the EventBus. Incoming
 * DeviceState events repaint the controls without echoing frames back.
 */
public class LightSettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, MyRadioGroup.OnGroupCheckedListener {
    private MyRadioGroup modeGroup;
    private CheckBox checkBox;
    private RadioGroup relayGroup;
    private GTSwitch overloadSwitch;
    private GTSwitch startStopSwitch;
    private GTSwitch reliefSwitch;
    private GTSwitch shiftSwitch;
    private GTSwitch thirdChannelSwitch;
    private GTSwitch brakeSwitch;
    private GTSwitch turnSwitch;
    /**
     * These four labels are both display and storage. The pickers write the chosen value into them
     * and the send methods parse it back out, so their text has to stay a plain decimal number.
     */
    private TextView overloadTime;
    private TextView startStopTime;
    private TextView brakePosition;
    private TextView brakeTime;
    private SeekBar throttleBar;
    private SeekBar sensitivityBar;
    private SeekBar reliefVolBar;
    private SeekBar shiftPositionBar;
    private SeekBar shiftVolBar;
    private SeekBar whistleVolBar;
    private SeekBar beepVolBar;
    private SeekBar brakeVolBar;
    private SeekBar turnVolBar;
    private SeekBar turnSensitivityBar;
    /**
     * Last report from the device, null until the first DeviceState event arrives. sendModeState
     * needs it for the current sound and main volume that it sends back unchanged.
     */
    private DeviceState state;
    /**
     * Every compound button on the screen, the checkbox and seven switches, collected so that
     * their listeners can be removed and restored together while a report is applied.
     */
    private List<CompoundButton> switches;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_light, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    private void bindViews(View mContentView) {
        modeGroup = mContentView.findViewById(R.id.rg1);
        modeGroup.setOnCheckedChangeListener(this);
        checkBox = mContentView.findViewById(R.id.checkbox1);
        checkBox.setOnCheckedChangeListener(this);
        relayGroup = mContentView.findViewById(R.id.rg2);
        relayGroup.setOnCheckedChangeListener(this);

        overloadSwitch = mContentView.findViewById(R.id.sw_overload);
        overloadSwitch.setOnCheckedChangeListener(this);
        overloadTime = mContentView.findViewById(R.id.tv_overload_time);
        overloadTime.setOnClickListener(this);
        startStopSwitch = mContentView.findViewById(R.id.sw_start_stop);
        startStopSwitch.setOnCheckedChangeListener(this);
        startStopTime = mContentView.findViewById(R.id.tv_start_stop_time);
        startStopTime.setOnClickListener(this);
        throttleBar = mContentView.findViewById(R.id.seekbar_throttle);
        throttleBar.setOnSeekBarChangeListener(this);
        sensitivityBar = mContentView.findViewById(R.id.seekbar_sensitivity);
        sensitivityBar.setOnSeekBarChangeListener(this);
        reliefSwitch = mContentView.findViewById(R.id.sw_relief);
        reliefSwitch.setOnCheckedChangeListener(this);
        reliefVolBar = mContentView.findViewById(R.id.seekbar_relief_vol);
        reliefVolBar.setOnSeekBarChangeListener(this);
        shiftSwitch = mContentView.findViewById(R.id.sw_shift);
        shiftSwitch.setOnCheckedChangeListener(this);
        shiftPositionBar = mContentView.findViewById(R.id.seekbar_shift_position);
        shiftPositionBar.setOnSeekBarChangeListener(this);
        shiftVolBar = mContentView.findViewById(R.id.seekbar_shift_vol);
        shiftVolBar.setOnSeekBarChangeListener(this);

        thirdChannelSwitch = mContentView.findViewById(R.id.sw_third_channel);
        thirdChannelSwitch.setOnCheckedChangeListener(this);
        whistleVolBar = mContentView.findViewById(R.id.seekbar_whistle_vol);
        whistleVolBar.setOnSeekBarChangeListener(this);
        beepVolBar = mContentView.findViewById(R.id.seekbar_beep_vol);
        beepVolBar.setOnSeekBarChangeListener(this);

        brakeSwitch = mContentView.findViewById(R.id.sw_brake);
        brakeSwitch.setOnCheckedChangeListener(this);
        brakeVolBar = mContentView.findViewById(R.id.seekbar_brake_vol);
        brakeVolBar.setOnSeekBarChangeListener(this);
        brakePosition = mContentView.findViewById(R.id.tv_brake_position);
        brakePosition.setOnClickListener(this);
        brakeTime = mContentView.findViewById(R.id.tv_brake_time);
        brakeTime.setOnClickListener(this);
        turnSwitch = mContentView.findViewById(R.id.sw_turn);
        turnSwitch.setOnCheckedChangeListener(this);
        turnVolBar = mContentView.findViewById(R.id.seekbar_turn_vol);
        turnVolBar.setOnSeekBarChangeListener(this);
        turnSensitivityBar = mContentView.findViewById(R.id.seekbar_turn_sensitivity);
        turnSensitivityBar.setOnSeekBarChangeListener(this);
        // Built only after all switches are bound, so detachListeners and attachListeners can walk
        // this list instead of naming each switch.
        switches = new ArrayList<>();
        switches.add(checkBox);
        switches.add(overloadSwitch);
        switches.add(startStopSwitch);
        switches.add(reliefSwitch);
        switches.add(shiftSwitch);
        switches.add(thirdChannelSwitch);
        switches.add(brakeSwitch);
        switches.add(turnSwitch);

        // Dependent controls start enabled only when their switch is checked in the inflated
        // layout. The same rule is applied again by each switch callback and after every device
        // report.
        overloadTime.setEnabled(overloadSwitch.isChecked());
        startStopTime.setEnabled(startStopSwitch.isChecked());
        reliefVolBar.setEnabled(reliefSwitch.isChecked());
        shiftPositionBar.setEnabled(shiftSwitch.isChecked());
        shiftVolBar.setEnabled(shiftSwitch.isChecked());
        whistleVolBar.setEnabled(thirdChannelSwitch.isChecked());
        beepVolBar.setEnabled(thirdChannelSwitch.isChecked());
        brakeVolBar.setEnabled(brakeSwitch.isChecked());
        turnVolBar.setEnabled(turnSwitch.isChecked());
        turnSensitivityBar.setEnabled(turnSwitch.isChecked());
    }

    @Override
    public void onModeChanged(MyRadioGroup group, int checkedId) {
        // A mode change carries no data of its own here; the whole mode frame is rebuilt from the
        // current widgets.
        sendModeState();
    }

    /**
     * Each switch enables or disables its dependent controls and then resends the frame that
     * carries it. The turn switch sends the brake frame because the turn fields travel in that
     * frame with the brake fields.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            // The checkbox travels in the mode frame, not the main one, so it goes out together
            // with the mode and relay choices.
            case R.id.checkbox1:
                sendModeState();
                break;
            case R.id.sw_overload:
                overloadTime.setEnabled(isChecked);
                sendMainState();
                break;
            case R.id.sw_start_stop:
                startStopTime.setEnabled(isChecked);
                sendMainState();
                break;
            case R.id.sw_shift:
                shiftPositionBar.setEnabled(isChecked);
                shiftVolBar.setEnabled(isChecked);
                sendMainState();
                break;
            case R.id.sw_relief:
                reliefVolBar.setEnabled(isChecked);
                sendMainState();
                break;
            case R.id.sw_third_channel:
                whistleVolBar.setEnabled(isChecked);
                beepVolBar.setEnabled(isChecked);
                sendThirdChannelState();
                break;
            case R.id.sw_brake:
                brakeVolBar.setEnabled(isChecked);
                sendBrakeState();
                break;
            case R.id.sw_turn:
                turnVolBar.setEnabled(isChecked);
                turnSensitivityBar.setEnabled(isChecked);
                sendBrakeState();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The relay group reaches this callback, and its choice is part of the mode frame.
        sendModeState();
    }

    @Override
    public void onClick(View v) {
        // Each label opens a wheel picker. The picker writes its choice back into the label and
        // then sends the frame that holds that value.
        switch (v.getId()) {
            case R.id.tv_overload_time:
                showOverloadPicker();
                break;
            case R.id.tv_start_stop_time:
                showStartStopPicker();
                break;
            case R.id.tv_brake_position:
                showBrakePositionPicker();
                break;
            case R.id.tv_brake_time:
                showBrakeTimePicker();
                break;
            default:
                break;
        }
    }

    /**
     * Offers 1 through 10, since the loop bound 11 is exclusive. The items are strings so the
     * picked entry can be shown as is and later read back by Byte.parseByte in sendMainState.
     */
    private void showOverloadPicker() {
        List<String> items = new ArrayList<>();
        for (int i = 1; i < 11; i++) {
            items.add("" + i);
        }
        // The listener's first index selects from items. For example, index 0 writes "1" into the
        // label before the main frame is rebuilt.
        OptionsPickerView pickerView = new OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                overloadTime.setText(items.get(options1));
                sendMainState();
            }
        })
                .setTitleText("")
                .setContentTextSize(15)
                .setTitleColor(Color.BLACK)
                .setCancelColor(Color.WHITE)
                .setTextColorCenter(Color.DKGRAY)
                .setTextColorOut(Color.LTGRAY)
                .setTitleBgColor(Color.WHITE)
                .setBgColor(Color.WHITE)
                .setSubmitColor(getResources().getColor(R.color.textColorSelect))
                .isCenterLabel(false)
                .setLabels("", "", "")
                .setOutSideCancelable(true)
                .setTitleText(getString(R.string.time))
                .setOutSideColor(0x66000000)
                .build();
        // Preselects the entry that matches the label. If the text is not in the list, indexOf
        // gives -1, and that is the value passed.
        pickerView.setSelectOptions(items.indexOf(overloadTime.getText().toString()));
        pickerView.setPicker(items);
        pickerView.show();
    }

    /**
     * Seventeen fixed choices from 5 to 200 with growing steps. Values above 127 do not fit in a
     * byte, so sendMainState parses this label with Integer.parseInt rather than Byte.parseByte.
     */
    private void showStartStopPicker() {
        List<String> items = new ArrayList<>();
        items.add("5");
        items.add("6");
        items.add("7");
        items.add("8");
        items.add("9");
        items.add("10");
        items.add("15");
        items.add("20");
        items.add("25");
        items.add("30");
        items.add("40");
        items.add("50");
        items.add("60");
        items.add("80");
        items.add("100");
        items.add("120");
        items.add("200");
        OptionsPickerView pickerView = new OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                startStopTime.setText(items.get(options1));
                sendMainState();
            }
        })
                .setTitleText("")
                .setContentTextSize(15)
                .setTitleColor(Color.BLACK)
                .setCancelColor(Color.WHITE)
                .setTextColorCenter(Color.DKGRAY)
                .setTextColorOut(Color.LTGRAY)
                .setTitleBgColor(Color.WHITE)
                .setBgColor(Color.WHITE)
                .setSubmitColor(getResources().getColor(R.color.textColorSelect))
                .isCenterLabel(false)
                .setLabels("", "", "")
                .setOutSideCancelable(true)
                .setTitleText(getString(R.string.time))
                .setOutSideColor(0x66000000)
                .build();
        pickerView.setSelectOptions(items.indexOf(startStopTime.getText().toString()));
        pickerView.setPicker(items);
        pickerView.show();

    }

    /**
     * Eleven choices from 50 to 100 in steps of 5 (50, 55, ..., 100). All of them fit in a byte,
     * matching the Byte.parseByte call in sendBrakeState.
     */
    private void showBrakePositionPicker() {
        List<String> items = new ArrayList<>();
        for (int i = 50; i < 101; i += 5) {
            items.add("" + i);
        }
        OptionsPickerView pickerView = new OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                brakePosition.setText(items.get(options1));
                sendBrakeState();
            }
        })
                .setTitleText("")
                .setContentTextSize(15)
                .setTitleColor(Color.BLACK)
                .setCancelColor(Color.WHITE)
                .setTextColorCenter(Color.DKGRAY)
                .setTextColorOut(Color.LTGRAY)
                .setTitleBgColor(Color.WHITE)
                .setBgColor(Color.WHITE)
                .setSubmitColor(getResources().getColor(R.color.textColorSelect))
                .isCenterLabel(false)
                .setLabels("", "", "")
                .setOutSideCancelable(true)
                .setTitleText(getString(R.string.position))
                .setOutSideColor(0x66000000)
                .build();
        pickerView.setSelectOptions(items.indexOf(brakePosition.getText().toString()));
        pickerView.setPicker(items);
        pickerView.show();
    }

    /**
     * Twelve choices from 400 to 1500 in steps of 100, in milliseconds. sendBrakeState divides by
     * 100, so 400 becomes 4 and 1500 becomes 15.
     */
    private void showBrakeTimePicker() {
        List<String> items = new ArrayList<>();
        for (int i = 400; i < 1501; i += 100) {
            items.add("" + i);
        }
        OptionsPickerView pickerView = new OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                brakeTime.setText(items.get(options1));
                sendBrakeState();
            }
        })
                .setTitleText("")
                .setContentTextSize(15)
                .setTitleColor(Color.BLACK)
                .setCancelColor(Color.WHITE)
                .setTextColorCenter(Color.DKGRAY)
                .setTextColorOut(Color.LTGRAY)
                .setTitleBgColor(Color.WHITE)
                .setBgColor(Color.WHITE)
                .setSubmitColor(getResources().getColor(R.color.textColorSelect))
                .isCenterLabel(false)
                .setLabels("", "", "")
                .setOutSideCancelable(true)
                .setTitleText(getString(R.string.time))
                .setOutSideColor(0x66000000)
                .build();
        pickerView.setSelectOptions(items.indexOf(brakeTime.getText().toString()));
        pickerView.setPicker(items);
        pickerView.show();
    }

    /**
     * Left empty so that dragging sends nothing. setProgress calls made while applying a device
     * report also land here and are ignored, which is why the seek bars need no detaching.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Sends once per drag, when the finger lifts, and picks the frame by which bar moved. Five
     * bars feed the main frame, two feed the third-channel frame and three feed the brake frame.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.seekbar_throttle:
            case R.id.seekbar_sensitivity:
            case R.id.seekbar_relief_vol:
            case R.id.seekbar_shift_position:
            case R.id.seekbar_shift_vol:
                sendMainState();
                break;
            case R.id.seekbar_whistle_vol:
            case R.id.seekbar_beep_vol:
                sendThirdChannelState();
                break;
            case R.id.seekbar_brake_vol:
            case R.id.seekbar_turn_vol:
            case R.id.seekbar_turn_sensitivity:
                sendBrakeState();
                break;
        }
    }

    /**
     * Returns without sending until a DeviceState has arrived. The frame also carries the current
     * sound and main volume, and these come from that report rather than from any widget.
     */
    private void sendModeState() {
        if (this.state == null) {
            return;
        }
        // The checked button ids are turned into indexes: mode 0 to 4, relay 0 or 1.
        byte mode = modeIndexOf(modeGroup.getCheckedRadioButtonId());
        boolean cxIsLight = checkBox.isChecked();
        byte relayMode = relayIndexOf(relayGroup.getCheckedRadioButtonId());
        byte[] buff = PacketBuilder.buildModeFrame(this.state.getCurrentSound(), mode,
                cxIsLight, relayMode, this.state.getMainvol());
        EventBus.getDefault().post(new Packet(buff));
    }

    /**
     * Reads all eleven main-frame values from the widgets at once, so a change to any one control
     * resends the others unchanged. Overload time goes as a byte, while start-stop time goes as an
     * int because its list reaches 200.
     */
    private void sendMainState() {
        byte[] buff = PacketBuilder.buildMainFrame(overloadSwitch.isChecked(), Byte.parseByte(overloadTime.getText().toString()),
                startStopSwitch.isChecked(), Integer.parseInt(startStopTime.getText().toString()),
                (byte) throttleBar.getProgress(), (byte) sensitivityBar.getProgress(),
                reliefSwitch.isChecked(), (byte) reliefVolBar.getProgress(),
                shiftSwitch.isChecked(), (byte) shiftPositionBar.getProgress(), (byte) shiftVolBar.getProgress());
        EventBus.getDefault().post(new Packet(buff));
    }

    /**
     * Only the switch and the two volumes come from the screen; the eleven remaining flags are
     * always sent as false.
     */
    private void sendThirdChannelState() {
        byte[] buff = PacketBuilder.buildThirdChannelFrame(thirdChannelSwitch.isChecked(),
                (byte) whistleVolBar.getProgress(), (byte) beepVolBar.getProgress(),
                false, false, false, false, false, false,
                false, false, false, false, false);
        EventBus.getDefault().post(new Packet(buff));
    }

    private void sendBrakeState() {
        // the brake time is shown in milliseconds and sent in units of 100 ms
        byte time = (byte) (Integer.parseInt(brakeTime.getText().toString()) / 100);
        // Brake and turn values share this frame. Position is parsed as a byte, 50 to 100 from its
        // picker, and time is the divided value above; for example, the label "800" sends 8.
        byte[] buff = PacketBuilder.buildBrakeFrame(brakeSwitch.isChecked(),
                (byte) brakeVolBar.getProgress(),
                Byte.parseByte(brakePosition.getText().toString()),
                time,
                turnSwitch.isChecked(), (byte) turnVolBar.getProgress(),
                (byte) turnSensitivityBar.getProgress());
        EventBus.getDefault().post(new Packet(buff));
    }

    /**
     * Removes the callbacks from the relay group and every listed switch, so the check and
     * setChecked calls made while applying a report do not post frames back to the device.
     */
    private void detachListeners() {
        relayGroup.setOnCheckedChangeListener(null);
        for (int i = 0; i < switches.size(); i++) {
            switches.get(i).setOnCheckedChangeListener(null);
        }
    }

    /**
     * Restores the same callbacks, then recomputes each dependent control's enabled state from its
     * switch. The switch callbacks that normally do this were off while the switches changed.
     */
    private void attachListeners() {
        relayGroup.setOnCheckedChangeListener(this);
        for (int i = 0; i < switches.size(); i++) {
            switches.get(i).setOnCheckedChangeListener(this);
        }
        overloadTime.setEnabled(overloadSwitch.isChecked());
        startStopTime.setEnabled(startStopSwitch.isChecked());
        reliefVolBar.setEnabled(reliefSwitch.isChecked());
        shiftPositionBar.setEnabled(shiftSwitch.isChecked());
        shiftVolBar.setEnabled(shiftSwitch.isChecked());
        whistleVolBar.setEnabled(thirdChannelSwitch.isChecked());
        beepVolBar.setEnabled(thirdChannelSwitch.isChecked());
        brakeVolBar.setEnabled(brakeSwitch.isChecked());
        turnVolBar.setEnabled(turnSwitch.isChecked());
        turnSensitivityBar.setEnabled(turnSwitch.isChecked());
    }

    /**
     * Runs on the main thread, which is needed because it touches views. Order matters: listeners
     * off, widgets updated, listeners on, then device-mark limits, so attachListeners cannot undo
     * the disabling done in the last step.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeviceState event) {
        this.state = event;
        detachListeners();
        // modeGroup is not among the detached listeners; it is set through its own two-argument
        // check, with false as the second argument.
        modeGroup.check(modeViewIdOf(event.getLightMode()), false);
        checkBox.setChecked(event.isCxIsLight());
        relayGroup.check(relayViewIdOf(event.getLoudspeaker()));
        overloadSwitch.setChecked(event.isSwOverload());
        // Numbers are stored as text so that the pickers can find them by indexOf and the send
        // methods can parse them.
        overloadTime.setText(event.getOverloadTime() + "");
        startStopSwitch.setChecked(event.isSwStartStop());
        startStopTime.setText(event.getStartStopTime() + "");
        throttleBar.setProgress(event.getAcceleratorSpeed());
        sensitivityBar.setProgress(event.getAcceleratorSensitivity());
        reliefSwitch.setChecked(event.isSwRelief());
        reliefVolBar.setProgress(event.getReliefVol());
        shiftSwitch.setChecked(event.isSwShift());
        shiftPositionBar.setProgress(event.getShiftPosition());
        shiftVolBar.setProgress(event.getShiftVol());
        thirdChannelSwitch.setChecked(event.isSwThirdChannel());
        whistleVolBar.setProgress(event.getWhistleVol());
        beepVolBar.setProgress(event.getBeepVol());
        brakeSwitch.setChecked(event.isSwbrake());
        brakeVolBar.setProgress(event.getBrakeVol());
        brakePosition.setText(event.getBrakePosition() + "");
        // Reverses the division in sendBrakeState: a reported 8 shows as "800", which is one of
        // the items in the brake time picker.
        brakeTime.setText(event.getBrakeTime() * 100 + "");
        turnSwitch.setChecked(event.isSwTurn());
        turnVolBar.setProgress(event.getTurnvol());
        turnSensitivityBar.setProgress(event.getTurnSensitivity());
        attachListeners();
        // A device mark of 0 enables the mode, relay, checkbox, third-channel and turn controls;
        // any other value disables them.
        setControlsEnabled(event.getDeviceMark());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the unregister call in onDestroy; DeviceState events are delivered only
        // between these two calls.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only 0 counts as enabled; for example, a mark of 1 or -1 disables every control listed here.
     * The main and brake controls are not touched by this method.
     */
    private void setControlsEnabled(byte deviceMark) {
        boolean en = (deviceMark == 0);
        setGroupEnabled(en, modeGroup);
        setGroupEnabled(en, relayGroup);
        checkBox.setEnabled(en);

        thirdChannelSwitch.setEnabled(en);
        beepVolBar.setEnabled(en);
        whistleVolBar.setEnabled(en);

        turnSwitch.setEnabled(en);
        turnVolBar.setEnabled(en);
        turnSensitivityBar.setEnabled(en);
    }

    /**
     * Enables or disables each child button rather than the group itself, because a ViewGroup's
     * enabled flag is not passed on to its children.
     */
    private void setGroupEnabled(boolean enabled, MyRadioGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * Same loop for the plain RadioGroup that holds the relay choice.
     */
    private void setGroupEnabled(boolean enabled, RadioGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).setEnabled(enabled);
        }
    }


    /**
     * Maps the five mode buttons to 0 through 4; any other id yields 0, the same as the first
     * button.
     */
    private byte modeIndexOf(int checkedRadioButtonId) {
        int r = 0;
        switch (checkedRadioButtonId) {
            case R.id.rg1_rb1:
                r = 0;
                break;
            case R.id.rg1_rb2:
                r = 1;
                break;
            case R.id.rg1_rb3:
                r = 2;
                break;
            case R.id.rg1_rb4:
                r = 3;
                break;
            case R.id.rg1_rb5:
                r = 4;
                break;
        }
        return (byte) r;
    }

    /**
     * Inverse of modeIndexOf for indexes 0 through 4; any other index returns 0.
     */
    private int modeViewIdOf(byte index) {
        int r = 0;
        switch (index) {
            case 0:
                r = R.id.rg1_rb1;
                break;
            case 1:
                r = R.id.rg1_rb2;
                break;
            case 2:
                r = R.id.rg1_rb3;
                break;
            case 3:
                r = R.id.rg1_rb4;
                break;
            case 4:
                r = R.id.rg1_rb5;
                break;
        }
        return r;
    }

    /**
     * Maps the relay choice to 0 or 1; an unmatched id gives 0, the same as the first button.
     */
    private byte relayIndexOf(int checkedRadioButtonId) {
        int r = 0;
        switch (checkedRadioButtonId) {
            case R.id.rg2_rb1:
                r = 0;
                break;
            case R.id.rg2_rb2:
                r = 1;
                break;
        }
        return (byte) r;
    }

    /**
     * Inverse of relayIndexOf; indexes other than 0 and 1 return 0.
     */
    private int relayViewIdOf(byte index) {
        int r = 0;
        switch (index) {
            case 0:
                r = R.id.rg2_rb1;
                break;
            case 1:
                r = R.id.rg2_rb2;
                break;
        }
        return r;
    }
}
