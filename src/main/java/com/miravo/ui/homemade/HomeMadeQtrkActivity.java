/*
 * Adapts the home-made collect screen for receipts. It reports the inbound flag, its own detail
 * screen and the default head code "ZZQTRK", and it asks for the dialog to be shown. It also picks
 * the bill-type tree for the NC6X and YonSuite versions.
 */
package com.miravo.ui.homemade;

import android.view.View;

import com.miravo.db.RefDBCrud;
import com.miravo.ui.rwdd.HomeMadeCollectActivity;
import com.miravo.util.Constans;
import com.miravo.util.Pfxx;
import com.miravo.util.SharedPreferenceUtil;

public class HomeMadeQtrkActivity extends HomeMadeCollectActivity {
    @Override
    public void initView(){
    	super.initView();
        // The null checks skip any view that super.initView did not assign.
        if(ck_hongzi != null) {
            ck_hongzi.setVisibility(View.VISIBLE);
        }
        if(layout_unitprice != null) {
            layout_unitprice.setVisibility(View.VISIBLE);
        }
        String tenantId = SharedPreferenceUtil.getStringData("tenantId");
        // The scan-count field is shown only for these two tenant IDs; other tenants keep the
        // superclass's visibility.
        if(("d5ioan1m".equals(tenantId) || "wxpjwn9h".equals(tenantId))&&tv_scannum != null){
            tv_scannum.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public Class<?> getDetailActivity(){
        return HomeMadeQtrkDetailActivity.class;
    }
    @Override
    public Integer getCRKFlag(){
        return Constans.RKFLAG;
    }
    @Override
    public String getTreeType(){
        if(Pfxx.NC6X.equals(Pfxx.getVersion()) || Pfxx.YonSuite.equals(Pfxx.getVersion())){
            return RefDBCrud.REF_QTRBILLTYPE;
        }
        // Other versions use the superclass's tree type.
        return super.getTreeType();
    }
    @Override
    public String getDefaultPk_head(){
        return "ZZQTRK";
    }
    @Override
    public boolean isShowDlg(){
    	return true;
    }
}
