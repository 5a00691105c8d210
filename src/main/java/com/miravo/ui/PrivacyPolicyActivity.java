/*
 * Shows the policy layout and handles no clicks of its own.
 */
package com.miravo.ui;

import android.view.View;

import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.base.BaseActivity;

/**
 * 隐私政策：显示政策全文，返回键回到登录页
 */
public class PrivacyPolicyActivity extends BaseActivity {

    @Override
    public Integer getContentViewID() {
        return R.layout.activity_privacy_policy;
    }

    @Override
    public void onBoClick(View v) {
    }
}
