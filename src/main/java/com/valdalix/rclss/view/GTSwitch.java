/*
 * Adds no behaviour to SwitchCompat; with only the two-argument constructor it is meant to be
 * inflated from layout XML.
 */
package com.valdalix.rclss.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * On/off switch of the light screen.
 */
public class GTSwitch extends SwitchCompat {

    public GTSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
