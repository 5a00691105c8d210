/*
 * Extends the inherited collect screen setup: once the parent has built its views, the scan-count
 * view is shown for two specific tenant IDs read from shared preferences.
 */
package com.miravo.ui.rkgl;

import android.view.View;

import com.miravo.ui.rwdd.RkRwddCollectActivity;
import com.miravo.util.SharedPreferenceUtil;

/**
 * 
 * @Description:其他入库采集数据
 */
public class QtrkCollectDataActivity extends RkRwddCollectActivity {

	@Override
	public void initView() {
		super.initView();
		String tenantId=SharedPreferenceUtil.getStringData("tenantId");
		//指定租户显示扫描数量
		if(("d5ioan1m".equals(tenantId) ||"wxpjwn9h".equals(tenantId)) && tv_scannum!=null){
			tv_scannum.setVisibility(View.VISIBLE);
		}
	}
}
