package com.miravo.ui.homemade;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.rwdd.HomeMadeCollectActivity;

import java.util.HashMap;

/**
 * 自制形态转换（pk_head ZZXTZH，单据类型 4N_save）：扫描采集；提交时选转换类型；
 * 打印按钮为当前行打印新标签（标签打印 isxtzh），打印的标签带回本单，如扫描一样记为明细。
 */
public class HomeMadeXtzhActivity extends HomeMadeCollectActivity {

    static final int REQ_PRINT = 52;

    @Override
    public void initView() {
        super.initView();
        btn_print.setVisibility(View.VISIBLE);
    }

    @Override
    public String getDefaultPk_head() {
        return "ZZXTZH";
    }

    @Override
    public boolean isShowDlg() {
        return true;
    }

    @Override
    public void onBoClick(View v) {
        if (v != btn_print) {
            super.onBoClick(v);
        } else if (bodyMap == null || bodyMap.isEmpty()) {
            Toast.makeText(this, R.string.collect_barcode_hint, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent().setClassName(this, "com.miravo.ui.barcodeprint.PrintBarcodeActivityBth");
            intent.putExtra("title", getIntent().getStringExtra("title"));
            intent.putExtra("isxtzh", "Y");
            intent.putExtra("datavo", new HashMap<>(bodyMap));
            startActivityForResult(intent, REQ_PRINT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_PRINT && resultCode == RESULT_OK && data != null) {
            HashMap<String, String> printMap = (HashMap<String, String>) data.getSerializableExtra("printMap");
            if (printMap != null) {
                afterScan(printMap.get("barcode"));
            }
        }
    }
}
