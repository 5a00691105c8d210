/*
 * Shows the cloud login page in a WebView with JavaScript on, and lets the user switch to the
 * account and password screen.
 */
package com.miravo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.base.BaseActivity;
import com.miravo.util.Pfxx;
import com.miravo.util.YSPfxx;

/**
 * 网页登录：在 WebView 中打开云登录页（YSPfxx.getLoginPageUrl()）；可切回账号密码登录（LoginNativeActivity）。
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(YSPfxx.getLoginPageUrl());
        findViewById(R.id.tv_switch_native_login).setOnClickListener(this);
    }

    @Override
    public Integer getContentViewID() {
        return R.layout.activity_login;
    }

    @Override
    public void onBoClick(View v) {
        if (v.getId() == R.id.tv_switch_native_login) {
            // Stores native mode before opening the other screen, then finishes so that back does
            // not return to the web page.
            Pfxx.setLoginMode(Pfxx.LOGIN_MODE_NATIVE);
            startActivity(new Intent(this, LoginNativeActivity.class));
            finish();
        }
    }
}
