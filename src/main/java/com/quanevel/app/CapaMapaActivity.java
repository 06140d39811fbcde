/*
 * Shows one stored layer on a map. The base class sets up the map, camera and location marker, and
 * this class adds the layer's KMZ file and a value panel. onCreate reads the ids and loads the
 * layer and the lot; onMapReady, which comes later, centers the camera on the lot, loads the file
 * and installs the click handlers. Map taps are matched to polygons by a point-in-polygon search,
 * and marker taps are looked up in the layer. Both end in onFeatureClick, which shows the feature
 * name as a two-decimal number.
 */
package com.quanevel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanevel.app.database.CapaController;
import com.quanevel.app.database.LoteController;
import com.quanevel.app.entity.Capa;
import com.quanevel.app.util.Helper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.data.Feature;
import com.google.maps.android.data.Geometry;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.kml.KmlContainer;
import com.google.maps.android.data.kml.KmlLayer;
import com.google.maps.android.data.kml.KmlMultiGeometry;
import com.google.maps.android.data.kml.KmlPlacemark;
import com.google.maps.android.data.kml.KmlPolygon;

import java.io.File;
import java.io.FileInputStream;

/**
 * Activity con mapa para mostrar datos de una capa local
 */
public class CapaMapaActivity extends CapaMapaBaseActivity implements GeoJsonLayer.GeoJsonOnFeatureClickListener, GoogleMap.OnMarkerClickListener {

    /**
     * Null until the KMZ file has loaded; onMarkerClick checks for that.
     */
    private KmlLayer kmlLayer;
    /**
     * Stays null if the lookup fails; cargarCapaKml then throws inside its try, and the map shows
     * without the layer.
     */
    private Capa capa;
    private RelativeLayout viewValue;
    private ImageView imageCloseValue;
    private TextView labelValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capa_mapa);

        // The toolbar field is filled by the base setContentView, so this check must come after
        // it.
        if (toolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getIntent().getStringExtra("nombreCapa"));
        }

            // Obtener datos
            idCampo = getIntent().getLongExtra("idCampo", 0);
            idLote = getIntent().getLongExtra("idLote", 0);
            long idCapa = getIntent().getLongExtra("idCapa", 0);

        try {
            // Obtener información capa
            capa = (new CapaController(this)).obtener(idCapa);
            // Fills the base class field that moveCameraToCapa reads in onMapReady.
            lote = (new LoteController(this)).obtener(idLote);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        viewValue=(RelativeLayout)findViewById(R.id.layoutValue);
        imageCloseValue=(ImageView)findViewById(R.id.imageCloseValue);
        labelValue=(TextView)findViewById(R.id.labelValue);
        // The panel and its close button stay hidden until a feature value is shown.
        viewValue.setVisibility(View.GONE);
        imageCloseValue.setVisibility(View.GONE);
        imageCloseValue.setOnClickListener(v -> {
                viewValue.setVisibility(View.GONE);
                imageCloseValue.setVisibility(View.GONE);
            });

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Obtener mapa
        super.onMapReady(googleMap);

        // Mover la camara lote
        moveCameraToCapa();

        // Cargar archivo KML
        cargarCapaKml();

        // Mostrar ubicacion
        mostrarMarketLocation();
        // Marker taps, including points drawn by the KML layer, go through onMarkerClick.
        mapa.setOnMarkerClickListener(this);

    }

    private void cargarCapaKml(){

        try {
            // The name joins the field, lot and layer ids, e.g. field 3, lot 12, layer 45 gives
            // "3_12_45.kmz" inside the KML folder.
            String nombreArchivo =
                    idCampo + "_" + capa.getCap_lot_id() + "_" + capa.getId() + ".kmz";

            String path=Helper.getExternalStorageDirectory(getApplicationContext())+"KML/"+nombreArchivo;
            File file = new File(path);
            // A missing file throws here, so no layer is added and no map click handler is
            // installed.
            FileInputStream io=new FileInputStream(file);

            kmlLayer = new KmlLayer(mapa, io,this);
            kmlLayer.setOnFeatureClickListener(this);
            kmlLayer.addLayerToMap();
            // maps-utils 0.6.2 leaves KML polygons non-clickable, so a tap on one reaches the map.
            mapa.setOnMapClickListener(latLng -> buscarFeature(kmlLayer.getPlacemarks(), kmlLayer.getContainers(), latLng));

        }
        catch (Exception ex){
             ex.printStackTrace();
        }
    }


    /**
     * Searches the top-level placemarks, then recurses into each nested container. Every polygon
     * that contains the tap calls onFeatureClick, so with overlapping polygons the last match sets
     * the panel.
     */
    private void buscarFeature(Iterable<KmlPlacemark> placemarks, Iterable<KmlContainer> containers, LatLng latLng) {
        for (KmlPlacemark placemark : placemarks) {
            Geometry geometry = placemark.getGeometry();
            if (geometry instanceof KmlMultiGeometry)
                geometry = ((KmlMultiGeometry) geometry).getGeometryObject().get(0);
            // Only the outer boundary is tested, so a tap inside a hole still matches; the final
            // true makes the edges geodesic.
            if (geometry instanceof KmlPolygon && PolyUtil.containsLocation(latLng, ((KmlPolygon) geometry).getOuterBoundaryCoordinates(), true))
                onFeatureClick(placemark);
        }
        for (KmlContainer container : containers)
            buscarFeature(container.getPlacemarks(), container.getContainers(), latLng);
    }

        @Override
    public void onFeatureClick(Feature feature) {
         // The feature name must hold a number. A decimal comma is turned into a point first, so
         // "12,5" shows as 12.50 (format uses the default locale). A feature without a numeric
         // name has no value to show.
         try {
             String val= feature.getProperty("name").replace(",", ".");
                 float f=Float.parseFloat(val);
                 String s=String.format("%.2f", f);

              labelValue.setText(s);
              viewValue.setVisibility(View.VISIBLE);
              imageCloseValue.setVisibility(View.VISIBLE);
         } catch (Exception ex) {
             ex.printStackTrace();
         }

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // A point of the KML layer shows its value, as the layer's own marker listener did.
        Feature feature = kmlLayer != null ? kmlLayer.getFeature(marker) : null;
        // If the marker is not a top-level feature, the layer's nested containers are searched
        // next.
        if (feature == null && kmlLayer != null)
            feature = kmlLayer.getContainerFeature(marker);
        if (feature != null)
            onFeatureClick(feature);
        // Returning false lets the map's default marker behaviour run as well.
        return false;
    }

}
