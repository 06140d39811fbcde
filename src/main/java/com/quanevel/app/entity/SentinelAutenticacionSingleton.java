/*
 * Holds the access token and its expiration in memory for the whole process.
 * RetrofitSentinel.descargarCapa sends the token as a Bearer header.
 */
package com.quanevel.app.entity;

/**
 * The Sentinel access token, kept for the image requests.
 */
public class SentinelAutenticacionSingleton {

    private static SentinelAutenticacionSingleton instancia;

    private String token;
    private int expiration;

    private SentinelAutenticacionSingleton() {
    }

    /**
     * Synchronized so two threads creating it at once still share one instance. The token is null
     * until setToken is called.
     */
    public static synchronized SentinelAutenticacionSingleton getInstancia() {
        if (instancia == null) {
            instancia = new SentinelAutenticacionSingleton();
        }
        return instancia;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setExpiration(int expiration) {
        this.expiration = expiration;
    }
}
