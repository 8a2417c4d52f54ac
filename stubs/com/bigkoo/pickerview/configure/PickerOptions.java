// Replaces Android-PickerView (com.bigkoo.pickerview), which no registry here serves: the settings that
// OptionsPickerBuilder collects for OptionsPickerView.
package com.bigkoo.pickerview.configure;

import android.content.Context;
import android.graphics.Color;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

public class PickerOptions {
    public final Context context;
    public final OnOptionsSelectListener listener;
    public String textSubmit;
    public String textTitle = "";
    public int textSizeContent = 18;
    public int textColorTitle = Color.BLACK;
    public int textColorCancel = Color.BLUE;
    public int textColorConfirm = Color.BLUE;
    public int textColorCenter = Color.BLACK;
    public int textColorOut = Color.GRAY;
    public int bgColorTitle = Color.LTGRAY;
    public int bgColorWheel = Color.WHITE;
    public int outSideColor = 0x66000000;
    public boolean centerLabel = true;
    public String label1 = "";
    public String label2 = "";
    public boolean cancelable = true;

    public PickerOptions(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }
}
