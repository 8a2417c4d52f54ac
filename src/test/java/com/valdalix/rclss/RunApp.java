/*
 * Drives the app under Robolectric much as a user would and prints a text outline of each screen
 * to standard output, asserting nothing. run builds the launcher activity and advances the main
 * looper by a second. It then builds MainActivity from the intent the launcher started, and
 * creates BleService from the intent MainActivity started. It clicks each child of the tab group
 * in turn and dumps the window after each click. printViews walks the view tree depth-first,
 * printing only shown views: checkable buttons with their state, non-empty texts and sliders with
 * their progress.
 */
package com.valdalix.rclss;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valdalix.rclss.service.BleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * Starts the app as its user does, under Robolectric: the launcher, then the main screen, and
 * prints what each tab shows. Run with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() {
        ActivityController<SplashTestActivity> splash = Robolectric.buildActivity(SplashTestActivity.class).setup();
        print("Splash screen", splash.get().getWindow().getDecorView());
        // Tasks the launcher posted with a delay of up to one second run here, before its started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // create() runs only onCreate, so the service never sees onStartCommand with the intent
        // passed here.
        ServiceController<BleService> service = Robolectric.buildService(BleService.class,
                shadowOf(main.get()).getNextStartedService()).create();
        RadioGroup tabs = main.get().findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).performClick();
            // Runs what the click posted to the main looper, so the screen has switched before it
            // is printed.
            shadowOf(Looper.getMainLooper()).idle();
            print(main.get().getClass().getSimpleName() + ", tab " + ((TextView) tabs.getChildAt(i)).getText(),
                    main.get().getWindow().getDecorView());
        }
        // Torn down in reverse order of use: the activity first, then its service, then the
        // launcher.
        main.pause().stop().destroy();
        service.destroy();
        splash.destroy();
    }

    private static void print(String title, View root) {
        System.out.println("==== " + title);
        printViews(root);
    }

    private static void printViews(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden container
        // skips its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Only views with a positive id get their resource entry name as a prefix; views without
        // an id (View.NO_ID is -1) print bare.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + " " : "";
        // CompoundButton extends TextView, so it must be tested before the text case. A TextView
        // with empty text matches no branch and prints nothing.
        if (view instanceof CompoundButton) {
            System.out.println((((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((TextView) view).getText()
                    + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(name + "\"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof SeekBar) {
            System.out.println(name + "slider at " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax()
                    + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
