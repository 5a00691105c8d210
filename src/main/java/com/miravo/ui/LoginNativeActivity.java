/*
 * Shows a username and password sign-in screen for native login mode, and hands off to
 * LoginActivity when that mode is off. Pressing login checks the privacy checkbox and the inputs,
 * then shows a blocking progress dialog. On a background thread it tries each code from
 * YSPfxx.getTenantCodeLst() in order and stops at the first one whose response has a non-empty
 * tenant list. The result is posted back to the UI thread, where handleLoginResult caches it and
 * writes the identity and remembered credentials into Pfxx, SharedPreferenceUtil and Params. It
 * then picks SetConnActivity or MainActivity by comparing with the previously stored userId, orgId
 * and tenantId. The screen also handles language choice, saved as 0 or 1 in the "language"
 * preferences file, and a two-press back exit.
 */
package com.miravo.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miravo.api.service.YSCloudLoginService;
import com.miravo.application.MappApplication;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.base.BaseActivity;
import com.miravo.util.CacheUtils;
import com.miravo.util.DateUtil;
import com.miravo.util.Params;
import com.miravo.util.PasswordTextWatcher;
import com.miravo.util.Pfxx;
import com.miravo.util.QLLog;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.ValueFormat;
import com.miravo.util.YSPfxx;
import com.miravo.vo.LoginBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 本地登录模式的登录页；非本地登录模式时转到 LoginActivity。
 *
 * 依次用 YSPfxx.getTenantCodeLst() 中的各个核心调用 YSCloudLoginService 登录，
 * 取第一个有租户的核心的结果。
 */
public class LoginNativeActivity extends BaseActivity {

    /**
     * Preference key for privacy consent: "1" means agreed and "0" means not. initView reads it to
     * restore the checkbox, and every tap on the checkbox or its agreement label writes it.
     */
    private static final String PRIVACY_AGREED = "privacyAgreed";

    private static final boolean USE_APP_SCOPED_TENANT = true;

    CheckBox privacyCb;
    TextView privacyAgreeTv;
    TextView privacyNameTv;
    Button btn_login;
    CheckBox isSavePass;
    boolean isChecked;
    int selected;
    int loginOut;
    /**
     * Flag for the two-press exit. The first back press sets it and handler clears it two seconds
     * later, so only a second press inside that window finishes the activity. Because it is
     * static, all instances of this class share it.
     */
    private static boolean isExit = false;
    EditText password;
    EditText username;
    TextView languageTv;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * Non-null only while a login request is in flight. showLoginLoading uses this to avoid
     * opening a second dialog, and dismissLoginLoading resets it.
     */
    ProgressDialog loginPd;

