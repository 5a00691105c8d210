package com.miravo.ui;

import android.app.Activity;

public class SetConnActivity extends Activity {
}
