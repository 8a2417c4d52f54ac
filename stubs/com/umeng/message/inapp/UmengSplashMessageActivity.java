// Plain stand-in for Umeng's in-app splash message activity (a marketing push service, not rebuilt here): no
// message is fetched; it shows the app's name for a short while, then opens the main activity path and finishes.
package com.umeng.message.inapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class UmengSplashMessageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (onCustomPretreatment()) {
            return;
        }
        TextView splash = new TextView(this);
        splash.setText(getApplicationInfo().loadLabel(getPackageManager()));
        splash.setTextSize(24);
        splash.setGravity(Gravity.CENTER);
        setContentView(splash);
        splash.postDelayed(() -> {
            startActivity(new Intent().setClassName(this, InAppMessageManager.getInstance(this).getMainActivityPath()));
            finish();
        }, 1000);
    }

    /** Returns true when the subclass has taken over the start itself. */
    public boolean onCustomPretreatment() {
        return false;
    }
}
