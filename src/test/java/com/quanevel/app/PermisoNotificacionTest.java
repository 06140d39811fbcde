/*
 * Checks, under Robolectric, how IniciarSesionMainActivity asks for the notification permission
 * across several starts. The first start requests it directly. A denial while a rationale is
 * pending shows one toast. The next start shows an explanation dialog whose positive button asks
 * again. A denial with no rationale shows a different toast. The shadow package manager's
 * rationale flag is set before each denial to steer which branch the activity's result handler
 * takes.
 */
package com.quanevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quanevel.stub.ServidorStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermisoNotificacionTest {

    /**
     * A one-element array, so it can be compared whole with the requested permissions and passed
     * as the permissions argument of onRequestPermissionsResult.
     */
    private static final String[] PERMISO = {"android.permission.POST_NOTIFICATIONS"};
    private ServidorStandIn servidor;

    @After
    public void detener() {
        // Stops the server started inside the test, even when an assertion failed.
        servidor.detener();
    }

    @Test
    public void elLoginPidePermisoDeNotificacionesConExplicacion() throws Exception {
        servidor = Escenario.iniciarServidor();
        IniciarSesionMainActivity login = Robolectric.buildActivity(IniciarSesionMainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest pedido = shadowOf(login).getLastRequestedPermission();
        assertArrayEquals(PERMISO, pedido.requestedPermissions);

        // The user denies it; Android will show the rationale next time.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(PERMISO[0], true);
        // The rationale flag is already true, so this denial takes the branch that shows the plain
        // denied toast.
        login.onRequestPermissionsResult(pedido.requestCode, PERMISO, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(login.getString(R.string.permiso_notificacion_denegado), ShadowToast.getTextOfLatestToast());

        // Next start: the rationale dialog, and "Permitir" asks again.
        IniciarSesionMainActivity otra = Robolectric.buildActivity(IniciarSesionMainActivity.class).setup().get();
        MaterialDialog dialogo = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(otra.getString(R.string.permiso_notificacion_pedido), dialogo.getContentView().getText().toString());
        dialogo.getActionButton(DialogAction.POSITIVE).performClick();
        assertArrayEquals(PERMISO, shadowOf(otra).getLastRequestedPermission().requestedPermissions);

        // Denied for good: the app says where to enable it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(PERMISO[0], false);
        // Reuses the request code captured from the first activity; the second activity's own
        // request is checked only for its permissions.
        otra.onRequestPermissionsResult(pedido.requestCode, PERMISO, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(otra.getString(R.string.permiso_notificacion_denegar_siembre), ShadowToast.getTextOfLatestToast());
    }
}
