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
