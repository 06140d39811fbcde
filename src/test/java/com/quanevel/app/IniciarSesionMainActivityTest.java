package com.quanevel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.quanevel.app.session.SessionManager;
import com.quanevel.stub.ServidorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IniciarSesionMainActivityTest {

    private ServidorStandIn servidor;
    private IniciarSesionMainActivity actividad;

    @Before
    public void iniciar() throws Exception {
        servidor = Escenario.iniciarServidor();
        actividad = Robolectric.buildActivity(IniciarSesionMainActivity.class).setup().get();
    }

    @After
    public void detener() {
        servidor.detener();
    }

    private TextView ingresar(String email, String contraseña, java.util.function.Predicate<TextView> listo) throws Exception {
        ((EditText) actividad.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) actividad.findViewById(R.id.txtContraseña)).setText(contraseña);
        actividad.findViewById(R.id.btnIniciarSesion).performClick();
        TextView lblEstado = actividad.findViewById(R.id.lblEstado);
        Escenario.esperar(() -> listo.test(lblEstado));
        return lblEstado;
    }

    @Test
    public void datosCorrectosAbrenLosCampos() throws Exception {
        ingresar(Escenario.EMAIL, Escenario.CONTRASEÑA, l -> SessionManager.isLogged());
        // The notification permission request comes first, without a component.
        Intent siguiente;
        do {
            siguiente = shadowOf(actividad).getNextStartedActivity();
        } while (siguiente != null && siguiente.getComponent() == null);
        assertEquals(CampoActivity.class.getName(), siguiente.getComponent().getClassName());
    }

    @Test
    public void contraseñaIncorrectaLoDice() throws Exception {
        TextView lblEstado = ingresar(Escenario.EMAIL, "otra", l -> l.getText().length() > 0);
        assertEquals("Verifique su usuario y contraseña", lblEstado.getText().toString());
    }

    @Test
    public void emailVacioLoDice() throws Exception {
        TextView lblEstado = ingresar("", Escenario.CONTRASEÑA, l -> l.getText().length() > 0);
        assertEquals("Verifique los datos ingresados", lblEstado.getText().toString());
    }
}
