/*
 * Stocktake task list: the shared task-list screen with the stocktake flag, which opens
 * StockCaptureActivity for collecting.
 */
package com.miravo.ui.kctz;

import com.miravo.ui.rwdd.RwddActivity;
import com.miravo.util.Constans;

/**
 * 盘点任务单
 */
public class PdRwddActivity extends RwddActivity {

    @Override
    public Integer getCRKFlag() {
        return Constans.PDFLAG;
    }

    @Override
    public Class<?> getCollectActivity() {
        return StockCaptureActivity.class;
    }
}
