/*
 * Serializable village record holding an id, a name, timestamps and a list of Lingkungan that
 * starts empty.
 */
package com.dsi.sidata.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Desa implements Serializable {

    public int id;
    public String nama;
    public String created_at;
    public String update_at;
    public List<Lingkungan> linkungan = new ArrayList<>();
}
