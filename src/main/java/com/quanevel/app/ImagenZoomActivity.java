package com.quanevel.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quanevel.app.util.Helper;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;

/**
 * Pantalla para hacer zoom en la imagen de la incidencia mostrada en el {@link IncidenciaDetalleActivity}
 */
public class ImagenZoomActivity extends AppCompatActivity {
    /**
     * The action bar, titled with the image name; its arrow goes back.
     */
    private Toolbar toolbar;
    private PhotoViewAttacher mAttacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_zoom);

        String nombreImagen = getIntent().getStringExtra("nombreImagen");
        String pathImagen = getIntent().getStringExtra("pathImagen");
        // Defaults to "" rather than null, so the single isNullOrEmpty check below decides between
        // the two sources.
        String base64Imagen = "";
        if(getIntent().hasExtra("base64Imagen"))
            base64Imagen = getIntent().getStringExtra("base64Imagen");

        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (toolbar != null) {
            this.setSupportActionBar(toolbar);
            this.getSupportActionBar().setTitle(nombreImagen);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Sin imagen en base64 se carga desde la ruta recibida
        PhotoView photoView = (PhotoView) findViewById(R.id.photoView);
        if(Helper.isNullOrEmpty(base64Imagen)) {
            Glide.with(this)
                    .load(pathImagen)
                    .placeholder(Color.BLACK)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(photoView);
        } else {
            // A malformed string makes Base64.decode throw. Bytes that are not an image make
            // decodeByteArray return null, and the view is then shown empty.
            byte[] decodedString = Base64.decode(base64Imagen, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            photoView.setImageBitmap(decodedByte);
        }

        // Lets attach everything: the view's own attacher, which the view refits whenever an
        // image is set, also when the loader's image arrives later.
        mAttacher = photoView.getAttacher();
        // Fits the image already set (a Base64 one).
        mAttacher.update();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Must follow super.onBackPressed() so the slide-back animation applies to this finishing
        // screen.
        overridePendingTransition(R.anim.move_left_in_activity,R.anim.move_right_out_activity);
    }
}
