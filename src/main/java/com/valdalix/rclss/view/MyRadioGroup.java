/*
 * Acts as a radio group over its direct RadioButton children. It registers itself as each button's
 * change listener, unchecks the siblings when one becomes checked and remembers that button's id.
 * The notify flag, lowered only while check runs, lets code select a mode without the listener
 * firing.
 */
package com.valdalix.rclss.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * Keeps one of its RadioButton children checked, like RadioGroup, but tells its listener only of the
 * checks it is asked to report.
 */
public class MyRadioGroup extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
    private OnGroupCheckedListener listener;
    private int checkedId = View.NO_ID;
    private boolean notify = true;

    public MyRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof RadioButton) {
            if (((RadioButton) child).isChecked()) {
                // Takes the initial selection from the layout; if several children start checked,
                // the last one added wins.
                checkedId = child.getId();
            }
            ((RadioButton) child).setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Unchecking the siblings below calls back here with false, so this return also keeps the
        // loop from recursing.
        if (!isChecked) {
            return;
        }
        checkedId = button.getId();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != button && getChildAt(i) instanceof RadioButton) {
                ((RadioButton) getChildAt(i)).setChecked(false);
            }
        }
        if (notify && listener != null) {
            listener.onModeChanged(this, checkedId);
        }
    }

    public int getCheckedRadioButtonId() {
        return checkedId;
    }

    /**
     * Checks the button with this id; with notify false the listener is not told.
     */
    public void check(int id, boolean notify) {
        // Searches all descendants, but only direct RadioButton children were wired in
        // onViewAdded; checking a button that is already checked fires no change and reports
        // nothing.
        View child = findViewById(id);
        if (child instanceof RadioButton) {
            this.notify = notify;
            ((RadioButton) child).setChecked(true);
            // Restored so that later taps by the user are reported again.
            this.notify = true;
        }
    }

    public void setOnCheckedChangeListener(OnGroupCheckedListener listener) {
        this.listener = listener;
    }

    public interface OnGroupCheckedListener {
        void onModeChanged(MyRadioGroup group, int checkedId);
    }
}
