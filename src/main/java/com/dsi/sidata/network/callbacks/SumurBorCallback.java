/*
 * Response shared by the SumurBor list and detail calls: result holds a page of records, sumur_bor
 * holds one record, and pages defaults to 1.
 */
package com.dsi.sidata.network.callbacks;

import com.dsi.sidata.models.SumurBor;

import java.util.ArrayList;
import java.util.List;

public class SumurBorCallback {
    public List<SumurBor> result = new ArrayList<>();
    public SumurBor sumur_bor;
    public int pages = 1;
    public String status;
}
