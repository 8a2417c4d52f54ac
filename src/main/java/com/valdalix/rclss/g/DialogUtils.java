/*
 * Builds a progress dialog with the message but does not show it; the caller shows and dismisses
 * it.
 */
package com.valdalix.rclss.g;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtils {

    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        return dialog;
    }
}
