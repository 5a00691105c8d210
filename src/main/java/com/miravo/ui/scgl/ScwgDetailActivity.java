/*
 * Reuses the collect detail list and adds a long press that opens the weighing screen for the
 * pressed record. It forwards all the caller's extras plus the record's task line (itemid) and its
 * own id (mxid); a short click still deletes.
 */
package com.miravo.ui.scgl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.rwdd.RwddCollectDetailActivity;

import java.util.HashMap;

/**
 * 生产完工明细：长按一条打开它的称重界面（任务行 itemid、明细 mxid），可补打标签
 */
public class ScwgDetailActivity extends RwddCollectDetailActivity implements AdapterView.OnItemLongClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent's onCreate has already loaded rows and set the click listener.
        super.onCreate(savedInstanceState);
        ((ListView) findViewById(R.id.lv_mx)).setOnItemLongClickListener(this);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        HashMap<String, String> row = rows.get(position);
        Intent intent = new Intent(this, ScwgCollectActivity.class);
        intent.putExtras(getIntent());
        intent.putExtra("itemid", row.get("itemid"));
        intent.putExtra("mxid", row.get("id"));
        startActivity(intent);
        // Returning true consumes the long press, so the delete-on-click handler is not also
        // triggered.
        return true;
    }
}
