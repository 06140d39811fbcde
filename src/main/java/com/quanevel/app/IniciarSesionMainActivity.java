/*
 * Login screen: it checks the email and password, sends them to the server, saves the returned
 * user in the session and opens the fields screen. onCreate binds the views, asks for the
 * notification permission through the dispatcher class, resets the synchronization flag and wires
 * the buttons. onResume clears the form, subscribes to a Firebase topic, inserts default settings
 * and authenticates with Sentinel, then goes straight to the fields screen when a session already
 * exists. The login button runs validarDatos first and calls iniciarSesion only when it returns
 * true. While a request is pending the progress bar replaces the buttons, and every error path
 * swaps them back so the user can retry.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quanevel.app.database.AjustesController;
import com.quanevel.app.entity.Usuario;
import com.quanevel.app.service.Retrofit;
import com.quanevel.app.service.ServiceSentinel;
import com.quanevel.app.service.ServiceSincronizar;
import com.quanevel.app.session.SessionManager;
import com.quanevel.app.util.Helper;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.json.JSONObject;

import permissions.dispatcher.PermissionRequest;

public class IniciarSesionMainActivity extends AppCompatActivity {

    private EditText txtEmail, txtContraseña;
    private Button btnIniciarSesion, btnRegistrarse;
    /**
     * layoutButton and progressLogin are shown one at a time: the buttons while idle, the progress
     * bar while a login request is pending.
     */
    private RelativeLayout layoutButton;
    private ProgressBar progressLogin;
    private TextView lblEstado, lblDesarrolladoPor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_iniciar_sesion);

        txtEmail = findViewById(R.id.txtEmail);
        txtContraseña = findViewById(R.id.txtContraseña);
        btnIniciarSesion = findViewById(R.id.btnIniciarSesion);
        btnRegistrarse = findViewById(R.id.btnRegistrarse);
        layoutButton = findViewById(R.id.layoutButton);
        progressLogin = findViewById(R.id.progressLogin);
        lblEstado = findViewById(R.id.lblEstado);
        lblDesarrolladoPor = findViewById(R.id.lblDesarrolladoPor);

        /**
         * Pide el permiso para mostrar notificaciones...
         */
        IniciarSesionMainActivityPermissionsDispatcher.askNotificationPermissionWithPermissionCheck(this);

        /**
         * Cambia el estado de sincronizacion al cargar la actividad...
         */
        ServiceSincronizar.setStatusSincronizacion(false, this);

        /*
          Limpiar los mensajes de errores...
         */
        limpiarEstadoError();

        /**
         * Inicializa el gestor de sesion...
         */
        new SessionManager(this);

        // Hands the profile link to whichever app handles ACTION_VIEW for web URIs.
        lblDesarrolladoPor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uriUrl = Uri.parse("https://perfil.example/desarrollador/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(intent);
            }
        });


        // Opens registration with the same slide-in pair that the other forward navigations on
        // this screen use.
        btnRegistrarse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IniciarSesionMainActivity.this, RegistrarseActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
            }
        });

        // Invalid input sends no request; the form stays as it is and validarDatos leaves the
        // reason in lblEstado.
        btnIniciarSesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validarDatos()) {
                    iniciarSesion();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // onResume also runs on every return to this screen, so the form, progress state and
        // status label are reset each time, and focus returns to the email field.
        super.onResume();
        txtEmail.setText(null);
        txtContraseña.setText(null);
        layoutButton.setVisibility(View.VISIBLE);
        progressLogin.setVisibility(View.GONE);
        lblEstado.setText(null);
        txtEmail.requestFocus();

        // All the steps below share one try, so an exception in any step skips the ones after it,
        // including the session check, and is only printed.
        try {

            /**
             * Suscribe al topico de noticias de Firebase...
             */
            FirebaseMessaging.getInstance().subscribeToTopic("news");

            /**
             * Insertar los ajustes por defecto...
             */
            new AjustesController(this).insertarPorDefecto();

            /**
             * Autentica contra el servicio Sentinel...
             */
            ServiceSentinel service = new ServiceSentinel(this, null);
            // Sentinel authentication runs on every resume, before the session check.
            service.autenticar();

            /**
             * Si existe una sesion iniciada va directo a los campos...
             */
            if (SessionManager.isLogged()) {
                // A stored session skips the form entirely. SessionManager was constructed in
                // onCreate before this first runs.
                irACampos();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Limpia el mensaje de error al modificar los campos de inicio de sesion...
     */

    private void limpiarEstadoError() {

        // beforeTextChanged fires before every edit, so any keystroke in either field hides the
        // previous error message. This is called once from onCreate; calling it again would stack
        // duplicate listeners.
        txtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lblEstado.setText(null);
                lblEstado.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        txtContraseña.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lblEstado.setText(null);
                lblEstado.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Both fields are always checked, even when the email has already failed, and every failure
     * writes to the same label, so the last failing check decides the message. Example: an email
     * that Helper.validarEmail rejects together with an empty password ends with "Verifique los
     * datos ingresados", not the email message.
     */
    private boolean validarDatos() {

        boolean verificarDatos = true;

        if (Helper.isNullOrEmpty(txtEmail.getText().toString())) {
            verificarDatos = false;
            lblEstado.setVisibility(View.VISIBLE);
            lblEstado.setText("Verifique los datos ingresados");
        } else {
            if (!Helper.validarEmail(txtEmail.getText().toString())) {
                verificarDatos = false;
                lblEstado.setVisibility(View.VISIBLE);
                lblEstado.setText("Ingrese un email válido");
            }
        }

        if (Helper.isNullOrEmpty(txtContraseña.getText().toString())) {
            verificarDatos = false;
            lblEstado.setVisibility(View.VISIBLE);
            lblEstado.setText("Verifique los datos ingresados");
        }

        return verificarDatos;
    }


    /**
     * Metodo para ir a la pantalla principal de campos...
     */
    private void irACampos() {
        // This activity is not finished here, so it stays in the back stack under the fields
        // screen; its back handling then closes the app instead.
        Intent intent = new Intent(IniciarSesionMainActivity.this, CampoActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
    }

    /**
     * Metodo para iniciar la sesion con los datos de los controles...
     */
    private void iniciarSesion() {

        // Hiding the buttons keeps the user from sending a second request while this one is
        // pending.
        progressLogin.setVisibility(View.VISIBLE);
        layoutButton.setVisibility(View.GONE);
        // This clears only the error indicator on the label; its text is reset by onResume and the
        // text watchers.
        lblEstado.setError(null);

        // The password is sent as the hash from Helper.getMd5Hash, never as typed.
        Retrofit.iniciarSesion("usuario/iniciarSesion",
                txtEmail.getText().toString(), Helper.getMd5Hash(txtContraseña.getText().toString()))
                .enqueue(new Retrofit() {
            @Override
            public void onResponse(int respuesta, JSONObject jsonRespuesta) {
                try {

                    // A successful response must carry a "usuario" object. If it is missing,
                    // getJSONObject throws, and the catch below restores the buttons and shows the
                    // generic error.
                    if (!jsonRespuesta.getBoolean("error")) {

                        Type tipoUsuario = new TypeToken<Usuario>() {
                        }.getType();
                        // Gson maps the user JSON onto Usuario through the TypeToken type.
                        Usuario usuario = new Gson().fromJson(jsonRespuesta.getJSONObject("usuario").toString(), tipoUsuario);

                        /**
                         * Guardar la sesion con el objeto del usuario...
                         */

                        SessionManager.login(usuario);

                        // On success the progress bar is left visible; onResume resets the form if
                        // the user comes back.
                        irACampos();

                    } else {

                        progressLogin.setVisibility(View.GONE);
                        layoutButton.setVisibility(View.VISIBLE);

                        // Only error_code 11 sets a message. Any other code just restores the
                        // buttons with no new text, and a missing error_code throws into the catch
                        // below.
                        switch (jsonRespuesta.getInt("error_code")) {
                            case 11:
                                lblEstado.setText("Verifique su usuario y contraseña");
                                lblEstado.setVisibility(View.VISIBLE);
                                break;
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    progressLogin.setVisibility(View.GONE);
                    layoutButton.setVisibility(View.VISIBLE);
                    lblEstado.setText("Ocurrio un error inesperado");
                    lblEstado.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailed(int codigoError, String messageError) {
                // A failure reported by the Retrofit wrapper is shown through Helper.showMsg, not
                // in lblEstado.
                Helper.showMsg(getApplicationContext(), messageError);
                progressLogin.setVisibility(View.GONE);
                layoutButton.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Back sends the task to the background, then kills the process and exits, so the app closes
     * instead of returning to an earlier screen.
     */
    @Override
    public void onBackPressed() {
        /**
         * Cierra la aplicacion en lugar de volver atras...
         */

        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * The dispatcher calls this once the permission is granted; there is nothing further to do at
     * that point, so the body is empty.
     */
    void askNotificationPermission() {
    }

    /**
     * The result must be forwarded so the dispatcher can match its request code and pick one of
     * the callbacks below.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        IniciarSesionMainActivityPermissionsDispatcher.onRequestPermissionsResult(IniciarSesionMainActivity.this, requestCode, grantResults);
    }

    /**
     * The dispatcher calls this when Android says a rationale should be shown; the dialog's
     * buttons decide whether to ask again.
     */
    void showRationaleForPostNotifications(PermissionRequest request) {
        showRationaleDialog(R.string.permiso_notificacion_pedido, request);
    }

    /**
     * Reached when the permission is denied and the system will no longer show its own dialog.
     */
    void onPostNotificationsNeverAskAgain() {
        Helper.showMsgLong(this, getString(R.string.permiso_notificacion_denegar_siembre));
    }

    /**
     * Reached on a plain denial and when the user refuses the rationale dialog.
     */
    void onPostNotificationDenied() {
        Helper.showMsg(this, getString(R.string.permiso_notificacion_denegado));
    }

    /**
     * With cancelable(false), back and outside touches cannot close the dialog, so the user has to
     * press one of the two buttons, which either continues or cancels the request.
     */
    private void showRationaleDialog(int messageResId, final PermissionRequest request) {

        new MaterialDialog.Builder(this)
                .positiveText(R.string.permitir)
                .negativeText(R.string.denegar)
                .cancelable(false)
                .content(messageResId)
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
}
