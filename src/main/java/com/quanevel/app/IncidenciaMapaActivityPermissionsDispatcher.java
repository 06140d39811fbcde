/*
 * Guards the two location-dependent activity methods behind the fine location permission, in the
 * form the PermissionsDispatcher library uses. Each WithPermissionCheck method calls the target
 * directly when granted, shows the activity's rationale dialog when the system asks for one, or
 * requests the permission under its own code. The activity forwards onRequestPermissionsResult
 * here, and the code decides whether to run the guarded method or report a denial.
 */
package com.quanevel.app;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class IncidenciaMapaActivityPermissionsDispatcher {

    private static final String[] PERMISSION_INITGPSTRACKER = new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Request codes 3 and 4 keep the two flows apart even though both ask for the same permission.
     */
    private static final int REQUEST_INITGPSTRACKER = 3;

    private IncidenciaMapaActivityPermissionsDispatcher() {
    }

    static void mostrarMarketLocationWithPermissionCheck(IncidenciaMapaActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_MOSTRARMARKETLOCATION)) {
            target.mostrarMarketLocation();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_MOSTRARMARKETLOCATION)) {
                target.showRationaleForLocation(new IncidenciaMapaActivityMostrarMarketLocationPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_MOSTRARMARKETLOCATION, REQUEST_MOSTRARMARKETLOCATION);
            }
        }
    }

    /**
     * Declared after its first use but still set before any method runs, since static fields are
     * initialised when the class loads.
     */
    private static final String[] PERMISSION_MOSTRARMARKETLOCATION = new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION};

    private static final int REQUEST_MOSTRARMARKETLOCATION = 4;

    static void initGpsTrackerWithPermissionCheck(IncidenciaMapaActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_INITGPSTRACKER)) {
            target.initGpsTracker();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITGPSTRACKER)) {
                target.showRationaleForLocation(new IncidenciaMapaActivityInitGpsTrackerPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_INITGPSTRACKER, REQUEST_INITGPSTRACKER);
            }
        }
    }

    /**
     * Denial is split by whether a rationale would still be shown: false after a refusal means the
     * user chose not to be asked again.
     */
    static void onRequestPermissionsResult(IncidenciaMapaActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_MOSTRARMARKETLOCATION:
            if (PermissionUtils.verifyPermissions(grantResults)) {
                target.mostrarMarketLocation();
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_MOSTRARMARKETLOCATION)) {
                    target.onLocationNeverAskAgain();
                } else {
                    target.onLocationDenied();
                }
            }
            break;
            case REQUEST_INITGPSTRACKER:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.initGpsTracker();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITGPSTRACKER)) {
                        target.onLocationNeverAskAgain();
                    } else {
                        target.onLocationDenied();
                    }
                }
                break;
            // Codes from other requests are ignored.
            default:
                break;
        }
    }

    /**
     * Handed to the rationale dialog; holds the activity weakly so a pending dialog does not keep
     * a destroyed activity alive, and does nothing once it is gone.
     */
    private static final class IncidenciaMapaActivityMostrarMarketLocationPermissionRequest implements PermissionRequest {

        private final WeakReference<IncidenciaMapaActivity> weakTarget;

        private IncidenciaMapaActivityMostrarMarketLocationPermissionRequest(IncidenciaMapaActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            IncidenciaMapaActivity target = weakTarget.get();
            if (target == null) return;
            // Re-requests with the same code, so the answer comes back through
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(target, PERMISSION_MOSTRARMARKETLOCATION, REQUEST_MOSTRARMARKETLOCATION);
        }

        @Override
        public void cancel() {
            IncidenciaMapaActivity target = weakTarget.get();
            if (target == null) return;
            target.onLocationDenied();
        }
    }

    /**
     * Same flow for the tracker start, under its own request code.
     */
    private static final class IncidenciaMapaActivityInitGpsTrackerPermissionRequest implements PermissionRequest {

        private final WeakReference<IncidenciaMapaActivity> weakTarget;

        private IncidenciaMapaActivityInitGpsTrackerPermissionRequest(IncidenciaMapaActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            IncidenciaMapaActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_INITGPSTRACKER, REQUEST_INITGPSTRACKER);
        }

        @Override
        public void cancel() {
            IncidenciaMapaActivity target = weakTarget.get();
            if (target == null) return;
            // Cancelling from the rationale counts as a plain denial, never as never-ask-again.
            target.onLocationDenied();
        }
    }
}
