package com.quanevel.app.interfaces;

/**
 * A row of a lote's layers and images list (Capa and Imagen).
 */
public interface ItemRowList {
    String getFechaAlta();

    String getAñoFechaAlta();

    String getAñoFechaManual();

    String getNombre();

    Boolean isSentinel();
}
