package com.miravo.ui.rwdd;

import android.view.View;
import android.widget.AdapterView;

import com.miravo.ui.base.CommitActivity;

import java.util.HashMap;
import java.util.List;

/**
 * 按任务单采集（issue 7 写全）
 */
public class RwddCollectActivity extends CommitActivity {

    @Override
    public Integer getContentViewID() {
        throw new UnsupportedOperationException("RwddCollectActivity");
    }

    @Override
    public void onBoCommit() {
    }

    @Override
    public Integer getCRKFlag() {
        throw new UnsupportedOperationException("RwddCollectActivity");
    }

    @Override
    public void afterScan(String barCode) {
    }

    @Override
    public void afterRack(String pk_rack, String rackname) {
    }

    @Override
    public void afterMaterial(HashMap<String, String> map, List<String> imgList, String extension) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
    }
}
