/*
 * Shows a field lot's outline on the map with a satellite image layer for one chosen capture date,
 * and lets the user move between dates with arrow buttons or a month calendar. onCreate loads the
 * lot, its polygons, the evalscript picked by idCapa and the settings. onMapReady then draws the
 * outline and asks obtenerListaCapturas for the capture list, read from the local database or
 * fetched through ServiceSentinel. Captures go into manejadorSentinelCaptura, whose selected index
 * is shared by the arrows, the calendar and the date label. obtenerCapa reads the label and shows
 * a cached PNG or requests a download, and the download callbacks call obtenerCapa again to show
 * the result.
 */
package com.quanevel.app;

import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quanevel.app.database.AjustesController;
import com.quanevel.app.database.EvalscriptController;
import com.quanevel.app.database.LoteController;
import com.quanevel.app.database.PoligonoController;
import com.quanevel.app.database.SentinelCapturaLoteController;
import com.quanevel.app.entity.Ajuste;
import com.quanevel.app.entity.Evalscript;
import com.quanevel.app.entity.ManejadorSentinelCaptura;
import com.quanevel.app.entity.Poligono;
import com.quanevel.app.entity.SentinelCapturaLote;
import com.quanevel.app.entity.SentinelServiceInput;
import com.quanevel.app.interfaces.OnSincronizacionSentinelListener;
import com.quanevel.app.service.ServiceSentinel;
import com.quanevel.app.util.Helper;
import com.quanevel.app.util.MonthYearPickerDialog;
import com.quanevel.app.util.NetworkHelper;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.github.ybq.android.spinkit.style.CubeGrid;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CapaSentinelMapaActivity extends CapaMapaBaseActivity implements View.OnClickListener, OnSincronizacionSentinelListener, DatePickerDialog.OnDateSetListener {

    private CompactCalendarView calendarioView;
    /**
     * True while the calendar is expanded. onCreateOptionsMenu reads it to choose which menu to
     * inflate, so each change to it is followed by invalidateOptionsMenu.
     */
    private boolean isShowingCalendario;
    /**
     * Holds the selected capture date as dd/MM/yyyy. obtenerCapa parses it and builds the cache
     * file name from it, and an empty label means no date has been chosen yet.
     */
    private TextView lblFechaCapura;
    private ManejadorSentinelCaptura manejadorSentinelCaptura;
    private Ajuste ajustes;
    private ImageButton btnAnteriorFecha;
    private ImageButton btnSiguienteFecha;
    private LinearLayout layoutReferenciasNDVI;
    /**
     * Its script text is sent with each image request, and its id is part of the cached file name,
     * so images from different layers do not collide.
     */
    private Evalscript evalscript;
    private ProgressBar progressBar;
    /**
     * Lot outline, added once in onMapReady. The null check keeps a second copy off the map if the
     * map callback runs again.
     */
    private Polygon capaPoligono;
    /**
     * Image currently laid over the lot. cargarCapa removes it before adding a new one, so at most
     * one image layer is on the map.
     */
    private GroundOverlay capaOverlay;
    /**
     * Layer id from the intent. It selects the evalscript, and value 1 is the only one that keeps
     * the NDVI legend visible.
     */
    private long idCapa;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capa_sentinel_mapa);

        if (toolbar != null) {
            setearTituloToolbar(null);
        }

        idCampo = getIntent().getLongExtra("idCampo", 0);
        idLote = getIntent().getLongExtra("idLote", 0);
        idCapa = getIntent().getLongExtra("idCapa", 0);

        calendarioView = (CompactCalendarView) findViewById(R.id.calendarView);
        lblFechaCapura = (TextView) findViewById(R.id.lblFechaCaptura);
        btnAnteriorFecha = (ImageButton) findViewById(R.id.btnAnteriorFecha);
        btnSiguienteFecha = (ImageButton) findViewById(R.id.btnSiguienteFecha);
        layoutReferenciasNDVI = (LinearLayout) findViewById(R.id.layoutReferenciasNDVI);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        CubeGrid cubeGrid = new CubeGrid();
        progressBar.setIndeterminateDrawable(cubeGrid);
        progressBar.setVisibility(View.GONE);

        btnSiguienteFecha.setOnClickListener(this);
        btnAnteriorFecha.setOnClickListener(this);

        // The order matters here. lote must be loaded before its polygons are attached and before
        // obtenerBoundLote runs. ajustes must be loaded before configurarCalendario, which hands
        // its cloud threshold to ManejadorSentinelCaptura. Any failure is only printed, so the
        // fields after the failing step stay null.
        try {
            lote = new LoteController(this).obtener(idLote);
            List<Poligono> poligonoList = new PoligonoController(this).obtenerByLoteId(lote.getId());
            lote.setPoligonos(poligonoList);
            obtenerBoundLote();
            evalscript = new EvalscriptController(this).obtener(idCapa);
            ajustes = new AjustesController(this).obtener();
            configurarCalendario();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setearTituloToolbar(Date date) {
        // With a date, the title becomes the month name and year in the default locale,
        // uppercased. With null, it falls back to the layer name passed in the intent.
        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM - yyyy");
            getSupportActionBar().setTitle(sdf.format(date).toUpperCase());
        } else {
            getSupportActionBar().setTitle(getIntent().getStringExtra("nombreCapa"));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void configurarReferenciasCapas() {
        // For any layer other than 1 the NDVI legend is hidden. For layer 1 the legend stays, and
        // the map gets 15 of left padding and 120 of bottom padding.
        if (idCapa != 1) {
            layoutReferenciasNDVI.setVisibility(View.GONE);
        }

        if (idCapa == 1) {
            mapa.setPadding(15,0,0,120);
        }
    }

    /**
     * @param forzarDescarga Si se puede realizar la descarga de las capturas del servicio, en caso que sea false. Se obtendran de la base de datos
     */
    private void obtenerListaCapturas(boolean forzarDescarga) {
        try {
            boolean tieneCapturas = false;
            // The month shown in the calendar, reduced to yyyy-MM, decides whether the stored
            // captures are enough.
            Date date = calendarioView.getFirstDayOfCurrentMonth();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");
            String currentDate = simpleDateFormat.format(date);
            List<SentinelCapturaLote> capturaLotes = null;

            if (forzarDescarga) {
                tieneCapturas = false;
            } else {
                // Stored captures are already filtered by the cloud setting. Only one whose
                // yyyy-MM equals the shown month counts as cached, so a non-empty list with no
                // capture in this month still leads to a download.
                SentinelCapturaLoteController controller = new SentinelCapturaLoteController(this);
                capturaLotes = controller.obtenerBydLoteIdAndCloud(idLote, ajustes.getAju_imagenes_sentinel());
                for (int i = 0; i < capturaLotes.size(); i++) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    if (currentDate.equals(simpleDateFormat.format(format.parse(capturaLotes.get(i).getScl_date())))) {
                        tieneCapturas = true;
                        break;
                    }
                }
            }

            // capturaLotes is null only on the forced path, and there tieneCapturas stays false,
            // so a null list is never passed on.
            if (tieneCapturas) {
                finalizoObtenerCapturas(capturaLotes, false);
            } else {


                NetworkHelper networkHelper = new NetworkHelper(this);
                // When offline and nothing is stored for the month, the user only sees the
                // no-connection message and the calendar keeps its old marks.
                if (networkHelper.getConnectivityStatus() == 0) {
                    showSnackBar("Sin conexión a internet");
                } else {

                    // The request runs from day 1 of the month three months before the shown one
                    // to the last day of the shown month, in steps of one day. For shown month 7
                    // of year Y, dateFrom is Y-04-01 and dateNow is Y-07-31, giving
                    // Y-04-01/Y-07-31/P1D.
                    SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
                    java.util.Calendar c = java.util.Calendar.getInstance();
                    c.setTime(date);
                    c.set(java.util.Calendar.DAY_OF_MONTH, c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
                    String dateNow = simpleDateFormat2.format(c.getTime());
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.add(Calendar.MONTH, -3);
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                    String dateFrom = simpleDateFormat2.format(calendar.getTime());
                    String dates = dateFrom + "/" + dateNow + "/" + "P1D";
                    ServiceSentinel serviceSentinel = new ServiceSentinel(this, this);
                    // The bounds go in the order lng max, lat max, lng min, lat min, taken from
                    // the lot's 3857 fields.
                    serviceSentinel.obtenerCapturas(dates, lote.getLot_lng_max_3857() + "," + lote.getLot_lat_max_3857() + "," + lote.getLot_lng_min_3857() + "," + lote.getLot_lat_min_3857());
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void configurarCalendario() {
        // Created before the listeners so that day clicks and arrow presses work on the same
        // selected index. The cloud threshold comes from the settings.
        manejadorSentinelCaptura = new ManejadorSentinelCaptura(this, ajustes.getAju_imagenes_sentinel(), idLote);
        // The calendar starts collapsed, matching isShowingCalendario false, so the default menu
        // is inflated first.
        calendarioView.hideCalendar();
        isShowingCalendario = false;
        calendarioView.setFirstDayOfWeek(Calendar.SUNDAY);

        // The column names start on Sunday to match setFirstDayOfWeek above.
        String[] nombreDias = new String[]{"DOM", "LUN", "MAR", "MIÉ", "JUE", "VIE", "SÁB"};
        calendarioView.setDayColumnNames(nombreDias);

        calendarioView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {
                // A day with no capture does nothing. A capture above the cloud threshold only
                // reports its cloud percentage. Otherwise the date becomes the selected one, and
                // the label and arrows are refreshed before the image loads.
                SentinelCapturaLote capturaLote = manejadorSentinelCaptura.getCapturaByDate(dateClicked);
                if (capturaLote != null) {

                    if (capturaLote.getScl_cloud() <= ajustes.getAju_imagenes_sentinel()) {
                        manejadorSentinelCaptura.setearIndexByDate(dateClicked);
                        lblFechaCapura.setText(manejadorSentinelCaptura.obtenerFechaActual());
                        btnAnteriorFecha.setEnabled(manejadorSentinelCaptura.hasFechaAnterior());
                        btnSiguienteFecha.setEnabled(manejadorSentinelCaptura.hasFechaSiguiente());
                        obtenerCapa();
                    } else {
                        showSnackBar("Sin imagen disponible, nubosidad del " + capturaLote.getScl_cloud() + "%");
                    }
                }
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                setearTituloToolbar(firstDayOfNewMonth);
                // Months that start after the current moment are not queried. Scrolling to any
                // earlier month tries the database first through obtenerListaCapturas(false).
                boolean mayorFechaActual = firstDayOfNewMonth.after(java.util.Calendar.getInstance().getTime());
                if (!mayorFechaActual) {
                    obtenerListaCapturas(false);
                }
            }
        });

        calendarioView.setAnimationListener(new CompactCalendarView.CompactCalendarAnimationListener() {
            @Override
            public void onOpened() {
                // Switching the flag and invalidating the menu replaces the calendar item with the
                // close item. The title shows today's month because action_calendario moved the
                // calendar to today before opening it.
                isShowingCalendario = true;
                invalidateOptionsMenu();
                setearTituloToolbar(Calendar.getInstance().getTime());
            }

            @Override
            public void onClosed() {
                // The floating buttons hidden by action_calendario come back here, and the title
                // returns to the layer name.
                calendarioView.setVisibility(View.VISIBLE);
                isShowingCalendario = false;
                invalidateOptionsMenu();
                fabLocationOnOff.setVisibility(View.VISIBLE);
                fabMiUbicacion.setVisibility(View.VISIBLE);
                fabNuevoIncidencia.setVisibility(View.VISIBLE);
                setearTituloToolbar(null);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // This item exists only in the menu inflated while isShowingCalendario is true.
            case R.id.action_cerrar_calendario:
                calendarioView.hideCalendarWithAnimation();
                break;
            case R.id.action_calendario:
                // The floating buttons stay hidden while the calendar is open. The calendar is
                // reset to today before it opens, and this case returns true without calling
                // super.
                fabLocationOnOff.setVisibility(View.GONE);
                fabMiUbicacion.setVisibility(View.GONE);
                fabNuevoIncidencia.setVisibility(View.GONE);
                calendarioView.setCurrentDate(Calendar.getInstance().getTime());
                calendarioView.showCalendarWithAnimation();
                return true;
            case R.id.action_select_year_month:
                // The chosen month and year come back through onDateSet.
                MonthYearPickerDialog monthYearPickerDialog = new MonthYearPickerDialog();
                monthYearPickerDialog.setListener(this);
                monthYearPickerDialog.show(getFragmentManager(), "MonthYearPickerDialog");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (isShowingCalendario) {
            getMenuInflater().inflate(R.menu.menu_mapa_sentinel_close_calendar_activity, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_mapa_sentinel_activity, menu);
        }
        return true;
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        // The camera moves first, then the outline and legend are set up, and only then is the
        // capture list requested.
        moveCameraToCapa();

        if (capaPoligono == null) {
            capaPoligono = mapa.addPolygon(new PolygonOptions()
                    .addAll(lote.getArrayLatLng())
                    .strokeWidth(10F)
                    .strokeColor(Color.WHITE));
        }

        configurarReferenciasCapas();

        // When online, the capture list is always downloaded. When offline, it is read from the
        // database.
        NetworkHelper networkHelper = new NetworkHelper(this);
        boolean sinConexionInternet = networkHelper.getConnectivityStatus() == 0;
        obtenerListaCapturas(!sinConexionInternet);
        mostrarMarketLocation();
    }

    void obtenerCapa() {
        // Nothing happens until the label holds a date; finalizoObtenerCapturas fills it when the
        // first list arrives.
        if (Helper.isNotNullOrEmpty(lblFechaCapura.getText().toString())) {
            SentinelServiceInput api = new SentinelServiceInput();
            try {
                api.setFechaFrom(new SimpleDateFormat("dd/MM/yyyy").parse(lblFechaCapura.getText().toString()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            api.setLat_min(lote.getLot_lat_min());
            api.setLat_max(lote.getLot_lat_max());
            api.setLng_min(lote.getLot_lng_min());
            api.setLng_max(lote.getLot_lng_max());
            api.setPoligonos(lote.getPoligonos());
            api.setEvalScript(evalscript.getEva_descripcion());

            // The cache key is the field id, lot id, evalscript id and label date, with slashes
            // turned into dashes. For example, ids 4, 9 and 2 with label 05/03/yyyy give
            // 4_9_2_05-03-yyyy.png.
            String nombreArchivo = idCampo + "_" + idLote + "_" + evalscript.getId() + "_" + lblFechaCapura.getText().toString().replaceAll("/", "-") + ".png";
            api.setNombreArchivo(nombreArchivo);

            // The file is looked up in a Sentinel/ folder under the storage directory returned by
            // Helper.
            String rutaCompleta = Helper.getExternalStorageDirectory(getApplicationContext()) + "Sentinel/";
            rutaCompleta += nombreArchivo;
            File file = new File(rutaCompleta);

            // A cached file is shown at once and the camera refits. A missing file starts a
            // download only when online. onFinalizoDescargaImagen then calls obtenerCapa again, so
            // a file saved under this name is read on this path.
            try {
                FileInputStream inputStream = new FileInputStream(file);
                cargarCapa(inputStream);
                moveCameraToCapa();
            } catch (FileNotFoundException e) {

                NetworkHelper networkHelper = new NetworkHelper(this);
                if (networkHelper.getConnectivityStatus() == 0) {
                    showSnackBar("Imagen satelital no disponible sin conexión a internet");
                } else {
                    ServiceSentinel serviceSentinel = new ServiceSentinel(this, this);
                    serviceSentinel.descargarCapa(api);
                }
            }

        }
    }


    private void cargarCapa(FileInputStream inputStream) {
        try {
            // The old overlay is removed even when the new stream is null, and in that case no
            // image remains on the map.
            if (capaOverlay != null) {
                capaOverlay.remove();
            }

            if (inputStream != null) {
                // The bitmap is stretched over the lot's bounding box from obtenerBoundLote. The
                // stream is closed after decoding and before the overlay is added.
                LatLngBounds latLngBounds = obtenerBoundLote();
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                capaOverlay = mapa.addGroundOverlay(new GroundOverlayOptions()
                        .image(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .positionFromBounds(latLngBounds));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Each arrow moves the selected index in manejadorSentinelCaptura. It then syncs the
        // label, both arrow states and the calendar month before loading that date's image.
        switch (view.getId()) {
            case R.id.btnAnteriorFecha:
                lblFechaCapura.setText(manejadorSentinelCaptura.obtenerFechaAnterior());
                btnAnteriorFecha.setEnabled(manejadorSentinelCaptura.hasFechaAnterior());
                btnSiguienteFecha.setEnabled(manejadorSentinelCaptura.hasFechaSiguiente());
                calendarioView.setCurrentDate(manejadorSentinelCaptura.obtenerFechaActualDate());
                obtenerCapa();
                break;

            case R.id.btnSiguienteFecha:
                lblFechaCapura.setText(manejadorSentinelCaptura.obtenerFechaSiguiente());
                btnAnteriorFecha.setEnabled(manejadorSentinelCaptura.hasFechaAnterior());
                btnSiguienteFecha.setEnabled(manejadorSentinelCaptura.hasFechaSiguiente());
                calendarioView.setCurrentDate(manejadorSentinelCaptura.obtenerFechaActualDate());
                obtenerCapa();
                break;
        }
    }


    @Override
    public void onEmpezoDescargaImagen() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFinalizoDescargaImagen() {
        progressBar.setVisibility(View.GONE);
        // Runs obtenerCapa again so that the file just downloaded is picked up from the cache
        // path.
        obtenerCapa();
    }

    @Override
    public void onErrorDescargaImagen(String mensaje) {
        try {
            progressBar.setVisibility(View.GONE);
            // The arrows are re-enabled according to the current position. Reintentar repeats
            // obtenerCapa for the same label date.
            btnAnteriorFecha.setEnabled(manejadorSentinelCaptura.hasFechaAnterior());
            btnSiguienteFecha.setEnabled(manejadorSentinelCaptura.hasFechaSiguiente());
            new MaterialDialog.Builder(this)
                    .content("Ocurrio un error reintente por favor.")
                    .title("Atención")
                    .positiveText("Reintentar")
                    .negativeText("Cerrar")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            obtenerCapa();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        }
                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onEmpezoObtenerCapturas() {
        // The arrows stay disabled while the list request runs. onFinalizoObtenerCapturas or
        // onErrorObtenerCapturas enables them again.
        progressBar.setVisibility(View.VISIBLE);
        btnSiguienteFecha.setEnabled(false);
        btnAnteriorFecha.setEnabled(false);
    }

    @Override
    public void onFinalizoObtenerCapturas(List<SentinelCapturaLote> list) {
        // true marks the list as coming from the service rather than the database.
        finalizoObtenerCapturas(list, true);
    }

    private void finalizoObtenerCapturas(List<SentinelCapturaLote> list, boolean fromService) {
        // Only the service path showed the spinner and disabled the arrows, so only that path
        // undoes it. Both paths add the list along with the origin flag.
        if (fromService) {
            manejadorSentinelCaptura.addCapturas(list, fromService);
            progressBar.setVisibility(View.GONE);
            btnAnteriorFecha.setEnabled(manejadorSentinelCaptura.hasFechaAnterior());
            btnSiguienteFecha.setEnabled(manejadorSentinelCaptura.hasFechaSiguiente());
        } else {
            manejadorSentinelCaptura.addCapturas(list, fromService);
        }

        setearEventosEnCalendar();

        // The label is filled only the first time. Later month loads add calendar marks but keep
        // the date the user already selected.
        if (Helper.isNullOrEmpty(lblFechaCapura.getText().toString())) {
            lblFechaCapura.setText(manejadorSentinelCaptura.obtenerFechaActual());
            lblFechaCapura.setVisibility(View.VISIBLE);
            calendarioView.setCurrentDate(manejadorSentinelCaptura.obtenerFechaActualDate());
            btnAnteriorFecha.setEnabled(manejadorSentinelCaptura.hasFechaAnterior());
            btnSiguienteFecha.setEnabled(manejadorSentinelCaptura.hasFechaSiguiente());
        }
        // The image for the label's date is always requested, even when the label did not change.
        obtenerCapa();
    }

    private void setearEventosEnCalendar() {
        List<Event> events = new ArrayList<>();

        // nowMillis is the start of today: formatting to yyyy-MM-dd and parsing back drops the
        // time of day in the default time zone.
        long nowMillis;
        try {
            long currentMillis = Calendar.getInstance().getTime().getTime();
            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
            Date date = simpleDateFormat2.parse(simpleDateFormat2.format(currentMillis));
            nowMillis = date.getTime();
        } catch (Exception e) {
            e.printStackTrace();
            // If that fails, the limit is removed and every low-cloud capture gets a mark.
            nowMillis = Long.MAX_VALUE;
        }

        // Only captures from getNoCloudList dated strictly before today get a green dot, so a
        // capture dated today is not marked.
        for (SentinelCapturaLote captura : manejadorSentinelCaptura.getNoCloudList()) {
            long capturaDateMillis = captura.getTimeInMilis();
            if (capturaDateMillis < nowMillis) {
                events.add(new Event(Color.rgb(36, 181, 43), capturaDateMillis));
            }
        }
        // Old events are cleared first so repeated calls do not stack duplicate dots.
        calendarioView.removeAllEvents();
        calendarioView.addEvents(events);
    }

    /**
     * Both arrows are re-enabled regardless of position, and Reintentar downloads the capture list
     * again.
     */
    @Override
    public void onErrorObtenerCapturas(String mensaje) {
        progressBar.setVisibility(View.GONE);
        btnSiguienteFecha.setEnabled(true);
        btnAnteriorFecha.setEnabled(true);
        new MaterialDialog.Builder(this)
                .content("Ocurrio un error reintente por favor.")
                .title("Atención")
                .positiveText("Reintentar")
                .negativeText("Cerrar")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        obtenerListaCapturas(true);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    }
                })
                .show();
    }

    @Override
    public void onDateSet(DatePicker datePicker, int ignorado, int month, int year) {
        try {
            // The month is padded to two digits (7 becomes 07, 11 stays 11), and the day is fixed
            // at 01.
            String date = year + "-" + (month <= 9 ? "0" + month : "" + month) + "-01";

            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
            Date myDate = simpleDateFormat2.parse(date);
            calendarioView.setCurrentDate(myDate);

            // A month picked here always forces a download of the capture list, and then the title
            // is updated.
            obtenerListaCapturas(true);
            setearTituloToolbar(myDate);
        } catch (Exception ex) {
            ex.printStackTrace();
            // On a parse failure, the calendar goes back to today and no captures are requested.
            calendarioView.setCurrentDate(java.util.Calendar.getInstance().getTime());
        }
    }
}
