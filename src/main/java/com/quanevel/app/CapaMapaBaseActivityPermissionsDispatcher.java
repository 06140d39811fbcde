/*
 * Gates two location-dependent actions of CapaMapaBaseActivity behind the fine-location runtime
 * permission, using the PermissionsDispatcher helper library. Each WithPermissionCheck entry point
 * runs its action at once if the permission is already granted. Otherwise it either hands the
 * activity a PermissionRequest so it can show a rationale, or asks the system directly, tagging
 * the request with a code. The activity must forward its permission result to
 * onRequestPermissionsResult, which uses that code to resume the matching action or report the
 * denial.
 */
package com.quanevel.app;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class CapaMapaBaseActivityPermissionsDispatcher {
  /**
   * The request codes 1 and 2 tell the result handler which action to resume, so they must stay
   * distinct and match the switch cases.
   */
  private static final int REQUEST_INITGPSTRACKER = 1;

  private static final String[] PERMISSION_INITGPSTRACKER = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  private static final int REQUEST_MOSTRARMARKETLOCATION = 2;

  private static final String[] PERMISSION_MOSTRARMARKETLOCATION = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  private CapaMapaBaseActivityPermissionsDispatcher() {
  }

  static void initGpsTrackerWithPermissionCheck(@NonNull CapaMapaBaseActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_INITGPSTRACKER)) {
      target.initGpsTracker();
    } else {
      // A rationale is offered only when the system reports one should be shown; the activity then
      // calls proceed or cancel on the request it is given.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITGPSTRACKER)) {
        target.showRationaleForLocation(new CapaMapaBaseActivityInitGpsTrackerPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_INITGPSTRACKER, REQUEST_INITGPSTRACKER);
      }
    }
  }

  static void mostrarMarketLocationWithPermissionCheck(@NonNull CapaMapaBaseActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_MOSTRARMARKETLOCATION)) {
      target.mostrarMarketLocation();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_MOSTRARMARKETLOCATION)) {
        target.showRationaleForLocation(new CapaMapaBaseActivityMostrarMarketLocationPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_MOSTRARMARKETLOCATION, REQUEST_MOSTRARMARKETLOCATION);
      }
    }
  }

  /**
   * Must be called from the activity's permission-result callback with the code it received;
   * unknown codes reach the default branch and are ignored.
   */
  static void onRequestPermissionsResult(@NonNull CapaMapaBaseActivity target, int requestCode,
      @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_INITGPSTRACKER:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.initGpsTracker();
        } else {
          // After a denial, a false rationale flag is taken to mean never ask again, so the
          // activity's never-ask handler runs instead of the plain denial handler.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITGPSTRACKER)) {
            target.onLocationNeverAskAgainForLocation();
          } else {
            target.onLocationDeniedForLocation();
          }
        }
        break;
      case REQUEST_MOSTRARMARKETLOCATION:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.mostrarMarketLocation();
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_MOSTRARMARKETLOCATION)) {
            target.onLocationNeverAskAgainForLocation();
          } else {
            target.onLocationDeniedForLocation();
          }
        }
        break;
      default:
        break;
    }
  }

  private static final class CapaMapaBaseActivityInitGpsTrackerPermissionRequest implements PermissionRequest {
    /**
     * The activity is held weakly so it can be collected while a rationale dialog still holds this
     * request; proceed and cancel then return without doing anything.
     */
    private final WeakReference<CapaMapaBaseActivity> weakTarget;

    private CapaMapaBaseActivityInitGpsTrackerPermissionRequest(CapaMapaBaseActivity target) {
      this.weakTarget = new WeakReference<CapaMapaBaseActivity>(target);
    }

    @Override
    public void proceed() {
      CapaMapaBaseActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_INITGPSTRACKER, REQUEST_INITGPSTRACKER);
    }

    @Override
    public void cancel() {
      CapaMapaBaseActivity target = weakTarget.get();
      if (target == null) return;
      // Cancelling the rationale counts as a plain denial, because no system dialog was shown.
      target.onLocationDeniedForLocation();
    }
  }

  /**
   * Mirrors the request above for the market-location action, resuming under request code 2.
   */
  private static final class CapaMapaBaseActivityMostrarMarketLocationPermissionRequest implements PermissionRequest {
    private final WeakReference<CapaMapaBaseActivity> weakTarget;

    private CapaMapaBaseActivityMostrarMarketLocationPermissionRequest(CapaMapaBaseActivity target) {
      this.weakTarget = new WeakReference<CapaMapaBaseActivity>(target);
    }

    @Override
    public void proceed() {
      CapaMapaBaseActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_MOSTRARMARKETLOCATION, REQUEST_MOSTRARMARKETLOCATION);
    }

    @Override
    public void cancel() {
      CapaMapaBaseActivity target = weakTarget.get();
      if (target == null) return;
      target.onLocationDeniedForLocation();
    }
  }
}
