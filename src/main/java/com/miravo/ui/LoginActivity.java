package com.miravo.ui;

import android.app.Activity;

public class LoginActivity extends Activity {
}
