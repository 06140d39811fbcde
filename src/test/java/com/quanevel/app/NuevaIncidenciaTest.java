/*
 * Robolectric tests that fill in the new-incidencia form through its dialogs and pickers, save it,
 * and read back what was stored locally or came back after sync. iniciar starts the server and a
 * synced session, and grants fine location so the form can take the fixes that fijarUbicacion
 * supplies. elegir and elegirFecha drive the list dialogs and the date picker, idling the main
 * looper so each callback lands before the next step. siguiente skips permission requests to reach
 * the real started activity, and guardada finds a saved incidencia by lote and comment text.
 */
package com.quanevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quanevel.app.database.DatabaseHelper;
import com.quanevel.app.database.IncidenciaController;
import com.quanevel.app.database.IncidenciaIncidenciaTipoController;
import com.quanevel.app.database.NotificacionController;
import com.quanevel.app.entity.Incidencia;
import com.quanevel.app.entity.IncidenciaIncidenciaTipo;
import com.quanevel.stub.ServidorStandIn;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NuevaIncidenciaTest {

    private ServidorStandIn servidor;
    private Application app;

    @Before
    public void iniciar() throws Exception {
        servidor = Escenario.iniciarServidor();
        Escenario.sesionSincronizada();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void detener() {
        servidor.detener();
    }

    /** Taps the row with this text in the list dialog that is showing. */
    static void elegir(String texto) {
        // Works on the newest dialog, so the list dialog must be the latest one shown.
        MaterialDialog dialogo = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView lista = dialogo.getRecyclerView();
        // The 3000 px layout is tall enough for every row to get a holder. The row is found by the
        // text's index in the dialog items, so texto must match an item exactly; otherwise indexOf
        // gives -1 and no holder is found.
        lista.measure(0, 0);
        lista.layout(0, 0, 1000, 3000);
        lista.findViewHolderForAdapterPosition(dialogo.getItems().indexOf(texto)).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a day in the date picker that is showing and presses OK. */
    static void elegirFecha(Activity activity, int anio, int mes, int dia) {
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is a platform fragment under the tag "Datepickerdialog". Months count from
        // zero as in Calendar, so elegirFecha(activity, 2025, 8, 5) picks 5 September 2025, which
        // is stored as "2025-09-05".
        DatePickerDialog dpd = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag("Datepickerdialog");
        dpd.onDayOfMonthSelected(anio, mes, dia);
        dpd.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity started for a result, past the system's permission dialogs. */
    private static Intent siguiente(Activity activity) {
        // Recurses past each ACTION_REQUEST_PERMISSIONS intent until it reaches the first other
        // intent started for a result. Precondition: such an intent must have been started.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        return PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) ? siguiente(activity) : intent;
    }

    private static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void fijarUbicacion(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        // Same fix as in the location tests: a GPS location at the current time, then an idle so
        // the form receives it before the next click.
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Incidencia guardada(long idLote, String comentario) {
        // Returns the first incidencia of the lote whose description equals the comment, or null.
        // Callers therefore use a comment that is unique within the lote.
        for (Incidencia i : new IncidenciaController(app).obtenerByLoteId(idLote, 0, 0, 0, null, null)) {
            if (comentario.equals(i.getInc_descripcion())) return i;
        }
        return null;
    }

    @Test
    public void nuevaIncidenciaConSubtiposYRecordatorioSeGuardaYSincroniza() throws Exception {
        // Built without extras, so campo and lote have to be picked in the form.
        NuevaIncidenciaActivity activity = Robolectric.buildActivity(NuevaIncidenciaActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Confirming the empty form opens the incomplete-fields dialog instead of saving.
        activity.findViewById(R.id.btnConfirmar).performClick();
        assertTrue(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()
                .startsWith("Es necesario que complete todos los campos"));

        activity.findViewById(R.id.btnCampo).performClick();
        elegir("La Esperanza");
        activity.findViewById(R.id.btnLote).performClick();
        elegir("Lote Sur");
        assertEquals("Maíz", texto(activity, R.id.lblCultivo)); // from the lote's last incidencia
        activity.findViewById(R.id.btnCultivo).performClick();
        elegir("Soja");
        activity.findViewById(R.id.btnFechaSiembra).performClick();
        // Month 8 counts from zero, so this is September; the sowing date is later asserted as
        // "2025-09-05".
        elegirFecha(activity, 2025, 8, 5);
        activity.findViewById(R.id.btnIncidenciaTipo).performClick();
        elegir("Insectos");

        // Subtypes: the list goes out as a Serializable extra (through a Parcel, as on a device) and comes back marked.
        activity.findViewById(R.id.btnSubIncidenciaTipo).performClick();
        Intent aSubtipos = shadowOf(activity).getNextStartedActivityForResult().intent;
        Parcel parcel = Parcel.obtain();
        aSubtipos.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads the intent from its start.
        parcel.setDataPosition(0);
        NuevaIncidenciaSubTiposActivity subtipos = Robolectric.buildActivity(NuevaIncidenciaSubTiposActivity.class,
                Intent.CREATOR.createFromParcel(parcel)).setup().get();
        RecyclerView lista = subtipos.findViewById(R.id.recyclerView);
        lista.measure(0, 0);
        lista.layout(0, 0, 1000, 3000);
        // "Insectos" has two subtypes in the synced data.
        assertEquals(2, lista.getAdapter().getItemCount());
        View chinche = lista.findViewHolderForAdapterPosition(0).itemView;
        // Checking the first row and pressing plus twice gives it a quantity of 3, while the
        // second row, only checked, stays at 1. The quantity sum below expects these values.
        chinche.findViewById(R.id.chxSeleccionado).performClick();
        chinche.findViewById(R.id.btnMas).performClick();
        chinche.findViewById(R.id.btnMas).performClick();
        lista.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.chxSeleccionado).performClick();
        subtipos.onBackPressed();
        // onBackPressed sets the result, which is handed to the form by hand together with the
        // request intent.
        shadowOf(activity).receiveResult(aSubtipos, Activity.RESULT_OK, shadowOf(subtipos).getResultIntent());
        assertEquals("2 seleccionados", texto(activity, R.id.lblSubIncidenciaTipo));

        ((TextView) activity.findViewById(R.id.txtComentario)).setText("Oruga en la cabecera");
        // The fix comes before confirming. The stored latitude is later checked against -33.9.
        fijarUbicacion(-33.9, -60.575);

        activity.findViewById(R.id.chxRecordar).performClick();
        activity.findViewById(R.id.layoutNotificarFecha).performClick();
        // The reminder goes on tomorrow's date, read from Calendar, whose months count from zero
        // like the picker's.
        Calendar maniana = Calendar.getInstance();
        maniana.add(Calendar.DAY_OF_MONTH, 1);
        elegirFecha(activity, maniana.get(Calendar.YEAR), maniana.get(Calendar.MONTH), maniana.get(Calendar.DAY_OF_MONTH));
        ((TextView) activity.findViewById(R.id.txtNotificacionAnotaciones)).setText("Volver a mirar");
        activity.findViewById(R.id.layoutNotificarHora).performClick();
        TimePickerDialog hora = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets 9:30 and presses OK. The stored run time must then end in " 09:30:00".
        hora.updateTime(9, 30);
        hora.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        activity.findViewById(R.id.btnConfirmar).performClick();
        assertEquals("¡Incidencia agregada!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // The sync uploads it: the row comes back with the server's id and estado 0.
        Escenario.esperar(() -> guardada(2, "Oruga en la cabecera") != null && guardada(2, "Oruga en la cabecera").getInc_estado() == DatabaseHelper.SINCRONIZADO);
        Incidencia inc = guardada(2, "Oruga en la cabecera");
        // An id below 100000 shows that the row was renumbered by the server after upload.
        assertTrue(inc.getId() < 100000);
        assertEquals("2025-09-05", inc.getInc_fecha_siembra());
        assertEquals(1, inc.getInc_cul_id());
        assertEquals(-33.9, inc.getInc_lat(), 1e-9);
        List<IncidenciaIncidenciaTipo> tipos = new IncidenciaIncidenciaTipoController(app).obtenerByIncidenciaId(inc.getId());
        assertEquals(2, tipos.size());
        // Sums are used so the check does not depend on the order of the rows: subtype ids 13 and
        // 14 give 27, and quantities 3 and 1 give 4.
        assertEquals(13 + 14, tipos.get(0).getTip_id() + tipos.get(1).getTip_id());
        assertEquals(3 + 1, tipos.get(0).getCantidad() + tipos.get(1).getCantidad());
        assertEquals("Volver a mirar", new NotificacionController(app).obtenerByIncidenciaId(inc.getId()).getNot_comentario());
        assertTrue(new NotificacionController(app).obtenerByIncidenciaId(inc.getId()).getNot_fecha_ejecucion().endsWith(" 09:30:00"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fotoDeCamaraSeVeYSeBorraYLaDeGaleriaSeGuardaEnBase64() throws Exception {
        // These extras preselect campo 1 and lote 1, as when the form is opened from the map.
        Intent desdeMapa = new Intent(app, NuevaIncidenciaActivity.class).putExtra("idCampo", 1L).putExtra("idLote", 1L);
        NuevaIncidenciaActivity activity = Robolectric.buildActivity(NuevaIncidenciaActivity.class, desdeMapa).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A JPEG from the repository serves as both the camera output and the gallery content.
        File jpg = new File("stubs/server/data/imagenes/1/1/1.jpg");

        // Camera: the app asks for the camera permission first; once granted the camera app is started.
        ComponentName camara = new ComponentName("com.example.camara", "com.example.camara.Camara");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camara);
        IntentFilter filtro = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camara, filtro);
        activity.findViewById(R.id.btnImagen).performClick();
        elegir("Tomar foto");
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The permission result is delivered by hand, using the request code of the last recorded
        // request.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent aCamara = siguiente(activity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, aCamara.getAction());
        // The capture intent carries an output URI. The JPEG is copied to the file of that name in
        // the app's external Pictures directory, as a camera would write it, before RESULT_OK is
        // returned with no data.
        Uri salida = aCamara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File foto = new File(app.getExternalFilesDir("Pictures"), salida.getLastPathSegment());
        Files.copy(jpg.toPath(), foto.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(activity).receiveResult(aCamara, Activity.RESULT_OK, null);
        assertEquals("Foto Adjuntada", texto(activity, R.id.lblImagenTitulo));

        activity.findViewById(R.id.btnImagen).performClick();
        elegir("Ver");
        Intent ver = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagenZoomActivity.class.getName(), ver.getComponent().getClassName());
        // inJustDecodeBounds reads only the size of the image passed to the zoom screen. It must
        // be non-empty and fit within 640×480.
        BitmapFactory.Options comprimida = new BitmapFactory.Options();
        comprimida.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(ver.getStringExtra("pathImagen"), comprimida);
        assertTrue(comprimida.outWidth > 0 && comprimida.outWidth <= 640 && comprimida.outHeight <= 480);
        activity.findViewById(R.id.btnImagen).performClick();
        // "Eliminar" drops the photo, and the label goes back to "Tomar Foto".
        elegir("Eliminar");
        assertEquals("Tomar Foto", texto(activity, R.id.lblImagenTitulo));

        // Gallery: asks for READ_MEDIA_IMAGES, then the picked content URI is compressed and kept as Base64.
        activity.findViewById(R.id.btnImagen).performClick();
        elegir("Buscar en galería");
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent aGaleria = siguiente(activity);
        assertEquals(Intent.ACTION_PICK, aGaleria.getAction());
        Uri elegida = Uri.parse("content://media/external/images/media/7");
        // Backs the picked content URI with the JPEG's stream, so the form can read and compress
        // it.
        shadowOf(app.getContentResolver()).registerInputStream(elegida, Files.newInputStream(jpg.toPath()));
        shadowOf(activity).receiveResult(aGaleria, Activity.RESULT_OK, new Intent().setData(elegida));

        activity.findViewById(R.id.btnIncidenciaTipo).performClick();
        elegir("Otro"); // its one subtype is chosen by itself
        ((TextView) activity.findViewById(R.id.txtComentario)).setText("Granizo en el bajo");
        fijarUbicacion(-33.894, -60.575);
        activity.findViewById(R.id.btnConfirmar).performClick();
        // The stored image is Base64 text. Once decoded, its first two bytes must form the JPEG
        // start-of-image marker: for example, bytes FF and D8 give (0xFF << 8) | 0xD8 = 0xFFD8.
        byte[] jpeg = Base64.decode(guardada(1, "Granizo en el bajo").getInc_imagen(), Base64.DEFAULT);
        assertEquals(0xFFD8, ((jpeg[0] & 0xff) << 8) | (jpeg[1] & 0xff));
    }

    @Test
    public void otroLoteConOtroCultivoLimpiaTipoYSubtipos() throws Exception {
        Intent desdeMapa = new Intent(app, NuevaIncidenciaActivity.class).putExtra("idCampo", 1L).putExtra("idLote", 1L);
        NuevaIncidenciaActivity activity = Robolectric.buildActivity(NuevaIncidenciaActivity.class, desdeMapa).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btnIncidenciaTipo).performClick();
        elegir("Otro"); // Soja's, with its one subtype Granizo (18)
        activity.findViewById(R.id.btnLote).performClick();
        elegir("Lote Sur");
        // Switching to Lote Sur brings in Maíz as the crop, which differs from the lote the form
        // opened with.
        assertEquals("Maíz", texto(activity, R.id.lblCultivo));
        ((TextView) activity.findViewById(R.id.txtComentario)).setText("Anegado");
        fijarUbicacion(-33.903, -60.575);
        activity.findViewById(R.id.btnConfirmar).performClick(); // the type is to be chosen again
        activity.findViewById(R.id.btnIncidenciaTipo).performClick();
        elegir("Otro"); // Maíz's: Anegamiento (19)
        activity.findViewById(R.id.btnConfirmar).performClick();
        // Only the second choice's subtype, 19, is stored. Granizo (18), picked under Soja's
        // "Otro", was cleared when the lote changed the crop.
        assertEquals(19, new IncidenciaIncidenciaTipoController(app).obtenerByIncidenciaId(guardada(2, "Anegado").getId()).get(0).getTip_id());
    }
}
