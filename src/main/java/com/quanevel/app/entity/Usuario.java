/*
 * Holds a signed-in user's id, email, full name and token, with getters and setters only.
 */
package com.quanevel.app.entity;

public class Usuario {

    private long id;
    private String usr_email;
    private String usr_nombre_apellido;
    /**
     * Kept as a plain String and returned unchanged; nothing here checks or refreshes it.
     */
    private String usr_token;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUsr_email() {
        return usr_email;
    }

    public void setUsr_email(String usr_email) {
        this.usr_email = usr_email;
    }

    public String getUsr_nombre_apellido() {
        return usr_nombre_apellido;
    }

    public void setUsr_nombre_apellido(String usr_nombre_apellido) {
        this.usr_nombre_apellido = usr_nombre_apellido;
    }

    public String getUsr_token() {
        return usr_token;
    }

    public void setUsr_token(String usr_token) {
        this.usr_token = usr_token;
    }
}
