/*
 * Fragment that lets the user choose among 58 named sounds, play each one's bundled mp3 locally,
 * and send sound, volume and query frames to the event bus as byte-payload Packets. DeviceInfo and
 * DeviceState events arrive on the main thread; they fill the info labels and seed the committed
 * sound and the volume bar. Two indexes share the state: soundIndex is what the picker and
 * audition use, and selectedSound is what gets sent. The fragment registers on the bus in onCreate
 * and unregisters in onDestroy, where the lazily created MediaPlayer is also released.
 */
package com.valdalix.rclss.d;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.valdalix.rclss.R;
import com.valdalix.rclss.ScanActivity;
import com.valdalix.rclss.model.DeviceInfo;
import com.valdalix.rclss.model.DeviceState;
import com.valdalix.rclss.c.Packet;
import com.valdalix.rclss.g.BaseFragment;
import com.valdalix.rclss.g.PacketBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 声音选择与试听界面
 */

public class SoundTestFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private Button btnAudition, btnSoundSelect, btnSelect, btnUpdateSetting;
    private TextView tvSoundNum, tvSoundMax, tvCurrentVol, tvDeviceType, tvDeviceNum, tvVersion, tvSelectVol, tvMainVolume;
    /**
     * Both are 1-based indexes into soundNames. soundIndex is set by the picker as option position
     * plus one. selectedSound changes only on commit or when a device state arrives.
     */
    private int soundIndex = 1, selectedSound = 1;
    /**
     * Created on first use by getMediaPlayer and set back to null after release in onDestroy.
     */
    private MediaPlayer player;
    private SeekBar volumeBar;
    /**
     * Index 0 holds the entry "58" and is not offered as a sound. Entries 1 to 58 match their
     * two-digit prefixes, so the array length is 59.
     */
    private String[] soundNames = {"58", "01: STANDARD 01", "02: STANDARD 02", "03: B03-BMW M6 E64 CABRIOLET", "04: T04-SPRINTER TRUENO GT-APEX", "05: S08-COBRA DAYTONA COUPE'64",
            "06: S08-GT350", "07: BB-01", "08: M11-1.3L", "09: F1 DEMO", "10: T04-DENNY HAMLIN#11 FEDEX", "11: C07-TONY STEWART#14CHEVR",
            "12: R03-R5 TURBO RALLYE'85", "13: F01-ARICALMIROLA#43 FUSION", "14: C07-TILLER 67 CAMERO", "15: C02-C4 WRC 08", "16: M09-190E 2.5-16 EBOLUTION II 9",
            "17: H01-GENKI HYPER SILVIA RS204", "18: S02-SUBARU BRZ R&D SPORT1", "19: V01-SCRIOCCO R 10", "20: S02-X08", "21: A13-C63", "22: T04-CELICA GT-FOUR RALLY CAR",
            "23: C07-67 CAMARO RESTOMOD SPORTS LS7", "24: M03-LANCER EVOLUTION VII GSR 01", "25: T04-CASTROL TOMS SUPRA 01", "26: I01-Q50S", "27: H03-CIVIC SI",
            "28: F01-SIERRA COSWORTH RS500", "29: D05-CORONET SUPER BEE", "30: C07-NOVA SS", "31: I01-Schmidt Peterson Motorsports Dallara IPS Indy Light", "32: J01-D-TYPE",
            "33: F01-RS200", "34: L03-VENENO", "35: CRAWLER B", "36: H1", "37: CRAWLER D", "38: C07-ZL1", "39: F02-LAFERRAI", "40: F01-F150",
            "41: Short Course Buggy A", "42: Short Course Buggy C", "43: Short Course Buggy E", "44: Short Course Buggy F", "45: L05-TD5 BY DENNIS DEKKER",
            "46: L05 SUPERCHARGE", "47: A13 G65", "48: Short Course Buggy D", "49: J03-GRAND CHEROKEE SRT8", "50: H03-PRELUDE SI", "51: F01-ECOBOOST 200",
            "52: D05-CHARGER 69", "53: F02-LAFERRAI", "54: F03-X19", "55: S11-SCANIA R730", "56: V02-FH16-750", "57: M09-MEGASPACE", "58: M13-TGX"};
    /**
     * The last DeviceState received. Until it arrives sendSoundCommand sends nothing, because the
     * frame reuses its light mode, flag and loudspeaker values.
     */
    private DeviceState playbackState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);

    }

    @Override
    public void onDestroy() {
        // A playing sound is stopped first; the player is released whether or not it played.
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
        // Matches the register call in onCreate, so the bus no longer delivers to a destroyed
        // fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();

    }

    private void initViews(View view) {
        btnAudition = view.findViewById(R.id.btn_listening_test);
        tvSelectVol = view.findViewById(R.id.tv_select_vol);
        btnAudition.setOnClickListener(this);
        tvSelectVol.setOnClickListener(this);

        tvSoundNum = view.findViewById(R.id.tv_sound_num);
        tvSoundMax = view.findViewById(R.id.tv_sound_max);
        tvCurrentVol = view.findViewById(R.id.tv_current_vol);
        tvDeviceType = view.findViewById(R.id.tv_device_type);
        tvDeviceNum = view.findViewById(R.id.tv_device_num);
        tvVersion = view.findViewById(R.id.tv_version);
        btnSoundSelect = view.findViewById(R.id.btn_sound_select);
        btnSoundSelect.setOnClickListener(this);
        btnSelect = view.findViewById(R.id.btn_select);
        btnSelect.setOnClickListener(this);

        volumeBar = view.findViewById(R.id.seekbar_main_vol);
        volumeBar.setOnSeekBarChangeListener(this);
        tvMainVolume = view.findViewById(R.id.tv_main_vol);
        btnUpdateSetting = view.findViewById(R.id.btn_update_setting);
        btnUpdateSetting.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_select_vol:
                showSoundPicker();
                break;
            case R.id.btn_listening_test:
                toggleAudition();
                break;
            case R.id.btn_sound_select:
                // Keeps the array access in range. With picker values of 1 to 58 this check always
                // passes.
                if (soundIndex < soundNames.length) {
                    // Commits the auditioned sound. Any audition in progress stops before the
                    // frame is sent with the current bar volume.
                    selectedSound = soundIndex;
                    tvCurrentVol.setText(soundNames[soundIndex]);
                    if (player != null && player.isPlaying()) {
                        player.stop();
                        btnAudition.setText(R.string.audition);
                    }
                    sendSoundCommand();
                }
                break;
            case R.id.btn_select:
                startActivity(new Intent(getActivity(), ScanActivity.class));
                break;
            case R.id.btn_update_setting:
                sendUpdateCommand();
                break;
        }
    }

    public MediaPlayer getMediaPlayer() {
        // The listeners are attached only once, when the player is first created; later calls
        // reuse the same instance.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    btnAudition.setText(getString(R.string.audition));
                }
            });

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Toast.makeText(getActivity(), R.string.Playback_failed, Toast.LENGTH_SHORT).show();
                    btnAudition.setText(R.string.audition);
                    // Returning false makes MediaPlayer also call the completion listener, which
                    // resets the button text again.
                    return false;
                }
            });

        }
        return player;
    }

    private void toggleAudition() {
        // A playing sound stops. Otherwise, including when no player exists yet, the current
        // soundIndex is played.
        if (player != null && player.isPlaying()) {
            btnAudition.setText(R.string.audition);
            player.stop();
        } else {
            playAudition();
        }
    }

    private void playAudition() {
        // Without an attached Activity there are no assets to open and no context for the toast.
        if (getActivity() == null) {
            return;
        }

        try {
            // The asset name is built from soundIndex padded to two digits; for example,
            // soundIndex 7 opens team_07.mp3.
            AssetFileDescriptor afd = getActivity().getAssets().openFd(String.format(
                    Locale.US,
                    "team_%02d.mp3",
                    soundIndex
            ));
            // reset returns a reused player to its idle state so a new data source can be set.
            // getMediaPlayer also assigns the player field, which the following lines use
            // directly.
            getMediaPlayer().reset();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepareAsync();//异步加载
            // Playback starts only from onPrepared, which also switches the button to stop.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    btnAudition.setText(R.string.stop);
                    player.start();
                }
            });
        } catch (IOException e) {
            // This is reached when the asset cannot be opened or the data source fails.
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.load_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void showSoundPicker() {
        // Works on a copy, so truncating labels leaves soundNames intact for the text views.
        ArrayList<String> options = new ArrayList<>(Arrays.asList(soundNames));
        for (int i = 0; i < options.size(); i++) {
            // Labels longer than 25 characters are cut and given an ellipsis. For example, "31:
            // I01-Schmidt Peterson Motorsports…" becomes "31: I01-Schmidt Peterson …".
            if (options.get(i).length() > 25) {
                options.set(i, options.get(i).substring(0, 25) + "…");
            }
        }
        // Dropping entry 0 makes picker position p correspond to soundNames[p + 1].
        options.remove(0);
        OptionsPickerView pvOptions = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                soundIndex = options1 + 1; //列表默认从1开始
                tvSelectVol.setText(soundNames[soundIndex]);
                // Choosing a sound in the picker plays it right away but does not commit it;
                // btn_sound_select does that.
                playAudition();
            }
        })
                .setTitleText("")
                .setContentTextSize(15)
                .setTitleColor(0xFF000000)
                .setCancelColor(0xffffffff)
                .setTextColorCenter(0xFF444444)
                .setTextColorOut(0xFFCCCCCC)
                .setTitleBgColor(0xFFFFFFFF)
                .setBgColor(0xFFFFFFFF)
                .setSubmitText(getString(R.string.audition))
                .setSubmitColor(getResources().getColor(R.color.textColorSelect))
                .isCenterLabel(false)
                .setLabels("", "", "")
                .setOutSideCancelable(true)
                .setOutSideColor(0x66000000)
                .build();
        // Preselects the current soundIndex, converted back to the picker's 0-based position.
        pvOptions.setSelectOptions(soundIndex - 1);
        pvOptions.setPicker(options);
        pvOptions.show();
    }

    /**
     * 发送声音与音量设置命令
     */
    private void sendSoundCommand() {
        if (playbackState != null) {
            // Combines the committed sound, the light and loudspeaker fields from the last device
            // state, and the bar progress cast to a byte.
            byte[] data = PacketBuilder.buildModeFrame(
                    selectedSound,
                    playbackState.getLightMode(),
                    playbackState.isCxIsLight(),
                    playbackState.getLoudspeaker(),
                    (byte) volumeBar.getProgress());
            // The byte-array constructor gives the Packet type 4.
            EventBus.getDefault().post(new Packet(data));
        }
    }

    private void sendUpdateCommand() {
        // The query frame goes out the same way, as a type-4 Packet.
        byte[] data = PacketBuilder.buildQueryFrame();
        EventBus.getDefault().post(new Packet(data));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    /**
     * MAIN delivery lets these handlers update views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeviceInfo deviceInfo) {
        if (deviceInfo != null) {
            // Appending "" turns the int into text, so the CharSequence overload of setText is
            // used instead of the resource-id overload.
            tvSoundMax.setText(deviceInfo.getMaxLevel() + "");
            tvSoundNum.setText(deviceInfo.getLevel() + "");
            tvDeviceType.setText(deviceInfo.getName());
            tvDeviceNum.setText(deviceInfo.getMac());
            tvVersion.setText(deviceInfo.getFirmware());
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeviceState state) {
        // Stored even when the reported sound is out of range, so later sound commands still use
        // its other fields.
        playbackState = state;
        // Only values 1 to 58 update the selection and label; for example, 0 or 59 leaves both
        // unchanged while the volume below is still applied.
        if (state.getCurrentSound() < soundNames.length && state.getCurrentSound() > 0) {
            selectedSound = state.getCurrentSound();
            tvCurrentVol.setText(soundNames[state.getCurrentSound()]);
        }
        // setProgress fires onProgressChanged, which refreshes the percent label, but not
        // onStopTrackingTouch, so a device update is not sent back.
        volumeBar.setProgress(state.getMainvol());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only updates the label while dragging; no frame is sent until the touch ends.
        tvMainVolume.setText(progress + "%");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Sends one frame per drag, with the volume at release and the committed sound.
        sendSoundCommand();
    }

}
