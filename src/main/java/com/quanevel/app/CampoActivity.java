/*
 * Shows the user's synced campos in a sorted list and hosts the navigation drawer, the sync menu
 * action and the background scheduling. On creation it builds the drawer, sets repeating alarms
 * for ServiceSincronizar and ServiceNotificaciones, and starts a first data fetch, routed through
 * CampoActivityPermissionsDispatcher below API 33. The activity is passed as the sync listener, so
 * onEmpezoSincronizacion, onFinalizoSincronizacion and onErrorSincronizacion drive the spinning
 * sync icon through the shared sincronizandoDatos flag and invalidateOptionsMenu. After a sync
 * finishes, the list is reloaded from the local database, a daily 17:00 alarm is set and
 * notifications are processed, which in turn refresh the drawer badge.
 */
package com.quanevel.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quanevel.app.adapter.CampoAdapter;
import com.quanevel.app.database.AjustesController;
import com.quanevel.app.database.CampoController;
import com.quanevel.app.database.DatabaseHelper;
import com.quanevel.app.database.LoteController;
import com.quanevel.app.database.NotificacionController;
import com.quanevel.app.entity.Campo;
import com.quanevel.app.entity.Usuario;
import com.quanevel.app.interfaces.OnNotificacionEmitidaListener;
import com.quanevel.app.interfaces.OnSincronizacionListener;
import com.quanevel.app.interfaces.OnViewListener;
import com.quanevel.app.service.ServiceNotificacionSentinel;
import com.quanevel.app.service.ServiceNotificaciones;
import com.quanevel.app.service.ServiceSentinel;
import com.quanevel.app.service.ServiceSincronizar;
import com.quanevel.app.session.SessionManager;
import com.quanevel.app.util.Helper;
import com.quanevel.app.util.NetworkHelper;
import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import permissions.dispatcher.PermissionRequest;

public class CampoActivity extends AppCompatActivity implements OnSincronizacionListener, OnNotificacionEmitidaListener{

