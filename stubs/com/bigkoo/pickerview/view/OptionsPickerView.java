// Replaces Android-PickerView (com.bigkoo.pickerview), which no registry here serves: a dialog over the activity
// with a title bar (cancel, title, submit) and one or two option lists, built in code.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.Collections;
import java.util.List;

public class OptionsPickerView {
    private final Dialog dialog;
    private final Wheel wheel1;
    private final Wheel wheel2;
    private List<?> items = Collections.emptyList();
    private int option1;
    private int option2;

    public OptionsPickerView(final PickerOptions options) {
        Context context = options.context;
        wheel1 = new Wheel(context, options, options.label1);
        wheel2 = new Wheel(context, options, options.label2);
        wheel1.follower = wheel2;

        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setTextColor(options.textColorCancel);
        TextView title = new TextView(context);
        title.setText(options.textTitle);
        title.setTextColor(options.textColorTitle);
        title.setGravity(Gravity.CENTER);
        Button submit = new Button(context);
        submit.setText(options.textSubmit != null ? options.textSubmit : context.getString(android.R.string.ok));
        submit.setTextColor(options.textColorConfirm);
        LinearLayout bar = new LinearLayout(context);
        bar.setBackgroundColor(options.bgColorTitle);
        bar.addView(cancel);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        bar.addView(submit);

        LinearLayout wheels = new LinearLayout(context);
        wheels.setBackgroundColor(options.bgColorWheel);
        wheels.addView(wheel1, new LinearLayout.LayoutParams(0, dp(context, 220), 1));
        wheels.addView(wheel2, new LinearLayout.LayoutParams(0, dp(context, 220), 1));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setClickable(true);
        content.addView(bar);
        content.addView(wheels);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(options.outSideColor);
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // Always a Dialog here, unlike Android-PickerView, which by default adds its view to the
        // activity's decor view.
        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(root);
        root.setOnClickListener(v -> {
            if (options.cancelable) {
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(v -> dialog.dismiss());
        submit.setOnClickListener(v -> {
            dialog.dismiss();
            // options3 is always 0 here, since this stub has no third wheel, unlike
            // Android-PickerView, which reports that wheel's index.
            options.listener.onOptionsSelect(wheel1.selected, wheel2.selected, 0, v);
        });
    }

    private static int dp(Context context, int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    /** One list of items. */
    public void setPicker(List<?> items) {
        setPicker(items, null);
    }

    /** Two lists: the second shows the sub-list of the item selected in the first. */
    public void setPicker(List<?> items, List<? extends List<?>> subItems) {
        this.items = items;
        wheel1.subItems = subItems;
        wheel2.setVisibility(subItems == null ? View.GONE : View.VISIBLE);
    }

    public void setSelectOptions(int option1) {
        this.option1 = option1;
    }

    public void setSelectOptions(int option1, int option2) {
        this.option1 = option1;
        this.option2 = option2;
    }

    /** Opens with the chosen options selected; an index outside its list selects the first item. */
    public void show() {
        wheel1.show(items, option1);
        wheel2.select(option2);
        dialog.show();
    }

    /** A list of items of which one is selected, in the center colour, the others in the outer colour. */
    private static class Wheel extends ListView {
        private final PickerOptions options;
        private final String label;
        private List<?> items = Collections.emptyList();
        private List<? extends List<?>> subItems;
        private Wheel follower;
        private int selected;

        private final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                TextView text = view != null ? (TextView) view : new TextView(getContext());
                boolean center = position == selected;
                text.setText(items.get(position) + (center || !options.centerLabel ? label : ""));
                text.setTextColor(center ? options.textColorCenter : options.textColorOut);
                text.setTextSize(options.textSizeContent);
                text.setGravity(Gravity.CENTER);
                text.setPadding(0, dp(getContext(), 8), 0, dp(getContext(), 8));
                return text;
            }
        };

        Wheel(Context context, PickerOptions options, String label) {
            super(context);
            this.options = options;
            this.label = label;
            setAdapter(adapter);
            setOnItemClickListener((parent, view, position, id) -> select(position));
        }

        void show(List<?> items, int position) {
            this.items = items;
            select(position);
        }

        /** Selects the item, and shows its sub-list in the following wheel, keeping that wheel's index if it fits. */
        void select(int position) {
            selected = position >= 0 && position < items.size() ? position : 0;
            adapter.notifyDataSetChanged();
            setSelection(selected);
            if (subItems != null && !items.isEmpty()) {
                follower.show(subItems.get(selected), follower.selected);
            }
        }
    }
}
