/*
 * Shows one image full screen, titled with the name passed in the intent. A non-empty base64Imagen
 * extra is decoded into a bitmap; otherwise Glide loads pathImagen. Leaving from the toolbar or
 * the device plays a slide animation.
 */
package com.quanevel.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.quanevel.app.util.Helper;

public class ImagenActivity extends AppCompatActivity {
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        String nombreImagen = getIntent().getStringExtra("nombreImagen");
        String pathImagen = getIntent().getStringExtra("pathImagen");
        // A missing extra becomes an empty string, so the path branch below is used.
        String base64Imagen = getIntent().hasExtra("base64Imagen") ? getIntent().getStringExtra("base64Imagen") : "";


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(nombreImagen);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // The toolbar arrow goes through onBackPressed, so it plays the same exit animation.
            toolbar.setNavigationOnClickListener(view -> onBackPressed());
        }

        ImageView img_large = (ImageView) findViewById(R.id.img_large);
        if (Helper.isNullOrEmpty(base64Imagen)) {
            Glide.with(this).load(pathImagen).into(img_large);
        } else {
            // The whole decoded byte array is treated as one image.
            byte[] decodedString = Base64.decode(base64Imagen, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            img_large.setImageBitmap(decodedByte);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so that this exit uses the slide animations instead of the default
        // ones.
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }
}
