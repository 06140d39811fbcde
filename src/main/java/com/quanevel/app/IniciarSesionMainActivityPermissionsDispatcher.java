/*
 * Handles the notification permission for the login screen. It checks whether POST_NOTIFICATIONS
 * is already granted, shows the activity's rationale dialog, or asks the system directly, then
 * sends the result to one of the activity's callbacks. The request and its result are linked by
 * request code 5, so the activity must forward onRequestPermissionsResult here. All members are
 * static, and the only state is the weak reference held by the rationale request object.
 */
package com.quanevel.app;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class IniciarSesionMainActivityPermissionsDispatcher {

    /**
     * onRequestPermissionsResult ignores any result with a different code.
     */
    private static final int REQUEST_ASKNOTIFICATIONPERMISSION = 5;

    private static final String[] PERMISSION_ASKNOTIFICATIONPERMISSION = {"android.permission.POST_NOTIFICATIONS"};

    private IniciarSesionMainActivityPermissionsDispatcher() {
    }

    /**
     * The three outcomes are checked in order: already granted calls the activity directly, a
     * needed rationale shows the dialog, and otherwise the system prompt is shown.
     */
    static void askNotificationPermissionWithPermissionCheck(IniciarSesionMainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ASKNOTIFICATIONPERMISSION)) {
            target.askNotificationPermission();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ASKNOTIFICATIONPERMISSION)) {
                target.showRationaleForPostNotifications(new IniciarSesionMainActivityAskNotificationPermissionPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_ASKNOTIFICATIONPERMISSION, REQUEST_ASKNOTIFICATIONPERMISSION);
            }
        }
    }

    static void onRequestPermissionsResult(IniciarSesionMainActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ASKNOTIFICATIONPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.askNotificationPermission();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ASKNOTIFICATIONPERMISSION)) {
                    target.onPostNotificationsNeverAskAgain();
                } else {
                    target.onPostNotificationDenied();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Given to the rationale dialog. It holds the activity weakly, so a dialog that outlives the
     * activity does not keep it alive, and both methods do nothing once the activity has been
     * collected.
     */
    private static final class IniciarSesionMainActivityAskNotificationPermissionPermissionRequest implements PermissionRequest {
        private final WeakReference<IniciarSesionMainActivity> weakTarget;

        private IniciarSesionMainActivityAskNotificationPermissionPermissionRequest(IniciarSesionMainActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            IniciarSesionMainActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_ASKNOTIFICATIONPERMISSION, REQUEST_ASKNOTIFICATIONPERMISSION);
        }

        @Override
        public void cancel() {
            IniciarSesionMainActivity target = weakTarget.get();
            if (target == null) return;
            target.onPostNotificationDenied();
        }
    }
}
