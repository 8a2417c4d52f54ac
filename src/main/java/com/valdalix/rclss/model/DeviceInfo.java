/*
 * Mutable holder for a device's name, MAC, firmware text and level values, filled through setters.
 * Unset text fields read "-" rather than null.
 */
package com.valdalix.rclss.model;

public class DeviceInfo {
    private String name = "-";
    private String mac = "-";
    private String firmware = "-";
    /**
     * Level starts equal to maxLevel, both 58, until a setter changes them.
     */
    private int level = 58;
    private int maxLevel = 58;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }
}
