/*
 * Runs the form for recording a new field incidence: field, lot, crop, sowing date, incidence type
 * and sub-types, an optional photo, a GPS position shown on a map, and an optional reminder
 * notification. Each list choice is stored as an index into a list loaded from a controller.
 * Choosing a field reloads the lots, choosing a lot prefills crop and sowing date, choosing a crop
 * reloads the types, and choosing a type reloads the sub-types; a changed upstream choice clears
 * what depends on it. Location fixes reach onMyLocationChangedListener through GPSTracker once the
 * location permission is granted, and fill the latitude and longitude labels that saving reads.
 * confirmarIncidencia validates everything, inserts the incidence, its sub-type links and the
 * notification with locally numbered ids, starts a sync and closes the screen.
 */
package com.quanevel.app;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quanevel.app.database.AjustesController;
import com.quanevel.app.database.CampoController;
import com.quanevel.app.database.CultivoController;
import com.quanevel.app.database.DatabaseHelper;
import com.quanevel.app.database.IncidenciaController;
import com.quanevel.app.database.IncidenciaIncidenciaTipoController;
import com.quanevel.app.database.IncidenciaTipoController;
import com.quanevel.app.database.LoteController;
import com.quanevel.app.database.NotificacionController;
import com.quanevel.app.entity.Ajuste;
import com.quanevel.app.entity.Campo;
import com.quanevel.app.entity.Cultivo;
import com.quanevel.app.entity.Incidencia;
import com.quanevel.app.entity.IncidenciaIncidenciaTipo;
import com.quanevel.app.entity.IncidenciaTipo;
import com.quanevel.app.entity.Lote;
import com.quanevel.app.entity.Notificacion;
import com.quanevel.app.exception.ValidarDatosException;
import com.quanevel.app.interfaces.OnMyLocationChangedListener;
import com.quanevel.app.service.ServiceSincronizar;
import com.quanevel.app.util.GPSTracker;
import com.quanevel.app.util.Helper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import id.zelory.compressor.Compressor;
import id.zelory.compressor.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class NuevaIncidenciaActivity extends AppCompatActivity implements OnClickListener, OnMapReadyCallback, OnMyLocationChangedListener {

    /* Variables de los elementos de la UI */
    private RelativeLayout btnImagen;
    private RelativeLayout btnCampo;
    private RelativeLayout btnLote;
    private RelativeLayout btnCultivo;
    private RelativeLayout btnFechaSiembra;
    private RelativeLayout btnIncidenciaTipo;
    private RelativeLayout btnSubIncidenciaTipo;
    private ImageView iconoImagen;
    private TextView lblImagen;
    private TextView lblCampo;
    private TextView lblLote;
    private TextView lblCultivo;
    private TextView lblFechaSiembra;
    private TextView lblLat;
    private TextView lblLng;
    private TextView lblIncidenciaTipo;
    private TextView lblSubIncidenciaTipo;
    private EditText txtComentario;
    private FloatingActionButton fabMiUbicacion;
    private CheckBox chxNotificar;
    private Button btnConfirmar;
    private LinearLayout layoutNotificarFecha;
    private LinearLayout layoutNotificarHora;
    private TextView lblNotificarFecha;
    private TextView lblNotificarHora;
    private TextView lblNotificacionComentariosTitulo;
    private EditText txtNotificacionAnotaciones;

    /* Variables de carga de datos */
    private long idLote;
    /**
     * Field and lot ids passed by the caller; 0, the default when the extra is absent, means
     * nothing is preselected.
     */
    private long idCampo;
    /**
     * Selection indexes point into campos, lotes, cultivos and incidenciaTipos as they are
     * currently loaded. -1 means no choice yet, which validarDatosCompletos rejects. An index must
     * be reset whenever its list is replaced, or it would point into the new list at a stale
     * position.
     */
    private int indexCampoSeleccionado = -1;
    private int indexLoteSeleccionado = -1;
    private int indexCultivoSeleccionado = -1;
    private int indexIncidenciaTipoSeleccionado = -1;
    private List<Campo> campos;
    private List<Lote> lotes;
    private List<Cultivo> cultivos;
    private List<IncidenciaTipo> incidenciaTipos;
    /**
     * Stays null until an incidence type is chosen. Each entry carries a seleccionado flag, where
     * 1 means chosen, and a chosen quantity. The list is replaced wholesale by the one returned
     * from the sub-type screen.
     */
    private List<IncidenciaTipo> subIncidenciaTipos;

    /**
     * Null means no photo is attached. The image button uses this to choose between the add dialog
     * and the view/delete dialog. The value is stored as the incidence image when saving.
     */
    private String imagenSeleccionadaBase64;
    /**
     * Set by createImageFile before the camera starts, so the camera result can be read from it.
     * onPhotosReturned then replaces it with the path of the compressed copy, which the Ver option
     * opens.
     */
    private String mCurrentPhotoPath;

    /**
     * Request codes that onActivityResult uses to tell apart camera, gallery and sub-type
     * selection results.
     */
    private static final int CAMARA_FOTO = 1;
    private static final int GALERIA_FOTO = 2;
    private static final int SELECTION_SUBINCIDENT = 3;

    private ScrollView scrollContent;

    private Toolbar toolbar;

    /**
     * Read from the stored settings in onCreate. tipoMapa is passed to GoogleMap.setMapType. An
     * animacionMapa of 1 makes the location button animate the camera; any other value makes it
     * jump.
     */
    private int tipoMapa;
    private int animacionMapa;
    private GoogleMap mapa;
    /**
     * Created on the first location fix, then only moved on later fixes, so the map shows a single
     * marker.
     */
    private Marker marketLocation;
    private GPSTracker gpsTracker;
    /**
     * Null until the first fix. That first fix is the only one that recenters the camera, and the
     * location button uses the latest fix to zoom to it.
     */
    private Location ultimaLocation;

    /**
     * Two-digit hour and minute strings taken from the time picker, for example "07" and "05".
     * Null means no time has been picked yet, which validation rejects while the reminder is
     * checked.
     */
    private String notificacionHoraFormat;
    private String notificacionMinutoFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nueva_incidencia);

        this.toolbar = findViewById(R.id.toolbar);
        if (this.toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.nueva_incidencia);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            this.toolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Both extras must be non-zero for the lot preselection further down to run.
        this.idLote = getIntent().getLongExtra("idLote", 0);
        this.idCampo = getIntent().getLongExtra("idCampo", 0);

        scrollContent = (ScrollView) findViewById(R.id.scrollContent);
        btnImagen = (RelativeLayout) findViewById(R.id.btnImagen);
        btnCampo = (RelativeLayout) findViewById(R.id.btnCampo);
        btnLote = (RelativeLayout) findViewById(R.id.btnLote);
        btnCultivo = (RelativeLayout) findViewById(R.id.btnCultivo);
        btnFechaSiembra = (RelativeLayout) findViewById(R.id.btnFechaSiembra);
        btnIncidenciaTipo = (RelativeLayout) findViewById(R.id.btnIncidenciaTipo);
        btnSubIncidenciaTipo = (RelativeLayout) findViewById(R.id.btnSubIncidenciaTipo);
        iconoImagen = (ImageView) findViewById(R.id.iconoImagen);
        lblImagen = (TextView) findViewById(R.id.lblImagenTitulo);
        lblCampo = (TextView) findViewById(R.id.lblCampo);
        lblLote = (TextView) findViewById(R.id.lblLote);
        lblCultivo = (TextView) findViewById(R.id.lblCultivo);
        lblIncidenciaTipo = (TextView) findViewById(R.id.lblIncidenciaTipo);
        lblSubIncidenciaTipo = (TextView) findViewById(R.id.lblSubIncidenciaTipo);
        lblFechaSiembra = (TextView) findViewById(R.id.lblFechaSiembra);
        txtComentario = (EditText) findViewById(R.id.txtComentario);
        lblLat = (TextView) findViewById(R.id.lblLat);
        lblLng = (TextView) findViewById(R.id.lblLng);
        chxNotificar = (CheckBox) findViewById(R.id.chxRecordar);
        fabMiUbicacion = (FloatingActionButton) findViewById(R.id.fabMiUbicacion);
        btnConfirmar = (Button) findViewById(R.id.btnConfirmar);

        layoutNotificarFecha = (LinearLayout) findViewById(R.id.layoutNotificarFecha);
        layoutNotificarHora = (LinearLayout) findViewById(R.id.layoutNotificarHora);
        lblNotificarFecha = (TextView) findViewById(R.id.lblNotificarFecha);
        lblNotificarHora = (TextView) findViewById(R.id.lblNotificarHora);
        lblNotificacionComentariosTitulo = (TextView) findViewById(R.id.lblNotificacionComentariosTitulo);
        txtNotificacionAnotaciones = (EditText) findViewById(R.id.txtNotificacionAnotaciones);

        // The reminder date, time and notes are hidden until the checkbox is ticked.
        layoutNotificarFecha.setVisibility(View.GONE);
        layoutNotificarHora.setVisibility(View.GONE);
        lblNotificacionComentariosTitulo.setVisibility(View.GONE);
        txtNotificacionAnotaciones.setVisibility(View.GONE);

        btnImagen.setOnClickListener(this);
        btnCampo.setOnClickListener(this);
        btnLote.setOnClickListener(this);
        btnCultivo.setOnClickListener(this);
        btnFechaSiembra.setOnClickListener(this);
        btnIncidenciaTipo.setOnClickListener(this);
        btnSubIncidenciaTipo.setOnClickListener(this);
        layoutNotificarFecha.setOnClickListener(this);
        layoutNotificarHora.setOnClickListener(this);

        // Inicializar el mapa
        SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously in onMapReady. Until then mapa is null, and location
        // fixes are ignored.
        fragment.getMapAsync(this);

        fabMiUbicacion.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap asks for the location permission again. When it is granted, the tracker
                // is restarted.
                NuevaIncidenciaActivityPermissionsDispatcher.initGpsTrackerWithPermissionCheck(NuevaIncidenciaActivity.this);

                if (ultimaLocation != null) {
                    if (animacionMapa == 1) {
                        // Zoom level 17 is used both here and for the first fix in
                        // onMyLocationChangedListener.
                        mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(ultimaLocation.getLatitude(), ultimaLocation.getLongitude()), 17));
                    } else {
                        mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(ultimaLocation.getLatitude(), ultimaLocation.getLongitude()), 17));
                    }
                } else {
                    // With no fix yet the coordinate labels are emptied, so validation keeps
                    // refusing to save until a location arrives.
                    setearLabelLocation(null, null);
                }
            }
        });

        btnConfirmar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmarIncidencia();
            }
        });

        chxNotificar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking the box puts the placeholder texts back into the date and time labels
                // and clears the stored time. A reminder from an earlier tick therefore cannot be
                // reused by accident; validation recognises the date placeholder and the null time
                // as incomplete.
                if (chxNotificar.isChecked()) {
                    layoutNotificarFecha.setVisibility(View.VISIBLE);
                    lblNotificarFecha.setText(R.string.notificacionFecha);

                    layoutNotificarHora.setVisibility(View.VISIBLE);
                    lblNotificarHora.setText(R.string.notificacionHora);
                    notificacionHoraFormat = null;
                    notificacionMinutoFormat = null;

                    lblNotificacionComentariosTitulo.setVisibility(View.VISIBLE);
                    txtNotificacionAnotaciones.setVisibility(View.VISIBLE);
                } else {
                    layoutNotificarHora.setVisibility(View.GONE);
                    layoutNotificarFecha.setVisibility(View.GONE);
                    lblNotificacionComentariosTitulo.setVisibility(View.GONE);
                    txtNotificacionAnotaciones.setVisibility(View.GONE);
                }
            }
        });

        /* Cargar datos de los campos y cultivos */
        try {
            // Any exception in this block, including while loading these lists, jumps to the catch
            // below, which only sets default map settings.
            campos = new CampoController(this).obtenerTodos();
            cultivos = new CultivoController(this).obtenerTodos();

            /* Obtener los datos del lote y campo seleccionado si lo hubiere */
            if (this.idCampo != 0 && this.idLote != 0) {
                // The loop does not break, so if two fields share the id, the last match sets the
                // label and the index. The same holds for the lot loop below.
                for (int i = 0; i < campos.size(); i++) {
                    if (campos.get(i).getId() == this.idCampo) {
                        lblCampo.setVisibility(View.VISIBLE);
                        lblCampo.setText(campos.get(i).getCam_nombre());
                        indexCampoSeleccionado = i;
                    }
                }

                // Loading the field's lots here is what lets the lot dialog open without the field
                // being picked again.
                lotes = new LoteController(this).obtenerByCampoId(this.idCampo);
                for (int i = 0; i < lotes.size(); i++) {
                    if (lotes.get(i).getId() == this.idLote) {
                        lblLote.setVisibility(View.VISIBLE);
                        lblLote.setText(lotes.get(i).getLot_nombre());
                        indexLoteSeleccionado = i;
                    }
                }

                // Prefills crop and sowing date from the preselected lot, as picking that lot in
                // the dialog would.
                initCultivoFechaSiembra(this.idLote);
            }

            Ajuste ajuste = new AjustesController(this).obtener();
            tipoMapa = ajuste.getAju_mapa_tipo();
            animacionMapa = ajuste.getAju_mapa_efecto();
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback when settings or lists cannot be read: satellite map with animated camera
            // moves.
            tipoMapa = GoogleMap.MAP_TYPE_SATELLITE;
            animacionMapa = 1;
        }

        // The scroll view takes focus ahead of its children, and every touch requests focus for
        // it. Tapping outside a text box therefore removes focus from that box. Returning false
        // leaves the touch to the scroll view, so scrolling still works.
        scrollContent.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scrollContent.setFocusable(true);
        scrollContent.setFocusableInTouchMode(true);
        scrollContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocusFromTouch();
                return false;
            }
        });
    }

    /**
     * Prefills crop and sowing date from the incidencia that obtenerInicializarNuevaIncidencia
     * returns for the lot. Incidence types are loaded only when that crop is found in cultivos. If
     * several crops match, the last one wins. With no incidencia the crop is cleared. A crop other
     * than the one before clears the chosen type and sub-types, as choosing a crop does.
     */
    private void initCultivoFechaSiembra(long idLote) {
        // Remembered so that the end of the method can tell whether the crop actually changed. For
        // example, if the previous index was 2 and the new lot's crop is also at index 2, the
        // chosen type and sub-types are kept.
        int indexCultivoAnterior = indexCultivoSeleccionado;
        Incidencia inc = new IncidenciaController(this).obtenerInicializarNuevaIncidencia(idLote);
        if (inc != null) {
            // The sowing-date picker and validarDatosCompletos later parse this label with the
            // pattern dd/MM/yyyy.
            lblFechaSiembra.setText(Helper.getDateFromDb(inc.getInc_fecha_siembra()));
            lblFechaSiembra.setVisibility(View.VISIBLE);

            for (int i = 0; i < cultivos.size(); i++) {
                if (cultivos.get(i).getId() == inc.getInc_cul_id()) {
                    lblCultivo.setVisibility(View.VISIBLE);
                    lblCultivo.setText(cultivos.get(i).getCul_nombre());
                    indexCultivoSeleccionado = i;
                }
            }

            // If the incidence's crop is not in cultivos, the index keeps its previous value, so
            // neither the types nor the selection change.
            if (indexCultivoSeleccionado != -1) {
                incidenciaTipos = new IncidenciaTipoController(this)
                        .obtenerTiposByCultivoId(cultivos.get(indexCultivoSeleccionado).getId());
            }
        } else {
            lblFechaSiembra.setText(null);
            lblFechaSiembra.setVisibility(View.GONE);

            lblCultivo.setText(null);
            lblCultivo.setVisibility(View.GONE);
            indexCultivoSeleccionado = -1;
        }

        if (indexCultivoSeleccionado != indexCultivoAnterior) {
            /* Limpiar el tipo y los subtipos de incidencia seleccionados */
            lblIncidenciaTipo.setVisibility(View.GONE);
            lblIncidenciaTipo.setText(null);
            indexIncidenciaTipoSeleccionado = -1;

            lblSubIncidenciaTipo.setVisibility(View.GONE);
            lblSubIncidenciaTipo.setText(null);
            subIncidenciaTipos = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Besides leaving the screen, this stops location updates and applies the slide-out
        // animation. confirmarIncidencia also ends through here after saving.
        super.onBackPressed();
        if (gpsTracker != null) {
            gpsTracker.stopUsingGPS();
        }

        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    /**
     * Order matters: validation runs before any insert, so a ValidarDatosException leaves the
     * database untouched. After that come the incidence, then its sub-type links (which need the
     * incidence id), then the optional notification, then a sync.
     */
    private void confirmarIncidencia() {
        try {
            /* Validar todos los datos */
            validarDatosCompletos();

            /* Guardar la incidencia */
            Incidencia inc = new Incidencia();
            // These indexes are known to be valid here, because validation rejected any -1.
            inc.setInc_lot_id(lotes.get(indexLoteSeleccionado).getId());
            inc.setInc_cul_id(cultivos.get(indexCultivoSeleccionado).getId());
            inc.setInc_descripcion(txtComentario.getText().toString());
            // The labels hold String.valueOf of the last fix's doubles, and validation has ruled
            // out empty text, so parsing returns the original coordinates.
            inc.setInc_lat(Double.parseDouble(lblLat.getText().toString()));
            inc.setInc_lng(Double.parseDouble(lblLng.getText().toString()));
            // INSERTAR marks the row as created locally, for the sync that runs at the end of this
            // method.
            inc.setInc_estado(DatabaseHelper.INSERTAR); //Nueva incidencia
            // Turns the displayed dd/MM/yyyy sowing date back into the database format.
            inc.setInc_fecha_siembra(Helper.getDateToDb(lblFechaSiembra.getText().toString()));
            inc.setInc_fecha_alta(Helper.getDateTimeStringFromDate(Calendar.getInstance().getTime()));
            inc.setInc_imagen(imagenSeleccionadaBase64);

            /* Obtener el mayor id de incidencia ya que se crearán localmente */
            long id = new IncidenciaController(this).obtenerMaxId();
            // Locally created ids start at 100000 and then count up from the stored maximum. A
            // maximum of 42 gives 100000; a maximum of 100005 gives 100006.
            if (id < 100000) {
                id = 100000;
            } else {
                id += 1;
            }
            inc.setId(id);

            /* Insertar la incidencia y obtener el id insertado */
            long inc_id = new IncidenciaController(this).insertar(inc);

            /* Insertar los IncidenciaIncidenciaTipo */
            for (IncidenciaTipo it : subIncidenciaTipos) {
                if (it.getSeleccionado() == 1) {
                    IncidenciaIncidenciaTipo iit = new IncidenciaIncidenciaTipo();
                    iit.setEstado(DatabaseHelper.INSERTAR);
                    iit.setTip_id(it.getId());
                    iit.setInc_id(inc_id);
                    iit.setCantidad(it.getCantidad_seleccionada());

                    /* Obtener el max id de IncidenciaIncidenciaTipo ya que se crearán localmente */
                    long iit_id = new IncidenciaIncidenciaTipoController(this).obtenerMaxId();
                    if (iit_id < 100000) {
                        iit_id = 100000;
                    } else {
                        iit_id += 1;
                    }
                    iit.setId(iit_id);

                    new IncidenciaIncidenciaTipoController(this).insertar(iit);
                }
            }

            // Insertar la notificación
            if (chxNotificar.isChecked()) {
                Notificacion not = new Notificacion();
                not.setNot_estado(DatabaseHelper.INSERTAR);

                // Builds the run time from the date label and the two time strings. A time of
                // 07:05 gives the converted date followed by " 07:05:00".
                String fecha = Helper.getDateToDb(lblNotificarFecha.getText().toString())
                        + " " + notificacionHoraFormat + ":" + notificacionMinutoFormat + ":00";

                not.setNot_fecha_ejecucion(fecha);
                not.setNot_fecha_alta(Helper.getDateTimeStringFromDate(Calendar.getInstance().getTime()));
                not.setNot_comentario(txtNotificacionAnotaciones.getText().toString());
                not.setNot_de_sentinel(NotificacionController.NOT_INCIDENCIA);
                // Field and lot are left at 0. The notification is tied to the incidence through
                // not_inc_id instead.
                not.setNot_cam_id(0);
                not.setNot_lot_id(0);

                // Obtener el mayor id de notificación ya que se crearán localmente
                long not_id = new NotificacionController(this).obtenerMaxId();
                // Same local id rule as the incidence: at least 100000, otherwise the stored
                // maximum plus one.
                if (not_id < 100000) {
                    not_id = 100000;
                } else {
                    not_id += 1;
                }
                not.setNot_notificada(NotificacionController.NO_NOTIFICADA);
                not.setId(not_id);
                not.setNot_inc_id(inc_id);

                new NotificacionController(this).insertar(not);
            }

            /* Sincronizar y finalizar la actividad */
            new ServiceSincronizar().obtenerDatos(this, null);

            Helper.showMsg(this, "¡Incidencia agregada!");
            onBackPressed();
        } catch (ValidarDatosException vde) {
            // Validation messages are shown in a dialog. The user stays on the form with every
            // choice intact.
            MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                    .title("Atención")
                    .content(vde.getMessage())
                    .positiveText("Ok").show();
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure only shows a retry message and keeps the screen open.
            Helper.showMsgLong(this, "Error al insertar la incidencia, reintente por favor.");
        }
    }

    /**
     * Collects every missing required value into one flag and throws a single general message. The
     * reminder's date and time are checked against the current time only after everything else is
     * complete.
     */
    private void validarDatosCompletos() throws ValidarDatosException {
        boolean datosCompletos = true;

        if (indexCampoSeleccionado == -1
                || indexLoteSeleccionado == -1
                || indexCultivoSeleccionado == -1
                || indexIncidenciaTipoSeleccionado == -1
                || lblLat.getText() == null
                || lblLng.getText() == null
                || lblFechaSiembra.getText() == null
                || !Helper.isNotNullOrEmpty(lblLat.getText().toString())
                || !Helper.isNotNullOrEmpty(lblLng.getText().toString())
                || !Helper.isNotNullOrEmpty(lblFechaSiembra.getText().toString())) {
            datosCompletos = false;
        }

        // An unchanged date label still equals the placeholder string from
        // R.string.notificacionFecha. That, or a null hour or minute, means the reminder is
        // incomplete.
        if (chxNotificar.isChecked()) {
            if (notificacionHoraFormat == null
                    || notificacionMinutoFormat == null
                    || lblNotificarFecha.getText().toString().equals(getResources().getString(R.string.notificacionFecha))) {
                datosCompletos = false;
            }
        }

        // Counts the entries flagged 1. A null list, meaning no type chosen, gives 0 and fails
        // below.
        int subTiposSeleccionados = 0;
        if (subIncidenciaTipos != null) {
            for (IncidenciaTipo todosTipos : subIncidenciaTipos) {
                if (todosTipos.getSeleccionado() == 1) {
                    subTiposSeleccionados += 1;
                }
            }
        }

        // For example, with every field filled but no sub-type selected, the count is 0 and the
        // same general message is thrown.
        if (subTiposSeleccionados <= 0 || !datosCompletos) {
            throw new ValidarDatosException("Es necesario que complete todos los campos a excepción del comentario y la anotación de la notificación. Verifique haber obtenido una Latitud y Longitud para la incidencia.");
        } else {
            if (chxNotificar.isChecked()) {
                // The date label is in dd/MM/yyyy, so "dd/MM/yyyy" plus the time and ":00" is
                // parsed with the matching pattern below.
                String fecha = lblNotificarFecha.getText().toString()
                        + " " + notificacionHoraFormat + ":" + notificacionMinutoFormat + ":00";

                try {
                    // Rejects a reminder whose moment is already past. The date picker allows
                    // today, so an earlier hour on today's date is caught only here.
                    if (Calendar.getInstance().getTimeInMillis() > Helper.getDateFromString(fecha, "dd/MM/yyyy HH:mm:ss").getTime()) {
                        throw new ValidarDatosException("La fecha y hora de la notificación no pueden ser menor a la fecha actual");
                    }
                } catch (ParseException e) {
                    // A label that cannot be parsed is reported as a general validation error, not
                    // as a crash.
                    throw new ValidarDatosException("Ocurrió un error inesperado");
                }
            }
        }
    }

    /**
     * Verifica si ya se inició la carga de datos en los TextViews
     * que son requeridos para agregar una incidencia
     *
     * @return boolean iniciado
     */
    private boolean verificarInicioCargaDatos() {
        return (this.lblCampo.getText() != null && Helper.isNotNullOrEmpty(this.lblCampo.getText().toString())) ||
                (this.lblLote.getText() != null && Helper.isNotNullOrEmpty(this.lblLote.getText().toString())) ||
                (this.lblCultivo.getText() != null && Helper.isNotNullOrEmpty(this.lblCultivo.getText().toString())) ||
                (this.lblFechaSiembra.getText() != null && Helper.isNotNullOrEmpty(this.lblFechaSiembra.getText().toString()));
    }

    private void showSnackBar(String message) {
        Snackbar.make(findViewById(R.id.coordinator), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {
        // A single click handler serves every selector on the form, switching on the clicked
        // view's id.
        switch (v.getId()) {
            case R.id.btnImagen:
                // With no photo attached it offers capture or gallery; with a photo it offers view
                // or delete.
                if (imagenSeleccionadaBase64 == null) {
                    new MaterialDialog.Builder(this)
                            .items(R.array.agregarImagenOpciones)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                    // The choice is matched by its displayed text, so the entries
                                    // in the agregarImagenOpciones and verImagenOpciones arrays
                                    // must match these literals exactly.
                                    if (text.equals("Tomar foto")) {
                                        takePicture();
                                    } else if (text.equals("Buscar en galería")) {
                                        pickUpPictureGalery();
                                    }
                                }
                            })
                            .show();
                } else {
                    new MaterialDialog.Builder(this)
                            .items(R.array.verImagenOpciones)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                    if (text.equals("Ver")) {
                                        Intent i = new Intent(NuevaIncidenciaActivity.this, ImagenZoomActivity.class);
                                        i.putExtra("nombreImagen", "Imagen");
                                        // Opens the compressed copy, since onPhotosReturned has
                                        // overwritten the path.
                                        i.putExtra("pathImagen", mCurrentPhotoPath);
                                        startActivity(i);
                                    } else if (text.equals("Eliminar")) {
                                        // Clearing both values means a later save stores no image
                                        // and the next tap offers capture again.
                                        mCurrentPhotoPath = null;
                                        imagenSeleccionadaBase64 = null;
                                        lblImagen.setText("Tomar Foto");
                                        iconoImagen.setImageResource(R.drawable.ic_camera);
                                    }
                                }
                            }).show();
                }
                break;
            case R.id.btnCampo:
                new MaterialDialog.Builder(this)
                        .title("Campos")
                        .items(campos)
                        .itemsCallbackSingleChoice(indexCampoSeleccionado, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // A which of -1 means the dialog was confirmed without a
                                // selection, and the state is left as it was.
                                if (which != -1) {
                                    lblCampo.setVisibility(View.VISIBLE);
                                    lblCampo.setText(campos.get(which).getCam_nombre());

                                    // Only a different field clears the lot and reloads lotes.
                                    // Crop, types and sub-types are not touched here.
                                    if (indexCampoSeleccionado != which) {
                                        /* Limpiar el lote seleccionado y cargar los lotes del campo */
                                        lblLote.setText(null);
                                        lblLote.setVisibility(View.GONE);
                                        indexLoteSeleccionado = -1;

                                        try {
                                            lotes = new LoteController(NuevaIncidenciaActivity.this).obtenerByCampoId(campos.get(which).getId());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // The index is recorded even when the field is unchanged, so
                                    // the dialog reopens on it.
                                    indexCampoSeleccionado = which;
                                }
                                // Returning true accepts the selection, and autoDismiss closes the
                                // dialog.
                                return true;
                            }
                        })
                        .autoDismiss(true)
                        .show();
                break;
            case R.id.btnLote:
                // Nothing opens until lotes has been loaded, either by the preselection in
                // onCreate or by picking a field.
                if (lotes != null) {
                    new MaterialDialog.Builder(this)
                            .title("Lotes")
                            .items(lotes)
                            .itemsCallbackSingleChoice(indexLoteSeleccionado, new MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    if (which != -1) {
                                        lblLote.setVisibility(View.VISIBLE);
                                        lblLote.setText(lotes.get(which).getLot_nombre());
                                        indexLoteSeleccionado = which;

                                        try {
                                            // Picking a lot prefills its crop and sowing date.
                                            // That can also clear the type and sub-types when the
                                            // crop changes.
                                            initCultivoFechaSiembra(lotes.get(which).getId());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    return true;
                                }
                            })
                            .autoDismiss(true)
                            .show();
                }
                break;
            case R.id.btnCultivo:
                new MaterialDialog.Builder(this)
                        .title("Cultivos")
                        .items(cultivos)
                        .itemsCallbackSingleChoice(indexCultivoSeleccionado, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                if (which != -1) {
                                    lblCultivo.setVisibility(View.VISIBLE);
                                    lblCultivo.setText(cultivos.get(which).getCul_nombre());

                                    // Only a different crop clears the type and sub-types and
                                    // reloads the types for that crop.
                                    if (indexCultivoSeleccionado != which) {
                                        /* Limpiar el tipo y los subtipos de incidencia seleccionados */
                                        lblIncidenciaTipo.setVisibility(View.GONE);
                                        lblIncidenciaTipo.setText(null);
                                        indexIncidenciaTipoSeleccionado = -1;

                                        lblSubIncidenciaTipo.setVisibility(View.GONE);
                                        lblSubIncidenciaTipo.setText(null);
                                        subIncidenciaTipos = null;

                                        try {
                                            incidenciaTipos = new IncidenciaTipoController(NuevaIncidenciaActivity.this)
                                                    .obtenerTiposByCultivoId(cultivos.get(which).getId());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    indexCultivoSeleccionado = which;
                                }
                                return true;
                            }
                        })
                        .autoDismiss(true)
                        .show();
                break;
            case R.id.btnFechaSiembra:
                // The picker opens on today, or on the date already in the label when that can be
                // parsed.
                Calendar ahora = Calendar.getInstance();
                try {
                    if (Helper.isNotNullOrEmpty(lblFechaSiembra.getText().toString())) {
                        ahora.setTime(Helper.getDateFromString(lblFechaSiembra.getText().toString(), "dd/MM/yyyy"));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        String ymd = "";
                        if (dayOfMonth <= 9) {
                            ymd = "0" + dayOfMonth;
                        } else {
                            ymd = dayOfMonth + "";
                        }

                        // The picker's month is zero-based and is padded to two digits. Day 5 with
                        // month index 2 gives "05/03/" followed by the year.
                        int mes = monthOfYear + 1;
                        ymd += "/";
                        if (mes <= 9) {
                            ymd += "0" + mes;
                        } else {
                            ymd += mes;
                        }

                        lblFechaSiembra.setVisibility(View.VISIBLE);
                        lblFechaSiembra.setText(ymd + "/" + year);
                    }
                }, ahora.get(Calendar.YEAR), ahora.get(Calendar.MONTH), ahora.get(Calendar.DAY_OF_MONTH));

                // The latest allowed sowing date is today.
                dpd.setMaxDate(Calendar.getInstance()); // No se permite ingresar fecha futura para la siembra
                dpd.show(getFragmentManager(), "Datepickerdialog");
                break;
            case R.id.btnIncidenciaTipo:
                // The type dialog opens only after a crop has loaded incidenciaTipos.
                if (incidenciaTipos != null) {
                    new MaterialDialog.Builder(this)
                            .title("Tipos de Incidencias")
                            .items(incidenciaTipos)
                            .itemsCallbackSingleChoice(indexIncidenciaTipoSeleccionado, new MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    if (which != -1) {
                                        IncidenciaTipo incidenciaTipo = incidenciaTipos.get(which);

                                        lblIncidenciaTipo.setVisibility(View.VISIBLE);
                                        lblIncidenciaTipo.setText(incidenciaTipo.getTip_nombre());

                                        if (indexIncidenciaTipoSeleccionado != which) {
                                            try {
                                                /* Limpiar los subtipos seleccionados y cargar los del nuevo tipo */
                                                lblSubIncidenciaTipo.setText(null);
                                                lblSubIncidenciaTipo.setVisibility(View.GONE);

                                                // Types whose crop id is 5 look up their sub-types
                                                // by the type's name; all other types look them up
                                                // by parent id.
                                                if (incidenciaTipo.getTip_cul_id() == 5) {
                                                    subIncidenciaTipos = new IncidenciaTipoController(NuevaIncidenciaActivity.this)
                                                            .obtenerSubTiposCultivoNingunoByTipo(incidenciaTipo.getTip_nombre());
                                                } else {
                                                    subIncidenciaTipos = new IncidenciaTipoController(NuevaIncidenciaActivity.this)
                                                            .obtenerSubTiposByTipoPadreId(incidenciaTipos.get(which).getId());
                                                }

                                                /* Si es solo uno que lo seleccione automáticamente */
                                                if (subIncidenciaTipos.size() == 1) {
                                                    subIncidenciaTipos.get(0).setSeleccionado(1);
                                                    lblSubIncidenciaTipo.setVisibility(View.VISIBLE);
                                                    lblSubIncidenciaTipo.setText("1 seleccionados");
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        indexIncidenciaTipoSeleccionado = which;
                                    }
                                    return true;
                                }
                            })
                            .autoDismiss(true)
                            .show();
                }
                break;
            case R.id.btnSubIncidenciaTipo:
                if (subIncidenciaTipos != null) {
                    // The list is copied into an ArrayList so it can travel as a Serializable
                    // extra. The edited list comes back through onActivityResult under the same
                    // key.
                    Intent i = new Intent(this, NuevaIncidenciaSubTiposActivity.class);
                    ArrayList<IncidenciaTipo> listIncidenciaTipos = new ArrayList<>();
                    listIncidenciaTipos.addAll(subIncidenciaTipos);
                    i.putExtra("listIncidenciaTipos", listIncidenciaTipos);
                    startActivityForResult(i, SELECTION_SUBINCIDENT);
                }
                break;
            case R.id.layoutNotificarFecha:
                // Opens on today, or on the date already chosen, which is recognised by the label
                // no longer being the placeholder.
                Calendar ahoraNF = Calendar.getInstance();
                try {
                    if (!lblNotificarFecha.getText().toString().equals(getResources().getString(R.string.notificacionFecha))) {
                        ahoraNF.setTime(Helper.getDateFromString(lblNotificarFecha.getText().toString(), "dd/MM/yyyy"));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                DatePickerDialog dpdNF = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        String ymd = "";
                        if (dayOfMonth <= 9) {
                            ymd = "0" + dayOfMonth;
                        } else {
                            ymd = dayOfMonth + "";
                        }

                        int mes = monthOfYear + 1;
                        ymd += "/";
                        if (mes <= 9) {
                            ymd += "0" + mes;
                        } else {
                            ymd += mes;
                        }

                        lblNotificarFecha.setText(ymd + "/" + year);
                    }
                }, ahoraNF.get(Calendar.YEAR), ahoraNF.get(Calendar.MONTH), ahoraNF.get(Calendar.DAY_OF_MONTH));
                // Earlier days are blocked here; an earlier time on today is rejected by
                // validarDatosCompletos.
                dpdNF.setMinDate(Calendar.getInstance()); // No se permite ingresar una fecha anterior a la de hoy
                dpdNF.show(getFragmentManager(), "Datepickerdialog");
                break;
            case R.id.layoutNotificarHora:
                TimePickerDialog hourDialog;

                Calendar calendar = Calendar.getInstance();
                // Hour and minute are padded to two digits. For example, 9 and 5 become "09" and
                // "05", and the label shows "09:05hs".
                hourDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        if (minute < 10) {
                            notificacionMinutoFormat = "0" + minute;
                        } else {
                            notificacionMinutoFormat = String.valueOf(minute);
                        }

                        if (hour < 10) {
                            notificacionHoraFormat = "0" + hour;
                        } else {
                            notificacionHoraFormat = String.valueOf(hour);
                        }

                        lblNotificarHora.setText(notificacionHoraFormat + ":" + notificacionMinutoFormat + "hs");
                    }
                }, notificacionHoraFormat != null ? Integer.parseInt(notificacionHoraFormat) : calendar.get(Calendar.HOUR_OF_DAY),
                        notificacionMinutoFormat != null ? Integer.parseInt(notificacionMinutoFormat) : calendar.get(Calendar.MINUTE), true);
                hourDialog.show();
                break;
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // Settings come from the values read in onCreate, or from the fallback values set there.
        this.mapa = googleMap;

        // Tipo de mapa
        this.mapa.setMapType(tipoMapa);

        // Deshabilitar tráfico, edificios e indoor
        this.mapa.setTrafficEnabled(false);
        this.mapa.setBuildingsEnabled(false);
        this.mapa.setIndoorEnabled(false);

        // Habilitar los controles
        this.mapa.getUiSettings().setZoomControlsEnabled(true);
        this.mapa.getUiSettings().setCompassEnabled(false);
    }

    /**
     * The activity itself is passed as the listener, so every fix arrives in
     * onMyLocationChangedListener.
     */
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void initGpsTracker() {
        // A tracker already running is stopped first, so onStop stops the only one that runs.
        if (gpsTracker != null) {
            gpsTracker.stopUsingGPS();
        }
        gpsTracker = new GPSTracker(this, this);
    }

    /**
     * Null values clear both labels, which makes validation fail until a new fix comes in.
     */
    private void setearLabelLocation(String lat, String lng) {
        lblLat.setText(lat);
        lblLng.setText(lng);
    }

    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    void showRationaleForLocation(final PermissionRequest request) {
        // Explains the need for location before the system asks; showRationaleDialog lets the user
        // continue or cancel.
        showRationaleDialog(R.string.permiso_ubicacion_pedido, request);
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    void onLocationDenied() {
        // Shown when the location permission is refused; the location button can ask again.
        Helper.showMsg(this, getString(R.string.permiso_ubicacion_denegado));
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    void onLocationNeverAskAgain() {
        // Shown when the user has blocked future location prompts.
        Helper.showMsgLong(this, getString(R.string.permiso_ubicacion_denegar_siembre));
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Lets the dispatcher call the matching annotated method or handler for this request.
        NuevaIncidenciaActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);

        // Runs for any request code, camera included. Whenever location is already granted, the
        // tracker is started again, and initGpsTracker stops the running one first.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            NuevaIncidenciaActivityPermissionsDispatcher.initGpsTrackerWithPermissionCheck(NuevaIncidenciaActivity.this);
        }
    }

    /**
     * The dialog cannot be dismissed, so the user must pick one button. proceed continues the
     * permission request, and cancel hands it to the denied handler.
     */
    private void showRationaleDialog(int message, final PermissionRequest request) {
        new MaterialDialog.Builder(this)
                .positiveText(R.string.permitir)
                .negativeText(R.string.denegar)
                .cancelable(false)
                .content(message)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        request.proceed();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        request.cancel();
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // The camera writes to the file made by createImageFile, so its result is read from
            // mCurrentPhotoPath rather than from the returned intent.
            if (requestCode == CAMARA_FOTO && resultCode == RESULT_OK) {
                File compressedImage = FileUtil.from(this, Uri.fromFile(new File(mCurrentPhotoPath)));
                onPhotosReturned(compressedImage);
            }

            if (requestCode == GALERIA_FOTO && resultCode == RESULT_OK) {
                // A gallery pick returns a content Uri, which FileUtil.from turns into a File for
                // the compressor.
                File compressedImage = FileUtil.from(this, data.getData());
                onPhotosReturned(compressedImage);
            }

            // Replaces the sub-type list with the edited copy and shows how many are flagged 1;
            // three flagged gives "3 seleccionados".
            if (requestCode == SELECTION_SUBINCIDENT && resultCode == RESULT_OK) {
                Object o = data.getSerializableExtra("listIncidenciaTipos");
                if (o != null) {
                    subIncidenciaTipos = (ArrayList) o;
                    int seleccionados = 0;
                    for (IncidenciaTipo tipo : subIncidenciaTipos) {
                        if (tipo.getSeleccionado() == 1) {
                            seleccionados += 1;
                        }
                    }

                    lblSubIncidenciaTipo.setVisibility(View.VISIBLE);
                    lblSubIncidenciaTipo.setText(String.valueOf(seleccionados) + " seleccionados");
                }
            }
        } catch (Exception e) {
            // Any failure while handling a result shows a generic message and leaves the earlier
            // photo and sub-type state in place.
            e.printStackTrace();
            Helper.showMsgLong(this, "Se produjo un error inesperado");
        }
    }

    @Override
    public void onMyLocationChangedListener(Location location) {
        // Fixes that arrive before the map is ready are dropped, including their labels.
        if (this.mapa != null) {
            /* Agregar un marcador para la ubicación */
            if (this.marketLocation == null) {
                this.marketLocation = this.mapa.addMarker(new MarkerOptions()
                        .position(new LatLng(location.getLatitude(), location.getLongitude()))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location)));
            } else {
                this.marketLocation.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
            }

            // The camera jumps to the position only on the first fix, so later fixes do not pull
            // the view away while the user pans.
            if (this.ultimaLocation == null) {
                this.mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(location.getLatitude(), location.getLongitude()), 17));
            }

            // Updated on every fix; confirmarIncidencia saves these strings as the incidence
            // position.
            setearLabelLocation(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
            ultimaLocation = location;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onResume() {
        super.onResume();
        // Asks for the permission and restarts the tracker on every resume, pairing with the stop
        // in onStop.
        NuevaIncidenciaActivityPermissionsDispatcher.initGpsTrackerWithPermissionCheck(NuevaIncidenciaActivity.this);
    }

    @Override
    protected void onStop() {
        // Stops the location updates whenever the screen is no longer visible.
        if (gpsTracker != null) {
            gpsTracker.stopUsingGPS();
        }
        super.onStop();
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA)
    void onCameraNeverAskAgain() {
        // Shown when the user has blocked future camera prompts.
        Helper.showMsgLong(getApplicationContext(), getString(R.string.permission_camera_never_askagain));
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void onWriteExternalStorageNeverAskAgain() {
        // Shown when the user has blocked future storage prompts.
        Helper.showMsgLong(getApplicationContext(), getString(R.string.permission_write_external_storage_never_askagain));
    }

    /**
     * Two passes: the file is first scaled to at most 640 by 480 as a JPEG at quality 100 in the
     * public Pictures folder. It is then decoded and compressed again at quality 60 into memory,
     * and that data is stored as the Base64 image. Only the second, in-memory pass feeds the saved
     * incidence; the first file is what the view option opens.
     */
    private void onPhotosReturned(File returnedPhoto) throws IOException {
        /* Comprimir la imagen recibida */
        Compressor c = new Compressor.Builder(this)
                .setMaxWidth(640)
                .setMaxHeight(480)
                .setQuality(100)
                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                .setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES).getAbsolutePath())
                .build();

        File compressedImage = c.compressToFile(returnedPhoto);

        // The button label and icon change to show that a photo is attached.
        lblImagen.setText("Foto Adjuntada");
        iconoImagen.setImageResource(R.drawable.ic_camera_checked);

        mCurrentPhotoPath = compressedImage.getAbsolutePath();
        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
        imagenSeleccionadaBase64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    @NeedsPermission(value = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA})
    void takePicture() {
        // Android 13 and later ask for READ_MEDIA_IMAGES; older versions ask for
        // READ_EXTERNAL_STORAGE. Each variant is reached through the dispatcher, so the matching
        // permissions are requested before the camera starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NuevaIncidenciaActivityPermissionsDispatcher.takePictureForApi33WithPermissionCheck(NuevaIncidenciaActivity.this);
        } else {
            NuevaIncidenciaActivityPermissionsDispatcher.takePictureForApi32WithPermissionCheck(NuevaIncidenciaActivity.this);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    @NeedsPermission(value = {Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES})
    public void takePictureForApi33() {
        // Starts the capture once camera and media-read permissions are granted on Android 13 and
        // later.
        takePictureTask();
    }

    @NeedsPermission(value = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE})
    public void takePictureForApi32() {
        // Starts the capture once camera and storage-read permissions are granted on older
        // versions.
        takePictureTask();
    }

    public void takePictureTask() {
        // The camera app writes the full-size image to the Uri given in EXTRA_OUTPUT, not into the
        // result intent.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // Creating the file also sets mCurrentPhotoPath, which onActivityResult needs to
                // find the photo.
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string has to match a FileProvider declared for the app, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.quanevel.app.android.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, CAMARA_FOTO);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    @NeedsPermission(value = {Manifest.permission.READ_MEDIA_IMAGES})
    void pickUpPictureGalery() {
        // Same version split as takePicture, with READ_MEDIA_IMAGES on Android 13 and later and
        // READ_EXTERNAL_STORAGE before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NuevaIncidenciaActivityPermissionsDispatcher.pickUpPictureGaleryForApi33WithPermissionCheck(NuevaIncidenciaActivity.this);
        } else {
            NuevaIncidenciaActivityPermissionsDispatcher.pickUpPictureGaleryForApi32WithPermissionCheck(NuevaIncidenciaActivity.this);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    @NeedsPermission(value = {Manifest.permission.READ_MEDIA_IMAGES})
    public void pickUpPictureGaleryForApi33() {
        // The picked image's Uri comes back in the result intent's data for GALERIA_FOTO.
        Intent galeryPickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galeryPickIntent, GALERIA_FOTO);
    }

    @NeedsPermission(value = {Manifest.permission.READ_EXTERNAL_STORAGE})
    public void pickUpPictureGaleryForApi32() {
        // Same gallery picker, reached after READ_EXTERNAL_STORAGE is granted on older versions.
        Intent galeryPickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galeryPickIntent, GALERIA_FOTO);
    }

    /**
     * The timestamp is only a prefix; createTempFile adds its own characters, so two photos in the
     * same second get different names. The file sits in the app's own Pictures folder.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                timeStamp,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Recorded before the camera starts, because the camera result carries no path of its own.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }
}
