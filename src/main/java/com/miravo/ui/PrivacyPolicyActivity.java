package com.miravo.ui;

import android.app.Activity;

public class PrivacyPolicyActivity extends Activity {
}
