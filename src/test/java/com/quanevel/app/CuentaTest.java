/*
 * Robolectric tests for the login screen and its neighbours. Each test starts a stub server.
 * siguientePantalla reads the next screen an activity started, skipping the system permission
 * prompts that Robolectric also records as started intents. The tests cover login errors followed
 * by a successful login, a saved session restored after a simulated restart, the registration form
 * leading to a mail intent, and the web links on the login and settings screens.
 */
package com.quanevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quanevel.app.database.AjustesController;
import com.quanevel.app.entity.SentinelAutenticacionSingleton;
import com.quanevel.app.session.SessionManager;
import com.quanevel.stub.ServidorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Login, staying logged in, asking to register, and the links. */
@RunWith(RobolectricTestRunner.class)
public class CuentaTest {

    private ServidorStandIn servidor;
    private Application app;

    @Before
    public void iniciar() throws Exception {
        servidor = Escenario.iniciarServidor();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void detener() {
        servidor.detener();
    }

    /** The next screen the activity started, past the system's permission prompt. */
    private static Intent siguientePantalla(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A permission request shows up as an intent with this action, so it is skipped; the loop
        // stops at the first other intent or at null.
        while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    private static void escribir(Activity activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    @Test
    public void iniciarSesionMuestraErroresYLuegoAbreLosCampos() throws Exception {
        IniciarSesionMainActivity activity = Robolectric.buildActivity(IniciarSesionMainActivity.class).setup().get();
        TextView estado = activity.findViewById(R.id.lblEstado);

        // Password only, with an empty email, gives the generic message for incomplete data.
        escribir(activity, R.id.txtContraseña, Escenario.CONTRASEÑA);
        activity.findViewById(R.id.btnIniciarSesion).performClick();
        assertEquals("Verifique los datos ingresados", estado.getText().toString());

        // An email without an at sign and domain is rejected locally with its own message.
        escribir(activity, R.id.txtEmail, "productor");
        escribir(activity, R.id.txtContraseña, Escenario.CONTRASEÑA);
        activity.findViewById(R.id.btnIniciarSesion).performClick();
        assertEquals("Ingrese un email válido", estado.getText().toString());

        escribir(activity, R.id.txtEmail, Escenario.EMAIL);
        escribir(activity, R.id.txtContraseña, "otra");
        activity.findViewById(R.id.btnIniciarSesion).performClick();
        // A wrong password goes to the server, so the test waits for the status text to be filled
        // in before reading it.
        Escenario.esperar(() -> estado.length() > 0);
        assertEquals("Verifique su usuario y contraseña", estado.getText().toString());
        assertTrue(!SessionManager.isLogged());

        escribir(activity, R.id.txtContraseña, Escenario.CONTRASEÑA);
        activity.findViewById(R.id.btnIniciarSesion).performClick();
        // Once the login succeeds, the next screen must be the campos screen, and the stored user
        // name comes from the server's reply.
        Escenario.esperar(SessionManager::isLogged);
        assertEquals(CampoActivity.class.getName(), siguientePantalla(activity).getComponent().getClassName());
        assertEquals("Ana Productora", SessionManager.getInstancia().getUsr_nombre_apellido());
    }

    /**
     * The session outlives the process: a new process has no SessionManager context and reads the
     * preferences from disk, and its login screen goes straight to the campos.
     */
    @Test
    public void sesionGuardadaSobreviveUnReinicioYVaDirectoALosCampos() throws Exception {
        Escenario.sesionSincronizada();
        String token = SessionManager.getInstancia().getUsr_token();
        // Process ends: pending preference writes reach disk, and the in-memory state is gone.
        ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache")).clear();
        // With the context cleared, getInstancia has to rebuild the session from the preferences
        // written to disk.
        ReflectionHelpers.setStaticField(SessionManager.class, "context", null);
        // Clearing the Sentinel token makes the wait below prove that the login screen
        // authenticates again on its own.
        SentinelAutenticacionSingleton.getInstancia().setToken(null);

        // The same token read back after the in-memory state is cleared shows it was persisted.
        assertEquals(token, SessionManager.getInstancia().getUsr_token());
        IniciarSesionMainActivity activity = Robolectric.buildActivity(IniciarSesionMainActivity.class).setup().get();
        Escenario.esperar(() -> SentinelAutenticacionSingleton.getInstancia().getToken() != null);
        assertEquals(CampoActivity.class.getName(), siguientePantalla(activity).getComponent().getClassName());
        assertNotNull(SentinelAutenticacionSingleton.getInstancia().getToken());
        // Settings must exist after the restored login.
        assertNotNull(new AjustesController(app).obtener());
    }

    @Test
    public void registrarseValidaElFormularioYArmaElCorreo() throws Exception {
        // Adds a mail app that accepts SENDTO on mailto, so the registration screen finds a
        // handler for its mail intent.
        ComponentName correo = new ComponentName("com.correo", "com.correo.Redactar");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(correo);
        IntentFilter filtro = new IntentFilter(Intent.ACTION_SENDTO);
        filtro.addDataScheme("mailto");
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(correo, filtro);
        IniciarSesionMainActivity login = Robolectric.buildActivity(IniciarSesionMainActivity.class).setup().get();
        login.findViewById(R.id.btnRegistrarse).performClick();
        // The registration screen is built from the intent the login button started.
        RegistrarseActivity activity = Robolectric.buildActivity(RegistrarseActivity.class, siguientePantalla(login)).setup().get();

        escribir(activity, R.id.txtNombreApellido, "Juan Pérez");
        escribir(activity, R.id.txtEmail, "juan@correo");
        escribir(activity, R.id.txtTelefono, "2284 555555");
        escribir(activity, R.id.txtCiudadProvinciaPais, "Olavarría - Buenos Aires - Argentina");
        escribir(activity, R.id.txtMensaje, "Quiero usar la app en mis campos");
        activity.findViewById(R.id.btnEnviar).performClick();
        // The email lacks a dot in its domain, so the form is rejected and, as the next check
        // shows, no mail intent starts.
        assertTrue(((TextView) activity.findViewById(R.id.lblEstado)).getText().toString().startsWith("Verifique los datos ingresados"));
        assertEquals(null, siguientePantalla(activity));

        escribir(activity, R.id.txtEmail, "juan@correo.example");
        activity.findViewById(R.id.btnEnviar).performClick();
        // With a valid email, the form starts a SENDTO mailto intent addressed to the app's fixed
        // recipient, and its body includes the email entered.
        Intent mail = siguientePantalla(activity);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("info@empresa.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Email: juan@correo.example"));
        // After handing off to the mail app, the registration screen closes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void enlacesDelDesarrolladorYDeLaPoliticaAbrenElNavegador() throws Exception {
        // The settings screen built below needs stored settings.
        new AjustesController(app).insertarPorDefecto();
        IniciarSesionMainActivity login = Robolectric.buildActivity(IniciarSesionMainActivity.class).setup().get();
        login.findViewById(R.id.lblDesarrolladoPor).performClick();
        Intent desarrollador = siguientePantalla(login);
        AjusteActivity ajustes = Robolectric.buildActivity(AjusteActivity.class).setup().get();
        ajustes.findViewById(R.id.txtPoliticaPrivacidad).performClick();
        // The settings screen's link intents are read directly; only the login screen's is read
        // through siguientePantalla.
        Intent politica = shadowOf(ajustes).getNextStartedActivity();
        ajustes.findViewById(R.id.lblDesarrolladoPor).performClick();
        Intent perfil = shadowOf(ajustes).getNextStartedActivity();

        // All three links open in the browser as https views, and the privacy link's path names
        // the policy.
        for (Intent intent : new Intent[]{desarrollador, politica, perfil}) {
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("https", intent.getData().getScheme());
        }
        assertTrue(politica.getData().getPath().contains("privacidad"));
    }
}
