package com.miravo.ui;

import android.app.Activity;

public class MainActivity extends Activity {
}
