/*
 * Displays a title and a message received as the "titulo" and "mensaje" intent extras, with no
 * database access. Back navigation does not return to the previous screen: it always starts
 * CampoActivity and finishes this one.
 */
package com.quanevel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

public class NotificacionGeneralActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView lblTitulo;
    private TextView lblMensaje;

    private String titulo;
    private String mensaje;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificacion_general);

        toolbar = findViewById(R.id.toolbar);
        if(toolbar != null){
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("Notificación de QuaneVel");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }


        lblTitulo = findViewById(R.id.lblTitulo);
        lblMensaje = findViewById(R.id.lblMensaje);

        try{
            // Missing extras give null for both strings, and those nulls are passed straight to
            // the labels.
            titulo = getIntent().getStringExtra("titulo");
            mensaje = getIntent().getStringExtra("mensaje");

            lblTitulo.setText(titulo);
            lblMensaje.setText(mensaje);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void showSnackBar(String message){
        Snackbar.make(findViewById(R.id.coordinator), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // Ignores the back stack entirely; whatever opened this screen, the user lands on
        // CampoActivity.
        Intent intent = new Intent(NotificacionGeneralActivity.this, CampoActivity.class);
        startActivity(intent);
        finish(); // finalizar el menu para que no pueda retroceder
    }
}
