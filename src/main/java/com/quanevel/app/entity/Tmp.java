/*
 * Plain holder for one tmp row: a long id and its data string.
 */
package com.quanevel.app.entity;

/**
 * A row of the tmp table.
 */
public class Tmp {

    private long id;
    private String data;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
