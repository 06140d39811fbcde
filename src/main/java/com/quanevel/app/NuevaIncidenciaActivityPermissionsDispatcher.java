/*
 * Runs each camera, gallery and location action of NuevaIncidenciaActivity only once its runtime
 * permission is held. If the permission is already granted, the action runs at once. Otherwise the
 * system is asked, tagged with a request code for that action. The activity must forward its
 * permission result to onRequestPermissionsResult, which maps the code back to the action or to a
 * denial callback. Only the location path shows a rationale first, through a PermissionRequest
 * object that can retry or give up later.
 */
package com.quanevel.app;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class NuevaIncidenciaActivityPermissionsDispatcher {
  /**
   * Each action has its own code, and all five must stay distinct, because
   * onRequestPermissionsResult switches on the code alone to decide which action to resume.
   */
  private static final int REQUEST_INITGPSTRACKER = 6;

  private static final int REQUEST_PICKUPPICTUREGALERYFORAPI32 = 7;

  private static final int REQUEST_PICKUPPICTUREGALERYFORAPI33 = 8;

  private static final int REQUEST_TAKEPICTUREFORAPI32 = 9;

  private static final int REQUEST_TAKEPICTUREFORAPI33 = 10;

  private static final String[] PERMISSION_INITGPSTRACKER = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  private static final String[] PERMISSION_PICKUPPICTUREGALERYFORAPI32 = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  private static final String[] PERMISSION_PICKUPPICTUREGALERYFORAPI33 = new String[] {"android.permission.READ_MEDIA_IMAGES"};

  /**
   * Both entries must be granted before the picture can be taken on this path; one granted entry
   * is not enough.
   */
  private static final String[] PERMISSION_TAKEPICTUREFORAPI32 = new String[] {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private static final String[] PERMISSION_TAKEPICTUREFORAPI33 = new String[] {"android.permission.CAMERA"};

  private NuevaIncidenciaActivityPermissionsDispatcher() {
  }

  /**
   * Three outcomes: run now, hand the activity a rationale request, or ask the system directly.
   */
  static void initGpsTrackerWithPermissionCheck(@NonNull NuevaIncidenciaActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_INITGPSTRACKER)) {
      target.initGpsTracker();
    } else {
      // The rationale flag becomes true after the user has denied once without choosing never to
      // be asked again, so the activity can explain before asking.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITGPSTRACKER)) {
        target.showRationaleForLocation(new NuevaIncidenciaActivityInitGpsTrackerPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_INITGPSTRACKER, REQUEST_INITGPSTRACKER);
      }
    }
  }

  /**
   * Unlike the location path, the camera and gallery paths skip the rationale step and always go
   * straight to the system request when the permission is missing.
   */
  static void takePictureForApi33WithPermissionCheck(@NonNull NuevaIncidenciaActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_TAKEPICTUREFORAPI33)) {
      target.takePictureForApi33();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_TAKEPICTUREFORAPI33, REQUEST_TAKEPICTUREFORAPI33);
    }
  }

  static void takePictureForApi32WithPermissionCheck(@NonNull NuevaIncidenciaActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_TAKEPICTUREFORAPI32)) {
      target.takePictureForApi32();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_TAKEPICTUREFORAPI32, REQUEST_TAKEPICTUREFORAPI32);
    }
  }

  static void pickUpPictureGaleryForApi33WithPermissionCheck(@NonNull NuevaIncidenciaActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PICKUPPICTUREGALERYFORAPI33)) {
      target.pickUpPictureGaleryForApi33();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_PICKUPPICTUREGALERYFORAPI33, REQUEST_PICKUPPICTUREGALERYFORAPI33);
    }
  }

  static void pickUpPictureGaleryForApi32WithPermissionCheck(@NonNull NuevaIncidenciaActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PICKUPPICTUREGALERYFORAPI32)) {
      target.pickUpPictureGaleryForApi32();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_PICKUPPICTUREGALERYFORAPI32, REQUEST_PICKUPPICTUREGALERYFORAPI32);
    }
  }

  static void onRequestPermissionsResult(@NonNull NuevaIncidenciaActivity target, int requestCode,
      @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_INITGPSTRACKER:
      // Every entry in grantResults must be granted for the action to run.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.initGpsTracker();
      } else {
        // After a denial, a false rationale flag means the system will no longer show the dialog,
        // so the never-ask-again callback is chosen; a true flag is an ordinary denial.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITGPSTRACKER)) {
          target.onLocationNeverAskAgain();
        } else {
          target.onLocationDenied();
        }
      }
      break;
      // On this path a plain denial triggers no callback; only the never-ask-again case is
      // reported.
      case REQUEST_PICKUPPICTUREGALERYFORAPI32:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.pickUpPictureGaleryForApi32();
      } else {
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PICKUPPICTUREGALERYFORAPI32)) {
          target.onWriteExternalStorageNeverAskAgain();
        }
      }
      break;
      // A denial on the API 33 paths triggers no callback at all.
      case REQUEST_PICKUPPICTUREGALERYFORAPI33:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.pickUpPictureGaleryForApi33();
      }
      break;
      case REQUEST_TAKEPICTUREFORAPI32:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.takePictureForApi32();
      } else {
        // With two permissions in the array, the never-ask-again callback fires only when the
        // rationale check is false for the pair.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_TAKEPICTUREFORAPI32)) {
          target.onCameraNeverAskAgain();
        }
      }
      break;
      case REQUEST_TAKEPICTUREFORAPI33:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.takePictureForApi33();
      }
      break;
      // Codes not issued by this class are ignored, so the activity can forward every result here.
      default:
      break;
    }
  }

  /**
   * Holds the activity only weakly, so a pending rationale does not keep a destroyed activity
   * alive. If the activity has been collected, proceed and cancel do nothing. Proceed repeats the
   * system request with the location code; cancel reports an ordinary denial.
   */
  private static final class NuevaIncidenciaActivityInitGpsTrackerPermissionRequest implements PermissionRequest {
    private final WeakReference<NuevaIncidenciaActivity> weakTarget;

    private NuevaIncidenciaActivityInitGpsTrackerPermissionRequest(NuevaIncidenciaActivity target) {
      this.weakTarget = new WeakReference<NuevaIncidenciaActivity>(target);
    }

    @Override
    public void proceed() {
      NuevaIncidenciaActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_INITGPSTRACKER, REQUEST_INITGPSTRACKER);
    }

    @Override
    public void cancel() {
      NuevaIncidenciaActivity target = weakTarget.get();
      if (target == null) return;
      target.onLocationDenied();
    }
  }
}
