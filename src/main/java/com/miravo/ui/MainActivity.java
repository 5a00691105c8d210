package com.miravo.ui;

import android.view.View;

import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.base.BaseActivity;
import com.miravo.vo.sliding.SlidingMenuBean;

/**
 * 主界面（issue 5 写全）
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (com.miravo.util.Pfxx.isautodownload()) com.miravo.util.DownLoadData.downloadBaseData(this); // 自动下载基础资料（issue 4）
    }

    @Override
    public Integer getContentViewID() {
        return R.layout.activity_main;
    }

    @Override
    public void onBoClick(View v) {
    }

    public void switchContent(SlidingMenuBean bean) {
    }

    public void toRefreshNowStor() {
    }
}
