/*
 * Drives a screen that moves scanned goods from one store and rack to another, with either of two
 * transfer methods chosen by radio buttons. Picker results from PubTreeActivity fill the store and
 * rack fields, each field's tag holding the id and its text the name. The csflags set on store
 * selection decide whether a rack is required and whether the in-rack is filled from
 * goods-comparison rows. Scans and material hits are checked against the chosen stores before the
 * base class handles them. The settings are copied into bodyMap before the base save, and the base
 * class groups rows by both stores and the transfer method.
 */
package com.miravo.ui.homemade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.miravo.db.DBCrud;
import com.miravo.db.PubDBCrud;
import com.miravo.db.RefDBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.adapter.SelMaterialAdapter;
import com.miravo.ui.pubtreeref.PubTreeActivity;
import com.miravo.ui.rwdd.HomeMadeCollectActivity;
import com.miravo.util.Pfxx;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.ValueFormat;

import java.util.HashMap;
import java.util.List;

public class HomeMadeWhsActivity extends HomeMadeCollectActivity{
	RadioButton radio_zjzk,radio_zc;
	EditText et_instor, et_outstor, et_inrack, et_outrack;
	/**
	 * Whether the chosen out-store and in-store need a rack, as reported by PubDBCrud.getCsflag;
	 * they enable the rack fields and switch on the rack checks.
	 */
	boolean outCsflag = false, inCsflag = false;
	/**
	 * Set when the current material has more than one SKU, so the automatic save waits until an
	 * SKU is picked.
	 */
	boolean needAutoSaveAfterSku=false;
	@Override
	public Integer getContentViewID() {
		return R.layout.activity_whs_collect;
	}
	@Override
	public void initView() {
		super.initView();
		String tenantId = SharedPreferenceUtil.getStringData("tenantId");
		// The scan counter is shown only for these two tenant ids, and only when the layout
		// provides it.
		if (("d5ioan1m".equals(tenantId) || "wxpjwn9h".equals(tenantId)) && tv_scannum != null )
			tv_scannum.setVisibility(View.VISIBLE);
	}
	@Override
	public Class<?> getDetailActivity() {
		return HomeMadeWhsDetailActivity.class;
	}
	@Override
	public void initRackView() {
		radio_zjzk = (RadioButton)findViewById(R.id.radio_zjzk);
		radio_zc = (RadioButton)findViewById(R.id.radio_zc);
		// The first transfer method is preselected, so the "neither checked" save check fails only
		// after a later uncheck.
		radio_zjzk.setChecked(true);
		et_outstor =  (EditText) findViewById(R.id.et_outstor);
		// The out-store starts as the default store from Pfxx and is locked, so the user does not
		// normally change it.
		et_outstor.setTag(Pfxx.getPk_stordoc());
		et_outstor.setText(RefDBCrud.getNameByID(this, RefDBCrud.REF_STOR, null, Pfxx.getPk_stordoc()));
		et_outstor.setEnabled(false);
		et_outstor.setOnClickListener(this);
		et_instor =  (EditText) findViewById(R.id.et_instor);
		et_instor.setOnClickListener(this);
		et_outrack = (EditText) findViewById(R.id.et_outrack);
		et_outrack.setOnClickListener(this);
		// Aliasing the base class's rack field to the out-rack makes inherited rack handling,
		// including afterRack, fill the out-rack.
		et_rack = et_outrack;
		et_inrack = (EditText) findViewById(R.id.et_inrack);
		et_inrack.setOnClickListener(this);
		// The initial out-store is the default store, so the inherited csflag applies to it.
		outCsflag = csflag;
		if(outCsflag)
			et_outrack.setHint(getResources().getString(R.string.mx_outrack_hint));
	}
	//控件点击事件
	public void onBoClick(View v) {
		if(v==et_outstor)
			onOutStor();
		else if(v==et_instor)
			onInStor();
		else if(v==et_outrack)
			onOutRack();
		else if(v==et_inrack)
			onInRack();
		else if(v==radio_zjzk){
			// The two radio buttons are kept mutually exclusive here by setting each to the
			// opposite of the one that was clicked.
			radio_zjzk.setChecked(radio_zjzk.isChecked());
			radio_zc.setChecked(!radio_zjzk.isChecked());
		}else if(v==radio_zc){
			radio_zc.setChecked(radio_zc.isChecked());
			radio_zjzk.setChecked(!radio_zc.isChecked());
		}else
			super.onBoClick(v);
	}
	public void onOutRack() {
		// Racks are listed per store, so an out-store must be picked first; its id tag becomes the
		// picker's strwhere filter.
		if(ValueFormat.isNull(et_outstor.getText())){
			Toast.makeText(this, getResources().getString(R.string.msg_qxzdzcck), Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent();
		intent.setClass(this, PubTreeActivity.class);
		intent.putExtra("treetype", RefDBCrud.REF_RACK);
		intent.putExtra("strwhere", "" + et_outstor.getTag());
		// Request codes: 3 out-store, 4 in-store, 5 out-rack, 6 in-rack; onActivityResult routes
		// on these.
		startActivityForResult(intent, 5);
	}
	public void onInRack() {
		if(ValueFormat.isNull(et_instor.getText())){
			Toast.makeText(this, getResources().getString(R.string.msg_qxzdzrck), Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent();
		intent.setClass(this, PubTreeActivity.class);
		intent.putExtra("treetype", RefDBCrud.REF_RACK);
		intent.putExtra("strwhere", "" + et_instor.getTag());
		startActivityForResult(intent, 6);
	}
	public void onOutStor() {
		Intent intent = new Intent();
		intent.setClass(this, PubTreeActivity.class);
		intent.putExtra("treetype", RefDBCrud.REF_STOR);
		startActivityForResult(intent, 3);
	}
	public void onInStor() {
		Intent intent = new Intent();
		intent.setClass(this, PubTreeActivity.class);
		intent.putExtra("treetype", RefDBCrud.REF_STOR);
		startActivityForResult(intent, 4);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled pickers and unknown request codes fall through to the base class.
		if (resultCode == RESULT_OK) {
			if(requestCode==5){//转出货位
				String id = data.getStringExtra("pk_id");
				String name = data.getStringExtra("name");
				et_outrack.setTag(id);
				et_outrack.setText(name);
				chageRackSetSaveBtn(id);
				return;
			}else if(requestCode==6){//转入货位
				String id = data.getStringExtra("pk_id");
				String name = data.getStringExtra("name");
				et_inrack.setTag(id);
				et_inrack.setText(name);
				chageRackSetSaveBtn(id);
				return;
			}else if(requestCode==3){//------------转出仓库
				String id = data.getStringExtra("pk_id");
				String name = data.getStringExtra("name");
				et_outstor.setTag(id);
				et_outstor.setText(name);
				// A rack belongs to one store, so changing the store clears the rack and enables
				// the rack field only when the new store needs one.
				outCsflag = PubDBCrud.getCsflag(this, id);
				if(outCsflag){
					et_outrack.setHint(getResources().getString(R.string.mx_outrack_hint));
					et_outrack.setEnabled(true);
				}else{
					et_outrack.setHint("");
					et_outrack.setEnabled(false);
				}
				et_outrack.setTag("");
				et_outrack.setText("");
				return;
			}else if (requestCode == 4) {// ---------------转入仓库
				String id = data.getStringExtra("pk_id");
				String name = data.getStringExtra("name");
				et_instor.setTag(id);
				et_instor.setText(name);
				inCsflag = PubDBCrud.getCsflag(this, id);
				if(inCsflag){
					et_inrack.setHint(getResources().getString(R.string.mx_inrack_hint));
					et_inrack.setEnabled(true);
				}else{
					et_inrack.setHint("");
					et_inrack.setEnabled(false);
				}
				et_inrack.setTag("");
				et_inrack.setText("");
				// After an in-store is chosen, a goods-comparison rack for the current material
				// may be filled in at once.
				chageRackSetSaveBtn(id);
				setInRackByGC();
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 货物入仓货位
	 */
	protected void setInRackByGC(){
		// The rack is looked up only when the in-store needs racks, the isgoodscomparison
		// preference is on, a body row is loaded, the detail has no id yet, and an in-store is
		// chosen.
		if(inCsflag && SharedPreferenceUtil.getBooleanData("isgoodscomparison") && bodyMap!=null && bodyMap.size()>0 
				&& ValueFormat.isNull(mxMap.get("id")) && !ValueFormat.isNull(et_instor.getTag())){
			String pk_material = mxMap.get("pk_material");
			// The detail's material wins; the body row's material is the fallback.
			pk_material = ValueFormat.isNull(pk_material) ? bodyMap.get("pk_material") : pk_material;
			String rackSql = "select gc.pk_rack,gc.hname,rack.code,gc.inpriority,gc.outpriority from mapp_bd_goodscomparison gc " +
					" left join mapp_bd_rack rack on rack.pk_rack = gc.pk_rack " +
					" where gc.pk_stordoc = '" + escapeSql(et_instor.getTag()) + "' and gc.pk_material = '" + escapeSql(pk_material) + "'";
			if(isRk()){
				// For inbound documents, rows are ordered so the lowest inpriority comes first in
				// the list.
				rackSql += " order by inpriority asc ";
			}
			final List<HashMap<String,String>> rows = DBCrud.select(HomeMadeWhsActivity.this, rackSql);
			// Single-element arrays let the anonymous dialog listeners write the chosen rack back
			// into this method.
			final String[] pk_rack = new String[]{null};
			final String[] hname = new String[]{null};
			// One match is taken without asking; zero matches leave the in-rack untouched; several
			// open a chooser.
			if(rows!=null && rows.size()==1){
				pk_rack[0] = rows.get(0).get("pk_rack");
				hname[0] = rows.get(0).get("hname");
			}else if(rows!=null && rows.size()>1){
				//多个货位选择
				AlertDialog.Builder dialog = new AlertDialog.Builder(HomeMadeWhsActivity.this);
				dialog.setTitle(getResources().getString(R.string.title_xzyghw));
				String[] rackList= new String[rows.size()];
				for(int i = 0;i<rows.size();i++) {
					HashMap<String, String> map = rows.get(i);
					// Entries read as "index:code  name", for example "2:A-01  Shelf A".
					rackList[i] = (i + 1) + ":" + map.get("code") + "  " + map.get("hname");
				}
				// 选中后抛出异常以退出下方的 Looper.loop()
				dialog.setAdapter(new SelMaterialAdapter(HomeMadeWhsActivity.this, rackList, null), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int index) {
						pk_rack[0] = ValueFormat.strToStr(rows.get(index).get("pk_rack"));
						hname[0] = ValueFormat.strToStr(rows.get(index).get("hname"));
						// The nested loop dispatches this click, so the exception leaves
						// Looper.loop below, is caught there, and the method resumes with the
						// choice stored.
						throw new RuntimeException();
					}
				});
				dialog.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling also ends the wait, but pk_rack stays null, so the in-rack
						// field is left as it was.
						throw new RuntimeException();
					}
				});
				// Without this, dismissing the dialog another way would leave the nested loop
				// running.
				dialog.setCancelable(false);//不能关闭
				Dialog d = dialog.show();
				// 阻塞等待用户选择
				try {
					Looper.getMainLooper();
					// Runs the message loop inside this call, so the code after it waits until a
					// button throws.
					Looper.loop();
				} catch(RuntimeException e) {}
				d.dismiss();
			}
			// Only a non-empty rack id replaces the field, so a cancelled or empty choice keeps
			// any earlier value.
			if(!ValueFormat.isNull(pk_rack[0])){
				et_inrack.setTag(pk_rack[0]);
				et_inrack.setText(hname[0]);
			}
		}
	}

	//页面清除
	@Override
	public void clearView(boolean isAll, boolean isSuccess) {
		super.clearView(isAll, isSuccess);
		// The racks are cleared only after a successful save; failed or partial clears keep them
		// for the next attempt.
		if(isSuccess){
			et_outrack.setText("");
			et_outrack.setTag("");
			et_inrack.setText("");
			et_inrack.setTag("");
		}
	}
	@Override
	public void afterRack(String rackId, String rackName) {
		et_outrack.setText(rackName);
		et_outrack.setTag(rackId);
	}
	//设置 主表、表体[]、表体数量 后执行的方法:
	@Override
	public void afterSetValue(boolean isRest) {
		super.afterSetValue(isRest);
		// On reset, the in-store, its rack requirement and both racks are restored from the body
		// row using the keys fullSaveData writes.
		if(isRest){
			et_instor.setText(bodyMap.get("zr_stordoc"));
			et_instor.setTag(bodyMap.get("zrpk_stordoc"));
			inCsflag = PubDBCrud.getCsflag(this, bodyMap.get("zrpk_stordoc"));
			if(inCsflag){
				et_inrack.setHint(getResources().getString(R.string.mx_inrack_hint));
				et_inrack.setEnabled(true);
			}else{
				et_inrack.setHint("");
				et_inrack.setEnabled(false);
			}
			et_outrack.setText(bodyMap.get("zc_hname"));
			et_outrack.setTag(bodyMap.get("zcpk_rack"));
			et_inrack.setText(bodyMap.get("zr_hname"));
			et_inrack.setTag(bodyMap.get("zrpk_rack"));
		}
		// Runs on every set, not only on reset, so a new detail can get a goods-comparison
		// in-rack.
		setInRackByGC();
	}

	//保存前判断
	@Override
	public String beforeSaveCheck() throws Exception {
		// Returns null when no body row or no detail is loaded, "" when every check passes, and
		// otherwise the first failing message.
		String msg = null;
		if(bodyMap!=null && bodyMap.size()!=0){
			if(mxMap!=null && mxMap.size()!=0){
				msg = "";
				if(ValueFormat.isNull(et_outstor.getTag()))
					return msg + getResources().getString(R.string.msg_qxzdzcck);
				if(ValueFormat.isNull(et_instor.getTag()))
					return msg + getResources().getString(R.string.msg_qxzdzrck);
				if(ValueFormat.isNull(et_inrack.getTag()) && inCsflag)
					return msg + getResources().getString(R.string.msg_zrckshwglk_qxzzrkw);
				if(ValueFormat.isNull(et_outrack.getTag()) && outCsflag)
					return msg + getResources().getString(R.string.msg_zccshwglk_qxzzchw);
				// getTag is non-null here because the empty-tag checks above returned first.
				if(et_outstor.getTag().equals(et_instor.getTag()))
					return msg + getResources().getString(R.string.msg_zrckyzcckbnxt);
				// When the in-store needs racks, equal out and in rack ids are refused; strToStr
				// is used so missing tags compare as equal text.
				if(inCsflag && ValueFormat.strToStr(et_outrack.getTag()).equals(ValueFormat.strToStr(et_inrack.getTag())))
					return msg + getResources().getString(R.string.msg_zrhwyzchwbnxt);
				if(ValueFormat.objToDouble(""+et_nnum.getText())<=0)
					return msg + getResources().getString(R.string.msg_shuliangbunengweikong);
				if(!radio_zjzk.isChecked() && !radio_zc.isChecked())
					return msg + getResources().getString(R.string.msg_qxzzkfsth);
				String pcgl = bodyMap.get("wholemanaflag");
				// Batch-managed materials, flagged "Y" or "true", need a batch code.
				if(pcgl!=null && ("Y".equals(pcgl) || "true".equals(pcgl))){
					if(ValueFormat.isNull(et_batchcode.getText().toString()))
						return msg + getResources().getString(R.string.msg_pcgldwl_pchbyxwk);
				}
				String xlhgl = bodyMap.get("serialmanaflag");
				if(xlhgl!=null && ("Y".equals(xlhgl) || "true".equals(xlhgl))){
					List<HashMap<String, String>> stordocList = DBCrud.select(this,"select * from mapp_bd_stordoc " +
							" where pk_stordoc = '"+escapeSql(et_instor.getTag())+"' or pk_stordoc = '"+escapeSql(et_outstor.getTag())+"'");
					boolean xlhgl_stord = false;
					// A serial number is required only if the material is serial-managed and at
					// least one of the two stores has iSerialManage "Y".
					for(HashMap<String, String> stordocRow : stordocList){
						if("Y".equals(stordocRow.get("iSerialManage"))){
							xlhgl_stord = true;
						}
					}
					if(xlhgl_stord){
						if(ValueFormat.isNull(et_serialcode.getText().toString()))
							return getResources().getString(R.string.msg_xlhbnwk);
					}
				}
				// A detail with a lsh must be moved in full: with a detail nnum of 10 and 4
				// entered, the bit patterns of 10.0 and 4.0 differ and the message is returned.
				if(!ValueFormat.isNull(mxMap.get("lsh")) && Double.doubleToLongBits(ValueFormat.objToDouble(mxMap.get("nnum")))!=Double.doubleToLongBits(ValueFormat.objToDouble(et_nnum.getText()))){//历史明细只能转全部
					return getResources().getString(R.string.msg_tylsmbyxfpcz);
				}
			}
		}
		return msg;
	}
	@Override
	public void fullSaveData(boolean isSaveCB) throws Exception {
		// "zjzk" when the first radio is checked, otherwise "zc"; this value is also one of the
		// grouping fields.
		String zk_method = "zc";
		if(radio_zjzk.isChecked())
			zk_method = "zjzk";
		bodyMap.put("zk_method", zk_method);
		bodyMap.put("zrpk_stordoc", ValueFormat.strToStr(et_instor.getTag()));
		bodyMap.put("zr_stordoc", ValueFormat.strToStr(et_instor.getText()));
		bodyMap.put("zcpk_stordoc", ValueFormat.strToStr(et_outstor.getTag()));
		bodyMap.put("zc_stordoc", ValueFormat.strToStr(et_outstor.getText()));
		bodyMap.put("zrpk_rack", ValueFormat.strToStr(et_inrack.getTag()));
		bodyMap.put("zr_hname", ValueFormat.strToStr(et_inrack.getText()));
		bodyMap.put("zcpk_rack", ValueFormat.strToStr(et_outrack.getTag()));
		bodyMap.put("zc_hname", ValueFormat.strToStr(et_outrack.getText()));
		// The transfer fields are written into bodyMap before the base save, so they are stored
		// with the row.
		super.fullSaveData(isSaveCB);
	}
	@Override
	public void getNewHeadMap() {
		super.getNewHeadMap();
		// Reads this head's body rows, skipping zero-quantity rows unless nshouldnum is null, with
		// the base class's fixed filter added.
		List<HashMap<String,String>> rows = DBCrud.select(this, "select * from " +tableName_b+ 
				" where (nnum!=0 or nshouldnum is null) and pk_head='"+escapeSql(headMap.get("pk_head")) + "' "+getFixWhere());
		// Only the first row's stores are used; each store's pk_dept becomes the in or out
		// department of the head.
		if(rows!=null && rows.size()>0 && !ValueFormat.isNull(rows.get(0).get("zcpk_stordoc")) 
				&& !ValueFormat.isNull(rows.get(0).get("zrpk_stordoc"))) {
			String pk_dept_in=DBCrud.selectOne(this,"select pk_dept from mapp_bd_stordoc where pk_stordoc = '"+escapeSql(rows.get(0).get("zrpk_stordoc"))+"'");
			String pk_dept_out=DBCrud.selectOne(this,"select pk_dept from mapp_bd_stordoc where pk_stordoc = '"+escapeSql(rows.get(0).get("zcpk_stordoc"))+"'");
			headMap.put("pk_dept_in", pk_dept_in);
			headMap.put("pk_dept_out", pk_dept_out);
		}
	}
	/**
	 * Empty override, so the base class's number-field setup does not run for this screen.
	 */
	@Override
	public void initNumText() {
	}
	/**
	 * 根据每个仓库拣货,聚合字段
	 */
	@Override
	public String[] getGroupField() {
		// Rows with the same in-store, out-store and transfer method are merged into one group.
		return new String[]{"zrpk_stordoc","zcpk_stordoc","zk_method"};
	}
	/**
	 * 扫描到物料时，非历史明细先校验转入、转出仓库与货位
	 */
	@Override
	public void afterMaterial(HashMap<String, String> matMap, List<String> skuList, String skusString) {
		// Rows with a lsh skip the store checks; new materials are refused with a warning until
		// the stores and racks pass checkStordoc.
		if(ValueFormat.isNull(matMap.get("lsh"))){
			String msg = checkStordoc();
			if(!ValueFormat.isNull(msg)){
				playWarningSoundAndVibrate();
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		super.afterMaterial(matMap,skuList,skusString);
	}
	@Override
	public Boolean setValue(boolean reset, String wmsCode) throws Exception {
		// The base set runs first; the SKU lookup only adjusts the auto-save flag, and any lookup
		// error simply turns it off.
		Boolean set = super.setValue(reset, wmsCode);
		try {
			if(isHomeMade()&&bodyMap!=null && !ValueFormat.isNull(bodyMap.get("pk_material"))){
				List<HashMap<String, String>> skuList = DBCrud.select(this,
						"select * from " +
							"(select sku.*,m.code cinvcode,m.pk_material,m.code cinvcode,m.name cinvname " +
							" from mapp_bd_sku sku left join mapp_bd_material m on sku.productId = m.pk_material ) " +
						" where productId = '"+escapeSql(bodyMap.get("pk_material"))+"'" + searchWhere);
				// More than one SKU for the material means an SKU must be picked before saving,
				// for example two SKUs set the flag and one clears it.
				needAutoSaveAfterSku = skuList != null && skuList.size() > 1;
			}
		}catch (Exception e){
			needAutoSaveAfterSku = false;
		}
		return set;
	}
	@Override
	public void autoSave() throws Exception {
		// Postpones the save while an SKU is still needed; skus_setValue performs it once an SKU
		// arrives.
		if(isHomeMade() && needAutoSaveAfterSku && mxMap!=null && ValueFormat.isNull(mxMap.get("skuid"))){
			return;
		}
		super.autoSave();
	}
	@Override
	public void skus_setValue(boolean reset, String skuId, String skuCode, String skuName)throws Exception {
		super.skus_setValue(reset, skuId, skuCode, skuName);
		// The flag is cleared before saving; if the save throws, it is set again so the next SKU
		// pick retries.
		if(needAutoSaveAfterSku && !ValueFormat.isNull(skuId)){
			needAutoSaveAfterSku = false;
			try {
				super.autoSave();
			}catch (Exception e){
				e.printStackTrace();
				needAutoSaveAfterSku = true;
				playWarningSoundAndVibrate();
				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 扫描货位入库，转入仓库
	 * @param wmsCode
	 */
	@Override
	public void afterScan(String wmsCode) {
		// Single quotes are doubled so the code can sit inside the SQL string literal.
		String safeCode = wmsCode.replace("'", "''");
		HashMap<String, String> rackMap = DBCrud.selectOneRow(this, "select pk_rack, name from mapp_bd_rack where code='"+safeCode+"'");
		// A code that matches no rack but looks like a material code, containing "#{@}M" or
		// starting "ZXM", is refused until the stores are valid.
		if((rackMap==null || rackMap.size()<=0) && (wmsCode.contains("#{@}M") || wmsCode.startsWith("ZXM"))){
			//判断转入、转出仓库是否为空
			String msg = checkStordoc();
			if(!ValueFormat.isNull(msg)){
				playWarningSoundAndVibrate();
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// When the in-store needs racks and any needed out-rack is already set, the code is tried
		// as a rack of the in-store.
		if(inCsflag && !ValueFormat.isNull(et_instor.getTag())
				&& (!(outCsflag) || !ValueFormat.isNull(et_outrack.getTag()))){
			HashMap<String, String> inrackMap = DBCrud.selectOneRow(this,
					"select pk_rack, name from mapp_bd_rack where pk_stordoc='"+escapeSql(et_instor.getTag())+"' and code='"+safeCode.replace("[HW]","")+"'");
			if(inrackMap!=null && inrackMap.size()>0){
				et_inrack.setText(inrackMap.get("name"));
				et_inrack.setTag(inrackMap.get("pk_rack"));
				// A matched in-store rack ends the scan; otherwise the base class handles the
				// code.
				return;
			}
		}
		super.afterScan(wmsCode);
	}

	/**
	 * 不可空字段
	 */
	protected String checkStordoc(){
		// Same rules and order as the first checks in beforeSaveCheck; returns null when all pass.
		if(ValueFormat.isNull(et_outstor.getTag()))
			return getResources().getString(R.string.msg_qxzdzcck);
		if(ValueFormat.isNull(et_instor.getTag()))
			return getResources().getString(R.string.msg_qxzdzrck);
		if(ValueFormat.isNull(et_inrack.getTag()) && inCsflag)
			return getResources().getString(R.string.msg_zrckshwglk_qxzzrkw);
		if(ValueFormat.isNull(et_outrack.getTag()) && outCsflag)
			return getResources().getString(R.string.msg_zccshwglk_qxzzchw);
		if(et_outstor.getTag().equals(et_instor.getTag()))
			return getResources().getString(R.string.msg_zrckyzcckbnxt);
		if(inCsflag && ValueFormat.strToStr(et_outrack.getTag()).equals(ValueFormat.strToStr(et_inrack.getTag())))
			return getResources().getString(R.string.msg_zrhwyzchwbnxt);
		return null;
	}

	@Override
	public String getDefaultPk_head() {
		return "ZZZK";
	}

	private static String escapeSql(Object value) {
		// Doubles single quotes for SQL string literals; String.valueOf turns a null value into
		// the text "null".
		return String.valueOf(value).replace("'", "''");
	}
}
