/*
 * Lists nearby BLE devices and lets the user pick one to connect to, talking to the rest of the
 * app only through the default EventBus. It posts Packet objects, built from an int code or from
 * the chosen BleDevice. It receives DeviceScanner snapshots, which refill the list, and Status
 * events, which drive the menu, the progress dialog and closing the screen. It registers in
 * onCreate and unregisters in onDestroy. onResume asks for a scan, and onPause posts the same code
 * as the stop menu item.
 */
package com.valdalix.rclss;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.clj.fastble.data.BleDevice;
import com.valdalix.rclss.adapter.DeviceAdapter;
import com.valdalix.rclss.model.DeviceScanner;
import com.valdalix.rclss.c.Packet;
import com.valdalix.rclss.c.Status;
import com.valdalix.rclss.g.BluetoothUtils;
import com.valdalix.rclss.g.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScanActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

    private Toolbar toolbar;
    private ListView listView;
    private DeviceAdapter deviceAdapter;

    /**
     * Shared by reference with deviceAdapter, so it is changed in place and only assigned once, in
     * onCreate.
     */
    private List<BleDevice> devices;
    private ProgressDialog progressDialog;
    private Dialog gpsDialog;
    /**
     * Last scan code taken from a Status event (4, 5 or 3); it stays 0 until the first one, and
     * the menu treats 0 like any value other than 4.
     */
    private int scanState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        initViews();
        setSupportActionBar(toolbar);
        devices = new ArrayList<>();
        deviceAdapter = new DeviceAdapter(devices, this);
        // Set after setSupportActionBar, which installs its own toolbar listener; this call
        // replaces it so clicks reach onMenuItemClick.
        toolbar.setOnMenuItemClickListener(this);
        listView.setAdapter(deviceAdapter);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Posts the same code as the stop menu item before the connect request. One
                // progress dialog is created on the first click and reused. Position i indexes
                // devices, the same list the adapter draws.
                EventBus.getDefault().post(new Packet(1));

                if (progressDialog == null) {
                    progressDialog = DialogUtils.createProgressDialog(ScanActivity.this, getString(R.string.Connecting));
                }
                progressDialog.show();

                EventBus.getDefault().post(new Packet(devices.get(i)));
            }
        });

        EventBus.getDefault().register(this);
        // Posted after register so that any reply event can already be delivered to this activity.
        EventBus.getDefault().post(new Packet(6));
    }

    private void initViews() {
        toolbar = findViewById(R.id.bar);
        listView = findViewById(R.id.lv);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_scan_menu, menu);
        // 4: scanning in progress
        if (scanState == 4) {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_scan).setVisible(false);
            menu.findItem(R.id.menu_fresh).setActionView(R.layout.activity_scan_menu_progress);
        } else {
            // Any state other than 4, including the initial 0, shows scan and removes the progress
            // view; a Status of 4 sets scanState, and invalidateOptionsMenu rebuilds the menu
            // through here.
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(true);
            menu.findItem(R.id.menu_fresh).setActionView(null);
        }
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_scan:
                startScan();
                break;
            case R.id.menu_stop:
                EventBus.getDefault().post(new Packet(1));
                break;
            case R.id.menu_faq:
                getGpsDialog().show();

                break;
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeviceScanner deviceScanner) {
        devices.clear();
        devices.addAll(deviceScanner.getSortedDevices());
        Log.e("123",deviceScanner.getSortedDevices().toString());
        deviceAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Status status) {

        // Types 4 and 5 only record the scan state and rebuild the menu. Type 6 shows a failure
        // toast and then falls through into 1, whose check finds the dialog already closed. Type 3
        // also drops the dialog reference and closes the screen. Other types are ignored.
        switch (status.getType()) {
            case 4:
                scanState = 4;
                invalidateOptionsMenu();
                break;
            case 5:
                scanState = 5;
                invalidateOptionsMenu();
                break;
            case 6:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(this, R.string.Connect_Fail, Toast.LENGTH_SHORT).show();
            case 1:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                break;
            case 2:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(this, R.string.Connecting_a_device, Toast.LENGTH_SHORT).show();
                break;
            case 3:
                scanState = 3;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
                finish();
                break;
        }
    }

    private void startScan() {
        // With Bluetooth off only a toast appears and the current list stays. Otherwise the list
        // is emptied on screen before Packet(0) is posted, so old rows are gone before new
        // snapshots arrive.
        if (!BluetoothUtils.isBluetoothEnabled(this)) {
            Toast.makeText(this, R.string.Bluetooth_not_enabled, Toast.LENGTH_SHORT).show();
        } else {

            devices.clear();
            deviceAdapter.notifyDataSetChanged();
            EventBus.getDefault().post(new Packet(0));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        SharedPreferences preferences = getSharedPreferences("config", MODE_PRIVATE);
        // A missing key reads as true, so the GPS tip shows on the first start; apply then stores
        // false, so later starts skip it.
        if (preferences.getBoolean("ISFIRSTSCAN", true)) {
            getGpsDialog().show();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("ISFIRSTSCAN", false);
            editor.apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startScan();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Posts the same code as the stop menu item; onResume asks for a new scan when the screen
        // returns.
        EventBus.getDefault().post(new Packet(1));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The dialogs are closed before the window is destroyed, and the GPS dialog's field is
        // cleared so it is not kept.
        if (gpsDialog != null && gpsDialog.isShowing()) {
            gpsDialog.dismiss();
            gpsDialog = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Posted while still registered; after unregister no Status or DeviceScanner event reaches
        // this instance.
        EventBus.getDefault().post(new Packet(7));
        EventBus.getDefault().unregister(this);

    }

    private Dialog getGpsDialog() {
        // Built once and cached, so onStart and the FAQ menu item show the same dialog; the empty
        // OK handler relies on the AlertDialog button closing the dialog by itself.
        if (gpsDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.tips)
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage(R.string.turn_on_GPS)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
            gpsDialog = builder.create();
        }
        return gpsDialog;
    }
}
