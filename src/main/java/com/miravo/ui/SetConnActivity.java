/*
 * After login, lets the user pick a core from YSPfxx's code list and then one tenant of that core
 * from the cached login result. The spinner drives showTenants, which rebuilds tenants in step
 * with the list rows. onBoClick reads the checked row from tenants, saves the choice and settings,
 * re-initialises Pfxx and moves on.
 */
package com.miravo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.base.BaseActivity;
import com.miravo.util.CacheUtils;
import com.miravo.util.Params;
import com.miravo.util.Pfxx;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.ValueFormat;
import com.miravo.util.YSPfxx;
import com.miravo.vo.LoginBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 连接设置：登录后选择云核心和租户。
 *
 * 租户取自登录时缓存的结果（CacheUtils.LOGIN_RESULT）。确定后保存 orgId（核心编码）、tenantId、yxyId
 * 和本连接的参数（version、isautodownload），然后进入 MainActivity，或回到 "class" 指定的界面。
 */
public class SetConnActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {

    Spinner sp_core;
    ListView lv_tenant;
    /**
     * Core whose tenants are listed now; onItemSelected compares against it to skip rebuilding the
     * same list.
     */
    String coreCode;
    List<LoginBean.DataBean.TenantListBean> allTenants = new ArrayList<LoginBean.DataBean.TenantListBean>();
    // 当前核心下的租户，与列表行一一对应
    List<LoginBean.DataBean.TenantListBean> tenants = new ArrayList<LoginBean.DataBean.TenantListBean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tv_title.setText(R.string.setconn_title);

        // Without a cached LoginBean that carries a tenant list, allTenants stays empty and every
        // core shows no tenants.
        Object cache = CacheUtils.readObject(this, CacheUtils.LOGIN_RESULT);
        if (cache instanceof LoginBean && ((LoginBean) cache).getData() != null
                && ((LoginBean) cache).getData().getTenantList() != null) {
            allTenants = ((LoginBean) cache).getData().getTenantList();
        }

        String[] coreCodes = YSPfxx.getTenantCodeLst();
        sp_core = findViewById(R.id.sp_core);
        ArrayAdapter<String> coreAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, coreCodes);
        coreAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_core.setAdapter(coreAdapter);
        // indexOf gives -1 when the saved orgId is not among the codes, and max turns that into
        // the first core.
        sp_core.setSelection(Math.max(0, Arrays.asList(coreCodes).indexOf(SharedPreferenceUtil.getStringData("orgId"))));
        sp_core.setOnItemSelectedListener(this);

        lv_tenant = findViewById(R.id.lv_tenant);
        lv_tenant.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        // Lists the selected core's tenants now, before any selection event arrives.
        showTenants((String) sp_core.getSelectedItem());
    }

    @Override
    public Integer getContentViewID() {
        return R.layout.activity_set_conn;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String code = (String) parent.getItemAtPosition(position);
        // A selection event for the core already shown is skipped, so the tenant the user checked
        // is not lost.
        if (!code.equals(coreCode)) {
            showTenants(code);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /** 列出该核心的租户，选中上次选过的租户 */
    private void showTenants(String code) {
        coreCode = code;
        tenants = new ArrayList<LoginBean.DataBean.TenantListBean>();
        List<String> names = new ArrayList<String>();
        for (LoginBean.DataBean.TenantListBean tb : allTenants) {
            // Example: if two of three cached tenants have this ysCode, the list shows those two,
            // and row i maps to tenants.get(i).
            if (code.equals(tb.getYsCode())) {
                tenants.add(tb);
                names.add(ValueFormat.isNullDefault(tb.getTenantName(), tb.getTenantId()));
            }
        }
        lv_tenant.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        String lastTenantId = SharedPreferenceUtil.getStringData("tenantId");
        // Re-checks the tenant saved by the last confirm if it belongs to this core.
        for (int i = 0; i < tenants.size(); i++) {
            if (lastTenantId.equals(tenants.get(i).getTenantId())) {
                lv_tenant.setItemChecked(i, true);
            }
        }
    }

    @Override
    public void onBoClick(View v) {
        if (v.getId() != R.id.btn_ok) {
            return;
        }
        int pos = lv_tenant.getCheckedItemPosition();
        // getCheckedItemPosition is -1 when nothing is checked, and then the user is asked to pick
        // a tenant.
        if (pos < 0 || pos >= tenants.size()) {
            Toast.makeText(this, getResources().getString(R.string.msg_qxzzh), Toast.LENGTH_SHORT).show();
            return;
        }
        LoginBean.DataBean.TenantListBean tb = tenants.get(pos);
        String yxyId = "";
        // yxyId comes from the first identity only and stays empty when there is none.
        if (tb.getIdentityList() != null && !tb.getIdentityList().isEmpty() && !ValueFormat.isNull(tb.getIdentityList().get(0).getYxyId())) {
            yxyId = tb.getIdentityList().get(0).getYxyId();
        }
        SharedPreferenceUtil.SaveData("orgId", coreCode);
        SharedPreferenceUtil.SaveData("tenantId", tb.getTenantId());
        SharedPreferenceUtil.SaveData("yxyId", yxyId);
        // Saves the version and auto-download parameters for this connection before initPfxx runs.
        Params.saveParamValue(this, Params.setParamValue("version", Pfxx.YonSuite));
        Params.saveParamValue(this, Params.setParamValue("isautodownload", "Y"));
        Pfxx.initPfxx(this, true);

        String back = getIntent().getStringExtra("class");
        Intent intent = new Intent();
        // An empty "class" extra leads to MainActivity; CLEAR_TOP removes the screens above the
        // target if it is already in the task.
        intent.setClassName(this, ValueFormat.isNull(back) ? MainActivity.class.getName() : back);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
