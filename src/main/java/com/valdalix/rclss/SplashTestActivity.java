/*
 * Splash screen on the Umeng in-app message activity; it registers the MainActivity class path
 * with InAppMessageManager, then returns the base class's result.
 */
package com.valdalix.rclss;

import com.umeng.message.inapp.InAppMessageManager;
import com.umeng.message.inapp.UmengSplashMessageActivity;

public class SplashTestActivity extends UmengSplashMessageActivity {

	@Override
	public boolean onCustomPretreatment() {
		InAppMessageManager mInAppMessageManager = InAppMessageManager.getInstance(this);
		mInAppMessageManager.setMainActivityPath("com.valdalix.rclss.MainActivity");
		return super.onCustomPretreatment();
	}
}
