/*
 * Response shape shared by the progress list, detail and upload calls: result holds a page of
 * entries, progress_sumur_bor holds one entry, and pages defaults to 1.
 */
package com.dsi.sidata.network.callbacks;

import com.dsi.sidata.models.ProgressSumurBor;

import java.util.ArrayList;
import java.util.List;

public class ProgressSumurBorCallback{
    public List<ProgressSumurBor> result = new ArrayList<>();
    public ProgressSumurBor progress_sumur_bor;
    public int pages = 1;
    public String status;
    public String message;
}
