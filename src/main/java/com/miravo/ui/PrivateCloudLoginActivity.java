package com.miravo.ui;

/**
 * 私有云的登录：与 LoginNativeActivity 相同
 */
public class PrivateCloudLoginActivity extends LoginNativeActivity {
}
