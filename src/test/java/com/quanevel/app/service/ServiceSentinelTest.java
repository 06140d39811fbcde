package com.quanevel.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quanevel.app.Escenario;
import com.quanevel.app.entity.Poligono;
import com.quanevel.app.entity.SentinelAutenticacionSingleton;
import com.quanevel.app.entity.SentinelCapturaLote;
import com.quanevel.app.entity.SentinelServiceInput;
import com.quanevel.app.interfaces.OnSincronizacionSentinelListener;
import com.quanevel.app.util.Helper;
import com.quanevel.stub.ServidorStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ServiceSentinelTest implements OnSincronizacionSentinelListener {

    private ServidorStandIn servidor;
    private List<SentinelCapturaLote> capturas;
    private boolean descargo;
    private String errorDescarga;

    /**
     * JUnit runs this after each test, failing or not, so the server started inside the test is
     * stopped.
     */
    @After
    public void detener() {
        servidor.detener();
    }

    @Test
    public void tokenCapturasEImagen() throws Exception {
        servidor = Escenario.iniciarServidor();
        Application app = RuntimeEnvironment.getApplication();
        SentinelAutenticacionSingleton sesion = SentinelAutenticacionSingleton.getInstancia();
        ServiceSentinel serviceSentinel = new ServiceSentinel(app, this);

        serviceSentinel.autenticar();
        // The condition handed to esperar is what the callback or the service makes true; the
        // assertion after it checks the same thing.
        Escenario.esperar(() -> sesion.getToken() != null);
        assertNotNull(sesion.getToken());

        // The first argument is an ISO 8601 interval written as start/end/period.
        serviceSentinel.obtenerCapturas("2024-02-01/2024-02-29/P1D", "-6743734.75,-4015114.13,-6742621.56,-4014041.26");
        Escenario.esperar(() -> capturas != null);
        assertEquals(6, capturas.size());
        assertTrue(capturas.get(0).getScl_cloud() >= 0 && capturas.get(0).getScl_cloud() <= 100);

        SentinelServiceInput input = new SentinelServiceInput();
        // scl_date has to be yyyy-MM-dd text, or parse throws ParseException and the test fails.
        input.setFechaFrom(new SimpleDateFormat("yyyy-MM-dd").parse(capturas.get(0).getScl_date()));
        // The doubled backslashes put a backslash and an n into the string, not line breaks.
        input.setEvalScript("//VERSION=3\\n// TRUECOLOR\\nfunction evaluatePixel(s) { return [s.B04, s.B03, s.B02]; }");
        List<Poligono> poligonos = new ArrayList<>();
        // Each pair is {latitude, longitude}, giving the three corners of the triangle. Two of
        // them share the northern latitude, so the triangle narrows toward its southern point.
        for (double[] punto : new double[][]{{-33.8905, -60.5705}, {-33.8905, -60.5795}, {-33.8975, -60.5750}}) {
            Poligono poligono = new Poligono();
            poligono.setPol_lat(punto[0]);
            poligono.setPol_lng(punto[1]);
            poligonos.add(poligono);
        }
        input.setPoligonos(poligonos);
        input.setNombreArchivo("1_captura.png");
        serviceSentinel.descargarCapa(input);
        Escenario.esperar(() -> descargo);
        BufferedImage png = ImageIO.read(new File(Helper.getExternalStorageDirectory(app) + "Sentinel/1_captura.png"));
        // getRGB returns ARGB, and >>> 24 leaves the unsigned alpha, 0 to 255 (>> would give -1
        // for 255). The test expects a point halfway across and a third of the way down to be
        // opaque.
        assertEquals(255, png.getRGB(png.getWidth() / 2, png.getHeight() / 3) >>> 24);
        // The bottom-left corner lies outside the narrowing triangle, so it is expected to be
        // fully transparent.
        assertEquals(0, png.getRGB(0, png.getHeight() - 1) >>> 24);

        // A 401 asks for a new token and tells the caller this download failed, so it can ask again.
        sesion.setToken("vencido");
        serviceSentinel.descargarCapa(input);
        // Both must hold, whichever arrives first: the replaced token and the error callback.
        Escenario.esperar(() -> !"vencido".equals(sesion.getToken()) && errorDescarga != null);
        assertNotEquals("vencido", sesion.getToken());
        assertNotNull(errorDescarga);
    }

    public void onEmpezoObtenerCapturas() { }
    /**
     * The parameter shadows the field, so the assignment needs this.
     */
    public void onFinalizoObtenerCapturas(List<SentinelCapturaLote> capturas) { this.capturas = capturas; }
    public void onErrorObtenerCapturas(String mensaje) { }
    public void onEmpezoDescargaImagen() { }
    public void onFinalizoDescargaImagen() { descargo = true; }
    /**
     * String.valueOf turns a null message into the text "null", so errorDescarga still becomes
     * non-null and the wait above can end.
     */
    public void onErrorDescargaImagen(String mensaje) { errorDescarga = String.valueOf(mensaje); }
}
