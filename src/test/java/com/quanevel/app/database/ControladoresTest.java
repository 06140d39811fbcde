/*
 * Checks the database controllers' insert contract on a fresh database. CampoController,
 * CapaController, CapaTipoController and TmpController return the id on success and 0 on a
 * duplicate id. ImagenController and EvalscriptController throw on a duplicate instead. A second
 * test checks that the subtypes lookup for a tipo with no group gives an empty list.
 */
package com.quanevel.app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quanevel.app.Escenario;
import com.quanevel.app.entity.Campo;
import com.quanevel.app.entity.Capa;
import com.quanevel.app.entity.CapaTipo;
import com.quanevel.app.entity.Evalscript;
import com.quanevel.app.entity.Imagen;
import com.quanevel.app.entity.Tmp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControladoresTest {

    /**
     * The Robolectric application for this test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A new process: no database of an earlier test. */
    @Before
    public void setUp() throws Exception {
        // Only the side effect of starting is needed here, so the server is stopped at once.
        Escenario.iniciarServidor().detener();
    }

    /** A repeated id fails its insert once, as each method says, and leaves no transaction open. */
    @Test
    public void unIdRepetidoFallaSoloSuInsercion() throws Exception {
        Campo campo = new Campo();
        campo.setId(1);
        assertEquals(1, new CampoController(context).insertar(campo));
        // Same object, same id 1: the second insert returns 0 instead of throwing.
        assertEquals(0, new CampoController(context).insertar(campo));
        Capa capa = new Capa();
        capa.setId(2);
        assertEquals(2, new CapaController(context).insertar(capa));
        assertEquals(0, new CapaController(context).insertar(capa));
        CapaTipo capaTipo = new CapaTipo();
        capaTipo.setId(3);
        assertEquals(3, new CapaTipoController(context).insertar(capaTipo));
        assertEquals(0, new CapaTipoController(context).insertar(capaTipo));
        Tmp tmp = new Tmp();
        tmp.setId(4);
        assertEquals(4, new TmpController(context).insertar(tmp));
        assertEquals(0, new TmpController(context).insertar(tmp));

        Imagen imagen = new Imagen();
        imagen.setId(5);
        imagen.setImg_nombre("Vuelo dron");
        imagen.setImg_path("/sdcard/QuaneVel/Imagen/1_2_5.jpg");
        assertEquals(5, new ImagenController(context).insertar(imagen));
        // Reads the row back by id to show the path was stored as given.
        assertEquals("/sdcard/QuaneVel/Imagen/1_2_5.jpg", new ImagenController(context).obtener(5L).getImg_path());
        // Unlike the four controllers above, a duplicate here throws, so the test expects an
        // exception rather than 0.
        assertThrows(Exception.class, () -> new ImagenController(context).insertar(imagen));
        Evalscript evalscript = new Evalscript();
        evalscript.setId(6);
        assertEquals(6, new EvalscriptController(context).insertar(evalscript));
        assertThrows(Exception.class, () -> new EvalscriptController(context).insertar(evalscript));

        // Reuses the same campo object with the new id 7; getting 7 back shows the earlier failed
        // inserts left the database writable.
        campo.setId(7);
        assertEquals(7, new CampoController(context).insertar(campo));
    }

    @Test
    public void subTiposDeUnTipoSinGrupoVienenVacios() {
        // The result is a list, not null, since isEmpty is called on it directly.
        assertTrue(new IncidenciaTipoController(context).obtenerSubTiposCultivoNingunoByTipo("Granizo").isEmpty());
    }
}
