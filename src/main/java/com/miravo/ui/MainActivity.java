/*
 * Home screen that may start a base data download, adds the home fragment once, and on every
 * resume refreshes the store shown in the title bar and the org that goes with it. switchContent
 * opens the screen a menu entry names by class, passing the entry's title and id.
 */
package com.miravo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.miravo.db.DBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.base.BaseActivity;
import com.miravo.ui.fragment.Fragment_Home;
import com.miravo.util.DownLoadData;
import com.miravo.util.Pfxx;
import com.miravo.util.ValueFormat;
import com.miravo.vo.sliding.SlidingMenuBean;

import java.util.HashMap;
import java.util.List;

/**
 * 主界面：标题栏显示当前仓库，内容为首页（Fragment_Home）的功能表格
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 自动下载基础资料
        if (Pfxx.isautodownload()) {
            DownLoadData.downloadBaseData(this);
        }
        tv_title.setText(R.string.app_name);
        // After recreation the fragment manager restores the fragment, so it is added only on a
        // fresh start; adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.layout_content, new Fragment_Home()).commit();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs each time the screen comes back, so a store changed on another screen shows up
        // here.
        toRefreshNowStor();
    }

    @Override
    public Integer getContentViewID() {
        return R.layout.activity_main;
    }

    @Override
    public void onBoClick(View v) {
    }

    /**
     * 打开功能：菜单的 classname，带标题（lable）和菜单 id（beanid）
     */
    public void switchContent(SlidingMenuBean bean) {
        try {
            // Any failure, such as a class name that does not resolve, is caught and shown as a
            // toast with the entry's label.
            Intent intent = new Intent(this, Class.forName(bean.getClassname()));
            intent.putExtra("title", bean.getLable());
            intent.putExtra("beanid", String.valueOf(bean.getId()));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.msg_gnbky) + bean.getLable(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 标题栏显示当前仓库
     */
    public void toRefreshNowStor() {
        tv_stordoc.setText(getString(R.string.login_cangku) + ValueFormat.strToStr(Pfxx.getStordoc_name()));
        // 组织随当前仓库（如装箱切换仓库时带出仓库的组织），条码规则分配、参照按它过滤
        List<HashMap<String, String>> stor = DBCrud.select(this, "select pk_org from mapp_bd_stordoc where pk_stordoc=?",
                new String[]{ValueFormat.strToStr(Pfxx.getPk_stordoc())});
        // The org is overwritten only when the store row exists and has a non-empty pk_org;
        // otherwise the previous org stays.
        if (!stor.isEmpty() && !ValueFormat.isNull(stor.get(0).get("pk_org"))) {
            Pfxx.setPk_org(stor.get(0).get("pk_org"));
        }
    }
}
