// Plain stand-in for Umeng's in-app message manager (a marketing push service, not rebuilt here): it only keeps
// the class name of the activity that the splash screen opens. No message is fetched: there is no server.
package com.umeng.message.inapp;

import android.content.Context;

public class InAppMessageManager {
    private static InAppMessageManager instance;
    private String mainActivityPath;

    public static synchronized InAppMessageManager getInstance(Context context) {
        if (instance == null) {
            instance = new InAppMessageManager();
        }
        return instance;
    }

    public void setMainActivityPath(String path) {
        mainActivityPath = path;
    }

    public String getMainActivityPath() {
        return mainActivityPath;
    }
}
