/*
 * Serializable id, name, type and value entry, used for surveyors and condition lists.
 */
package com.dsi.sidata.models;

import java.io.Serializable;

public class Item implements Serializable {

    public int id;
    public String nama;
    public String tipe;
    public String value;

}
