/*
 * Robolectric tests of the login screen reached through AppDriver.launch, run under the zh-rCN
 * qualifiers. The tests cover a good login with a tenant choice, remembered credentials, a refused
 * login, the checks made on the device, the language switch, privacy consent and the switch to web
 * login. received reads the stub's received.log, which lets a test prove what was or was not sent.
 * login agrees to the privacy policy, fills in both fields, sets the remember box and waits for
 * the reply. Saved preferences and the stored login mode carry over from one launch to the next
 * within a test.
 */
package com.miravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.miravo.db.DBCrud;
import com.miravo.ui.LoginActivity;
import com.miravo.ui.LoginNativeActivity;
import com.miravo.ui.MainActivity;
import com.miravo.ui.PrivacyPolicyActivity;
import com.miravo.ui.SetConnActivity;
import com.miravo.util.Pfxx;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.YSPfxx;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The login screen from the launcher, against the cloud login stand-in (user demo / demo123, stubs/data/cloud.json). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class LoginTest {

    /**
     * The stub.dir system property must point at the stub's directory; the whole log is read as
     * UTF-8 so tests can search it or compare snapshots.
     */
    private static String received() throws Exception {
        File log = new File(System.getProperty("stub.dir"), "received.log");
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    private static AppDriver login(String user, String password, boolean remember) {
        AppDriver app = AppDriver.launch();
        // Privacy is agreed before typing, so the login is not stopped by the consent check.
        app.check("login_privacy_cb", true).type("login_username_et", user).type("login_password_et", password)
                .check("login_issavepass", remember).click("login_btn_login");
        return app.waitFor(10000);
    }

    @Test
    public void goodLoginChoosesATenantThenOpensTheMainScreen() throws Exception {
        AppDriver app = login("demo", "demo123", true);
        app.current(SetConnActivity.class);
        assertEquals("SetConnActivity", app.describe());
        // Both tenants are listed unchecked, so nothing is chosen for the user.
        assertTrue(app.screenText().contains("[ ] 启力演示工厂\n[ ] 启力测试分厂"));
        // The typed password never appears in the logged requests.
        assertFalse(received().contains("demo123"));

        app.click("btn_ok");
        // OK with no tenant checked is refused with a toast and stays on the list.
        assertEquals("请选择租户", AppDriver.lastToast());
        app.item("lv_tenant", 1).click("btn_ok");
        app.current(MainActivity.class);

        assertEquals("YS_Core4", SharedPreferenceUtil.getStringData("orgId"));
        // Item 1 is the second tenant, and its ids are what get saved.
        assertEquals("hb6wx2pe", SharedPreferenceUtil.getStringData("tenantId"));
        assertEquals("yxy-hb6wx2pe-demo", SharedPreferenceUtil.getStringData("yxyId"));
        assertEquals("演示用户", SharedPreferenceUtil.getStringData("userName"));
        Context ctx = RuntimeEnvironment.getApplication();
        // The version is saved both as a parameter row and in Pfxx; auto-download and the
        // logged-in flag are both on afterwards.
        assertEquals(Pfxx.YonSuite, DBCrud.selectOne(ctx, "select paramvalue from mapp_params where paramcode='version'"));
        assertEquals(Pfxx.YonSuite, Pfxx.getVersion());
        assertTrue(Pfxx.isautodownload());
        assertTrue(Pfxx.is_login());
    }

    @Test
    public void nextStartFillsTheRememberedLoginAndGoesStraightToTheMainScreen() {
        // This time the first tenant is chosen; its ids reappear below without the list being
        // shown.
        login("demo", "demo123", true).item("lv_tenant", 0).click("btn_ok");

        AppDriver app = AppDriver.launch();
        assertEquals("demo", ((EditText) app.view("login_username_et")).getText().toString());
        assertEquals("demo123", ((EditText) app.view("login_password_et")).getText().toString());
        assertTrue(((CheckBox) app.view("login_issavepass")).isChecked());
        // Unchecking remember and logging in goes straight to the main screen, reusing the tenant
        // chosen before.
        app.check("login_issavepass", false).click("login_btn_login").waitFor(10000);
        app.current(MainActivity.class);
        assertEquals("yxy-qs4dm7ta-demo", SharedPreferenceUtil.getStringData("yxyId"));

        app = AppDriver.launch();
        assertEquals("demo", ((EditText) app.view("login_username_et")).getText().toString());
        // With remember off, the next launch keeps the user name but clears the password and the
        // box.
        assertEquals("", ((EditText) app.view("login_password_et")).getText().toString());
        assertFalse(((CheckBox) app.view("login_issavepass")).isChecked());
    }

    @Test
    public void refusedLoginShowsTheServersMessage() {
        AppDriver app = AppDriver.launch();
        app.check("login_privacy_cb", true).type("login_username_et", "demo").type("login_password_et", "wrong")
                .click("login_btn_login").waitFor(3000);
        app.current(LoginNativeActivity.class);
        assertEquals("用户名或密码错误", AppDriver.lastToast());
        // A refused login saves no user id.
        assertEquals("", SharedPreferenceUtil.getStringData("userId"));
    }

    @Test
    public void checksShowTheirToastsAndSendNothing() throws Exception {
        // The log is snapshotted first, so the final compare shows that none of the three refused
        // clicks sent a request.
        String before = received();
        AppDriver app = AppDriver.launch();
        app.type("login_username_et", "demo").type("login_password_et", "demo123").click("login_btn_login");
        assertEquals("请先阅读并同意隐私政策", AppDriver.lastToast());
        // A user name of spaces only counts as empty.
        app.check("login_privacy_cb", true).type("login_username_et", "  ").click("login_btn_login");
        assertEquals("请输入用户名", AppDriver.lastToast());
        app.type("login_username_et", "demo").type("login_password_et", "").click("login_btn_login");
        assertEquals("请输入密码", AppDriver.lastToast());
        // The wait gives any late request time to show up in the log before the compare.
        app.waitFor(500);
        app.current(LoginNativeActivity.class);
        assertEquals(before, received());
    }

    @Test
    public void languageSwitchShowsEnglishAndAsksTheServerInEnglish() throws Exception {
        AppDriver app = AppDriver.launch();
        app.click("text1").dialog("English");
        assertTrue(app.screenText(), app.screenText().contains("<Log in>"));
        // English is stored as 1 in the language preferences.
        assertEquals(1, app.current().getSharedPreferences("language", Context.MODE_PRIVATE).getInt("language", -1));
        app.click("login_btn_login");
        assertEquals("Please read and agree to the privacy policy first", AppDriver.lastToast());
        app.check("login_privacy_cb", true).type("login_username_et", "demo").type("login_password_et", "demo123")
                .click("login_btn_login").waitFor(10000);
        // After the switch, the login request asks for en-us.
        assertTrue(received().contains("/login/password?lang=en-us"));
    }

    @Test
    public void privacyTextsAgreeAndOpenThePolicy() {
        AppDriver app = AppDriver.launch();
        // Tapping the consent text also ticks the box and saves "1" as agreed.
        app.clickText("我已阅读并同意");
        assertTrue(((CheckBox) app.view("login_privacy_cb")).isChecked());
        assertEquals("1", SharedPreferenceUtil.getStringData("privacyAgreed"));
        app.click("login_privacy_name_tv");
        app.current(PrivacyPolicyActivity.class);
        assertTrue(app.screenText().contains("一、收集的信息"));
        app.back();
        app.current(LoginNativeActivity.class);
    }

    @Test
    public void webLoginShowsTheCloudPageUntilTheUserSwitchesBack() {
        AppDriver app = AppDriver.launch();
        app.click("tv_switch_native_login");
        assertEquals("LoginActivity", app.describe());
        WebView web = (WebView) app.view("webview");
        // The web view loads the login page URL that YSPfxx returns.
        assertEquals(YSPfxx.getLoginPageUrl(), shadowOf(web).getLastLoadedUrl());

        // The next launch opens web login again, so the chosen mode is kept until the user
        // switches back.
        app = AppDriver.launch();
        assertEquals("LoginActivity", app.describe());
        app.click("tv_switch_native_login");
        assertEquals("LoginNativeActivity", app.describe());
        assertEquals(Pfxx.LOGIN_MODE_NATIVE, Pfxx.getLoginMode());
    }
}
