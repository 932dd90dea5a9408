/*
 * Decides whether the app may post notifications, and shows a dialog that explains the request
 * before the caller makes it. checkNotificationPermission returns GRANTED below API 33 or when the
 * permission is held. It returns MUST_SHOW_RATIONALE when the context is an Activity for which the
 * system advises a rationale, and NOT_GRANTED otherwise. showPermissionDialog is where that
 * rationale goes, and it runs the caller's request only on OK.
 */
package melmelor.magnum.me.il2bosmap.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import melmelor.magnum.me.il2bosmap.R;

/**
 * The notification permission, which Android asks for from API 33 on.
 */
public final class NotificationPermissions {
    public enum PermissionStatus { GRANTED, NOT_GRANTED, MUST_SHOW_RATIONALE }

    private NotificationPermissions() {
    }

    public static PermissionStatus checkNotificationPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return PermissionStatus.GRANTED;
        }
        // A context that isn't an Activity can never get MUST_SHOW_RATIONALE, because the
        // rationale check takes an Activity.
        if (context instanceof Activity && ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                Manifest.permission.POST_NOTIFICATIONS)) {
            return PermissionStatus.MUST_SHOW_RATIONALE;
        }
        return PermissionStatus.NOT_GRANTED;
    }

    /** Explains why notifications are asked for, and runs request when the user agrees. */
    public static void showPermissionDialog(Context context, Runnable request) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.notification_permission_title)
                .setMessage(R.string.notification_permission_message)
                .setPositiveButton(R.string.ok, (dialog, which) -> request.run())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
