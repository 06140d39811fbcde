package com.quanevel.app.entity;

import java.util.List;

/**
 * Body of the sync request: the incidencias and lluvias still to upload.
 */
public class Sincronizar {

    private List<Incidencia> lista_incidencias;
    private List<Lluvia> lista_lluvias;

    public void setLista_incidencias(List<Incidencia> lista_incidencias) {
        this.lista_incidencias = lista_incidencias;
    }

    public void setLista_lluvias(List<Lluvia> lista_lluvias) {
        this.lista_lluvias = lista_lluvias;
    }
}
