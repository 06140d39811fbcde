/*
 * Unlike the SDK's map, this one can't be dragged or pinched, since only a short tap reaches it.
 * On each redraw it paints ground overlays, polygons, lines and markers in that fixed order, in
 * list order within each kind, and never consults z-index.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's SupportMapFragment: a fragment whose view shows a GoogleMap
 * drawn plainly (no tiles: a background in the map type's tone, then overlays, shapes and markers).
 * getMapAsync hands the map over on the main thread, after the caller's current work, once the
 * view exists.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap mapa;
    private final List<OnMapReadyCallback> pendientes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VistaMapa vista = new VistaMapa(inflater.getContext());
        mapa = new GoogleMap(vista);
        vista.mapa = mapa;
        return vista;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : pendientes) entregar(callback);
        pendientes.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapa == null) {
            pendientes.add(callback);
        } else {
            entregar(callback);
        }
    }

    private void entregar(OnMapReadyCallback callback) {
        final GoogleMap listo = mapa;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(listo));
    }

    /** The map's view: draws its content and turns taps into clicks. */
    static final class VistaMapa extends View {

        GoogleMap mapa;
        private final Paint pintura = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float densidad;
        private float abajoX, abajoY;

        VistaMapa(Context context) {
            super(context);
            densidad = context.getResources().getDisplayMetrics().density;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                abajoX = event.getX();
                abajoY = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    && Math.hypot(event.getX() - abajoX, event.getY() - abajoY) < 10 * densidad) {
                mapa.tocar(event.getX(), event.getY(), 24 * densidad);
                performClick();
            }
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int tipo = mapa.getMapType();
            canvas.drawColor(tipo == GoogleMap.MAP_TYPE_SATELLITE || tipo == GoogleMap.MAP_TYPE_HYBRID
                    ? Color.rgb(46, 64, 40) : tipo == GoogleMap.MAP_TYPE_NONE ? Color.LTGRAY : Color.rgb(236, 232, 220));

            for (GroundOverlay overlay : mapa.getGroundOverlays()) {
                if (!overlay.isVisible()) continue;
                PointF so = mapa.aPantalla(overlay.getBounds().southwest);
                PointF ne = mapa.aPantalla(overlay.getBounds().northeast);
                Drawable imagen = overlay.getImage().toDrawable(getContext());
                imagen.setBounds((int) so.x, (int) ne.y, (int) ne.x, (int) so.y);
                imagen.draw(canvas);
            }

            for (Polygon polygon : mapa.getPolygons()) {
                if (!polygon.isVisible()) continue;
                Path path = camino(polygon.getPoints(), true);
                for (List<LatLng> hueco : polygon.getHoles()) path.addPath(camino(hueco, true));
                path.setFillType(Path.FillType.EVEN_ODD);
                pintura.setStyle(Paint.Style.FILL);
                pintura.setColor(polygon.getFillColor());
                canvas.drawPath(path, pintura);
                trazar(canvas, path, polygon.getStrokeColor(), polygon.getStrokeWidth());
            }

            for (Polyline polyline : mapa.getPolylines()) {
                if (polyline.isVisible()) trazar(canvas, camino(polyline.getPoints(), false), polyline.getColor(), polyline.getWidth());
            }

            pintura.setStyle(Paint.Style.FILL);
            pintura.setTextSize(14 * densidad);
            for (Marker marker : mapa.getMarkers()) {
                if (!marker.isVisible()) continue;
                PointF p = mapa.aPantalla(marker.getPosition());
                BitmapDescriptor icono = marker.getIcon() != null ? marker.getIcon() : BitmapDescriptorFactory.defaultMarker(0f);
                Drawable imagen = icono.toDrawable(getContext());
                int ancho = imagen.getIntrinsicWidth(), alto = imagen.getIntrinsicHeight();
                // Placed so that its anchor falls on the marker's point.
                int x = (int) (p.x - marker.getAnchorU() * ancho), y = (int) (p.y - marker.getAnchorV() * alto);
                imagen.setBounds(x, y, x + ancho, y + alto);
                imagen.draw(canvas);
                // Only the title is painted, in a white box above the icon; the SDK's default info
                // window also shows the snippet.
                if (marker.isInfoWindowShown()) {
                    pintura.setColor(Color.WHITE);
                    float texto = pintura.measureText(marker.getTitle());
                    canvas.drawRect(p.x - texto / 2 - 4 * densidad, y - 22 * densidad, p.x + texto / 2 + 4 * densidad, y - 2 * densidad, pintura);
                    pintura.setColor(Color.BLACK);
                    canvas.drawText(marker.getTitle(), p.x - texto / 2, y - 7 * densidad, pintura);
                }
            }
        }

        private Path camino(List<LatLng> puntos, boolean cerrado) {
            Path path = new Path();
            for (int i = 0; i < puntos.size(); i++) {
                PointF p = mapa.aPantalla(puntos.get(i));
                if (i == 0) path.moveTo(p.x, p.y);
                else path.lineTo(p.x, p.y);
            }
            if (cerrado) path.close();
            return path;
        }

        private void trazar(Canvas canvas, Path path, int color, float ancho) {
            pintura.setStyle(Paint.Style.STROKE);
            pintura.setStrokeWidth(ancho);
            pintura.setColor(color);
            canvas.drawPath(path, pintura);
        }
    }
}
