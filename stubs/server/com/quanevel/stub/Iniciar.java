package com.quanevel.stub;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Start launcher: starts the stand-in server, points the app's settings at it, and runs the app
 * in Robolectric from the manifest's MAIN/LAUNCHER activity (PantallaInicio), which saves a PNG
 * screenshot of the screen shown (setting quanevel.captura, default target/screenshot.png).
 */
public class Iniciar {

    public static void main(String[] args) throws Exception {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        ServidorStandIn servidor = ServidorStandIn.iniciar();
        servidor.configurarApp();
        System.out.println("Servidor stand-in en " + servidor.getUrl() + " (Sentinel en " + servidor.getUrlSentinel() + ")");
        Result resultado = new JUnitCore().run(PantallaInicio.class);
        for (Failure falla : resultado.getFailures()) {
            System.out.println(falla.getTrace());
        }
        servidor.detener();
        if (resultado.wasSuccessful()) {
            System.out.println("Captura de pantalla guardada en " + PantallaInicio.archivoCaptura().getAbsolutePath());
        }
        System.exit(resultado.wasSuccessful() ? 0 : 1);
    }
}
