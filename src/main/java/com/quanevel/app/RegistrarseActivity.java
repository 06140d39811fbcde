/*
 * Collects a registration request (name, email, phone, city/province/country and a message) and
 * passes it to an email app as a prefilled message. Pressing send first runs validarDatos. If the
 * data is valid and an app can take a mailto: ACTION_SENDTO intent, that app opens and this screen
 * closes. Otherwise lblEstado shows the reason. Watchers added in limpiarEstadoError hide that
 * label again as soon as the user edits one of the checked fields.
 */
package com.quanevel.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quanevel.app.util.Helper;

public class RegistrarseActivity extends AppCompatActivity {

    private EditText txtNombreApellido;
    private EditText txtEmail;
    private EditText txtTelefono;
    private EditText txtCiudadProvinciaPais;
    private EditText txtMensaje;
    private Button btnEnviar;
    private TextView lblEstado;

    /**
     * beforeTextChanged runs on every edit, so one keystroke in the name, message, phone or email
     * field clears and hides the status message. The fields must already be bound before this
     * runs, which is why onCreate calls it last.
     */
    private void limpiarEstadoError() {
        txtNombreApellido.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                lblEstado.setText(null);
                lblEstado.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        txtMensaje.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                lblEstado.setText(null);
                lblEstado.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        txtTelefono.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                lblEstado.setText(null);
                lblEstado.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        txtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                lblEstado.setText(null);
                lblEstado.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrarse);

        txtNombreApellido = findViewById(R.id.txtNombreApellido);
        txtEmail = findViewById(R.id.txtEmail);
        txtTelefono = findViewById(R.id.txtTelefono);
        txtMensaje = findViewById(R.id.txtMensaje);
        btnEnviar = findViewById(R.id.btnEnviar);
        lblEstado = findViewById(R.id.lblEstado);
        txtCiudadProvinciaPais = findViewById(R.id.txtCiudadProvinciaPais);

        // Validation happens on each press, not while typing, so the error label only appears
        // after an attempt to send.
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validarDatos()) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    // Pairing ACTION_SENDTO with a bare mailto: URI limits the matching apps to
                    // email clients; the recipient comes from EXTRA_EMAIL.
                    intent.setData(Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Registrarse - App Android");
                    // EXTRA_EMAIL expects a String array, even for a single recipient.
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@empresa.example"});
                    // The body puts each field on its own labelled line, in the order name, email,
                    // phone, city/province/country, message.
                    intent.putExtra(Intent.EXTRA_TEXT, "Nombre y Apellido: " + txtNombreApellido.getText().toString()
                            + "\n" + "Email: " + txtEmail.getText().toString()
                            + "\n" + "Teléfono: " + txtTelefono.getText().toString()
                            + "\n" + "Ciudad - Provincia - País: " + txtCiudadProvinciaPais.getText().toString()
                            + "\n" + "Mensaje: " + txtMensaje.getText().toString());
                    // With no app able to handle the intent, nothing is sent and the screen stays
                    // with the entered data.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                        // Once the email app is launched, the form closes with the slide-back
                        // animation, so returning does not show the filled form again.
                        onBackPressed();
                    } else {
                        lblEstado.setText("No se encontró una aplicación de correo para enviar los datos");
                        lblEstado.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Any failed check, whether an empty field or a badly formed email, shows this
                    // one generic message.
                    lblEstado.setText("Verifique los datos ingresados, es necesario que complete todos los campos");
                    lblEstado.setVisibility(View.VISIBLE);
                }
            }
        });

        limpiarEstadoError();
    }

    /**
     * Checks run in order and stop at the first failure. Name, email, phone and message must be
     * non-empty, and the email must also pass Helper.validarEmail. With an email such as "abc",
     * the empty check passes but the format check returns false.
     */
    private boolean validarDatos() {
        if (Helper.isNullOrEmpty(txtNombreApellido.getText().toString()))
            return false;

        if (Helper.isNullOrEmpty(txtEmail.getText().toString()))
            return false;

        if (!Helper.validarEmail(txtEmail.getText().toString()))
            return false;

        if (Helper.isNullOrEmpty(txtTelefono.getText().toString()))
            return false;

        if (Helper.isNullOrEmpty(txtMensaje.getText().toString()))
            return false;

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super, which finishes the activity, to replace the default exit transition
        // with the slide animation.
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }
}
