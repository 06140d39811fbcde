package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for Glide's RequestBuilder: into(view) shows the placeholder, then reads and decodes
 * the image off the main thread (scaled down to at most 2048 px a side) and sets it on the view.
 */
public final class RequestBuilder {

    private static final int LADO_MAXIMO = 2048;
    private final Context context;
    private final String modelo;
    private int placeholder;

    RequestBuilder(Context context, String modelo) {
        this.context = context.getApplicationContext();
        this.modelo = modelo;
    }

    /** A drawable resource shown until the image is ready; a value that is no resource id (not above 0) shows none. */
    public RequestBuilder placeholder(int resourceId) {
        this.placeholder = resourceId;
        return this;
    }

    /**
     * The strategy is ignored in this stub, which never caches. Glide uses it to choose what it
     * keeps in its disk cache.
     */
    public RequestBuilder diskCacheStrategy(DiskCacheStrategy strategy) {
        return this;
    }

    public void into(ImageView view) {
        if (placeholder > 0) {
            view.setImageResource(placeholder);
        } else {
            view.setImageDrawable(null);
        }
        if (modelo == null || modelo.isEmpty()) return;
        Handler principal = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                Bitmap bitmap = decodificar();
                if (bitmap != null) principal.post(() -> view.setImageBitmap(bitmap));
                else Log.w("Glide", "Not an image: " + modelo);
            } catch (IOException e) {
                Log.w("Glide", "Load failed: " + modelo, e);
            }
        }).start();
    }

    private Bitmap decodificar() throws IOException {
        BitmapFactory.Options opciones = new BitmapFactory.Options();
        opciones.inJustDecodeBounds = true;
        try (InputStream in = abrir()) {
            BitmapFactory.decodeStream(in, null, opciones);
        }
        opciones.inJustDecodeBounds = false;
        opciones.inSampleSize = 1;
        // Glide sizes the decode to the target view; this stub only doubles the sample size until
        // the longer side is at most 2048 px. For example, a 5000 px side gives inSampleSize 4.
        while (Math.max(opciones.outWidth, opciones.outHeight) / opciones.inSampleSize > LADO_MAXIMO) {
            opciones.inSampleSize *= 2;
        }
        try (InputStream in = abrir()) {
            return BitmapFactory.decodeStream(in, null, opciones);
        }
    }

    private InputStream abrir() throws IOException {
        Uri uri = Uri.parse(modelo);
        String esquema = uri.getScheme();
        if ("http".equals(esquema) || "https".equals(esquema)) return new URL(modelo).openStream();
        if ("content".equals(esquema)) return context.getContentResolver().openInputStream(uri);
        return new FileInputStream("file".equals(esquema) ? uri.getPath() : modelo);
    }
}
