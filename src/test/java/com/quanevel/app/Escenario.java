package com.quanevel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.Gson;
import com.quanevel.app.database.AjustesController;
import com.quanevel.app.database.DatabaseHelper;
import com.quanevel.app.entity.Usuario;
import com.quanevel.app.interfaces.OnSincronizacionListener;
import com.quanevel.app.service.Retrofit;
import com.quanevel.app.service.ServiceSincronizar;
import com.quanevel.app.session.SessionManager;
import com.quanevel.app.util.Helper;
import com.quanevel.app.util.NetworkHelper;
import com.quanevel.stub.ServidorStandIn;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/**
 * Test support: the stand-in server with the app pointed at it, and the app as it is after its
 * user logged in and synced (default settings, session, the server's data in the database).
 */
public class Escenario {

    public static final String EMAIL = "productor@quanevel.example";
    public static final String CONTRASEÑA = "demo1234";

    /**
     * Starts the stand-in server and points the app at it. Also does what Android does when the
     * app's process starts and Robolectric leaves out: a new process has none of the app's static
     * state of an earlier test (Robolectric keeps it from test to test), and the manifest's
     * FirebaseInitProvider initialises the default FirebaseApp.
     */
    public static ServidorStandIn iniciarServidor() throws Exception {
        for (Class<?> clase : new Class<?>[]{DatabaseHelper.class, SessionManager.class, NetworkHelper.class}) {
            for (Field campo : clase.getDeclaredFields()) {
                if (Modifier.isStatic(campo.getModifiers()) && !Modifier.isFinal(campo.getModifiers())) {
                    campo.setAccessible(true);
                    campo.set(null, null);
                }
            }
        }
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.quanevel.app.firebaseinitprovider");
        ServidorStandIn servidor = ServidorStandIn.iniciar();
        servidor.configurarApp();
        return servidor;
    }

    /** Default settings, the user's session and a sync, as the login screen and CampoActivity do. */
    public static void sesionSincronizada() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new AjustesController(app).insertarPorDefecto();
        new SessionManager(app);
        final JSONObject[] login = new JSONObject[1];
        Retrofit.iniciarSesion("usuario/iniciarSesion", EMAIL, Helper.getMd5Hash(CONTRASEÑA)).enqueue(new Retrofit() {
            public void onResponse(int httpCode, JSONObject body) { login[0] = body; }
            public void onFailed(int code, String message) { }
        });
        esperar(() -> login[0] != null);
        SessionManager.login(new Gson().fromJson(login[0].getJSONObject("usuario").toString(), Usuario.class));
        final boolean[] finalizo = new boolean[1];
        new ServiceSincronizar().obtenerDatos(app, new OnSincronizacionListener() {
            public void onEmpezoSincronizacion() { }
            public void onFinalizoSincronizacion() { finalizo[0] = true; }
            public void onErrorSincronizacion(String mensaje) { }
        });
        esperar(() -> finalizo[0]);
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void esperar(BooleanSupplier listo) throws InterruptedException {
        for (int i = 0; i < 500 && !listo.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
