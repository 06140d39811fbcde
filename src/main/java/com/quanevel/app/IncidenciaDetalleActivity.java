/*
 * Shows one incident, found by the idIncidencia extra through the database controllers: its field,
 * lot, crop, date, comment, types and, if present, its Base64 image. onCreate works in a fixed
 * order: toolbar, view lookups, the image click handler, then a try block that loads the incident
 * and fills each label from further lookups. Tapping the image opens ImagenZoomActivity with the
 * same Base64 string.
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
import com.quanevel.app.entity.Campo;
import com.quanevel.app.entity.Incidencia;
import com.quanevel.app.entity.IncidenciaIncidenciaTipo;
import com.quanevel.app.entity.IncidenciaTipo;
import com.quanevel.app.entity.Lote;
import com.quanevel.app.util.Helper;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

/**
 * Pantalla con todo el detalle de la incidencia
 */
public class IncidenciaDetalleActivity extends AppCompatActivity {
    //region Componentes de layout
    private Toolbar toolbar = null;
    private TextView lblFechaHora, lblCampo, lblLote, lblTipoIncidencia, lblComentario, lblCultivo;
    private ImageView imageView;
    private View separatorImage;
    private TextView titleImage;
    //endregion
    // La incidencia que se recibe por parámetro.
    private long idIncidencia;
    private Incidencia incidencia;

    //region Override methods
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incidencia_detalle);
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (this.toolbar != null) {
            this.setSupportActionBar(this.toolbar);
            this.getSupportActionBar().setTitle(R.string.incidencia);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { onBackPressed(); } });
        }
        // Defaults to 0 when the extra is missing, and the lookup below then runs with id 0.
        this.idIncidencia = getIntent().getLongExtra("idIncidencia", 0);
        //region Recuperamos componentes del layout.
        this.lblFechaHora = (TextView) this.findViewById(R.id.lblFechaHora);
        this.lblCampo = (TextView) this.findViewById(R.id.lblCampo);
        this.lblLote = (TextView) this.findViewById(R.id.lblLote);
        this.lblTipoIncidencia = (TextView) this.findViewById(R.id.lblTipoIncidencia);
        this.lblComentario = (TextView) this.findViewById(R.id.lblComentario);
        this.lblCultivo = (TextView) this.findViewById(R.id.lblCultivo);
        this.imageView = (ImageView)this.findViewById(R.id.imagen);
        this.separatorImage = this.findViewById(R.id.separatorImage);
        this.titleImage = (TextView) this.findViewById(R.id.titleImage);
        // The zoom screen gets no pathImagen extra from here, so it can show the image only
        // through the Base64 extra set in this handler.
        this.imageView.setOnClickListener(v -> {
            Intent intent = new Intent(IncidenciaDetalleActivity.this, ImagenZoomActivity.class);
            intent.putExtra("nombreImagen", "Imagen");
            // Reads this.incidencia when clicked, and that field is only set by the lookup in the
            // try block below; if that lookup found none, the tap does nothing.
            if (this.incidencia == null) return;
            intent.putExtra("base64Imagen", this.incidencia.getInc_imagen());
            startActivity(intent);
        });
        //endregion
        try {
            // Recuperamos la incidencia por su identificador que se ha recibido por parametro
            this.incidencia = new IncidenciaController(this).obtenerById(this.idIncidencia);

            //region Obtenemos el lote y de ese lote el campo
            Lote lote = new LoteController(this).obtener(this.incidencia.getInc_lot_id());
            // Each lookup feeds the next: the incident gives the lot id, and the lot gives the
            // field id. A null result at any step throws, and the catch shows the error message.
            Campo campo = new CampoController(this).obtenerById(lote.getLot_cam_id());
            this.lblCampo.setText(campo.getCam_nombre());
            this.lblLote.setText(lote.getLot_nombre());
            //endregion

            //region Obtenemos el tipo de incidencia
            List<IncidenciaIncidenciaTipo> tipoIncidencias = new IncidenciaIncidenciaTipoController(this)
                    .obtenerByIncidenciaId(this.incidencia.getId());
            // Reused for each linked type in the loop below.
            IncidenciaTipo tipoIncidencia;
            String tiposIncidencias = "";
            // Builds one line per type, with the newline added only between entries. For two
            // types, the first with parent 5, amount 3 and name A, the second with parent 2 and
            // name B, the text is "(3) A\nB" with no trailing newline. An empty list leaves the
            // label empty.
            for (int i=0; i < tipoIncidencias.size(); i++) {
                // One IncidenciaTipo query per linked type, each through a new controller.
                tipoIncidencia = new IncidenciaTipoController(this).obtenerById(tipoIncidencias.get(i).getTip_id());
                int cantidad = tipoIncidencias.get(i).getCantidad();
                // Solo los tipos hijos de los padres 4, 5 y 6 muestran la cantidad
                boolean mostrarCantidad =
                        tipoIncidencia.getTip_padre_id() == 4L ||
                        tipoIncidencia.getTip_padre_id() == 5L ||
                        tipoIncidencia.getTip_padre_id() == 6L;
                String cantidadStr = mostrarCantidad ? "("+cantidad+")" + " " : "";
                tiposIncidencias += cantidadStr + tipoIncidencia.getTip_nombre();
                // True for every entry but the last, which keeps the trailing newline off the
                // text.
                if (tipoIncidencias.size() != (i+1))
                    tiposIncidencias += "\n";
            }

            this.lblTipoIncidencia.setText(tiposIncidencias);
            this.lblComentario.setText(this.incidencia.getInc_descripcion());
            // The suffix "hs" is appended directly to the formatted value, with no space between
            // them.
            this.lblFechaHora.setText(Helper.getDateTimeFromDb(this.incidencia.getInc_fecha_alta()) + "hs");
            // Looks up the crop by the incident's crop id; a missing crop throws here and jumps to
            // the catch.
            this.lblCultivo.setText(new CultivoController(this).obtenerById(this.incidencia.getInc_cul_id()).getCul_nombre());
            //endregion
            if (!Helper.isNullOrEmpty(this.incidencia.getInc_imagen())) {
                // Base64.decode throws IllegalArgumentException on malformed input, and the catch
                // turns that into the error snackbar.
                byte[] decodedString = Base64.decode(this.incidencia.getInc_imagen(), Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                imageView.setImageBitmap(decodedByte);
            } else {
                // With no image, its title, separator and view are removed from the layout rather
                // than left empty.
                this.titleImage.setVisibility(View.GONE);
                this.separatorImage.setVisibility(View.GONE);
                this.imageView.setVisibility(View.GONE);
                // The comment becomes the last item once the image block is gone. Its side padding
                // goes to 0, its top padding is kept and its bottom padding becomes 30 pixels.
                this.lblComentario.setPadding(0, this.lblComentario.getPaddingTop(), 0, 30);
            }
        } catch (Exception ex) {
            // Any exception stops filling the labels, leaves the ones not yet set empty and is told.
            ex.printStackTrace();
            showSnackBar("Error al cargar la incidencia");
        }
    }

    @Override
    public void onBackPressed() {
        // Unlike the two list screens, no custom transition is set here, so the default animation
        // runs.
        super.onBackPressed();
    }
    //endregion

    //region Utilities
    private void showSnackBar(String message) {
        // Long-duration message anchored to the view with id coordinator in this layout.
        Snackbar snackbar = Snackbar.make(this.findViewById(R.id.coordinator), message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }
    //endregion
}
