/*
 * Serializable leaf record of the area hierarchy, with an id, a name and timestamps.
 */
package com.dsi.sidata.models;

import java.io.Serializable;

public class Lingkungan implements Serializable {

    public int id;
    public String nama;
    public String created_at;
    public String update_at;
}
