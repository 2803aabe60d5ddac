/*
 * Serializable top-level area record with an id, a name, timestamps and its Desa list, which
 * starts empty.
 */
package com.dsi.sidata.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Kecamatan implements Serializable {

    public int id;
    public String nama;
    public String created_at;
    public String update_at;
    public List<Desa> desa = new ArrayList<>();
}
