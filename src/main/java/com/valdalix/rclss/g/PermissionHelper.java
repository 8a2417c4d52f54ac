/*
 * Runs a runtime permission request for an Activity host and reports the result through
 * PermissionCallback. requestPermissions reports success at once when every permission is already
 * held. Otherwise it asks the system, first showing a rationale dialog if the system says one is
 * due. The host must pass its onRequestPermissionsResult on to this class, which reports the
 * permissions of the last request as all granted or all denied. The callback and the pending list
 * are instance state, so each request replaces the one before it.
 */
package com.valdalix.rclss.g;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.valdalix.rclss.R;

import java.util.Arrays;
import java.util.List;

public class PermissionHelper {

    private Context context;
    private PermissionCallback callback;
    private List<String> pendingPermissions;
    /**
     * Results carrying any other request code are ignored.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 10;

    /**
     * The parameter is a Context, so only an Activity passes checkHost; null throws
     * NullPointerException and any other context throws IllegalArgumentException.
     */
    public PermissionHelper(@NonNull Context host) {
        checkHost(host);
        context = host;
    }

    public void requestPermissions(@NonNull CharSequence rationale,
                                   @Nullable PermissionCallback callback,
                                   @NonNull String... permissions) {
        // A null callback keeps the one set by an earlier call.
        if (callback != null) {
            this.callback = callback;
        }

        // Kept for onRequestPermissionsResult, which reports this list rather than the one the
        // system passes back.
        pendingPermissions = Arrays.asList(permissions);

        if (!hasPermissions(context, permissions)) {
            boolean rationaleShown = false;
            for (String permission : permissions) {
                // Once one permission needs a rationale, the flag stays true and || skips asking
                // about the rest.
                if (rationaleShown || shouldShowRationale(context, permission)) {
                    rationaleShown = true;
                }
            }
            if (rationaleShown) {
                // The system request is made only when the user presses OK; cancelling ends the
                // flow without any callback.
                showRationaleDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestPermissionsFor(context, permissions, REQUEST_CODE_PERMISSIONS);
                    }
                });

            } else {
                requestPermissionsFor(context, permissions, REQUEST_CODE_PERMISSIONS);
            }
        } else {
            if (this.callback != null) {
                this.callback.onPermissionsGranted(permissions);
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Every result must be granted; an empty grantResults array leaves granted true.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            boolean granted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            if (granted && callback != null) {
                callback.onPermissionsGranted(pendingPermissions.toArray(new String[0]));
            } else if (!granted && callback != null) {
                callback.onPermissionsDenied(pendingPermissions.toArray(new String[0]));
            }
        }
    }

    /**
     * A callback for the result of a permission request.
     */
    public interface PermissionCallback {

        void onPermissionsGranted(String... granted);

        void onPermissionsDenied(String... denied);

    }

    /**
     * 判断是否有权限
     *
     * @param perms 一组权限
     * @return true:都有改权限
     */

    public static boolean hasPermissions(@NonNull Context context, @NonNull String... perms) {
        // Before API 23, permissions are granted at install time, so every permission counts as
        // held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        for (String perm : perms) {
            boolean hasPerm = (ContextCompat.checkSelfPermission(context, perm) ==
                    PackageManager.PERMISSION_GRANTED);
            if (!hasPerm) {
                return false;
            }
        }

        return true;
    }


    @TargetApi(Build.VERSION_CODES.M)
    private static boolean shouldShowRationale(@NonNull Object host, @NonNull String perm) {
        // Activities and android.app.Fragment hosts are asked; any other host gets false.
        if (host instanceof Activity) {
            return ActivityCompat.shouldShowRequestPermissionRationale((Activity) host, perm);
        } else {

            final boolean isFragment = host instanceof Fragment;
            if (isFragment) {
                return ((Fragment) host).shouldShowRequestPermissionRationale(perm);
            }

            final boolean isAndroidFragment = host instanceof android.app.Fragment;
            if (isAndroidFragment) {
                return ((android.app.Fragment) host).shouldShowRequestPermissionRationale(perm);
            }
        }
        return false;
    }


    @TargetApi(Build.VERSION_CODES.M)
    private static void requestPermissionsFor(@NonNull Object object,
                                              @NonNull String[] perms, int requestCode) {
        // Dispatches on the host type; a host of any other type makes this call do nothing.
        if (object instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) object, perms, requestCode);
            return;
        }

        if (object instanceof android.support.v4.app.Fragment) {
            ((android.support.v4.app.Fragment) object).requestPermissions(perms, requestCode);
            return;
        }

        if (object instanceof android.app.Fragment) {
            ((android.app.Fragment) object).requestPermissions(perms, requestCode);
            return;
        }

    }


    private static void checkHost(@Nullable Object host) {
        if (host == null) {
            throw new NullPointerException("Activity or Fragment should not be null");
        }
        final boolean isActivity = host instanceof Activity;
        final boolean isSupportFragment = host instanceof android.support.v4.app.Fragment;
        final boolean isAppFragment = host instanceof android.app.Fragment;
        final boolean isMinSdkM = isMarshmallowOrLater();

        // An android.app.Fragment is accepted only from API 23 on, where its permission methods
        // exist.
        if (!(isSupportFragment || isActivity || (isAppFragment && isMinSdkM))) {
            if (isAppFragment) {
                throw new IllegalArgumentException(
                        "Target SDK needs to be greater than 23 if caller is android.app.Fragment");
            } else {
                throw new IllegalArgumentException("Caller must be an Activity or a Fragment.");
            }
        }
    }

    public static boolean isMarshmallowOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
    }

    /**
     * The negative button has no listener, so it only dismisses the dialog.
     */
    private void showRationaleDialog(CharSequence message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setPositiveButton(R.string.OK, listener)
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }
}
