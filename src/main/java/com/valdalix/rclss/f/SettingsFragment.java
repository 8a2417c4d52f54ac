/*
 * Shows and edits the battery low-voltage warning settings and three on/off options, and sends
 * each change as a limit frame posted on EventBus inside a Packet. The battery type and cell count
 * chosen in a two-column picker set the slider range in minVoltage and maxVoltage. The slider maps
 * its progress onto that range. The chosen voltage is kept only as the text of mTvLowVoltage,
 * which sendSettings parses back. A DeviceState event redraws everything from the device's
 * reported values with the checkbox listeners detached, so the redraw sends nothing back. The
 * fragment registers on EventBus in onCreate and unregisters in onDestroy.
 */
package com.valdalix.rclss.f;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.valdalix.rclss.PDFViewActivity;
import com.valdalix.rclss.R;
import com.valdalix.rclss.model.DeviceState;
import com.valdalix.rclss.c.Packet;
import com.valdalix.rclss.g.BaseFragment;
import com.valdalix.rclss.g.PacketBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// 设置界面
public class SettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener {
    // 电池类型
    private TextView mTvBatteryType;
    // 电池节数
    private TextView mTvBatteryNum;
    // 低压提醒最小值
    private TextView mLabelLowVoltageMin;
    // 低压提醒最大值
    private TextView mLabelLowVoltageMax;
    // 低压提醒
    private TextView mTvLowVoltage;
    /**
     * Progress is read as a percentage of the way from minVoltage to maxVoltage, not as volts.
     */
    private SeekBar mSeekBarLowVoltage;

    /**
     * Three option switches sent as the last three flags of the limit frame; DeviceState fills
     * them from isCxCloseSound, isCxCloseElec and isCxRestoresteering in that order.
     */
    private CheckBox mCx1;
    private CheckBox mCx2;
    private CheckBox mCx3;

    private TextView mTvVersion;
    // 建议反馈
    private TextView mTvEmail;
    // 官网
    private TextView mTvWeb;
    // 恢复默认
    private Button mBtnRestore;
    // 操作手册
    private Button mBtnManual;

