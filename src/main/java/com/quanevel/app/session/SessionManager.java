package com.quanevel.app.session;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.quanevel.app.entity.Usuario;

/**
 * The logged-in user, kept in SharedPreferences so that it lasts across restarts. A process
 * started by an alarm or a notification finds it through the application context.
 */
public class SessionManager {

    private static final String PREFERENCIAS = "sesionKey";
    private static final String USUARIO = "usuario";

    private static Context context;

    public SessionManager(Context context) {
        SessionManager.context = context.getApplicationContext();
    }

    public static void login(Usuario usuario) {
        getPreferencias().edit().putString(USUARIO, new Gson().toJson(usuario)).apply();
    }

    public static boolean isLogged() {
        return getInstancia() != null;
    }

    public static Usuario getInstancia() {
        return new Gson().fromJson(getPreferencias().getString(USUARIO, null), Usuario.class);
    }

    public static void logoutUser() {
        getPreferencias().edit().remove(USUARIO).apply();
    }

    private static SharedPreferences getPreferencias() {
        if (context == null) {
            context = ActivityThread.currentApplication();
        }
        return context.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
    }
}
