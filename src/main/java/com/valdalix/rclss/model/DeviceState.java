/*
 * Mutable settings snapshot for the connected unit: one field per option, each starting at a fixed
 * default, with setters that store the value as given and no range check. Most numeric settings
 * are Java bytes, which are signed, so a raw value above 0x7F reads back negative. Sound
 * selection, start-stop time and voltage are ints instead. Lights, channels and on/off options are
 * booleans, and toString lists every field.
 */
package com.valdalix.rclss.model;

public class DeviceState {

    // 灯光模式
    private byte lightMode = 0x00;
    // LED
    private boolean cxIsLight = false;
    // Loudspeaker
    private byte loudspeaker = 0x01;
    // Switch_OverLoadProCtrl
    private boolean swOverload = false;
    // OverLoadProTime
    private byte overloadTime = 0x05;
    // 启停功能
    private boolean swStartStop = true;
    // 启停时间
    private int startStopTime = 30;
    // 油门速度对应数值
    private byte acceleratorSpeed = 0x32;
    // 油门灵敏度对应数值
    private byte acceleratorSensitivity = 0x32;
    // 刹车功能
    private boolean swbrake = true;
    // 减速能量对应数值
    private byte brakeVol = 0x50;
    // 减速刹车点对应数值
    private byte brakePosition = 0x46;
    // 刹车时间对应数值
    private byte brakeTime = 0x05;
    // 减振功能
    private boolean swRelief = false;
    // 减振能量对应数值
    private byte reliefVol = 0x50;
    // 变速功能
    private boolean swShift = true;
    // 变速位置对应数值
    private byte shiftPosition = 0x3C;
    // 变速对应数值
    private byte shiftVol = 0x50;
    // 警笛效果
    private byte whistleVol = 0x50;
    // 车辆鸣叫效果
    private byte beepVol = 0x50;
    // 第3通道
    private boolean swThirdChannel = true;
    // 第4通道
    private boolean swFourChannel = false;
    // 声音效果对应数值
    private int currentSound = 0x01;
    // 声音音量对应数值
    private byte mainvol = 0x32;
    // 转向功能
    private boolean swTurn = true;
    // 转向效果对应数值
    private byte turnvol = 0x50;
    // 转向灵敏度对应数值
    private byte turnSensitivity = 0x32;
    // 电池类型
    private byte batteryType = 0x00;
    // 电池节数
    private byte batteryNum = 0x02;
    // 电量
    private int voltage = 6000;
    // 前进灯
    private boolean cxForward1 = false;
    /**
     * Forward lights 1 to 5 default to off, off, on, on, off. Like the backward set, these flags
     * have setters in this class but are read back only through toString.
     */
    private boolean cxForward2 = false;
    private boolean cxForward3 = true;
    private boolean cxForward4 = true;
    private boolean cxForward5 = false;
    // 后退灯
    private boolean cxBackward1 = false;
    /**
     * Backward lights default to only light 2 on.
     */
    private boolean cxBackward2 = true;
    private boolean cxBackward3 = false;
    private boolean cxBackward4 = false;
    private boolean cxBackward5 = false;
    // 关闭声音
    private boolean cxCloseSound = true;
    // 关闭电器
    private boolean cxCloseElec = true;
    // 恢复转向
    private boolean cxRestoresteering = true;
    // 设备标记
    private byte deviceMark = 0x00;



    /**
     * Default 0x32, which is 50. The setter takes a byte, so a caller holding an int must cast,
     * and casting 200 gives -56; read it with & 0xFF to get 200 back.
     */
    public byte getMainvol() {
        return mainvol;
    }

    public void setMainvol(byte mainvol) {
        this.mainvol = mainvol;
    }

    /**
     * An int, so any value fits without a cast; the default selection is 1.
     */
    public int getCurrentSound() {
        return currentSound;
    }

    public void setCurrentSound(int currentSound) {
        this.currentSound = currentSound;
    }

    /**
     * An int that defaults to 30, while the related overloadTime is a byte that defaults to 5.
     */
    public int getStartStopTime() {
        return startStopTime;
    }

    public void setStartStopTime(int startStopTime) {
        this.startStopTime = startStopTime;
    }


