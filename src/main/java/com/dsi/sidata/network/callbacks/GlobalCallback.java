/*
 * Response of the global call, holding the Kecamatan list with its nested Desa and Lingkungan.
 */
package com.dsi.sidata.network.callbacks;

import com.dsi.sidata.models.Kecamatan;

import java.util.ArrayList;
import java.util.List;

public class GlobalCallback {

    public List<Kecamatan> kecamatan = new ArrayList<>();

}
