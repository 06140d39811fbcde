/*
 * Shows one notification in detail: its annotation, the incident it points to, that incident's
 * lote, campo and crop, its incident types, its description, its date and time, and an optional
 * Base64 image. onCreate reads the notification id and the desdeListado flag from the intent, then
 * looks everything up in one chain inside a single try block: notification, then incidencia, then
 * lote, then campo, then types and crop. An exception anywhere in the chain stops the remaining
 * labels from being filled, keeps the ones already set and shows a snackbar. The image click
 * handler and onBackPressed rely on state that onCreate stores in fields.
 */
package com.quanevel.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quanevel.app.database.CampoController;
import com.quanevel.app.database.CultivoController;
import com.quanevel.app.database.IncidenciaController;
import com.quanevel.app.database.IncidenciaIncidenciaTipoController;
import com.quanevel.app.database.IncidenciaTipoController;
import com.quanevel.app.database.LoteController;
import com.quanevel.app.database.NotificacionController;
import com.quanevel.app.entity.Campo;
import com.quanevel.app.entity.Incidencia;
import com.quanevel.app.entity.IncidenciaIncidenciaTipo;
import com.quanevel.app.entity.IncidenciaTipo;
import com.quanevel.app.entity.Lote;
import com.quanevel.app.entity.Notificacion;
import com.quanevel.app.util.Helper;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class NotificacionActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Read from the "idNotificacion" extra; when the extra is missing it is 0, and that value is
     * passed to the lookup unchanged.
     */
    private long idNotificacion;

    private TextView lblAnotacion;
    private TextView lblFechaHora;
    private TextView lblCampo;
    private TextView lblLote;
    private TextView lblTipoIncidencia;
    private TextView lblComentario;
    private TextView lblCultivo;
    private ImageView imageView;

    private TextView titleImage;
    private View separatorImage;

    /**
     * Chooses the back behaviour in onBackPressed: true pops back to the previous screen, false
     * starts CampoActivity.
     */
    private boolean desdeListado;

    /**
     * Stays null until the incidencia lookup in onCreate succeeds; the image tap handler checks it
     * for null.
     */
    private Incidencia incidencia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificacion);

        idNotificacion = getIntent().getLongExtra("idNotificacion", 0);
        desdeListado = getIntent().getBooleanExtra("desdeListado", false);

        // Without a toolbar in the layout there is no action bar, so the title and up arrow are
        // skipped and only the system back key reaches onBackPressed.
        toolbar = findViewById(R.id.toolbar);
        if(toolbar != null){
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("Notificación");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        lblAnotacion = findViewById(R.id.lblAnotacion);
        lblFechaHora = findViewById(R.id.lblFechaHora);
        lblCampo = findViewById(R.id.lblCampo);
        lblLote = findViewById(R.id.lblLote);
        lblTipoIncidencia = findViewById(R.id.lblTipoIncidencia);
        lblComentario = findViewById(R.id.lblComentario);
        lblCultivo = findViewById(R.id.lblCultivo);
        imageView = findViewById(R.id.imagen);
        separatorImage = findViewById(R.id.separatorImage);
        titleImage = findViewById(R.id.titleImage);

        // The listener reads incidencia when tapped, not now, because the field is only assigned
        // in the try block below; if a lookup failed before that, the tap does nothing. The zoom
        // screen receives the raw Base64 text.
        imageView.setOnClickListener(view -> {
            if (incidencia == null) return;
            Intent intent = new Intent(NotificacionActivity.this, ImagenZoomActivity.class);
            intent.putExtra("nombreImagen", "Imagen");
            intent.putExtra("base64Imagen", incidencia.getInc_imagen());
            startActivity(intent);
        });

        try{
            // Each lookup uses an id taken from the previous result, so a null at any step raises
            // a NullPointerException on the next line; the catch at the end handles it.
            Notificacion n = new NotificacionController(NotificacionActivity.this).obtenerById(idNotificacion);
            lblAnotacion.setText(n.getNot_comentario());

            incidencia = new IncidenciaController(NotificacionActivity.this).obtenerById(n.getNot_inc_id());
            Lote lote = new LoteController(NotificacionActivity.this).obtener(incidencia.getInc_lot_id());
            Campo campo = new CampoController(NotificacionActivity.this).obtenerById(lote.getLot_cam_id());
            lblCampo.setText(campo.getCam_nombre());
            lblLote.setText(lote.getLot_nombre());

            // Queried with the notification's incident id, the same id used to load incidencia
            // above, so these rows belong to that incident.
            List<IncidenciaIncidenciaTipo> iits = new IncidenciaIncidenciaTipoController(NotificacionActivity.this)
                    .obtenerByIncidenciaId(n.getNot_inc_id());
            // Builds one line per type with no trailing newline, because the separator is added
            // only while i is below the size. Example: a first row of parent 5, cantidad 3, name
            // "A" and a second row of parent 2, name "B" give "(3) A\nB". An empty list leaves the
            // label empty.
            String tipoIncidencias = "";
            int i = 0;
            while (i < iits.size()) {
                // A new IncidenciaTipoController is created for each row, and each row costs one
                // query.
                IncidenciaTipo tipo = new IncidenciaTipoController(NotificacionActivity.this).obtenerById(iits.get(i).getTip_id());
                int cantidad = iits.get(i).getCantidad();
                // Los tipos hijos de 4, 5 y 6 muestran la cantidad delante del nombre
                boolean mostrar = tipo.getTip_padre_id() == 4 || tipo.getTip_padre_id() == 5 || tipo.getTip_padre_id() == 6;
                tipoIncidencias += (mostrar ? "(" + cantidad + ") " : "") + tipo.getTip_nombre();
                i++;
                if(iits.size() != i) tipoIncidencias += "\n";
            }
            lblTipoIncidencia.setText(tipoIncidencias);
            lblComentario.setText(incidencia.getInc_descripcion());
            // The "hs" suffix is joined directly to the formatted date, with no space.
            lblFechaHora.setText(Helper.getDateTimeFromDb(incidencia.getInc_fecha_alta()) + "hs");

            CultivoController cc = new CultivoController(this);
            // The crop name comes from the incident's cul_id; a null crop throws and skips the
            // image handling below.
            lblCultivo.setText(cc.obtenerById(incidencia.getInc_cul_id()).getCul_nombre());

            // Decodes with Base64.DEFAULT and passes the bytes to BitmapFactory. If the bytes are
            // not a valid image, decodeByteArray returns null and the view stays blank, but it
            // stays visible and tappable.
            if(!Helper.isNullOrEmpty(incidencia.getInc_imagen())){
                byte[] decodedString = Base64.decode(incidencia.getInc_imagen(), Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                imageView.setImageBitmap(decodedByte);
            }
            else {
                // With no image, the image title, separator and view are hidden, and the
                // annotation loses its side padding and gets 30 px at the bottom so it ends the
                // layout.
                titleImage.setVisibility(View.GONE);
                separatorImage.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                lblAnotacion.setPadding(0, lblAnotacion.getPaddingTop(), 0, 30);
            }
        } catch (Exception e){
            e.printStackTrace();
            showSnackBar("Error al cargar la notificación");
        }
    }

    /**
     * Needs a view with id coordinator in the current layout to anchor the Snackbar.
     */
    private void showSnackBar(String message){
        Snackbar.make(findViewById(R.id.coordinator), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {

        // Opened from a list: a normal pop with a left-in, right-out slide. Otherwise the screen
        // is replaced by CampoActivity.
        if(desdeListado){
            super.onBackPressed();
            overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
        }
        else{
            Intent intent = new Intent(NotificacionActivity.this, CampoActivity.class);
            startActivity(intent);
            finish();// finalizar el menu para que no pueda retroceder
        }
    }
}
