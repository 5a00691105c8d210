/*
 * Opens the login or connection-settings screen from any context. Both choose the private-cloud
 * variant when Pfxx reports private cloud, and the settings screen gets the caller's class name in
 * the class extra.
 */
package com.miravo.util;

import android.content.Context;
import android.content.Intent;

import com.miravo.ui.PrivateCloudSetConnActivity;
import com.miravo.ui.SetConnActivity;

public class UIHelper {

    public static void showLoginActivity(Context context) {
        Intent intent = new Intent(context, Pfxx.getLoginActivityClass());
        context.startActivity(intent);
    }

    public static void showSetConnActivity(Context context) {
        Intent intent = new Intent(context, SetConnActivity.class);
        if (Pfxx.getIsPrivateCloud()) {
            intent = new Intent(context, PrivateCloudSetConnActivity.class);
        }
        intent.putExtra("class", context.getClass().getName());
        context.startActivity(intent);
    }

}
