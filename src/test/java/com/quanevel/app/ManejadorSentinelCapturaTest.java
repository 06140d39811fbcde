/*
 * Tests ManejadorSentinelCaptura on captures built from date and cloud pairs: the split into clear
 * and cloudy lists by the cloud limit, sorting and de-duplication by date, and a cursor moved over
 * the clear dates. capturas builds the input from alternating values, and fechas maps results back
 * to their date strings to compare whole lists.
 */
package com.quanevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quanevel.app.entity.ManejadorSentinelCaptura;
import com.quanevel.app.entity.SentinelCapturaLote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/** ManejadorSentinelCaptura's rules: clear/cloudy split, date sort and dedupe, date stepping. */
@RunWith(RobolectricTestRunner.class)
public class ManejadorSentinelCapturaTest {

    /**
     * Takes alternating date strings and numbers; Number lets ints and doubles mix, as with 20 and
     * 20.5, and an odd count of values throws ArrayIndexOutOfBoundsException.
     */
    private static List<SentinelCapturaLote> capturas(Object... fechaYNube) {
        List<SentinelCapturaLote> lista = new ArrayList<>();
        for (int i = 0; i < fechaYNube.length; i += 2) {
            SentinelCapturaLote captura = new SentinelCapturaLote();
            captura.setScl_date((String) fechaYNube[i]);
            captura.setScl_cloud(((Number) fechaYNube[i + 1]).doubleValue());
            lista.add(captura);
        }
        return lista;
    }

    private static List<String> fechas(List<SentinelCapturaLote> lista) {
        List<String> fechas = new ArrayList<>();
        for (SentinelCapturaLote captura : lista) fechas.add(captura.getScl_date());
        return fechas;
    }

    @Test
    public void separaPorNubosidadOrdenaSinRepetirYRecorreFechas() throws Exception {
        // With the limit 20, a cloud value of 20 counts as clear, while 20.5 and 90 go to the
        // cloudy list.
        ManejadorSentinelCaptura manejador = new ManejadorSentinelCaptura(RuntimeEnvironment.getApplication(), 20, 1);
        manejador.addCapturas(capturas("2024-02-10", 20, "2024-01-05", 3, "2024-02-10", 20, "2024-03-01", 0,
                "2024-02-15", 20.5, "2024-01-20", 90), false);

        // The two 2024-02-10 captures appear once, and the dates come back in ascending order.
        assertEquals(List.of("2024-01-05", "2024-02-10", "2024-03-01"), fechas(manejador.getNoCloudList()));
        assertEquals(List.of("2024-01-20", "2024-02-15"), fechas(manejador.getCloudList()));

        // The cursor starts on the newest clear capture and steps through the clear ones.
        assertEquals("01/03/2024", manejador.obtenerFechaActual());
        assertFalse(manejador.hasFechaSiguiente());
        assertTrue(manejador.hasFechaAnterior());
        assertEquals("10/02/2024", manejador.obtenerFechaAnterior());
        assertTrue(manejador.hasFechaSiguiente());

        // A later, earlier month keeps the cursor on the date it shows.
        manejador.addCapturas(capturas("2023-12-30", 5, "2024-01-05", 1), false);
        assertEquals(List.of("2023-12-30", "2024-01-05", "2024-02-10", "2024-03-01"), fechas(manejador.getNoCloudList()));
        assertEquals("10/02/2024", manejador.obtenerFechaActual());
        assertEquals("01/03/2024", manejador.obtenerFechaSiguiente());

        // A calendar day moves the cursor; a day without a clear capture leaves it.
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Only the calendar day counts, so 18:45 still selects 30/12/2023.
        manejador.setearIndexByDate(formato.parse("2023-12-30 18:45"));
        assertEquals("30/12/2023", manejador.obtenerFechaActual());
        assertFalse(manejador.hasFechaAnterior());
        // 2024-02-15 has only a cloudy capture, so the cursor does not move.
        manejador.setearIndexByDate(formato.parse("2024-02-15 10:00"));
        assertEquals("30/12/2023", manejador.obtenerFechaActual());
    }
}
