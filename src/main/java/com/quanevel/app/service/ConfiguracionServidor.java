package com.quanevel.app.service;

/**
 * Direcciones y credenciales de los servidores, leidas de las propiedades del sistema al momento
 * de cada llamada. Sin credenciales por defecto: se dan al correr la app.
 */
public class ConfiguracionServidor {

    public static String getUrlServidor() {
        return conBarra(System.getProperty("quanevel.servidor.url", "https://sync-host.example/"));
    }

    public static String getUrlSentinel() {
        return conBarra(System.getProperty("quanevel.sentinel.url", "https://services.sentinel-hub.com/"));
    }

    public static String getSentinelInstancia() {
        return System.getProperty("quanevel.sentinel.instancia", "");
    }

    public static String getSentinelClientId() {
        return System.getProperty("quanevel.sentinel.client_id", "");
    }

    public static String getSentinelClientSecret() {
        return System.getProperty("quanevel.sentinel.client_secret", "");
    }

    private static String conBarra(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