    /**
     * Receives the delayed empty message posted by exit() and clears isExit, which closes the
     * two-second exit window.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 非本地登录模式时改用 LoginActivity
        if (!Pfxx.isNativeLoginMode()) {
            // The return stops initView and the permission request from running on an activity
            // that is already finishing.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // Runs only in native mode and before initView, which reads the stored login user and
        // password back from Pfxx.
        Pfxx.initPfxx(this, true);

        initView();
        verifyStoragePermissions(this);
    }

    @Override
    public Integer getContentViewID() {
        return R.layout.activity_login_native;
    }

    /**
     * Wires the views to this activity as click listener. The three privacy views are each
     * null-checked, so a layout without them still works; onBtnLogin_Click then skips the consent
     * check because privacyCb stays null.
     */
    public void initView() {
        username = findViewById(R.id.login_username_et);
        username.setOnClickListener(this);

        languageTv = findViewById(R.id.text1);
        languageTv.setOnClickListener(this);

        password = findViewById(R.id.login_password_et);
        password.setOnClickListener(this);

        btn_login = findViewById(R.id.login_btn_login);

        isSavePass = findViewById(R.id.login_issavepass);
        isSavePass.setOnClickListener(this);

        privacyCb = findViewById(R.id.login_privacy_cb);
        privacyAgreeTv = findViewById(R.id.login_privacy_agree_tv);
        privacyNameTv = findViewById(R.id.login_privacy_name_tv);
        if (privacyCb != null) {
            privacyCb.setOnClickListener(this);
            privacyCb.setChecked("1".equals(SharedPreferenceUtil.getStringData(PRIVACY_AGREED)));
        }
        if (privacyAgreeTv != null) {
            privacyAgreeTv.setOnClickListener(this);
        }
        if (privacyNameTv != null) {
            privacyNameTv.setOnClickListener(this);
        }

        TextView switchView = findViewById(R.id.tv_switch_native_login);
        if (switchView != null) {
            switchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets H5 mode before starting LoginActivity. finish() removes this screen, so
                    // back does not return to it.
                    Pfxx.setLoginMode(Pfxx.LOGIN_MODE_H5);
                    startActivity(new Intent(LoginNativeActivity.this, LoginActivity.class));
                    finish();
                }
            });
        }
        btn_login.setOnClickListener(this);

        // 自动填入上次登录用户名和密码
        username.setText(Pfxx.getLoginUser());
        password.setText(Pfxx.getLoginPassword());
        // The save-password box is ticked only when a stored password exists, so a user who chose
        // not to save one sees it unticked.
        if (Pfxx.getLoginPassword() != null && !"".equals(Pfxx.getLoginPassword())) {
            isSavePass.setChecked(true);
        }

        // Reconciles the stored language code (0 Simplified Chinese, 1 English, -1 never chosen)
        // with the current locale. changeAppLanguage is called only on a mismatch because it ends
        // in recreate(); calling it every time would recreate the activity in a loop. Example:
        // stored 1 with locale language "zh" switches to Locale.US, and after the recreate the
        // language is "en", so nothing further happens.
        int langcodeint = getSharedPreferences("language", MODE_PRIVATE).getInt("language", -1);
        String langcodestr = getResources().getConfiguration().locale.getLanguage();
        if (langcodeint == 0) {
            if (langcodestr.endsWith("en")) {
                changeAppLanguage(Locale.SIMPLIFIED_CHINESE);
            }
        } else if (langcodeint == 1) {
            if (langcodestr.endsWith("zh")) {
                changeAppLanguage(Locale.US);
                isSavePass.setText(getResources().getString(R.string.keep_passwords_in_mind));
            }
        }

        // The overrides only call through to PasswordTextWatcher, so the password field behaves
        // exactly as that class defines.
        password.addTextChangedListener(new PasswordTextWatcher(password) {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                super.beforeTextChanged(charSequence, i, i1, i2);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                super.onTextChanged(charSequence, i, i1, i2);
            }
        });
    }

    @Override
    public void onBoClick(View v) {
        // Routes clicks by view id; ids not listed here are ignored.
        if (v.getId() == R.id.login_btn_login) {
            onBtnLogin_Click();
        } else if (v.getId() == R.id.login_privacy_cb) {
            // By the time the click arrives the checkbox has already toggled itself, so its new
            // state is saved as is.
            SharedPreferenceUtil.SaveData(PRIVACY_AGREED, privacyCb.isChecked() ? "1" : "0");
        } else if (v.getId() == R.id.login_privacy_agree_tv) {
            if (privacyCb != null) {
                // Tapping the agreement text flips the box by hand and saves the same "1"/"0"
                // flag, so the label works like part of the checkbox.
                privacyCb.setChecked(!privacyCb.isChecked());
                SharedPreferenceUtil.SaveData(PRIVACY_AGREED, privacyCb.isChecked() ? "1" : "0");
            }
        } else if (v.getId() == R.id.login_privacy_name_tv) {
            showPrivacyPolicy();
        } else if (v.getId() == R.id.text1) {
            // The dialog index matches the stored code: index 0 is Simplified Chinese and index 1
            // is English.
            final String[] languages = {"简体中文", "English"};
            SharedPreferences sharedPreferences = getSharedPreferences("language", MODE_PRIVATE);
            int language = sharedPreferences.getInt("language", -1);
            // With no stored choice, the preselected item comes from the device default. It is 0
            // only if the default locale string equals one of the three Chinese Locale constants,
            // and 1 otherwise. Example: "zh_CN" gives 0, while "en_US" or "zh_HK" gives 1.
            if (language == -1) {
                String langdefault = Locale.getDefault().toString();
                int langcodeint = 1;
                if (langdefault.equals(Locale.CHINESE.toString()) ||
                        langdefault.equals(Locale.SIMPLIFIED_CHINESE.toString()) ||
                        langdefault.equals(Locale.TRADITIONAL_CHINESE.toString())) {
                    langcodeint = 0;
                }
                language = langcodeint;
            }
            new AlertDialog.Builder(this)
                    .setSingleChoiceItems(languages, language, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                changeAppLanguage(Locale.SIMPLIFIED_CHINESE);
                            } else if (which == 1) {
                                changeAppLanguage(Locale.US);
                            }
                            isSavePass.setText(getResources().getString(R.string.keep_passwords_in_mind));
                            preferences = getSharedPreferences("language", MODE_PRIVATE);
                            editor = preferences.edit();
                            editor.putInt("language", which);
                            // commit() writes synchronously, so the choice is on disk before the
                            // recreated activity reads it in initView.
                            editor.commit();
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    private void onBtnLogin_Click() {
        // Consent is enforced only when the layout has the checkbox.
        if (privacyCb != null && !privacyCb.isChecked()) {
            Toast.makeText(this, getResources().getString(R.string.msg_YS_privacy_need_agree), Toast.LENGTH_SHORT).show();
            return;
        }
        // A null Editable counts as empty. Both values are trimmed and checked username first, so
        // a missing username is reported even when the password is also empty.
        final String userCode = username.getText() == null ? "" : username.getText().toString().trim();
        final String userpwd = password.getText() == null ? "" : password.getText().toString().trim();

        if (ValueFormat.isNull(userCode)) {
            Toast.makeText(this, getResources().getString(R.string.msg_username_hint), Toast.LENGTH_SHORT).show();
            return;
        }
        if (ValueFormat.isNull(userpwd)) {
            Toast.makeText(this, getResources().getString(R.string.msg_password_hint), Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog opens before the thread starts. The posted UI runnable always calls
        // dismissLoginLoading first, so the dialog closes on every outcome.
        showLoginLoading();

        // The network calls run off the main thread. Only the runnable posted through
        // runOnUiThread touches views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The order of these codes decides precedence, because the loop keeps only the
                // first code that produces tenants.
                String[] tenantCodeLst = YSPfxx.getTenantCodeLst();

                LoginBean.DataBean merged = null;
                String firstErrorMsg = null;

                // For each code, a null parse result records the failure message and continues, an
                // exception records its message, an empty tenant list is skipped without recording
                // anything, and a populated one ends the loop. firstErrorMsg keeps only the first
                // non-empty message. Example: if A throws "timeout", B fails with "bad password"
                // and C has no tenants, merged stays null and the toast shows "timeout".
                for (String tenantCode : tenantCodeLst) {
                    try {
                        String jsonStr = YSCloudLoginService.loginByPassword(
                                LoginNativeActivity.this, tenantCode, userCode, userpwd);
                        LoginBean.DataBean bean = YSCloudLoginService.parseLoginResponse(jsonStr, tenantCode);
                        if (bean == null) {
                            String msg = YSCloudLoginService.extractFailMessage(jsonStr);
                            QLLog.d(MappApplication.getInstance(), "云登录", "核心 " + tenantCode + " 未登录成功：" + msg);
                            if (!ValueFormat.isNull(msg) && ValueFormat.isNull(firstErrorMsg)) {
                                firstErrorMsg = msg;
                            }
                            continue;
                        }
                        // 优先使用应用范围的租户信息，缺少的 userId/userName 从登录结果补上
                        LoginBean.DataBean appBean = YSCloudLoginService.fetchAppScopedTenant(jsonStr, tenantCode);
                        // When an app-scoped bean exists it replaces bean, taking the userId and
                        // userName it lacks from the login result. The tenant check below then
                        // applies to the app-scoped tenant list.
                        if (appBean != null) {
                            if (ValueFormat.isNull(appBean.getUserId())) {
                                appBean.setUserId(bean.getUserId());
                            }
                            if (ValueFormat.isNull(appBean.getUserName())) {
                                appBean.setUserName(bean.getUserName());
                            }
                            bean = appBean;
                        }
                        if (bean.getTenantList() == null || bean.getTenantList().isEmpty()) {
                            QLLog.d(MappApplication.getInstance(), "云登录", "核心 " + tenantCode + " 无租户，跳过");
                            continue;
                        }
                        // merged is always null at this point because the loop breaks straight
                        // after the first assignment, so mergeLoginBean just returns bean.
                        merged = mergeLoginBean(merged, bean);
                        // 只取第一个有租户的核心
                        break;
                    } catch (Exception e) {
                        QLLog.d(MappApplication.getInstance(), "云登录", "核心 " + tenantCode + " 异常：" + e.getMessage());
                        if (ValueFormat.isNull(firstErrorMsg)) {
                            firstErrorMsg = e.getMessage();
                        }
                    }
                }

                // Final copies so the anonymous UI runnable can capture the results.
                final LoginBean.DataBean finalBean = merged;
                final String finalErrorMsg = firstErrorMsg;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoginLoading();
                        // Null means no code produced tenants. The toast shows the first recorded
                        // error, or the generic server message when none was recorded.
                        if (finalBean == null) {
                            Toast.makeText(LoginNativeActivity.this,
                                    ValueFormat.isNull(finalErrorMsg)
                                            ? getResources().getString(R.string.msg_fwqljsb)
                                            : finalErrorMsg,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        handleLoginResult(finalBean, userCode, userpwd);
                    }
                });
            }
        }).start();
    }

    /**
     * Works on a full LoginBean whose code must be 0. It reads tenants from getTenants() and
     * stores as yxyId the identityId of the tenant whose id equals code. Like handleLoginResult,
     * it caches the bean and saves credentials, but it always opens MainActivity.
     */
    private void handleLegacyResult(LoginBean bean, String userCode, String userpwd, String code) {
        //处理接口返回
        try {
            if (bean == null || bean.getCode() != 0) {
                String msg = bean == null ? getResources().getString(R.string.msg_fwqljsb) : bean.getMessage();
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                return;
            }
            LoginBean.DataBean data = bean.getData();
            // Login is refused when business info is present but its identity id is empty; missing
            // business info does not block login.
            if (data.getBusinessInfo() != null && ValueFormat.isNull(data.getBusinessInfo().getIdentityId())) {
                Toast.makeText(this, getResources().getString(R.string.msg_gyhyty), Toast.LENGTH_SHORT).show();
                return;
            }

            List<LoginBean.DataBean.TenantListBean> tenants = data.getTenants();

            if (tenants != null) {
                for (int k = 0; k < tenants.size(); ++k) {
                    QLLog.d(MappApplication.getInstance(), "原始登录-租户",
                            tenants.get(k).getTenantId() + " / " + tenants.get(k).getTenantName());
                }
            } else {
                QLLog.d(MappApplication.getInstance(), "原始登录-租户", "tenants 为空");
            }


            //缓存登录信息
            CacheUtils.saveObject(this, bean, CacheUtils.LOGIN_RESULT);
            String xm = "";
            if (data.getUserInfo() != null) {
                xm = data.getUserInfo().getUserName();
            } else {
                xm = "";
            }
            Pfxx.setLoginUserName(xm);
            Pfxx.setLoginUser(userCode);
            Pfxx.setLoginPassword(userpwd);
            Pfxx.setIs_login(true);
            if (ValueFormat.isNull(Pfxx.dbizDate)) {
                Pfxx.dbizDate = DateUtil.getLocalDate();
            }

            //存储userid和yxyid
            if (data.getUserInfo() != null) {
                // Prefers the nested user info's id and falls back to the top-level userId.
                SharedPreferenceUtil.SaveData("userId", data.getUserInfo().getUserId());
            } else {
                SharedPreferenceUtil.SaveData("userId", data.getUserId());
            }
            SharedPreferenceUtil.SaveData("userName", xm);
            if (tenants != null) {
                for (int k = 0; k < tenants.size(); ++k) {
                    // If no tenant id equals code, the stored yxyId is left unchanged.
                    if (code.equals(tenants.get(k).getTenantId())) {
                        SharedPreferenceUtil.SaveData("yxyId", tenants.get(k).getIdentityId());
                        break;
                    }
                }
            }

            //保存上次用户名,密码
            Params.saveParamValue(this, Params.setParamValue("lastuser", userCode));
            // When the box is unticked, only brecordpwd becomes "N"; any earlier lastpwd value is
            // not overwritten here.
            if (isSavePass.isChecked()) {
                Params.saveParamValue(this, Params.setParamValue("lastpwd", userpwd));
                Params.saveParamValue(this, Params.setParamValue("brecordpwd", "Y"));
            } else {
                Params.saveParamValue(this, Params.setParamValue("brecordpwd", "N"));
            }
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            QLLog.d(MappApplication.getInstance(), "原始登录结果", e.getMessage());
            Toast.makeText(this, getResources().getString(R.string.msg_fwqljsb) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills first's blank userId, userName and openId from more, and appends more's tenants to
     * first's list, creating that list when it is null. first is changed in place and returned; if
     * either argument is null the other is returned. Example: tenants [T1] and [T2] give first
     * with [T1, T2]; duplicates are not removed.
     */
    private LoginBean.DataBean mergeLoginBean(LoginBean.DataBean first, LoginBean.DataBean more) {
        if (first == null) return more;
        if (more == null) return first;
        if (ValueFormat.isNull(first.getUserId())) first.setUserId(more.getUserId());
        if (ValueFormat.isNull(first.getUserName())) first.setUserName(more.getUserName());
        if (ValueFormat.isNull(first.getOpenId())) first.setOpenId(more.getOpenId());
        List<LoginBean.DataBean.TenantListBean> tenants = first.getTenantList();
        if (tenants == null) {
            tenants = new ArrayList<>();
            first.setTenantList(tenants);
        }
        if (more.getTenantList() != null) {
            tenants.addAll(more.getTenantList());
        }
        return first;
    }

    /**
     * Takes the chosen DataBean on the UI thread, caches it, persists identity and credentials,
     * and opens the next screen. Any exception is logged and shown as a toast, and the activity
     * stays open.
     */
    private void handleLoginResult(LoginBean.DataBean data, String userCode, String userpwd) {
        try {
            if (data == null) {
                Toast.makeText(this, getResources().getString(R.string.msg_fwqljsb), Toast.LENGTH_SHORT).show();
                return;
            }
            if (data.getBusinessInfo() != null && ValueFormat.isNull(data.getBusinessInfo().getIdentityId())) {
                Toast.makeText(this, getResources().getString(R.string.msg_gyhyty), Toast.LENGTH_SHORT).show();
                return;
            }
            // Falls back to getTenants() when tenantList is null or empty, so either field can
            // supply the list.
            List<LoginBean.DataBean.TenantListBean> tenants = data.getTenantList();
            if (tenants == null || tenants.isEmpty()) {
                tenants = data.getTenants();
            }
            if (tenants != null) {
                for (int k = 0; k < tenants.size(); ++k) {
                    LoginBean.DataBean.TenantListBean tb = tenants.get(k);
                    // 租户 lextiiuz 的网关改到局域网地址
                    if ("lextiiuz".equals(tb.getTenantId())) {
                        // Changes the bean in the shared list before it is cached below, so the
                        // cached login result carries Pfxx.gatewayUrl for this tenant.
                        tb.setGatewayUrl(Pfxx.gatewayUrl);
                    }
                }
            }
            // Prefers the top-level field, then the nested user info, then an empty string;
            // userName below follows the same order.
            String userId = !ValueFormat.isNull(data.getUserId()) ? data.getUserId()
                    : (data.getUserInfo() != null ? data.getUserInfo().getUserId() : "");
            String userName = !ValueFormat.isNull(data.getUserName()) ? data.getUserName()
                    : (data.getUserInfo() != null ? data.getUserInfo().getUserName() : "");

            // 记录登录前的老状态（用于判断是否之前已选过核心/租户）
            String lastUserId = SharedPreferenceUtil.getStringData("userId");
            String lastCoreCode = SharedPreferenceUtil.getStringData("orgId");
            String lastTenantId = SharedPreferenceUtil.getStringData("tenantId");

            LoginBean loginBean = new LoginBean();
            // Wraps the data with code 0 so that LOGIN_RESULT holds a LoginBean, the same type the
            // cache receives in handleLegacyResult.
            loginBean.setCode(0);
            loginBean.setData(data);
            CacheUtils.saveObject(this, loginBean, CacheUtils.LOGIN_RESULT);
            Pfxx.setLoginUserName(userName);
            Pfxx.setLoginUser(userCode);
            Pfxx.setLoginPassword(userpwd);
            Pfxx.setIs_login(true);
            if (ValueFormat.isNull(Pfxx.dbizDate)) {
                Pfxx.dbizDate = DateUtil.getLocalDate();
            }

            // The previous userId, orgId and tenantId must be read before this write; otherwise
            // lastUserId would always equal userId and the same-user rule could never send the
            // user to SetConnActivity.
            SharedPreferenceUtil.SaveData("userId", userId);
            SharedPreferenceUtil.SaveData("userName", userName);

            // 把当前租户的 yxyId 保存下来
            if (!ValueFormat.isNull(lastTenantId) && tenants != null) {
                // Uses the first identity's yxyId of the tenant matching the previous tenantId, or
                // an empty string if it has none. If there is no previous tenant or no match, the
                // stored yxyId is left unchanged.
                for (int k = 0; k < tenants.size(); ++k) {
                    LoginBean.DataBean.TenantListBean tb = tenants.get(k);
                    if (lastTenantId.equals(tb.getTenantId())) {
                        String yxyId = "";
                        if (tb.getIdentityList() != null && !tb.getIdentityList().isEmpty() && !ValueFormat.isNull(tb.getIdentityList().get(0).getYxyId())) {
                            yxyId = tb.getIdentityList().get(0).getYxyId();
                        }
                        SharedPreferenceUtil.SaveData("yxyId", yxyId);
                        break;
                    }
                }
            }

            Params.saveParamValue(this, Params.setParamValue("lastuser", userCode));
            if (isSavePass.isChecked()) {
                Params.saveParamValue(this, Params.setParamValue("lastpwd", userpwd));
                Params.saveParamValue(this, Params.setParamValue("brecordpwd", "Y"));
            } else {
                Params.saveParamValue(this, Params.setParamValue("brecordpwd", "N"));
            }

            // 跳转规则：
            // 1) 上次登录的不是同一用户（lastUserId 不一致）
            // 2) 之前没选过核心（lastCoreCode 空）
            // 3) 上次的租户不在新 tenants 列表里
            // 任一满足 → SetConnActivity（重新选择核心和租户）
            // 都不满足 → MainActivity
            boolean hasLoggedBefore = !ValueFormat.isNull(lastUserId) && lastUserId.equals(userId);
            boolean hasSelectedCore = !ValueFormat.isNull(lastCoreCode);
            // When no tenant was stored before, this counts as valid, so rule 3 applies only to a
            // stored tenant that has disappeared. Example: lastUserId "u1" equals userId, orgId
            // "c1" is set, and tenantId "t9" is not in the list, so the user goes to
            // SetConnActivity.
            boolean tenantStillValid = ValueFormat.isNull(lastTenantId) || containsTenant(tenants, lastTenantId);
            Intent target;
            if (!hasLoggedBefore || !hasSelectedCore || !tenantStillValid) {
                target = new Intent(this, SetConnActivity.class);
            } else {
                target = new Intent(this, MainActivity.class);
            }
            startActivity(target);
            finish();
        } catch (Exception e) {
            // Any failure after the login call, including in the persistence steps, keeps the user
            // on this screen with the generic message plus the exception text.
            QLLog.d(MappApplication.getInstance(), "登录结果处理", e.getMessage());
            Toast.makeText(this, getResources().getString(R.string.msg_fwqljsb) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean containsTenant(List<LoginBean.DataBean.TenantListBean> tenants, String tenantId) {
        // Returns false for a null list or a blank id; otherwise it does a linear match on
        // tenantId.
        if (tenants == null || ValueFormat.isNull(tenantId)) return false;
        for (int i = 0; i < tenants.size(); ++i) {
            if (tenantId.equals(tenants.get(i).getTenantId())) return true;
        }
        return false;
    }

    private void showPrivacyPolicy() {
        // If PrivacyPolicyActivity cannot be started, the failure is only logged and the login
        // screen stays as it is.
        try {
            startActivity(new Intent(this, PrivacyPolicyActivity.class));
        } catch (Exception e) {
            QLLog.d(MappApplication.getInstance(), "隐私政策", e.getMessage());
        }
    }

    private void showLoginLoading() {
        try {
            if (loginPd == null) {
                loginPd = ProgressDialog.show(this, getResources().getString(R.string.msg_tips), getResources().getString(R.string.msg_wlqqz));
                // Not cancelable, so the user cannot dismiss it and start a second login while the
                // thread runs; only dismissLoginLoading closes it.
                loginPd.setCancelable(false);
            }
        } catch (Exception ex) {
            QLLog.d(MappApplication.getInstance(), "登录进度框", ex.getMessage());
        }
    }

    private void dismissLoginLoading() {
        try {
            if (loginPd != null && loginPd.isShowing()) {
                loginPd.dismiss();
            }
        } catch (Exception ex) {
            QLLog.d(MappApplication.getInstance(), "登录进度框", ex.getMessage());
        } finally {
            // Cleared in finally, so the next showLoginLoading creates a fresh dialog even if
            // dismiss threw.
            loginPd = null;
        }
    }

    /**
     * Updates the resources configuration to the locale, stores the language code in Pfxx.langcode
     * ("zh" or "en" for the two locales used here), and calls recreate() so the views reload their
     * strings.
     */
    public void changeAppLanguage(Locale locale) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Configuration conf = getResources().getConfiguration();
        // setLocale exists from API 17; older versions assign the locale field directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(locale);
        } else {
            conf.locale = locale;
        }
        getResources().updateConfiguration(conf, dm);
        Pfxx.langcode = locale.getLanguage();
        recreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is handled here and returns false. Together with the empty onBackPressed, this
            // means back never uses the default finish.
            exit();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onBackPressed() {
    }

    private void exit() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_zayctccx), Toast.LENGTH_SHORT).show();
            // Posts the reset after 2000 ms; a second back press before then goes to the else
            // branch and finishes.
            handler.sendEmptyMessageDelayed(0, 2000);
        } else {
            finish();
        }
    }

    /**
     * Requests read storage, write storage and camera together with request code 1, but only when
     * write storage is not granted. If write storage is already granted, camera is not requested
     * here. Exceptions are only printed.
     */
    public static void verifyStoragePermissions(Activity activity) {
        String[] PERMISSIONS_STORAGE = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        try {
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
