/*
 * Serializable progress entry for a SumurBor, with a surveyor, a photo, a note, a status, a
 * creation time and a percentage.
 */
package com.dsi.sidata.models;

import java.io.Serializable;

public class ProgressSumurBor implements Serializable {

    public int id;
    public Item surveyor;
    public String foto;
    public String keterangan;
    public int status;
    public String created_at;
    public int persentase;
}
