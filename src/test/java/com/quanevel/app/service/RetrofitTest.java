package com.quanevel.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quanevel.app.util.Helper;
import com.quanevel.stub.ServidorStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Login against the stand-in server (its user: productor@quanevel.example / demo1234). */
@RunWith(RobolectricTestRunner.class)
public class RetrofitTest {

    private ServidorStandIn servidor;
    private JSONObject respuesta;

    @Before
    public void iniciar() throws Exception {
        servidor = ServidorStandIn.iniciar();
        servidor.configurarApp();
    }

    @After
    public void detener() {
        servidor.detener();
    }

    private JSONObject iniciarSesion(String email, String contraseña) throws Exception {
        respuesta = null;
        Retrofit.iniciarSesion("usuario/iniciarSesion", email, Helper.getMd5Hash(contraseña)).enqueue(new Retrofit() {
            @Override
            public void onResponse(int httpCode, JSONObject body) {
                respuesta = body;
            }

            @Override
            public void onFailed(int code, String message) {
                throw new AssertionError(code + " " + message);
            }
        });
        for (int i = 0; i < 500 && respuesta == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return respuesta;
    }

    @Test
    public void datosCorrectosDevuelvenElUsuarioConToken() throws Exception {
        JSONObject r = iniciarSesion("productor@quanevel.example", "demo1234");
        assertFalse(r.getBoolean("error"));
        assertEquals("productor@quanevel.example", r.getJSONObject("usuario").getString("usr_email"));
        assertFalse(r.getJSONObject("usuario").getString("usr_token").isEmpty());
    }

    @Test
    public void contraseñaIncorrectaDaError11() throws Exception {
        JSONObject r = iniciarSesion("productor@quanevel.example", "otra");
        assertTrue(r.getBoolean("error"));
        assertEquals(11, r.getInt("error_code"));
    }

    @Test
    public void emailVacioDaError11() throws Exception {
        JSONObject r = iniciarSesion("", "demo1234");
        assertTrue(r.getBoolean("error"));
        assertEquals(11, r.getInt("error_code"));
    }
}
