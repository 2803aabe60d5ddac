/*
 * Serializable SumurBor record that links a point to its Kecamatan, Desa and Lingkungan, with a
 * surveyor list, three condition lists of Item and an integer progress.
 */
package com.dsi.sidata.models;

import java.io.Serializable;
import java.util.List;

public class SumurBor implements Serializable {

    public int id;
    public String titik;
    public Kecamatan kecamatan;
    public Desa desa;
    public Lingkungan lingkungan;
    public List<Item> surveyor;
    public List<Item> kondisi_sistem_saluran;
    public List<Item> kondisi_sumur;
    public List<Item> kondisi_rumah_pompa;
    public int progress;
}
