/*
 * Shows a caller-owned list of BLE devices as ListView rows with name, MAC and signal value. The
 * list is held by reference, not copied, so the caller changes it in place and then calls
 * notifyDataSetChanged. getView reuses recycled rows through a ViewHolder kept in the row's tag,
 * and the holder looks up each TextView on first use and caches it.
 */
package com.valdalix.rclss.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.clj.fastble.data.BleDevice;
import com.valdalix.rclss.R;

import java.util.List;

public class DeviceAdapter extends BaseAdapter {

    private List<BleDevice> devices;
    private LayoutInflater inflater;

    public DeviceAdapter(List<BleDevice> devices, Context context) {
        this.devices = devices;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions serve as IDs, so an ID names a different device once the list is refilled.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder viewHolder;
        // A recycled row carries the ViewHolder set below, because rows are only created in this
        // method.
        if (view != null) {
            viewHolder = (ViewHolder) view.getTag();

        } else {
            // Inflated against the parent so it gets layout params, but not attached; ListView
            // adds the row itself.
            view = inflater.inflate(R.layout.ble_scan_row, viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        }

        BleDevice device = devices.get(i);

        String name = device.getName();
        String mac = device.getMac();
        int rssi = device.getRssi();
        viewHolder.getNameView().setText(name);
        viewHolder.getMacView().setText(mac);
        // setText(int) would look the number up as a string resource, so the RSSI is turned into
        // text first.
        viewHolder.getRssiView().setText(String.valueOf(rssi));

        return view;
    }

    private class ViewHolder {
        private View itemView;
        private TextView nameView;
        private TextView macView;
        private TextView rssiView;

        private ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        private TextView getMacView() {
            if (macView == null) {
                macView = itemView.findViewById(R.id.txt_mac);
            }
            return macView;

        }

        private TextView getNameView() {
            if (nameView == null) {
                nameView = itemView.findViewById(R.id.txt_name);
            }
            return nameView;
        }

        private TextView getRssiView() {
            if (rssiView == null) {
                rssiView = itemView.findViewById(R.id.txt_rssi);
            }
            return rssiView;
        }
    }
}
