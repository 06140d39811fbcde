/*
 * Guards the pre-API-33 sync fetch behind the WRITE_EXTERNAL_STORAGE permission. If the permission
 * is held, it runs the fetch directly; otherwise it either shows the activity's rationale dialog,
 * whose PermissionRequest re-requests or reports a denial, or asks the system straight away. The
 * activity forwards onRequestPermissionsResult here, where request code 0 runs the fetch on a
 * grant or picks between the denied and never-ask-again messages.
 */
package com.quanevel.app;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class CampoActivityPermissionsDispatcher {
  private static final int REQUEST_OBTENERDATOSSINCRONIZARFORAPI32 = 0;

  private static final String[] PERMISSION_OBTENERDATOSSINCRONIZARFORAPI32 = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

  private CampoActivityPermissionsDispatcher() {
  }

  static void obtenerDatosSincronizarForAPI32WithPermissionCheck(CampoActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_OBTENERDATOSSINCRONIZARFORAPI32)) {
      target.obtenerDatosSincronizarForAPI32();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_OBTENERDATOSSINCRONIZARFORAPI32)) {
        target.showRationaleForWriteExternalStorage(new CampoActivityObtenerDatosSincronizarForAPI32PermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_OBTENERDATOSSINCRONIZARFORAPI32, REQUEST_OBTENERDATOSSINCRONIZARFORAPI32);
      }
    }
  }

  static void onRequestPermissionsResult(CampoActivity target, int requestCode,
      @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_OBTENERDATOSSINCRONIZARFORAPI32:
      // Every entry in grantResults must be granted before the fetch runs.
      if (PermissionUtils.verifyPermissions(grantResults)) {
          target.obtenerDatosSincronizarForAPI32();
        } else {
          // After a denial, no rationale means the user chose not to be asked again.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_OBTENERDATOSSINCRONIZARFORAPI32)) {
            target.onLocationNeverAskAgainForWriteExternalStorage();
          } else {
            target.onLocationDeniedForWriteExternalStorage();
          }
        }
      break;
    default:
      break;
    }
  }

  private static final class CampoActivityObtenerDatosSincronizarForAPI32PermissionRequest implements PermissionRequest {
    /**
     * Weak, so a rationale dialog left open does not keep a destroyed activity alive; if the
     * activity is gone, proceed and cancel do nothing.
     */
    private final WeakReference<CampoActivity> weakTarget;

    private CampoActivityObtenerDatosSincronizarForAPI32PermissionRequest(CampoActivity target) {
      this.weakTarget = new WeakReference<CampoActivity>(target);
    }

    @Override
    public void proceed() {
      CampoActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_OBTENERDATOSSINCRONIZARFORAPI32, REQUEST_OBTENERDATOSSINCRONIZARFORAPI32);
    }

    @Override
    public void cancel() {
      CampoActivity target = weakTarget.get();
      if (target == null) return;
      target.onLocationDeniedForWriteExternalStorage();
    }
  }
}