    /**
     * Slider range in volts for the current battery; the defaults equal two LIPO cells (2 × 2.0
     * and 2 × 3.5), the same values the applyVoltageConfig(0, 2, 6000) call in initViews sets.
     */
    private float minVoltage = 4.0f;
    private float maxVoltage = 7.0f;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 初始化控件
        initViews(view);
    }


    /**
     * Finds the views and points their listeners at this fragment; the seek bar listener is set
     * before applyVoltageConfig runs, so the setProgress call there already goes through
     * onProgressChanged.
     */
    private void initViews(View rootView) {
        // 电池类型
        mTvBatteryType = rootView.findViewById(R.id.tv_battery_type);
        // 电池节数
        mTvBatteryNum = rootView.findViewById(R.id.tv_battery_num);
        // 低压提醒最小值
        mLabelLowVoltageMin = rootView.findViewById(R.id.label_low_voltage_min);
        // 低压提醒最大值
        mLabelLowVoltageMax = rootView.findViewById(R.id.label_low_voltage_max);
        mTvBatteryType.setOnClickListener(this);
        mTvBatteryNum.setOnClickListener(this);
        // 低压提醒
        mTvLowVoltage = rootView.findViewById(R.id.tv_low_voltage);
        mSeekBarLowVoltage = rootView.findViewById(R.id.seekbar_low_voltage);
        mSeekBarLowVoltage.setOnSeekBarChangeListener(this);

        mCx1 = rootView.findViewById(R.id.cx1);
        mCx2 = rootView.findViewById(R.id.cx2);
        mCx3 = rootView.findViewById(R.id.cx3);
        mCx1.setOnCheckedChangeListener(this);
        mCx2.setOnCheckedChangeListener(this);
        mCx3.setOnCheckedChangeListener(this);
        // 当前版本
        mTvVersion = rootView.findViewById(R.id.tv_version);
        // Shows "unKnown" when the version name cannot be read.
        String versionName = getAppVersion(getActivity());
        mTvVersion.setText(versionName);
        mTvEmail = rootView.findViewById(R.id.tv_email);
        mTvEmail.setOnClickListener(this);
        mTvWeb = rootView.findViewById(R.id.tv_web);
        mTvWeb.setOnClickListener(this);
        //设置字体的样式
        mTvEmail.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mTvEmail.getPaint().setAntiAlias(true);
        mTvWeb.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mTvWeb.getPaint().setAntiAlias(true);
        // 初始化电池设置控件
        applyVoltageConfig(0, 2, 6000);
        // 恢复默认
        mBtnRestore = rootView.findViewById(R.id.btn_restore);
        mBtnRestore.setOnClickListener(this);
        // 操作手册
        mBtnManual = rootView.findViewById(R.id.btn_manual);
        mBtnManual.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_manual:
                // 操作手册
                startActivity(new Intent(getActivity(), PDFViewActivity.class));
                break;
            case R.id.btn_restore:
                // 恢复默认
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.tips); //设置标题
                builder.setMessage(R.string.are_you); //设置内容
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendRestoreDefaults();
                    }
                });
                // The negative button only dismisses the dialog.
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                // 创建对话框
                AlertDialog dialog = builder.create();
                dialog.show();
                // The dialog's buttons exist only once it is shown, so their colour is set after
                // show().
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.textColorSelect));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.textColorSelect));
                break;
            case R.id.tv_battery_type:
            case R.id.tv_battery_num:
                // 电池类型和电池节数弹窗选择
                showBatteryPicker();
                break;
            case R.id.tv_email:
                // The message/rfc822 type narrows the share targets to mail apps, and the chooser
                // asks the user which one to use each time.
                Intent data = new Intent(Intent.ACTION_SEND);
                data.setType("message/rfc822");
                data.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
                data.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Suggestions_And_Feedback));
                data.putExtra(Intent.EXTRA_TEXT, getString(R.string.hope_to_receive));
                startActivity(Intent.createChooser(data, getString(R.string.select)));
                break;
            case R.id.tv_web:
                Intent intent = new Intent();
                intent.setData(Uri.parse("http://www.company.example"));
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(intent);
                break;
        }
    }

    // 电池类型和电池节数弹窗
    private void showBatteryPicker() {
        // Types are listed in the order of their codes 0, 1 and 2 used by parseBatteryType and
        // batteryTypeName, so a first-column index is also the type code.
        List<String> options1Items = new ArrayList<>();
        options1Items.add("LIPO");
        options1Items.add("LIFE");
        options1Items.add("NIMH/NICD");

        // One cell-count list per type, at the same index: 2–6 cells for LIPO and LIFE, 5–14 for
        // NIMH/NICD.
        final List<List<String>> options2Items = new ArrayList<>();
        List<String> lipo = new ArrayList<>();
        for (int i = 2; i < 7; i++) {
            lipo.add(i + "");
        }
        List<String> life = new ArrayList<>();
        for (int i = 2; i < 7; i++) {
            life.add(i + "");
        }
        List<String> nimh = new ArrayList<>();
        for (int i = 5; i < 15; i++) {
            nimh.add(i + "");
        }
        options2Items.add(lipo);
        options2Items.add(life);
        options2Items.add(nimh);
        OptionsPickerView pvOptions = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // option2 indexes the list for the chosen type, so NIMH/NICD with its first row
                // gives "5". The type index goes straight to applyBatteryConfig, and the new
                // values are sent at once.
                String item1 = options2Items.get(options1).get(option2);
                applyBatteryConfig(options1, Integer.parseInt(item1));
                sendSettings();
            }
        }).setTitleText("").setContentTextSize(15).setTitleColor(Color.BLACK).setCancelColor(Color.WHITE).setTextColorCenter(Color.DKGRAY).setTextColorOut(Color.LTGRAY).setTitleBgColor(Color
                .WHITE).setBgColor(Color.WHITE).setSubmitColor(getResources().getColor(R.color.textColorSelect)).isCenterLabel(false).setLabels("",
                "",
                "").setOutSideCancelable(true).setOutSideColor(0x66000000).build();
        // 默认选项
        byte defaultType = parseBatteryType(mTvBatteryType.getText().toString());
        // Preselects the type and count now on screen, for example (0, 0) for LIPO with "2".
        // indexOf gives -1 when the shown count is not in that type's list.
        pvOptions.setSelectOptions(defaultType, options2Items.get(defaultType).indexOf(mTvBatteryNum.getText().toString()));
        pvOptions.setPicker(options1Items, options2Items);
        pvOptions.show();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Maps progress to volts: with a 4.0–7.0 V range, progress 50 gives 3.0 × 50 / 100 + 4.0 =
        // 5.5 V. Locale.US keeps a dot as the decimal separator, which Float.parseFloat in
        // sendSettings needs when it reads this text back. This also runs on setProgress calls
        // made from code.
        float lowVoltage = (maxVoltage - minVoltage) * progress / 100f + minVoltage;
        mTvLowVoltage.setText(String.format(Locale.US,"%.1fV", lowVoltage));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Sends once when the drag ends rather than on every progress step.
        sendSettings();
    }
    // 根据电池类型和电池节数配置界面
    private void applyBatteryConfig(int battType, int battSection) {
        // The per-cell range is 2.0–3.5 V for LIPO, 1.0–3.0 V for LIFE and 0.8–1.2 V for
        // NIMH/NICD, times the cell count. For example, 3 LIFE cells give 3.0–9.0 V. Any other
        // type code leaves the previous range in place.
        if (battType == 0) {
            minVoltage = battSection * 2;
            maxVoltage = battSection * 3.5f;
        } else if (battType == 1) {
            minVoltage = battSection * 1;
            maxVoltage = battSection * 3;
        } else if (battType == 2) {
            minVoltage = battSection * 0.8f;
            maxVoltage = battSection * 1.2f;
        }
        // The end labels use the default locale and may show a comma; only mTvLowVoltage is ever
        // parsed back.
        mLabelLowVoltageMin.setText(String.format(Locale.getDefault(),"%.1fV", minVoltage));
        mLabelLowVoltageMax.setText(String.format(Locale.getDefault(),"%.1fV", maxVoltage));
        // 电池类型
        mTvBatteryType.setText(batteryTypeName((byte) battType));
        // 电池节数
        mTvBatteryNum.setText(battSection + "");
        // Keeps the slider position and recomputes the voltage for the new range. For example, 50%
        // of 4.0–7.0 V (5.5 V) becomes 5.0 V after switching to 5 NIMH cells (4.0–6.0 V).
        float lowVoltage = (maxVoltage - minVoltage) * mSeekBarLowVoltage.getProgress() / 100f + minVoltage;
        mTvLowVoltage.setText(String.format(Locale.US,"%.1fV", lowVoltage));
    }

    /**
     * Sets the same range as applyBatteryConfig, but the voltage comes in as millivolts and the
     * slider is moved to match it instead of the other way round.
     */
    private void applyVoltageConfig(int battType, int battSection, int voltageMv) {
        if (battType == 0) {
            minVoltage = battSection * 2;
            maxVoltage = battSection * 3.5f;
        } else if (battType == 1) {
            minVoltage = battSection * 1;
            maxVoltage = battSection * 3;
        } else if (battType == 2) {
            minVoltage = battSection * 0.8f;
            maxVoltage = battSection * 1.2f;
        }
        mLabelLowVoltageMin.setText(String.format(Locale.getDefault(),"%.1fV", minVoltage));
        mLabelLowVoltageMax.setText(String.format(Locale.getDefault(),"%.1fV", maxVoltage));
        // 电池类型
        mTvBatteryType.setText(batteryTypeName((byte) battType));
        // 电池节数
        mTvBatteryNum.setText(battSection + "");
        // 低压提醒
        mTvLowVoltage.setText(String.format(Locale.US,"%.1fV", voltageMv / 1000f));
        // Inverts the progress mapping and truncates the result: 6000 mV in a 4.0–7.0 V range
        // gives 66. A result above 100 leaves the slider unmoved. When setProgress changes the
        // progress, onProgressChanged rewrites the text from the whole-number progress, so 66
        // gives 5.98 V, shown as "6.0V".
        int progress = (int) ((voltageMv / 1000f - minVoltage) / (maxVoltage - minVoltage) * 100f);
        if(progress <= 100) {
            mSeekBarLowVoltage.setProgress(progress);
        }
    }


    /**
     * Inverse of batteryTypeName for codes 0–2; any other text gives 3.
     */
    private byte parseBatteryType(String typeStr) {
        byte type;
        if (typeStr.equals("LIPO")) {
            type = 0;
        } else if (typeStr.equals("LIFE")) {
            type = 1;
        } else if (typeStr.equals("NIMH/NICD")) {
            type = 2;
        } else {
            type = 3;
        }
        return type;
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any checkbox toggle sends the full settings frame; onMessageEvent detaches this listener
        // so that its own setChecked calls do not reach here.
        sendSettings();
    }
    // 低压设置
    private void sendSettings() {
        // Rebuilds the frame from what the views show: the type from the type text, the cells from
        // the count text, and the millivolts from the voltage text with the V removed ("6.0V" →
        // 6.0 × 1000 = 6000). The frame is posted as a Packet on the default EventBus.
        byte[] data = PacketBuilder.buildLimitFrame(parseBatteryType(mTvBatteryType.getText().toString()),
                Byte.parseByte(mTvBatteryNum.getText().toString()),
                (int) (Float.parseFloat(mTvLowVoltage.getText().toString().replace("V", "")) * 1000),
                mCx1.isChecked(), mCx2.isChecked(),
                mCx3.isChecked());
        EventBus.getDefault().post(new Packet(data));
    }

    // 恢复默认
    private void sendRestoreDefaults() {
        // The restore frame carries no settings, and the views are left as they are here.
        byte[] data = PacketBuilder.buildRestoreFrame();
        EventBus.getDefault().post(new Packet(data));
    }

    // 获取当前版本名
    public static String getAppVersion(Context context) {
        // Any exception, including one caused by a null context, is printed, and "unKnown" is
        // returned instead.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "unKnown";
    }

    /**
     * Delivered on the main thread because the handler changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeviceState event) {
        applyVoltageConfig(event.getBatteryType(), event.getBatteryNum(), event.getVoltage());
        // Detaches the checkbox listeners so the setChecked calls below do not run sendSettings
        // and echo the device's own state back as a new frame.
        disableCheckListeners();
        // 根据查询下来的设备信息设置界面
        mCx1.setChecked(event.isCxCloseSound());
        mCx2.setChecked(event.isCxCloseElec());
        mCx3.setChecked(event.isCxRestoresteering());
        // 恢复监听
        enableCheckListeners();
        // Applied after the listeners are back; enabling or disabling a box does not change its
        // checked state, so nothing is sent.
        setOptionsEnabled(event.getDeviceMark());
    }

    private void disableCheckListeners() {
        mCx1.setOnCheckedChangeListener(null);
        mCx2.setOnCheckedChangeListener(null);
        mCx3.setOnCheckedChangeListener(null);
    }

    private void enableCheckListeners() {
        mCx1.setOnCheckedChangeListener(this);
        mCx2.setOnCheckedChangeListener(this);
        mCx3.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with unregister in onDestroy, so DeviceState events reach the fragment for its
        // whole life.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void setOptionsEnabled(byte deviceMark) {
        // Only a device mark of 0 enables the second and third options; the first option always
        // stays enabled.
        boolean enable = deviceMark == 0x00;
        mCx2.setEnabled(enable);
        mCx3.setEnabled(enable);
    }

    /**
     * Uses the same strings as parseBatteryType, so the two convert back and forth for codes 0–2;
     * other codes show "unKnown".
     */
    private String batteryTypeName(byte batteryType) {
        String name;
        if (batteryType == 0) {
            name = "LIPO";
        } else if (batteryType == 1) {
            name = "LIFE";
        } else if (batteryType == 2) {
            name = "NIMH/NICD";
        } else {
            name = "unKnown";
        }
        return name;
    }
}
