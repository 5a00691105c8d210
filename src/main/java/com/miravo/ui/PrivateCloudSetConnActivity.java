package com.miravo.ui;

/**
 * 私有云的连接设置：与 SetConnActivity 相同
 */
public class PrivateCloudSetConnActivity extends SetConnActivity {
}