    private Toolbar toolbar;
    private RelativeLayout layoutSinCampos;
    private RecyclerView recyclerView;
    /**
     * Rebuilt by cargarDatos on every finished sync; the click listener reads it by adapter
     * position, so it must stay the same list the adapter holds.
     */
    private List<Campo> campos;
    private CampoAdapter campoAdapter;
    /**
     * True between the start and end of a sync; onPrepareOptionsMenu reads it to choose between
     * the spinning icon and the plain menu item.
     */
    private boolean sincronizandoDatos;
    /**
     * Kept after the spinner is set so a later menu pass can clear the animation and remove the
     * action view.
     */
    private MenuItem menuItemSincronizar;
    /**
     * Drawer item identifiers; the click switch in initDrawer casts item.getIdentifier() back to
     * int and matches these values.
     */
    private static final int OPCION_PRINCIPAL = 1;
    private static final int OPCION_NUEVA_INCIDENCIA = 2;
    private static final int OPCION_MIS_INCIDENCIAS = 3;
    private static final int OPCION_NOTIFICACIONES = 4;
    private static final int OPCION_AJUSTES = 5;
    private static final int OPCION_CERRAR_SESION = 6;
    private static final int OPCION_SALIR = 7;
    private static final int OPCION_REGISTRO_LLUVIAS = 8;
    private AccountHeader headerResult;
    private Drawer drawer;
    private ProfileDrawerItem perfil;
    /**
     * Held in a field so actualizarNotificacionesDrawer can change its badge and push it back with
     * drawer.updateItem, which finds it by identifier OPCION_NOTIFICACIONES.
     */
    private PrimaryDrawerItem drawerItemNotificaciones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campo);
        toolbar = findViewById(R.id.toolbar);
        if(toolbar != null){
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.campos);
        }
        layoutSinCampos = findViewById(R.id.layoutSinCampos);
        // Hidden until cargarDatos knows whether any campos exist.
        layoutSinCampos.setVisibility(View.GONE);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.line_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
        // Everything in this block shares one catch, so an exception from initDrawer or the
        // settings read skips both alarms and the first fetch.
        try{
            /*Inicializo el menu lateral*/
            initDrawer();
            /*Inicializo el servicio de sincronizacion*/
            long tiempoSincroniza =  new AjustesController(CampoActivity.this).obtener().getAju_tiempo_sincronizacion();
            // The sync interval is stored in minutes; for example, 15 gives 900000 ms as the
            // repeat interval.
            long millis = TimeUnit.MINUTES.toMillis(tiempoSincroniza);
            Intent alarmIntent =  new Intent(CampoActivity.this, ServiceSincronizar.class);
            // On API 23 and above only FLAG_IMMUTABLE is passed; below that FLAG_CANCEL_CURRENT is
            // added so any existing matching PendingIntent is replaced.
            PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    PendingIntent.getService(CampoActivity.this, 1, alarmIntent, PendingIntent.FLAG_IMMUTABLE)
                    :   PendingIntent.getService(CampoActivity.this, 1, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // RTC alarms do not wake the device; the first run is requested immediately and later
            // ones roughly every interval, with timing left inexact by the system.
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), millis, pendingIntent);
            /*Inicializo el servicio de notificaciones*/
            Intent notificacionIntent = new Intent(CampoActivity.this, ServiceNotificaciones.class);
            PendingIntent notificacionPendingIntent =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    PendingIntent.getService(CampoActivity.this, 1, notificacionIntent, PendingIntent.FLAG_IMMUTABLE)
                    : PendingIntent.getService(CampoActivity.this, 1, notificacionIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager notificacionManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Notifications are polled about every half hour, independent of the sync interval
            // setting.
            notificacionManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), AlarmManager.INTERVAL_HALF_HOUR, notificacionPendingIntent);
            // Runs one sync right away instead of waiting for the first alarm.
            obtenerDatosSincronizar();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        /*Actualizo las notificaciones en el menú*/
        actualizarNotificacionesDrawer();
    }

    /**
     * From API 33 the fetch runs directly; below it, the generated dispatcher first checks
     * WRITE_EXTERNAL_STORAGE and calls obtenerDatosSincronizarForAPI32 only once it is granted.
     */
    void obtenerDatosSincronizar(){
        /*Desde API 33 no se pide el permiso de escritura externa*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            obtenerDatosSincronizarForAPI33();
        } else {
            CampoActivityPermissionsDispatcher.obtenerDatosSincronizarForAPI32WithPermissionCheck(CampoActivity.this);
        }

    }

    void obtenerDatosSincronizarForAPI33(){
        // The activity is passed both as context and as the OnSincronizacionListener that receives
        // the start, finish and error callbacks.
        new ServiceSincronizar().obtenerDatos(CampoActivity.this, CampoActivity.this);
    }

    void obtenerDatosSincronizarForAPI32(){
        new ServiceSincronizar().obtenerDatos(CampoActivity.this, CampoActivity.this);
    }


    /**
     * Called after each finished sync; exceptions propagate to onFinalizoSincronizacion's catch.
     */
    private void cargarDatos()throws Exception{
        campos = new CampoController(CampoActivity.this).obtenerTodos();
        // Orders by cam_nombre ignoring case, so "alfa" comes before "Beta"; a null name would
        // throw here.
        Collections.sort(campos, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Campo c1 = (Campo)o1;
                Campo c2 = (Campo)o2;
                return c1.getCam_nombre().compareToIgnoreCase(c2.getCam_nombre());
            }
        });
        // A new adapter replaces the previous one on each reload.
        campoAdapter = new CampoAdapter(this, campos);
        recyclerView.setAdapter(campoAdapter);
        if(campos != null && campos.size() > 0){
            // A later sync with campos shows the list again after an empty one.
            layoutSinCampos.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Lotes are loaded into the same Campo objects the adapter already holds, one database
            // query per campo, so the click check below sees them.
            for(int i = 0 ; i < campos.size(); i++){
                campos.get(i).setLotes(new LoteController(CampoActivity.this).obtenerByCampoId(campos.get(i).getId()));
            }
        }else{
            // The empty-state layout replaces the list when there are no campos.
            layoutSinCampos.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        campoAdapter.setOnViewListener(new OnViewListener(){
            @Override
            public void viewOnClick(View view, int position) {
                // Only campos with at least one lote open LoteActivity, receiving the campo id as
                // the "idCampo" extra; the others show a snackbar.
                if(campos.get(position).getLotes() != null && campos.get(position).getLotes().size() > 0){
                    Intent intent = new Intent(CampoActivity.this, LoteActivity.class);
                    intent.putExtra("idCampo", campos.get(position).getId());
                    startActivity(intent);
                    overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                }else{
                    showSnackBar("Campo sin lotes asignados");
                }
            }
        });
    }

    private void initDrawer()throws Exception{
        // With no session user, the profile header gets null name and email.
        Usuario user = SessionManager.getInstancia();
        perfil = new ProfileDrawerItem().withName(user != null ? user.getUsr_nombre_apellido() : null).withEmail(user != null ? user.getUsr_email() : null).withIdentifier(0).withIcon(R.mipmap.ic_launcher);
        headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withTranslucentStatusBar(true)
                .withHeaderBackground(R.color.md_blue_grey_500)
                .withSelectionListEnabledForSingleProfile(false)
                .addProfiles(perfil)
                .build();

        drawerItemNotificaciones = new PrimaryDrawerItem().withIdentifier(OPCION_NOTIFICACIONES).withName(R.string.notificaciones).withIcon(R.drawable.ic_announcement).withSelectable(false);
        // withHasStableIds(true) lets updateItem locate items by their identifier.
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withAccountHeader(headerResult)
                .withToolbar(toolbar)
                .withHasStableIds(true)
                .withDisplayBelowStatusBar(true)
                .withTranslucentStatusBar(true)
                .withActionBarDrawerToggle(true)
                .addDrawerItems(
                        new PrimaryDrawerItem().withIdentifier(OPCION_PRINCIPAL).withName(R.string.principal).withIcon(R.drawable.ic_assessment).withSelectable(false),
                        new PrimaryDrawerItem().withIdentifier(OPCION_NUEVA_INCIDENCIA).withName(R.string.nueva_incidencia).withIcon(R.drawable.ic_add_box).withSelectable(false),
                        new PrimaryDrawerItem().withIdentifier(OPCION_MIS_INCIDENCIAS).withName(R.string.mis_incidencias).withIcon(R.drawable.ic_pageview).withSelectable(false),
                        new PrimaryDrawerItem().withIdentifier(OPCION_REGISTRO_LLUVIAS).withName(R.string.registro_lluvia).withIcon(R.drawable.ic_rain_menu).withSelectable(false),
                        drawerItemNotificaciones,
                        new PrimaryDrawerItem().withIdentifier(OPCION_AJUSTES).withName(R.string.ajustes).withIcon(R.drawable.ic_settings_applications).withSelectable(false),
                        new DividerDrawerItem(),
                        new PrimaryDrawerItem().withIdentifier(OPCION_CERRAR_SESION).withName(R.string.cerrar_sesion).withSelectable(false),
                        new PrimaryDrawerItem().withIdentifier(OPCION_SALIR).withName(R.string.salir).withSelectable(false)
                        ).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener(){
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem item) {
                        // The drawer closes before any action, including OPCION_PRINCIPAL, which
                        // falls to default and does nothing else.
                        drawer.closeDrawer();
                        switch ((int)item.getIdentifier()){
                            case OPCION_NUEVA_INCIDENCIA:
                                Intent intentNuevaIncidencia = new Intent(CampoActivity.this, NuevaIncidenciaActivity.class);
                                startActivity(intentNuevaIncidencia);
                                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                                break;
                            case OPCION_MIS_INCIDENCIAS:
                                Intent intentIncidenciaMain = new Intent(CampoActivity.this, IncidenciaCampoActivity.class);
                                startActivity(intentIncidenciaMain);
                                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                                break;
                            case OPCION_REGISTRO_LLUVIAS:
                                Intent intentRegistroLluvia = new Intent(CampoActivity.this, RegistroLluviaActivity.class);
                                startActivity(intentRegistroLluvia);
                                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                                break;
                            case OPCION_NOTIFICACIONES:
                                Intent intentRegistroNotificacion = new Intent(CampoActivity.this, NotificacionCampoActivity.class);
                                startActivity(intentRegistroNotificacion);
                                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                                break;
                            case OPCION_AJUSTES:
                                Intent intentAjustes = new Intent(CampoActivity.this, AjusteActivity.class);
                                startActivity(intentAjustes);
                                overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
                                break;
                            case OPCION_SALIR:
                                // Routes through the overridden onBackPressed below, which ends
                                // the process when a session exists.
                                CampoActivity.this.onBackPressed();
                                break;
                            case OPCION_CERRAR_SESION:
                                MaterialDialog dialog = new MaterialDialog.Builder(CampoActivity.this)
                                        .content("Al cerrar sesión se perderán todos los datos sincronizados. ¿Desea continuar?")
                                        .title("Atención")
                                        .positiveText("Cerrar sesión")
                                        .negativeText("Cancelar")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                // Wipes the local database before showing the login
                                                // screen; finish removes this activity so Back
                                                // cannot return to it.
                                                DatabaseHelper.getInstance(CampoActivity.this).eliminarTodo(true);
                                                Intent intent = new Intent(CampoActivity.this, IniciarSesionMainActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }).show();
                                break;
                            default: break;
                        }
                        // Returning true marks the click as handled by this listener.
                        return true;
                    }
                }).build();
    }

    /**
     * Called on resume and when a notification is emitted; any database error is only logged.
     */
    private void actualizarNotificacionesDrawer(){
        try{
            int cantidad = new NotificacionController(CampoActivity.this).obtenerCantidad();
            // A count of 3 shows a red badge reading "3"; a count of 0 swaps in a fresh item
            // without a badge, because the existing item keeps its old badge otherwise.
            if(cantidad != 0){
                drawerItemNotificaciones = drawerItemNotificaciones.withBadge(String.valueOf(cantidad));
                drawerItemNotificaciones.withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700));
                drawer.updateItem(drawerItemNotificaciones);
            }else{
                drawerItemNotificaciones = new PrimaryDrawerItem().withIdentifier(OPCION_NOTIFICACIONES).withName(R.string.notificaciones).withIcon(R.drawable.ic_announcement).withSelectable(false);
                drawer.updateItem(drawerItemNotificaciones);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        try{
            // Back does nothing when no session exists, since super.onBackPressed is never called.
            if(SessionManager.isLogged()){
                moveTaskToBack(true);
                // With a session, the task is moved to the background and then the process is
                // killed and the VM exited, so the app restarts from scratch next time.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void showSnackBar(String message){
        Snackbar.make(findViewById(R.id.coordinator), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int idview = item.getItemId();
        switch (idview){
            case R.id.action_sincronizar: {
                try{
                    // A connectivity status of 0 is treated as offline and only shows the
                    // snackbar.
                    if(new NetworkHelper(CampoActivity.this) != null && NetworkHelper.getConnectivityStatus() != 0){
                        obtenerDatosSincronizar();
                    }else{
                        showSnackBar("\u00A1Sin conexi\u00f3n a internet!");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            }
            default: return super.onOptionsItemSelected(item);
        }
        // The sync item is reported as handled even if the fetch threw and was only logged.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main_activity, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);
        try{
            Animation rotateAnimation;
            ImageView iconoAnimacion;
            if(sincronizandoDatos){
                    // While syncing, the menu item's action view is replaced by an ImageView that
                    // rotates with no repeat limit.
                    LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    iconoAnimacion = (ImageView) inflator.inflate(R.layout.rotate_sincronizacion, null);
                    rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_sincronizacion);
                    rotateAnimation.setRepeatCount(Animation.INFINITE);
                    iconoAnimacion.startAnimation(rotateAnimation);
                    menuItemSincronizar = menu.findItem(R.id.action_sincronizar);
                    menuItemSincronizar.setActionView(iconoAnimacion);
            }else{
                // Both null checks are needed because this runs on every menu preparation,
                // including ones before any sync has set the spinner.
                if (menuItemSincronizar != null && menuItemSincronizar.getActionView() != null) {
                    menuItemSincronizar.getActionView().clearAnimation();
                    menuItemSincronizar.setActionView(null);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onEmpezoSincronizacion() {
        // The flag must be set before invalidating so the rebuilt menu shows the spinner.
        sincronizandoDatos = true;
        invalidateOptionsMenu();
    }

    @Override
    public void onFinalizoSincronizacion() {
        try{
            cargarDatos();
            // The sentinel is authenticated after the list is reloaded; any failure in this block
            // skips the remaining steps.
            new ServiceSentinel(CampoActivity.this, null).autenticar();
            Calendar firingCal= Calendar.getInstance();
            firingCal.setTimeInMillis(System.currentTimeMillis());
            // Fires at 17:00:00 today; if that time has already passed, the alarm manager delivers
            // the first trigger right away and then about daily.
            firingCal.set(Calendar.HOUR_OF_DAY, 17); // At 17 hs
            firingCal.set(Calendar.MINUTE, 0); // Particular minute
            firingCal.set(Calendar.SECOND, 0); // particular second
            Intent intent = new Intent(CampoActivity.this, ServiceNotificacionSentinel.class);
            PendingIntent pendingIntent =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    PendingIntent.getService(CampoActivity.this, 1, intent, PendingIntent.FLAG_IMMUTABLE)
                    : PendingIntent.getService(CampoActivity.this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.setInexactRepeating(AlarmManager.RTC, firingCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
            // The activity is passed as the listener, so emitted notifications call
            // onSeEmitioNotificacion and refresh the badge.
            new ServiceNotificaciones().procesarNotificaciones(CampoActivity.this, CampoActivity.this);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Runs even when the block above failed, so the spinner is always removed about half a
        // second after a sync ends.
        new Handler().postDelayed(new Runnable(){
        public void run() {
                invalidateOptionsMenu();
                sincronizandoDatos = false;
            }
        }, 500);
    }

    @Override
    public void onErrorSincronizacion(String message) {
        // Stops the spinner at once and shows the error text from the sync service.
        sincronizandoDatos = false;
        invalidateOptionsMenu();
        showSnackBar(message);
    }



    @Override
    public void onSeEmitioNotificacion() {
        actualizarNotificacionesDrawer();
    }


    /**
     * Called by the dispatcher when the system says a rationale should be shown; the request
     * continues or cancels from the dialog.
     */
    void showRationaleForWriteExternalStorage(PermissionRequest request) {
        showRationaleDialog(R.string.permiso_escribir_datos_pedido, request);
    }

    /**
     * Called after a denial where the system will still allow asking again.
     */
    void onLocationDeniedForWriteExternalStorage() {
        Helper.showMsg(this, getString(R.string.permiso_escribir_datos_denegar));
    }

    /**
     * Called after a denial where the system will no longer show a rationale, so only a longer
     * message is given.
     */
    void onLocationNeverAskAgainForWriteExternalStorage() {
        Helper.showMsgLong(this, getString(R.string.permiso_escribir_datos_denegar_siempre));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results so a granted permission resumes the pending fetch.
        CampoActivityPermissionsDispatcher.onRequestPermissionsResult(CampoActivity.this, requestCode, grantResults);
    }

    /**
     * Not cancelable, so the user must choose: Permitir calls request.proceed and Denegar calls
     * request.cancel.
     */
    private void showRationaleDialog(int messageResId, final PermissionRequest request) {
        new MaterialDialog.Builder(CampoActivity.this)
                .positiveText(R.string.permitir)
                .negativeText(R.string.denegar)
                .cancelable(false)
                .content(messageResId)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        request.proceed();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        request.cancel();
                    }
                })
                .show();
    }
}