    /**
     * Reads 6000 until a setter replaces it; the int type holds values far beyond the byte range.
     */
    public int getVoltage() {
        return voltage;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    /**
     * Defaults to 0, the first mode value.
     */
    public byte getLightMode() {
        return lightMode;
    }

    public void setLightMode(byte lightMode) {
        this.lightMode = lightMode;
    }

    /**
     * Defaults to 1, unlike most byte settings that start at 0x32 or 0x50.
     */
    public byte getLoudspeaker() {
        return loudspeaker;
    }

    public void setLoudspeaker(byte loudspeaker) {
        this.loudspeaker = loudspeaker;
    }

    public byte getOverloadTime() {
        return overloadTime;
    }

    public void setOverloadTime(byte overloadTime) {
        this.overloadTime = overloadTime;
    }


    /**
     * Both accelerator values default to 0x32 (50), and each setter changes only its own field.
     */
    public byte getAcceleratorSpeed() {
        return acceleratorSpeed;
    }

    public void setAcceleratorSpeed(byte acceleratorSpeed) {
        this.acceleratorSpeed = acceleratorSpeed;
    }

    public byte getAcceleratorSensitivity() {
        return acceleratorSensitivity;
    }

    public void setAcceleratorSensitivity(byte acceleratorSensitivity) {
        this.acceleratorSensitivity = acceleratorSensitivity;
    }

    /**
     * The level is kept whatever swRelief holds; the class does not tie any level to its on/off
     * flag.
     */
    public byte getReliefVol() {
        return reliefVol;
    }

    public void setReliefVol(byte reliefVol) {
        this.reliefVol = reliefVol;
    }

    /**
     * Defaults to 0x3C (60), while shiftVol starts at 0x50 (80).
     */
    public byte getShiftPosition() {
        return shiftPosition;
    }

    public void setShiftPosition(byte shiftPosition) {
        this.shiftPosition = shiftPosition;
    }

    public byte getShiftVol() {
        return shiftVol;
    }

    public void setShiftVol(byte shiftVol) {
        this.shiftVol = shiftVol;
    }

    public byte getWhistleVol() {
        return whistleVol;
    }

    public void setWhistleVol(byte whistleVol) {
        this.whistleVol = whistleVol;
    }

    public byte getBeepVol() {
        return beepVol;
    }

    public void setBeepVol(byte beepVol) {
        this.beepVol = beepVol;
    }


    /**
     * Brake defaults are 0x50 (80), position 0x46 (70) and time 0x05, and each one is independent
     * of swbrake.
     */
    public byte getBrakeVol() {
        return brakeVol;
    }

    public void setBrakeVol(byte brakeVol) {
        this.brakeVol = brakeVol;
    }

    public byte getBrakePosition() {
        return brakePosition;
    }

    public void setBrakePosition(byte brakePosition) {
        this.brakePosition = brakePosition;
    }

    public byte getBrakeTime() {
        return brakeTime;
    }

    public void setBrakeTime(byte brakeTime) {
        this.brakeTime = brakeTime;
    }


    public byte getTurnvol() {
        return turnvol;
    }

    public void setTurnvol(byte turnvol) {
        this.turnvol = turnvol;
    }


    public byte getTurnSensitivity() {
        return turnSensitivity;
    }

    public void setTurnSensitivity(byte turnSensitivity) {
        this.turnSensitivity = turnSensitivity;
    }


    /**
     * Battery type defaults to 0 and battery count to 2.
     */
    public byte getBatteryType() {
        return batteryType;
    }

    public void setBatteryType(byte batteryType) {
        this.batteryType = batteryType;
    }

    public byte getBatteryNum() {
        return batteryNum;
    }

    public void setBatteryNum(byte batteryNum) {
        this.batteryNum = batteryNum;
    }

    /**
     * Starts false; the other light and power flags are set separately.
     */
    public boolean isCxIsLight() {
        return cxIsLight;
    }

    public void setCxIsLight(boolean cxIsLight) {
        this.cxIsLight = cxIsLight;
    }

    public boolean isSwOverload() {
        return swOverload;
    }

    public void setSwOverload(boolean swOverload) {
        this.swOverload = swOverload;
    }

    public boolean isSwStartStop() {
        return swStartStop;
    }

    public void setSwStartStop(boolean swStartStop) {
        this.swStartStop = swStartStop;
    }

    public boolean isSwRelief() {
        return swRelief;
    }

    public void setSwRelief(boolean swRelief) {
        this.swRelief = swRelief;
    }

    public boolean isSwShift() {
        return swShift;
    }

    public void setSwShift(boolean swShift) {
        this.swShift = swShift;
    }

    public boolean isSwThirdChannel() {
        return swThirdChannel;
    }

    public void setSwThirdChannel(boolean swThirdChannel) {
        this.swThirdChannel = swThirdChannel;
    }

    /**
     * Stores the flag alone; no other light flag changes with it.
     */
    public void setCxForward1(boolean cxForward1) {
        this.cxForward1 = cxForward1;
    }

    public void setCxForward2(boolean cxForward2) {
        this.cxForward2 = cxForward2;
    }

    public void setCxForward3(boolean cxForward3) {
        this.cxForward3 = cxForward3;
    }

    public void setCxForward4(boolean cxForward4) {
        this.cxForward4 = cxForward4;
    }

    public void setCxForward5(boolean cxForward5) {
        this.cxForward5 = cxForward5;
    }

    public void setCxBackward1(boolean cxBackward1) {
        this.cxBackward1 = cxBackward1;
    }

    public void setCxBackward2(boolean cxBackward2) {
        this.cxBackward2 = cxBackward2;
    }

    public void setCxBackward3(boolean cxBackward3) {
        this.cxBackward3 = cxBackward3;
    }

    public void setCxBackward4(boolean cxBackward4) {
        this.cxBackward4 = cxBackward4;
    }

    public void setCxBackward5(boolean cxBackward5) {
        this.cxBackward5 = cxBackward5;
    }

    /**
     * Only a setter exists for this flag, which defaults to false, while the third channel
     * defaults to true.
     */
    public void setSwFourChannel(boolean swFourChannel) {
        this.swFourChannel = swFourChannel;
    }

    public boolean isSwbrake() {
        return swbrake;
    }

    public void setSwbrake(boolean swbrake) {
        this.swbrake = swbrake;
    }

    public boolean isSwTurn() {
        return swTurn;
    }

    public void setSwTurn(boolean swTurn) {
        this.swTurn = swTurn;
    }

    /**
     * Defaults to true, as do cxCloseElec and cxRestoresteering.
     */
    public boolean isCxCloseSound() {
        return cxCloseSound;
    }

    public void setCxCloseSound(boolean cxCloseSound) {
        this.cxCloseSound = cxCloseSound;
    }

    public boolean isCxCloseElec() {
        return cxCloseElec;
    }

    public void setCxCloseElec(boolean cxCloseElec) {
        this.cxCloseElec = cxCloseElec;
    }

    public boolean isCxRestoresteering() {
        return cxRestoresteering;
    }

    public void setCxRestoresteering(boolean cxRestoresteering) {
        this.cxRestoresteering = cxRestoresteering;
    }

    /**
     * Defaults to 0 and, like the other byte fields, is stored as given.
     */
    public byte getDeviceMark() {
        return deviceMark;
    }

    public void setDeviceMark(byte deviceMark) {
        this.deviceMark = deviceMark;
    }

    @Override
    public String toString() {
        // Bytes print as signed decimal, so shiftPosition 0x3C prints as 60 and a stored (byte)
        // 0xC8 prints as -56; ints and booleans print as they are.
        return "DeviceState{" +
                "currentSound=" + currentSound +
                ", startStopTime=" + startStopTime +
                ", voltage=" + voltage +
                ", mainvol=" + mainvol +
                ", lightMode=" + lightMode +
                ", loudspeaker=" + loudspeaker +
                ", overloadTime=" + overloadTime +
                ", acceleratorSpeed=" + acceleratorSpeed +
                ", acceleratorSensitivity=" + acceleratorSensitivity +
                ", reliefVol=" + reliefVol +
                ", shiftPosition=" + shiftPosition +
                ", shiftVol=" + shiftVol +
                ", whistleVol=" + whistleVol +
                ", beepVol=" + beepVol +
                ", brakeVol=" + brakeVol +
                ", brakePosition=" + brakePosition +
                ", brakeTime=" + brakeTime +
                ", turnvol=" + turnvol +
                ", turnSensitivity=" + turnSensitivity +
                ", batteryType=" + batteryType +
                ", batteryNum=" + batteryNum +
                ", deviceMark=" + deviceMark +
                ", cxIsLight=" + cxIsLight +
                ", swOverload=" + swOverload +
                ", swStartStop=" + swStartStop +
                ", swRelief=" + swRelief +
                ", swShift=" + swShift +
                ", swThirdChannel=" + swThirdChannel +
                ", swFourChannel=" + swFourChannel +
                ", cxForward1=" + cxForward1 +
                ", cxForward2=" + cxForward2 +
                ", cxForward3=" + cxForward3 +
                ", cxForward4=" + cxForward4 +
                ", cxForward5=" + cxForward5 +
                ", cxBackward1=" + cxBackward1 +
                ", cxBackward2=" + cxBackward2 +
                ", cxBackward3=" + cxBackward3 +
                ", cxBackward4=" + cxBackward4 +
                ", cxBackward5=" + cxBackward5 +
                ", swbrake=" + swbrake +
                ", swTurn=" + swTurn +
                ", cxCloseSound=" + cxCloseSound +
                ", cxCloseElec=" + cxCloseElec +
                ", cxRestoresteering=" + cxRestoresteering +
                '}';
    }
}
