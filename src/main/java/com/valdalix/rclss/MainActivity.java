/*
 * Keeps the fragments array in step with the fragment manager: a fresh start creates the three
 * screens and adds them in one transaction, while recreation fetches the ones the manager restored
 * by tag. The tab bar's listener then swaps visibility using that array. Each creation also starts
 * BleService and asks for coarse location through a PermissionHelper, and the permission result is
 * routed back to that same helper instance.
 */
package com.valdalix.rclss;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioGroup;

import com.valdalix.rclss.d.SoundTestFragment;
import com.valdalix.rclss.f.SettingsFragment;
import com.valdalix.rclss.g.PermissionHelper;
import com.valdalix.rclss.light.LightSettingsFragment;
import com.valdalix.rclss.service.BleService;

/**
 * Holds the sound, light and settings screens under a bar of three tabs and starts the Bluetooth
 * service. The screens are added once and switched with show/hide; after recreation the manager
 * brings them back and BaseFragment restores which ones were hidden.
 */
public class MainActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Indexed in tab order: slot i is the screen for the i-th child of the tabs group, and its tag
     * is "tab" + i.
     */
    private Fragment[] fragments = new Fragment[3];
    private PermissionHelper permissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FragmentManager manager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            fragments[0] = new SoundTestFragment();
            fragments[1] = new LightSettingsFragment();
            fragments[2] = new SettingsFragment();
            FragmentTransaction transaction = manager.beginTransaction();
            for (int i = 0; i < fragments.length; i++) {
                transaction.add(R.id.container, fragments[i], "tab" + i);
                // Every screen but slot 0 is hidden at once, so the sound screen is the one first
                // seen.
                if (i > 0) {
                    transaction.hide(fragments[i]);
                }
            }
            transaction.commit();
        } else {
            // The manager has already re-added the fragments, so creating new ones here would
            // stack duplicates; the tags locate the restored instances.
            for (int i = 0; i < fragments.length; i++) {
                fragments[i] = manager.findFragmentByTag("tab" + i);
            }
        }
        ((RadioGroup) findViewById(R.id.tabs)).setOnCheckedChangeListener(this);

        startService(new Intent(this, BleService.class));
        // Scans need the location permission, and BleService reconnects at start only with it.
        permissionHelper = new PermissionHelper(this);
        permissionHelper.requestPermissions(getString(R.string.turn_on_GPS), null,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The checked button's position among the group's children picks the screen, so the
        // children must be exactly the three buttons in fragment order; with no button checked the
        // id is -1, the lookup finds no view and every screen is hidden.
        int shown = group.indexOfChild(findViewById(checkedId));
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == shown) {
                transaction.show(fragments[i]);
            } else {
                transaction.hide(fragments[i]);
            }
        }
        transaction.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this forward the helper never sees the user's answer.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
