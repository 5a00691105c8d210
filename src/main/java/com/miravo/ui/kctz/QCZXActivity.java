/*
 * Screen for packing scanned items into a box (assembly) or taking items out of a scanned box
 * (unpacking), built on HomeMadeCollectActivity. The ck_x/ck_cx checkboxes pick the mode, and
 * headMap "isct" mirrors it as "N" or "Y". The ck_rkzx/ck_ckzx checkboxes pick inbound or outbound
 * packing, written to headMap vdef1/vdef2 as "0" or "1". afterScan and the other overridden hooks
 * check each barcode against rows already stored in the local tables tableName_b and
 * RwddMxUtil.mxTableName, always filtered by getFixWhere(). Before handing a scan to the
 * superclass, they read and update the shared mxMap, bodyMap and headMap. Several rules apply only
 * to particular tenant ids read from SharedPreferenceUtil.
 */
package com.miravo.ui.kctz;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.miravo.api.service.JsonWebService;
import com.miravo.db.DBCrud;
import com.miravo.db.DataMagDBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.barcodeprint.PrintXmBarcodeActivityBth;
import com.miravo.ui.dialog.ShowMsgDialog;
import com.miravo.ui.rwdd.HomeMadeCollectActivity;
import com.miravo.util.Constans;
import com.miravo.util.JsonUtil;
import com.miravo.util.Pfxx;
import com.miravo.util.QLLog;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.ValueFormat;
import com.miravo.util.ic.AnalysisBarCode;
import com.miravo.util.ic.RwddMxUtil;
import com.miravo.vo.DataManagerVO;
import com.miravo.vo.ReturnXmlVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫码装箱页面
 *
 */
public class QCZXActivity extends HomeMadeCollectActivity {
	/**
	 * ck_cx switches to unpack mode. When ck_sfcc is checked, unpacked quantities sit in
	 * nnum/nassistnum with iscxcc 'Y'; when it is unchecked, they sit in cxnnum/cxnassistnum (see
	 * changeCksfccUpdateNum).
	 */
	protected CheckBox ck_sfcc, ck_cx;
	/**
	 * Overall box barcode. fullSaveData copies it into mxMap "ztbarcode", afterZtbarcode writes it
	 * to both tables, and onBoSubmit reloads it from the body table.
	 */
	EditText et_ztbarcode;
	/**
	 * Last code passed to checkBarCodeRCK. autoSave hands it to AnalysisBarCode.isOneHas to decide
	 * whether saving runs at all.
	 */
	String vbarcode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The type code is assigned after super.onCreate has returned. The box-size row
		// (layout_xgg) is shown because assembly is the starting mode.
		type = 4104;
		layout_xgg.setVisibility(View.VISIBLE);
	}

	/**
	 * Screens one scanned code before any superclass processing. Unpack-mode content scans and
	 * delete scans are handled completely here and return early. Every other code that passes the
	 * checks goes through super.afterScan, then through the inbound serial auto-save and the
	 * per-tenant immediate save at the end.
	 */
	@Override
	public void afterScan(String vbarcode) {
		// When the unpack checkbox exists, a scan is refused unless unpacking, outbound packing or
		// inbound packing is selected.
		if (null != ck_cx) {
			if (!ck_cx.isChecked() && !ck_ckzx.isChecked() && !ck_rkzx.isChecked()) {
				playWarningSoundAndVibrate();
				Toast.makeText(getBaseContext(), R.string.msg_smqbxgxyg, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// 多条码校验
		String tenantId = SharedPreferenceUtil.getStringData("tenantId");
		// For one tenant, a code holding the "[@]SN" marker more than once is treated as two
		// labels read together. Example: in "A[@]SNB[@]SN", indexOf gives 1 and lastIndexOf gives
		// 7, so the scan is rejected.
		if ("dpiroo0u".equals(tenantId)) {
			if (vbarcode != null) {
				int sn_index = vbarcode.indexOf("[@]SN");
				if (vbarcode.contains("[@]SN") && sn_index != vbarcode.lastIndexOf("[@]SN")) {
					playWarningSoundAndVibrate();
					Toast.makeText(getBaseContext(), "检测到多个条码：" + vbarcode + "，请重新逐个扫描！",
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}
		// In assembly mode, a code starting with "ZXM" is a box code and cannot go into a box as
		// content.
		if (ck_x != null && ck_x.isChecked()) {
			if (vbarcode.startsWith("ZXM")) {
				playWarningSoundAndVibrate();
				Toast.makeText(getBaseContext(), R.string.msg_zxbnsxm, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		if (null != ck_cx) {
			if (ck_cx.isChecked()) {
				// Unpack mode without delete mode: the scan must match a row already loaded from a
				// scanned box.
				if (ck_delete != null && !ck_delete.isChecked()) {
					/**
					 * 拆箱模式下，判断扫码是否在已经扫码列表
					 */
					String select = "select * from " + tableName_b + " where 1=1 " + getFixWhere();
					List<HashMap<String, String>> table_zxlst = DBCrud.select(this, select);
					// A box code scanned while the list is empty checks ck_sfcc. setChecked does
					// not fire the click listener, so changeCksfccUpdateNum is not run. A box code
					// does not return here and continues to the later checks and super.afterScan.
					if (vbarcode.startsWith("ZXM")) {// 如果扫条码是箱码，则直接查询拆箱列表展示状态
						if (!(ck_sfcc.isChecked())) {
							if (table_zxlst.isEmpty()) {
								ck_sfcc.setChecked(true);
							}
						}
					} else {
						// A content code scanned before any box has been scanned is rejected with
						// a prompt to scan the box code first.
						if (table_zxlst.isEmpty()) {
							playWarningSoundAndVibrate();
							Toast.makeText(QCZXActivity.this,
									getResources().getString(R.string.msg_qxsmxm), Toast.LENGTH_SHORT).show();
							return;
						}
						try {
							// This calls the superclass beforeChange directly, which skips this
							// class's override that clears the view. On false, the remembered last
							// barcode is cleared and the scan stops.
							if (!super.beforeChange(vbarcode)) {
								AnalysisBarCode.setLastBarcode(null);
								return;
							}
						} catch (Exception e) {
							Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
							return;
						}
						// The row is looked up by exact barcode. A code carrying the SN marker
						// also matches on lsh (the code with the marker removed) or on serialcode.
						// Example: "12345[@]SN" matches vbarcode '12345[@]SN', lsh '12345' or
						// serialcode '12345[@]SN'.
						String barCodeSelect = "select * from " + RwddMxUtil.mxTableName + " where vbarcode = "
								+ sqlLiteral(vbarcode) + " " + getFixWhere();
						if (vbarcode.contains("[@]SN")) {
							barCodeSelect = "select * " + " from " + RwddMxUtil.mxTableName
									+ " where (vbarcode=" + sqlLiteral(vbarcode) + " or lsh = "
									+ sqlLiteral(vbarcode.replace("[@]SN", "")) + " or serialcode = " + sqlLiteral(vbarcode) + ") "
									+ getFixWhere();
						}
						List<HashMap<String, String>> barCodeLst = DBCrud.select(this, barCodeSelect);

						if (barCodeLst != null && barCodeLst.size() > 0) {
							// The first matching detail row becomes mxMap. Its pk_item locates the
							// body row that becomes bodyMap.
							mxMap = barCodeLst.get(0);

							if (null != mxMap && mxMap.size() > 0) {
								String pk_item = mxMap.get("pk_item");
								String selectWhere = "select * from " + tableName_b + " where pk_item = " + sqlLiteral(pk_item)
										+ " " + getFixWhere();
								bodyMap = DBCrud.selectOneRow(this, selectWhere);

								try {
									// The row is loaded into the form. A detail row without
									// pk_material borrows it from the body row.
									this.setValue(true, mxMap.get("vbarcode"));
									if (ValueFormat.isNull(mxMap.get("pk_material"))) {
										mxMap.put("pk_material", bodyMap.get("pk_material"));
									}
								} catch (Exception e) {
									playWarningSoundAndVibrate();
									Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
								}
							}
						} else {
							playWarningSoundAndVibrate();
							Toast.makeText(this, getResources().getString(R.string.msg_xnsjzmyctm),
									Toast.LENGTH_SHORT).show();
						}
						// Content scans in unpack mode always end here, whether or not a row
						// matched, so they never reach super.afterScan.
						return;
					}
				}
				// Reached only in unpack mode. A non-box code in delete mode removes every
				// matching detail row, recomputes the body/head flags, and refreshes the scanned
				// count.
				if (ck_delete != null) {
					if (ck_delete.isChecked() && !vbarcode.startsWith("ZXM")) {
						String barselect1 = "select * from " + RwddMxUtil.mxTableName + " where (vbarcode="
								+ sqlLiteral(vbarcode) + " or lsh = " + sqlLiteral(vbarcode.replace("[@]SN", ""))
								+ " or serialcode = " + sqlLiteral(vbarcode) + ") " + getFixWhere();
						List<HashMap<String, String>>  barCodeLst1 = DBCrud.select(this, barselect1);
						if (barCodeLst1 != null && barCodeLst1.size() > 0) {
							RwddMxUtil.deleteMx(this, barCodeLst1, getCRKFlag());
							RwddMxUtil.update_IsFlag(this, tableName_h, tableName_b, null, getFixWhere(),
									isHomeMade(), true, null);
							Toast.makeText(this, getResources().getString(R.string.msg_yyc), Toast.LENGTH_SHORT)
									.show();
							refashScanNum();
						} else {
							playWarningSoundAndVibrate();
							Toast.makeText(this, getResources().getString(R.string.msg_smjlmyctm),
									Toast.LENGTH_SHORT).show();
						}
						return;
					}
				}
			}
		}

		// Outside unpack mode, one tenant requires a box size in et_xgg and stops once the scanned
		// count equals it. Example: xgg "10" with tv_scannum "10" shows a message and stops. Both
		// fields must hold integer text, or parseInt throws.
		if (!ck_cx.isChecked()) {
			String xgg = et_xgg.getText() + "";
			if(!ValueFormat.isNull(xgg)) {
				int xggInt = Integer.parseInt(xgg);
				String txtshishou = tv_scannum.getText()+"";
				int txtshishouInt = ValueFormat.isNull(txtshishou) ? 0 : Integer.parseInt(txtshishou);
				if (("dpiroo0u".equals(tenantId)) &&xggInt == txtshishouInt){
					playWarningSoundAndVibrate();
					showMessage(getResources().getString(R.string.msg_tips), getResources().getString(R.string.msg_sjsmslybyxzs), 3);
					return;
				}
			} else {
				if ("dpiroo0u".equals(tenantId) ) {
					playWarningSoundAndVibrate();
					Toast.makeText(QCZXActivity.this, getResources().getString(R.string.msg_qsrxgg), Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// The same tenant also requires an inventory code before scanning.
			if ("dpiroo0u".equals(tenantId) && ValueFormat.isNull(et_cinvcode.getText())) {
				playWarningSoundAndVibrate();
				Toast.makeText(QCZXActivity.this, getResources().getString(R.string.inventory_code_hint), Toast.LENGTH_SHORT).show();
				return;
			}
		}

		/**
		 * 序列号的控制 序列号扫码的明码
		 */
		if (null != mxMap && mxMap.size() > 0) {

			// When a row is loaded and the code ends with "[@]SN", it is a plain-code scan.
			// Example: "ABC12[@]SN" has length 10, substring(5,10) is the marker, and lsh becomes
			// "ABC12".
			if (vbarcode.length() > 5 && "[@]SN".equals(vbarcode.substring(vbarcode.length() - 5, vbarcode.length()))) {// 如果扫描装箱扫描的明码
				// A plain-code scan needs the batch code to be filled first.
				if (ValueFormat.isNull(et_batchcode.getText())) {
					playWarningSoundAndVibrate();
					Toast.makeText(this, getResources().getString(R.string.mx_batchcode_hint), Toast.LENGTH_SHORT)
							.show();
					return;
				}
				// 在扫描装箱条码之前，判断是否需要将扫描结果更新
				String lsh = vbarcode.substring(0, vbarcode.length() - 5);
				// 如果明码输入框不为空，表示明码已扫描过
				if (!ValueFormat.isNull(et_lsh.getText()) || !ValueFormat.isNull(et_serialcode.getText())) {
					// The previous plain code or serial is still in the form, so that row is saved
					// first (updateData only when nnum > 0). The quantity fields are then cleared
					// so the new code starts from empty values.
					try {
						this.fullSaveData(true);
						double nnum = 0;
						if (ValueFormat.objToDouble(ValueFormat.strToStr(mxMap.get("nnum"))) > nnum) {
							this.updateData(true);
						}
						et_lsh.setText("");
						et_nnum.setText("");
						et_nassistnum.setText("");
					} catch (Exception e) {
						e.printStackTrace();
						playWarningSoundAndVibrate();
						Toast.makeText(QCZXActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				QLLog.d(getApplication(), "扫码装箱扫描的明码：", vbarcode + " === " + lsh);
				String selectWhereSn = " ";
				// For serial-managed material (flag "Y" or "true"), the duplicate check looks at
				// serialcode; otherwise it looks at lsh. The query counts rows in
				// mapp_scm_barcodemx under the same getFixWhere filter.
				boolean serial = ("Y".equals(bodyMap.get("serialmanaflag")) || "true".equals(bodyMap.get("serialmanaflag")));
				if (!serial) {
					selectWhereSn = "select count(1) from mapp_scm_barcodemx where  lsh = " + sqlLiteral(lsh);
				} else {
					// 序列号物料！
					selectWhereSn = "select count(1) from mapp_scm_barcodemx where  serialcode = " + sqlLiteral(lsh);
				}
				selectWhereSn += " " + getFixWhere();
				String result = DBCrud.selectOne(QCZXActivity.this, selectWhereSn);
				// A count above zero means this plain code was already scanned for the document,
				// so the input fields are cleared and the scan stops.
				if (Integer.parseInt(result) > 0) {
					et_lsh.setText("");
					et_serialcode.setText("");
					et_nnum.setText("");
					et_nassistnum.setText("");
					playWarningSoundAndVibrate();
					Toast.makeText(QCZXActivity.this, lsh + getResources().getString(R.string.msg_cmmysm),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The plain code is verified remotely. The request body is
				// {"nccontext":{"doctype":"MingMaQuery","mingma":lsh}}. A returnFlag of "0"
				// rejects the code and shows returnDesc. Any exception, including a reply without
				// these keys, stops the scan with the exception text.
				try {
					JsonWebService service = new JsonWebService(this, true);
					JSONObject context = new JSONObject();
					JSONObject nccontext = new JSONObject();
					nccontext.put("doctype", "MingMaQuery");
					nccontext.put("mingma", lsh);
					context.put("nccontext", nccontext);
					String receive = service.doService(context.toString(), "MingMaQuery");
					JsonObject retJSNObj = JsonUtil.parseJsonStr(receive);
					String istrue = retJSNObj.get("returnFlag").getAsString();
					// 明码校验如果错误
					if ("0".equals(istrue)) { // 不成功,提示明码错误
						et_lsh.setText("");
						et_serialcode.setText("");
						et_nnum.setText("");
						et_nassistnum.setText("");
						playWarningSoundAndVibrate();
						Toast.makeText(QCZXActivity.this, retJSNObj.get("returnDesc").getAsString(),
								Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					playWarningSoundAndVibrate();
					Toast.makeText(QCZXActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
					return;
				}

			} else {
				// Not a plain code: when the loaded row is serial-managed with a serial filled in,
				// or whole-managed with a batch filled in, the pending row is saved before the new
				// scan goes on.
				if (((("Y".equals(bodyMap.get("serialmanaflag"))) || "true".equals(bodyMap.get("serialmanaflag")))
						&& (!ValueFormat.isNull(et_serialcode.getText())))
						|| (((("Y".equals(bodyMap.get("wholemanaflag"))) || "true".equals(bodyMap.get("wholemanaflag")))
						&& (!ValueFormat.isNull(et_batchcode.getText()))))) {
					// For one tenant, a pending row without a plain code is refused instead of
					// being saved.
					if ("dpiroo0u".equals(tenantId) && ValueFormat.isNull(et_lsh.getText())) {
						et_lsh.setText("");
						et_nnum.setText("");
						et_nassistnum.setText("");
						playWarningSoundAndVibrate();
						Toast.makeText(QCZXActivity.this, getResources().getString(R.string.msg_bnsbctm), Toast.LENGTH_SHORT).show();
						return;
					}
					try {
						this.fullSaveData(true);
						if (ValueFormat.objToDouble(ValueFormat.strToStr(mxMap.get("nnum"))) > 0) {
							this.updateData(true);
						}
					} catch (Exception e) {
						e.printStackTrace();
						playWarningSoundAndVibrate();
						Toast.makeText(QCZXActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}
		}

		// flag goes false when an assembly-mode content scan is a duplicate. Either a stored row
		// with this barcode is serial-managed or has an lsh, or the code equals the last barcode
		// and the current mxMap carries an lsh or serial flag.
		boolean flag = true;
		if (ck_x != null && ck_x.isChecked()) {
			if (!vbarcode.startsWith("ZXM")) {
				if( !ck_delete.isChecked() ){
					/**
					 * 组装模式下，判断扫码是否在已经扫码列表
					 */
					String barselect1 = "select mx.* from mapp_scm_barcodemx mx "
							+ " inner join mapp_bd_material mbm on mbm.pk_material = mx.pk_material "
							+ " where (mbm.serialmanaflag = 'Y' or mx.lsh is not null ) and mx.vbarcode = "
							+ sqlLiteral(vbarcode) + " " + getFixWhere();
					List<HashMap<String, String>> barCodeLst1 = DBCrud.select(this, barselect1);
					if (barCodeLst1 != null && barCodeLst1.size() > 0) {
						flag = false;
					} else {
						if (vbarcode != null && mxMap != null) {
							if(vbarcode.equals(AnalysisBarCode.getLastBarcode())){
								if(!ValueFormat.isNull(mxMap.get("lsh")) || "Y".equals(mxMap.get("serialmanaflag"))){
									flag = false;
								}
							}
						}
					}
				}
			}
			// 如果条码已经存在列表中
			if (!flag) {
				// The form, including head and list, is cleared before the duplicate warning, so
				// nothing from the rejected scan stays in the inputs.
				this.clearView(true, true);
				playWarningSoundAndVibrate();
				Toast.makeText(getBaseContext(), R.string.msg_citiaomaysm, Toast.LENGTH_SHORT).show();
				return;
			}
		}

		super.afterScan(vbarcode);
		// For inbound packing of serial-managed material, the scanned code becomes the serial
		// number and the row is saved at once through the superclass autoSave.
		if (ck_rkzx.isChecked()) {
			if (null != bodyMap && bodyMap.size() > 0) {
				String serialWhere = "select * from mapp_bd_material where serialmanaflag = 'Y' and pk_material = " + sqlLiteral(bodyMap.get("pk_material")) + " ";
				List<HashMap<String, String>> serialList = DBCrud.select(this,serialWhere);
				if (null != serialList && serialList.size() > 0) {
					et_serialcode.setText(vbarcode.trim());
					if (null != bodyMap && bodyMap.size() > 0 && null != mxMap && mxMap.size() > 0) {
						try {
							super.autoSave();
						} catch (Exception e) {
							playWarningSoundAndVibrate();
							Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}
			}
		}

		// For one tenant, a row holding a plain code or serial is saved straight after the
		// superclass scan. With no body rows, pk_item is blanked in both maps so the save does not
		// carry an item id that matches no stored body row.
		if ("dpiroo0u".equals(tenantId)) {
			if (!ValueFormat.isNull(et_lsh.getText()) || !ValueFormat.isNull(et_serialcode.getText())) {
				String selectwhere1 = "select count(1) from " + this.tableName_b + " where 1=1 " + getFixWhere();
				String master = DBCrud.selectOne(this, selectwhere1);
				if (Integer.parseInt(master) == 0) {
					bodyMap.put("pk_item", "");
					mxMap.put("pk_item", "");
				}
				try {
					this.fullSaveData(true);
					double nnum = 0;
					if (ValueFormat.objToDouble(ValueFormat.strToStr(mxMap.get("nnum"))) > nnum) {
						//赋值条码用于更新数据库
						if (!ValueFormat.isNull(mxMap.get("lsh")) && vbarcode.contains("[@]SN")){
							mxMap.put("vbarcode", mxMap.get("lsh"));
						}
						this.updateData(true);
					}
					et_lsh.setText("");
					et_nnum.setText("");
					et_nassistnum.setText("");
				} catch (Exception e) {
					e.printStackTrace();
					playWarningSoundAndVibrate();
					Toast.makeText(QCZXActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Re-enables saving after each value load. For two tenants, it shows the auxiliary total over
	 * all detail rows of the document in et_ljnassistnum, but only when smjsCheckFjl is set
	 * together with smjsCheck or smjsbjyCheck.
	 */
	@Override
	public void afterSetValue(boolean isclear) {
		super.afterSetValue(isclear);

		if (null != btn_save) {
			btn_save.setEnabled(true);
		}

		String tenantId = SharedPreferenceUtil.getStringData("tenantId");
		if("xwadzfy7".equals(tenantId) || "wxpjwn9h".equals(tenantId)){
			String totalSql = "select sum(nnum) nnum,sum(nassistnum) nassistnum "
					+ " from " + RwddMxUtil.mxTableName + " "
					+ " where 1=1 " + getFixWhere();
			//求和
			HashMap<String,String> numMap = DBCrud.selectOneRow(this, totalSql);
			double assistnum = 0;
			if (null != numMap && (numMap.size()) > 0) {
				assistnum = ValueFormat.objToDouble(numMap.get("nassistnum"));
			}
			boolean checkNum = SharedPreferenceUtil.getBooleanData("smjsCheck");
			boolean checkBjyNum = SharedPreferenceUtil.getBooleanData("smjsbjyCheck");
			boolean smjsCheckFjl = SharedPreferenceUtil.getBooleanData("smjsCheckFjl");
			// 应收数量控制计算处理之根据实际累计箱数
			if ((checkNum || checkBjyNum)) {
				if (smjsCheckFjl) {
					et_ljnassistnum.setText(ValueFormat.objToNumberStr(assistnum));
				}
			}
		}
	}

	/**
	 * In assembly mode, it rejects a non-box code whose barcode or serial already appears on a
	 * stored row that has a serial or lsh, before the superclass applies the material. A null
	 * serialcode becomes the text 'null' through sqlLiteral, so it matches only a row whose
	 * serialcode is that literal text.
	 */
	@Override
	public void afterMaterial(HashMap<String, String> map, List<String> lshlst, String barcode) {
		if (null != ck_x) {
			if (ck_x.isChecked()) {
				if (!barcode.startsWith("ZXM")) {
					/**
					 * 组装模式下，判断扫码是否在已经扫码列表
					 */
					String barselect1 = "select mx.* from mapp_scm_barcodemx mx "
							+ " where (mx.serialcode is not null or mx.lsh is not null ) and (mx.vbarcode = "
							+ sqlLiteral(barcode) + " or mx.serialcode = " + sqlLiteral(map.get("serialcode")) + ") " + getFixWhere();
					List<HashMap<String, String>> barCodeLst1 = DBCrud.select(this, barselect1);
					// 如果序列号已经存在列表中
					if (barCodeLst1 != null && barCodeLst1.size() > 0) {
						this.clearView(true, true);
						playWarningSoundAndVibrate();
						Toast.makeText(getBaseContext(), R.string.msg_citiaomaysm, Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}
		}
		super.afterMaterial(map, lshlst, barcode);
	}

	/**
	 * In unpack mode, after the superclass has processed a box code, the form and list are cleared
	 * again.
	 */
	@Override
	public void afterScanXm(String vbarcode) {
		super.afterScanXm(vbarcode);
		if (vbarcode.startsWith("ZXM")) {
			if (ck_cx.isChecked()) {
				this.clearView(true, true);
			}
		}
	}

	/**
	 * Starts in hidden, pre-checked assembly mode and shows or hides rows for that mode. It then
	 * restores state from stored body rows: a first row with ztbarcode switches to unpack,
	 * otherwise the inbound/outbound choice is locked from stored isyrk. Accumulated quantities
	 * are shown only for two tenants.
	 */
	@Override
	public void initView() {
		super.initView();
		// "N" marks assembly in the header; checkedCX and fullSaveData set "Y" for unpack.
		this.headMap.put("isct", "N");
		ck_x.setText(R.string.txt_zx);
		ck_x.setVisibility(View.GONE);
		ck_x.setChecked(true);
		ck_cx = (CheckBox) findViewById(R.id.ck_cx);
		if (null != ck_cx) {
			ck_cx.setOnClickListener(this);
			ck_cx.setVisibility(View.VISIBLE);
		}
		if (null != ck_tuo) {
			ck_tuo.setChecked(false);
			ck_tuo.setVisibility(View.GONE);
		}
		ck_sfcc = (CheckBox) findViewById(R.id.ck_sfcc);
		if (null != ck_sfcc) {
			ck_sfcc.setOnClickListener(this);
		}
		if (null != layout_zxlx) {
			layout_zxlx.setVisibility(View.VISIBLE);
		}

		if (null != layout_ljnum) {
			layout_ljnum.setVisibility(View.GONE);
		}
		String tenantId = SharedPreferenceUtil.getStringData("tenantId");
		if("xwadzfy7".equals(tenantId) || "wxpjwn9h".equals(tenantId)){
			if (null != layout_ljnum) {
				layout_ljnum.setVisibility(View.VISIBLE);
			}
		}
		if (null != layout_ysnum) {
			layout_ysnum.setVisibility(View.GONE);
		}
		layout_shinum.setVisibility(View.VISIBLE);
		layout_cxnum = (LinearLayout) this.findViewById(R.id.layout_cxnum);
		et_cxnnum = (EditText) this.findViewById(R.id.et_cxnnum);
		et_cxnassistnum = (EditText) this.findViewById(R.id.et_cxnassistnum);
		et_ztbarcode = (EditText) this.findViewById(R.id.et_ztbarcode);

		btn_submit.setText(getResources().getString(R.string.txt_zx));
		ck_hongzi.setVisibility(View.GONE);
        ck_delete.setVisibility(View.VISIBLE);

		// With no stored body rows, neither checkedCX nor initRckZxView runs, so all choices stay
		// free.
		String selectWhere1 = "select * from " + tableName_b + " where 1=1 " + getFixWhere();
		List<HashMap<String, String>> table_zxlst = DBCrud.select(this, selectWhere1);

		if (!table_zxlst.isEmpty()) {
			HashMap<String, String> firstRow = table_zxlst.get(0);
			if (!ValueFormat.isNull(firstRow.get("ztbarcode"))) {
				// 如果存在总条码，则切换到拆箱
				checkedCX();
			} else {
				// 没有总条码的时候判断是否切换过
				initRckZxView();
			}
		}
		// The unpack quantity listener is attached last, after the unpack fields have been looked
		// up above.
		initCXNumListener();
	}

	/**
	 * 根据已扫明细的入库状态，设置入库装箱和出库装箱的选中状态及能否切换
	 */
	private void initRckZxView() {
		// Takes isyrk from the stored rows. "Y" locks outbound packing and "N" locks inbound
		// packing. An empty value changes nothing. Only the chosen checkbox is disabled; the other
		// one keeps its enabled state.
		String sql = "select isyrk from " + RwddMxUtil.mxTableName + " "
				+ " where 1=1 " + getFixWhere();
		String isyrk = DBCrud.selectOne(this, sql);
		// 已入库则锁定为出库装箱，禁止切换
		if (!ValueFormat.isNull(isyrk) && "Y".equals(isyrk)) {
			ck_ckzx.setChecked(true);
			ck_ckzx.setEnabled(false);
			ck_rkzx.setChecked(false);
		} else if (!ValueFormat.isNull(isyrk) && "N".equals(isyrk)) {
			ck_ckzx.setChecked(false);
			ck_rkzx.setChecked(true);
			ck_rkzx.setEnabled(false);
		}
	}

	/**
	 * On returning from another screen, the lock is recomputed: rows without ztbarcode get it from
	 * isyrk, while rows in unpack state or an empty list make both packing choices selectable
	 * again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String selectWhere1 = "select * from " + tableName_b + " where 1=1 " + getFixWhere();
		List<HashMap<String, String>> table_zxlst = DBCrud.select(this, selectWhere1);

		if (!table_zxlst.isEmpty()) {
			HashMap<String, String> firstRow = table_zxlst.get(0);
			if (ValueFormat.isNull(firstRow.get("ztbarcode"))) {
				initRckZxView();
			} else {
				ck_ckzx.setEnabled(true);
				ck_rkzx.setEnabled(true);
			}
		} else {
			ck_ckzx.setEnabled(true);
			ck_rkzx.setEnabled(true);
		}
	}

	/**
	 * For two tenants, it shows the totals of nnum/nassistnum for the current material, leaving
	 * out the row being edited by id. Example: rows of 3 and 5 for the same material, editing the
	 * row of 5, shows 3. Other tenants use the superclass figures.
	 */
	@Override
	public void putYsNum() {
		String tenantId = SharedPreferenceUtil.getStringData("tenantId");
		if("xwadzfy7".equals(tenantId) || "wxpjwn9h".equals(tenantId)){
			if (null != et_ljnnum) {
				String item = bodyMap.get("pk_item");
				String ywhere = " 1=1 " + getFixWhere();
				String sum = "select sum(nnum) nnum,sum(nassistnum) nassistnum"
						+ " from " + RwddMxUtil.mxTableName + " "
						+ " where " + ywhere + " and pk_material='"+bodyMap.get("pk_material")+"'";
				// 如果存在修改的物料就排除改行数据
				if (!ValueFormat.isNull(mxMap.get("id"))) {
					sum += " and id !=" + mxMap.get("id");
				}
				HashMap<String,String> numMap = DBCrud.selectOneRow(this, sum);
				double num = 0;
				double assistnum = 0;
				if (null != numMap && (numMap.size()) > 0) {
					num = ValueFormat.objToDouble(numMap.get("nnum"));
					assistnum = ValueFormat.objToDouble(numMap.get("nassistnum"));
				}
				if (null != et_ljnnum) {
					et_ljnnum.setText(ValueFormat.objToNumberStr(num));
				}
				if (null != et_ljnassistnum) {
					et_ljnassistnum.setText(ValueFormat.objToNumberStr(assistnum));
				}
			}
		} else {
			super.putYsNum();
		}
	}

	/**
	 * Also passed to RwddMxUtil.deleteMx when delete mode removes rows in afterScan.
	 */
	@Override
	public Integer getCRKFlag() {
		return Constans.QTFLAG;
	}

	/**
	 * Copies the box barcode and the mode into mxMap/headMap before the superclass builds the
	 * saved row. Unpack mode also copies the unpack quantities. If both mode boxes were checked,
	 * the assembly "N" is written last and wins.
	 */
	@Override
	public void fullSaveData(boolean isScan) throws Exception {
		if (null != et_ztbarcode) {
			String vdef17 = ValueFormat.strToStr(et_ztbarcode.getText());
			mxMap.put("ztbarcode", vdef17);
		}
		if (null != ck_cx) {
			if (ck_cx.isChecked()) {
				mxMap.put("isct", "Y");
				headMap.put("isct", "Y");
				if (null != et_cxnnum) {
					String cxnnum = ValueFormat.strToStr(et_cxnnum.getText());
					String cxnassistnum = ValueFormat.strToStr(et_cxnassistnum.getText());
					mxMap.put("cxnnum", cxnnum);
					mxMap.put("cxnassistnum", cxnassistnum);
				}
			}
		}
		if (null != ck_x) {
			if (ck_x.isChecked()) {
				mxMap.put("isct", "N");
				headMap.put("isct", "N");
			}
		}
		super.fullSaveData(isScan);
	}

	@Override
	public boolean updateData(boolean isScan) {

		String tenantId = SharedPreferenceUtil.getStringData("tenantId");
		// 判断是否存在
		if (null != mxMap && (mxMap.size()) > 0) {
			// 长条码保存前确认
			if ("dpiroo0u".equals(tenantId)) {
				// For one tenant, a barcode starting with "JT", containing the SN marker and
				// longer than 22 characters needs confirmation. Declining discards mxMap and
				// lastMxMap and returns false without calling the superclass.
				String vbarcode = mxMap.get("vbarcode");
				//条码校验
				if (!ValueFormat.isNull(vbarcode) && vbarcode.startsWith("JT") && vbarcode.contains("[@]SN") && vbarcode.length() > 22) {
					String msg = "条码值为：" + vbarcode +"，确认保存吗？";
					int showMessage = showMessage(getResources().getString(R.string.msg_tips), msg, 0);
					if (showMessage != ShowMsgDialog.RESULT_OK) {
						mxMap = new HashMap<String, String>();
						lastMxMap = new HashMap<String, String>();
						return false;
					}
				}
			}
		}

		return super.updateData(isScan);
	}

	/**
	 * Assembly mode uses the superclass check. Otherwise null is returned when there is no loaded
	 * row or saving is disabled, a message when both the received and unpack quantities are zero
	 * or below, and "" when the row may be saved.
	 */
	@Override
	public String beforeSaveCheck() throws Exception {
		if (ck_x.isChecked()) {
			// 组装模式走默认的保存校验
			return super.beforeSaveCheck();
		}
		if (bodyMap == null || bodyMap.size() == 0 || null == mxMap || mxMap.size() == 0) {
			return null;
		}
		// 保存按钮已禁用时不再保存
		if(btn_save != null && btn_save.isEnabled() == false){
			return null;
		}
		if (ValueFormat.objToDouble(et_nnum.getText().toString()) <=0 && ValueFormat.objToDouble(et_cxnnum.getText().toString()) <= 0) {
			return getResources().getString(R.string.msg_tmzx_cm_msg0007);
		}
		return "";
	}

	/**
	 * In unpack mode, for a row already stored (it has an id), fills the quantity fields. When the
	 * row has no stored value, the original box quantities ymnnum/ymnassistnum are used in the
	 * field that ck_sfcc selects. Rows with a plain code or serial are single units, so all four
	 * fields are locked.
	 */
	@Override
	public void afterSetNum(boolean isScan, String code) {
		super.afterSetNum(isScan, code);
		if (ck_cx.isChecked()) {// 如果是拆箱模式
			if (null != mxMap && !ValueFormat.isNull(mxMap.get("id"))) { // 获取拆箱明细的缓存值
				if (ck_sfcc.isChecked()) {
					// 已拆出时显示拆箱数量
					if (ValueFormat.isNull(mxMap.get("cxnnum"))) {
						et_cxnnum.setText(mxMap.get("ymnnum"));
						et_cxnassistnum.setText(mxMap.get("ymnassistnum"));
						et_nnum.setText("");
						et_nassistnum.setText("");
					} else {
						et_cxnnum.setText(mxMap.get("cxnnum"));
						et_cxnassistnum.setText(mxMap.get("cxnassistnum"));
					}
				} else {
					// 未拆出时显示实收数量
					if (ValueFormat.isNull(mxMap.get("nnum")) || ValueFormat.objToDouble(mxMap.get("nnum")) <= 0) {
						et_nnum.setText(mxMap.get("ymnnum"));
						et_nassistnum.setText(mxMap.get("ymnassistnum"));
						et_cxnnum.setText("");
						et_cxnassistnum.setText("");
					}
				}
				if (ValueFormat.isNull(mxMap.get("lsh"))
			    		&& ValueFormat.isNull(mxMap.get("serialcode"))) {
					et_nnum.setEnabled(true);
					et_nassistnum.setEnabled(true);
					et_cxnnum.setEnabled(true);
					et_cxnassistnum.setEnabled(true);
				} else {
					et_nnum.setEnabled(false);
					et_nassistnum.setEnabled(false);
					et_cxnnum.setEnabled(false);// 如果有明码/序列号则不允许编辑
					et_cxnassistnum.setEnabled(false);
				}
			}
		}
	}

	private void scanCXBarcode(String vbarcode) {
		String select = "select * from " + RwddMxUtil.mxTableName + " where 1=1 "
				+ getFixWhere() + " and vbarcode = " + sqlLiteral(vbarcode);
		List<HashMap<String, String>> lst = DBCrud.select(this, select);
		if (!lst.isEmpty() && lst.size() == 1) {
			HashMap<String, String> seleted = lst.get(0);
		}
	}

	/**
	 * DatabaseUtils.sqlEscapeString quotes the value and doubles inner quotes: O'K becomes 'O''K'.
	 * A null value becomes the literal string 'null', not SQL NULL.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * The unpack quantity fields belong to this screen only, so they are cleared after the
	 * superclass clear.
	 */
	@Override
	public void clearView(boolean isClearHead, boolean islistpro) {
		super.clearView(isClearHead, islistpro);
		if(null != et_cxnnum){
			et_cxnnum.setText("");
		}
		if(null != et_cxnassistnum){
			et_cxnassistnum.setText("");
		}
	}

	/**
	 * 点击拆箱按钮后刷新界面数据
	 */
	private void checkedCX() {
		// Switches the screen to unpack: swaps the checkboxes, hides assembly-only rows, relabels
		// the quantity titles and shows ck_sfcc.
		ck_x.setChecked(false);
		ck_cx.setChecked(true);
		headMap.put("isct", "Y");
		btn_submit.setText(getResources().getString(R.string.txt_chaixiang));
		layout_zxlx.setVisibility(View.GONE);
		layout_xgg.setVisibility(View.GONE);
		ck_delete.setVisibility(View.GONE);
		layout_cxnum.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.tv_zshishou)).setText(getResources().getString(R.string.txt_mnzsl));
		((TextView) findViewById(R.id.tv_fshishou)).setText(getResources().getString(R.string.txt_mnfzsl));
		ck_sfcc.setVisibility(View.VISIBLE);
		// ck_sfcc starts checked only when no detail row has iscxcc <> 'Y'. Rows with NULL iscxcc
		// fail that comparison in SQL, so they do not count as pending.
		String ischechaixiang = "select * from " + RwddMxUtil.mxTableName + " where iscxcc <> 'Y' " + getFixWhere();
		List<HashMap<String, String>> noNeedCCLists = DBCrud.select(QCZXActivity.this, ischechaixiang);
		if (noNeedCCLists != null && noNeedCCLists.size() > 0) {
			ck_sfcc.setChecked(false);
		} else {
			ck_sfcc.setChecked(true);
		}
	}

	/**
	 * Sets up mxMap for a scanned code. Serial and plain-code (lsh) items get their stock state
	 * from checkIsRk and must agree with the chosen packing direction and with the rows already
	 * scanned. Non-empty values from the previous scan are then merged in, and the warehouse and
	 * lock rules for inbound or outbound business run. Returns false when the user declines, and
	 * throws with a message on a hard conflict.
	 */
	@Override
	protected boolean checkBarCodeRCK(HashMap<String, String> mxMap, String code, StringBuffer head, JSONObject body,
			boolean isCcah) throws Exception, JSONException {
		this.vbarcode = code; // 给流水号自动保存用
		boolean isSerial = AnalysisBarCode.isSerial(this, code, wlmType);
		boolean isLsh = AnalysisBarCode.isLsh(this, code, wlmType);

		// Data-manager type passed to DataMagDBCrud.getDataManager in both branches.
		Integer idata = 112;// 数据管理类型

		List<HashMap<String, String>> updateList = null;
		if (isSerial) {// 序列号物料的校验

			// A serial number always stands for exactly one unit.
			mxMap.put("nnum", "1");
			if (null != body && body.length() > 0) {

				DataManagerVO vo = DataMagDBCrud.getDataManager(this, idata);
				String barcode_where = " select * from " + vo.getIdatatable() + " where 1=1 " + head;
				// The first previous-scan record is cloned, a shallow HashMap copy, so the merge
				// below does not write into lastScanBarLst itself.
				if (null != lastScanBarLst && lastScanBarLst.size() > 0) {
					updateList = new ArrayList<HashMap<String, String>>();
					updateList.add((HashMap<String, String>) lastScanBarLst.get(0).clone());
				}
				// Without a previous scan record, checkIsRk compares the barcode's own warehouse
				// against the current one; with it, the snapshot's warehouse (as for lsh codes).
				if (null == updateList) {
					updateList = new ArrayList<HashMap<String, String>>();
					updateList.add(mxMap);
				}


				String isyrk = this.checkIsRk(code, vo, updateList, mxMap);

				// 验证已扫明细的入库状态
				String select = "select isyrk from " + RwddMxUtil.mxTableName
						+ " where 1=1 " + getFixWhere();
				String select_isyrk = DBCrud.selectOne(this, select);

				// An in-stock code conflicts with inbound packing. It also conflicts with stored
				// rows that are not in stock. Example: code isyrk "Y", inbound unchecked, stored
				// rows "N": both boxes are unchecked and the scan is refused. The else branch
				// mirrors this for codes not in stock.
				if ("Y".equals(isyrk)) { //条码已入库
					if (ck_rkzx.isChecked()) {
						throw new Exception(getResources().getString(R.string.msg_ctmyrkbyxzrkzx));
					} else if (!ValueFormat.isNull(select_isyrk) && !"Y".equals(select_isyrk)) {
						ck_ckzx.setChecked(false);
						ck_rkzx.setChecked(false);
						throw new Exception(getResources().getString(R.string.msg_yrkwlbnhwrkwlzx_qcxsm));
					}
				} else {
					if (ck_ckzx.isChecked()) {
						throw new Exception(getResources().getString(R.string.msg_ctmyckbyxzckzx));
					} else if (!ValueFormat.isNull(select_isyrk) && "Y".equals(select_isyrk)) {
						ck_ckzx.setChecked(false);
						ck_rkzx.setChecked(false);
						throw new Exception(getResources().getString(R.string.msg_yrkwlbnhwrkwlzx_qcxsm));
					}
				}

			}

		} else if (isLsh) {
			mxMap.put("single", "Y");

			DataManagerVO vo = DataMagDBCrud.getDataManager(this, idata);

			// Plain-code items are checked only when a data manager is configured. Without a
			// previous-scan record, updateList stays null and checkIsRk reports "N".
			if (null != vo && !ValueFormat.isNull(vo.getIdata())) {
				String barcode_where = " select * from " + vo.getIdatatable() + " where vbarcode=? ";
				if (null != lastScanBarLst && lastScanBarLst.size() > 0) {
					updateList = new ArrayList<HashMap<String, String>>();
					updateList.add((HashMap<String, String>) lastScanBarLst.get(0).clone());
				}

				String isyrk = this.checkIsRk(code, vo, updateList, mxMap);

				String select = "select isyrk from " + RwddMxUtil.mxTableName
						+ " where 1=1 " + getFixWhere();
				String select_isyrk = DBCrud.selectOne(this, select);

				// 如果是已入库，但又选择入库装箱
				if ("Y".equals(isyrk)) {
					if (ck_rkzx.isChecked()) { //入库装箱
						throw new Exception(getResources().getString(R.string.msg_ctmyrkbyxzrkzx));
					} else if (!ValueFormat.isNull(select_isyrk) && !"Y".equals(select_isyrk)) {
						ck_ckzx.setChecked(false);
						ck_rkzx.setChecked(false);
						throw new Exception(getResources().getString(R.string.msg_yrkwlbnhwrkwlzx_qcxsm));
					}
				} else {
					if (ck_ckzx.isChecked()) {
						throw new Exception(getResources().getString(R.string.msg_ctmyckbyxzckzx));
					} else if (!ValueFormat.isNull(select_isyrk) && "Y".equals(select_isyrk)) {
						ck_ckzx.setChecked(false);
						ck_rkzx.setChecked(false);
						throw new Exception(getResources().getString(R.string.msg_yrkwlbnhwrkwlzx_qcxsm));
					}
				}
			}
		}

		// Each code is marked single. Non-empty previous-scan values then overwrite mxMap entries,
		// while empty ones leave the scanned values in place.
		mxMap.put("single", "Y");
		if (null != updateList && updateList.size() >= 1) {
			HashMap<String, String> updateMap = updateList.get(0);
			for (String key : updateMap.keySet()) {
				if (!ValueFormat.isNull(updateMap.get(key))) {
					mxMap.put(key, updateMap.get(key));
				}
			}
		}
		// 入库业务
		if (isRk()) {
			// For inbound business, a code that already has a warehouse is already in stock and is
			// refused.
			if (!ValueFormat.isNull(mxMap.get("pk_stordoc"))) {
				throw new Exception(getResources().getString(R.string.msg_ctmyrkbyxzrk));
			}
			// 判断条码上的仓库与当前仓库是否相同，
			String pk_instordoc = mxMap.get("pk_instordoc");
			// The warehouse comparison is skipped for classes under the com.miravo.ui.hygl
			// package.
			if (!ValueFormat.isNull(pk_instordoc) && !this.getClass().getName().startsWith("com.miravo.ui.hygl")) {
				if (!pk_instordoc.equals(Pfxx.getPk_stordoc())) {
					// The barcode's warehouse differs from the current one. Its localized name is
					// looked up; an unknown warehouse aborts the scan with its pk shown.
					String stordoc_where = "select * from mapp_bd_stordoc where pk_stordoc="+sqlLiteral(pk_instordoc);
					stordoc_where = DBCrud.getLangRefsql(stordoc_where, "pk_stordoc", "name");
					HashMap<String, String> stordoc_map = DBCrud.selectOneRow(getBaseContext(), stordoc_where);
					String name = "";
					this.playWarningSoundAndVibrate();
					if (null != stordoc_map && stordoc_map.size() > 0) {
						name = stordoc_map.get("name");
						// Self-made business with stored rows cannot change warehouse. With no
						// rows, the user may accept, and the current org, warehouse, header and
						// label switch to the barcode's warehouse. Other business only asks and
						// keeps the current warehouse.
						if (this.isHomeMade()) {
							String selectWhere  = "select * from "+ this.tableName_b +" where 1=1 "+this.getFixWhere();
							List<HashMap<String, String>> tmp_lst = DBCrud.select(getApplicationContext(), selectWhere);
							if (null != tmp_lst && tmp_lst.size() > 0) {
									//已有扫码数据，禁止切换仓库
								showMessage(getResources().getString(R.string.msg_tips),
										getResources().getString(R.string.msg_yrckypdackbf_rxqh) + name, 3);

								clearView(true, false);
								return false;
							} else {
								int showMessage = showMessage(getResources().getString(R.string.msg_tips),
										getResources().getString(R.string.msg_yrckypdackbf_sfqhck) + name, 0);
								if (showMessage == ShowMsgDialog.RESULT_NO) {
									clearView(true, false);
									return false;
								}
							}
							// 切换为条码上的仓库
							Pfxx.setPk_org(stordoc_map.get("pk_org"));
							Pfxx.setPk_stordoc(pk_instordoc);
							this.headMap.put("pk_stordoc", pk_instordoc);
							headMap.put("stordoc_name", name);
							this.tv_stordoc.setText(ValueFormat.strToStr(name));

						} else {
							int showMessage = showMessage(getResources().getString(R.string.msg_tips),
									getResources().getString(R.string.msg_yrckypdackbf_sfqhck) + name, 0);
							if (showMessage == ShowMsgDialog.RESULT_NO) {
								clearView(true, false);
								return false;
							}
						}
					} else {
						showMessage(getResources().getString(R.string.msg_tips),
								getResources().getString(R.string.msg_wsbyrck_qqr) + pk_instordoc, 3);

						clearView(true, false);
						return false;
					}

				}
			}

		} else if (!isRk()) {
			// Outside inbound business, a code stored in a different warehouse is refused.
			String pk_stordoc = mxMap.get("pk_stordoc");

			// 如果当前条码上的仓库不为空，并且不等于当前页面的仓库
			if (!ValueFormat.isNull(pk_stordoc) && !Pfxx.getPk_stordoc().equals(pk_stordoc)) {
				throw new Exception(getResources().getString(R.string.msg_msg_rkckbyz));
			}
			// 设置当前为入库还是出库业务
			if (!ck_cx.isChecked()) {
				// For serial or plain codes, the direction follows the code: no warehouse means
				// inbound (vdef "0"), a warehouse means outbound (vdef "1"). Other codes take the
				// direction from the checkboxes.
				if (isSerial || isLsh) {
					if (ValueFormat.isNull(pk_stordoc)) {
						// 如果条码中没有仓库，默认为入库业务
						ck_rkzx.setChecked(true);
						ck_ckzx.setChecked(false);
						headMap.put("vdef1", "0");
						headMap.put("vdef2", "0");
					} else {// 出库业务
						ck_ckzx.setChecked(true);
						ck_rkzx.setChecked(false);
						headMap.put("vdef1", "1");
						headMap.put("vdef2", "1");
					}
				} else {
					// 综合物料判断
					if (ck_rkzx.isChecked()) {
						headMap.put("vdef1", "0");
						headMap.put("vdef2", "0");
					} else if (ck_ckzx.isChecked()) {
						headMap.put("vdef1", "1");
						headMap.put("vdef2", "1");
					}
				}
			}
			// 条码已锁定时确认是否继续
			if (Pfxx.isIstmsd() && "Y".equals(mxMap.get("tmsd"))) {
				String msg = "" + getResources().getString(R.string.msg_ctmyjsd_sfjxcz);
				if (isCcah) {
					throw new Exception(msg);
				} else {
					playWarningSoundAndVibrate();
					int showMessage = showMessage(getResources().getString(R.string.msg_tips), msg, 0);
					if (showMessage == ShowMsgDialog.RESULT_NO) {
						clearView(true, false);
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * 判断条码是否已在当前仓库入库，并记录到 isyrk
	 */
	private String checkIsRk(String code, DataManagerVO vo, List<HashMap<String, String>> updateList, HashMap<String, String> mxMap) {
		String isyrk ="N";
		if (null != updateList && updateList.size() > 0) {
			// 条码所在仓库为当前仓库则视为已入库
			if (Pfxx.getPk_stordoc().equals(updateList.get(0).get("pk_stordoc"))) {
				isyrk = "Y";
			}
		} else if (null != updateList) {
			updateList.size();
		}
		mxMap.put("isyrk", isyrk);
		return isyrk;
	}

	@Override
	public void onBoClick(View v) {
		// Submit in assembly mode first sets the direction: stored rows with isyrk "N" mean
		// inbound and any other stored value means outbound, while without stored rows the
		// checkboxes decide. Submitting needs a direction and at least one detail row.
		if (v == btn_submit) {
			if (ck_x.isChecked()) {
				if (ValueFormat.isNull("")) {
					String select = "select isyrk from " + RwddMxUtil.mxTableName
							+ " where 1=1 " + getFixWhere();
					String select_isyrk = DBCrud.selectOne(this, select);
					if (!ValueFormat.isNull(select_isyrk)){
						if ("N".equals(select_isyrk)) {// 入库装箱
							headMap.put("vdef1", "0");
							headMap.put("vdef2", "0");
						} else {// 出库装箱
							headMap.put("vdef1", "1");
							headMap.put("vdef2", "1");
						}
					} else if (ck_rkzx.isChecked()) {
						headMap.put("vdef1", "0");
						headMap.put("vdef2", "0");
					} else if (ck_ckzx.isChecked()) {
						headMap.put("vdef1", "1");
						headMap.put("vdef2", "1");
					}
				}
				if (!ck_rkzx.isChecked() && !ck_ckzx.isChecked()) {
					if (ValueFormat.isNull(headMap.get("vdef1"))) {
						playWarningSoundAndVibrate();
						Toast.makeText(QCZXActivity.this, getResources().getString(R.string.msg_qxzsrkzxhckzx), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// 如果是组装  校验是否已有物料记录
				String select = "select * from " + RwddMxUtil.mxTableName + " where 1=1 " + getFixWhere();
				List<HashMap<String, String>> list = DBCrud.select(this, select);
				if (list == null || list.size() == 0) {
					playWarningSoundAndVibrate();
					String msg = "" + getResources().getString(R.string.msg_mysjwfzx);
					Toast.makeText(QCZXActivity.this, msg, Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}
		// The superclass handles every click before the mode and checkbox rules below, except
		// submits stopped above.
		super.onBoClick(v);
		if (v == ck_x || v == ck_cx) {
			boolean isResetClick = false;
			// isResetClick is true when the click moves toward unpacking: unpack checked, or
			// assembly unchecked.
			if (v == ck_x && ck_x.isChecked()) {
				isResetClick = false;
			} else if ((v == ck_cx && ck_cx.isChecked()) || (v == ck_x && !ck_x.isChecked())) { // 点击拆分
				isResetClick = true;
			}
			try {// 验证表头表体数据是否已经提交，再进行切换
				if (isResetClick) {
					// Leaving assembly with data asks whether to submit it. With a single row,
					// subData throws, which skips checkedCX and shows the message.
					if ("N".equals(headMap.get("isct"))) {
						this.subData(getResources().getString(R.string.msg_zxsjswtj_sfqrtj), true);
					}
					//点击拆箱，然后需要标记是拆箱
					this.checkedCX();
				} else {
					// Leaving unpack with data asks in the same way, without the single-row error,
					// before the assembly layout is restored.
					if ("Y".equals(headMap.get("isct"))) {
						this.subData(getResources().getString(R.string.msg_cxsjswtj_sfqrtj), false);
					}
					if (!ck_cx.isChecked()) {// 切换回组装
						ck_x.setChecked(true);
						ck_cx.setChecked(false);
						layout_zxlx.setVisibility(View.VISIBLE);
						layout_xgg.setVisibility(View.VISIBLE);
						ck_delete.setVisibility(View.VISIBLE);
						ck_sfcc.setVisibility(View.GONE);
						btn_submit.setText(getResources().getString(R.string.txt_zx));
						this.headMap.put("isct", "N");
						layout_cxnum.setVisibility(View.GONE);
						((TextView) this.findViewById(R.id.tv_zshishou)).setText(getResources().getString(R.string.mx_nnum));
						((TextView) this.findViewById(R.id.tv_fshishou)).setText(getResources().getString(R.string.mx_ncastnum));
					}
				}
			} catch (Exception e) {
				playWarningSoundAndVibrate();
				Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
			} finally {
				// Runs after every mode click, including failed ones. When moving toward unpack
				// with exactly one detail row, the checkboxes, button text and isct go back to
				// assembly; the layout changes made by checkedCX stay.
				String selectWhereXX = "select * from " + RwddMxUtil.mxTableName + " where 1=1 " + getFixWhere();
				List<HashMap<String, String>> tbcList = DBCrud.select(this, selectWhereXX);

				if (isResetClick) {
					// 只有一条明细时恢复为组装
					if (null != tbcList && tbcList.size() == 1) {
						ck_x.setChecked(true);
						ck_cx.setChecked(false);
						btn_submit.setText(getResources().getString(R.string.txt_zx));
						this.headMap.put("isct", "N");
					}
				}
			}
		} else if (v == ck_rkzx) {// 入库装箱  添加校验逻辑
			// Unchecking inbound packing is refused once rows are stored or a row is loaded.
			// Checking it is refused while outbound is checked.
			if (!ck_rkzx.isChecked()) {
				String selectWhere1 = "select * from " + tableName_b + " where 1=1 " + getFixWhere();
				List<HashMap<String, String>> table_zxlst = DBCrud.select(this, selectWhere1);
				if (!table_zxlst.isEmpty() || (null != mxMap && mxMap.size() > 0)) {
					// 已有扫码数据时不允许取消勾选
					ck_rkzx.setChecked(true);
					return;
				}
			}
			// 当前选择的是入库 如果有已选择出库的禁止勾选
			if (ck_ckzx.isChecked()) {
				ck_rkzx.setChecked(false);
				return;
			}
			// 先保存当前数据
			try {
				// The loaded row is saved before the direction check. A failure is only printed,
				// so the check still runs.
				onBoSave(true, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (ck_rkzx.isChecked()) {
				String isyrk = "";
				if (ValueFormat.isNull(isyrk)) {
					// 从扫描过得条码专区来校验  然后才能得出已经确定的入库装箱还是出库装箱
					String sql1 = "select isyrk,count(1) as tiao from " + RwddMxUtil.mxTableName + " where 1=1 " + getFixWhere();
					HashMap<String, String> checkIsYrk = DBCrud.selectOneRow(QCZXActivity.this, sql1);
					isyrk = checkIsYrk.get("isyrk");
					if (Integer.parseInt(checkIsYrk.get("tiao")) > 0) {
						if ("Y".equals(isyrk)) {
							isyrk = "1";//出库装箱
						} else {
							isyrk = "0";//入库装箱
						}
					} else {
						isyrk = "";
					}
				}
				if ("出库装箱".equals(isyrk) || "1".equals(isyrk)) {
					ck_rkzx.setChecked(false);
					playWarningSoundAndVibrate();
					Toast.makeText(QCZXActivity.this, getResources().getString(R.string.msg_yyswllxbtbxyxg),
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
		} else if (v == ck_ckzx) {// 出库装箱  添加校验逻辑

			// Mirror of the inbound rules: unchecking outbound is refused once data exists, and
			// checking it is refused while inbound is checked or while stored rows mean inbound
			// ("0").
			if (!ck_ckzx.isChecked()) {
				String selectWhere1 = "select * from " + tableName_b + " where 1=1 " + getFixWhere();
				List<HashMap<String, String>> table_zxlst = DBCrud.select(this, selectWhere1);
				if (!table_zxlst.isEmpty() || (null != mxMap && mxMap.size() > 0)) {
					// 已有扫码数据时不允许取消勾选
					ck_ckzx.setChecked(true);
					return;
				}
			}
			if (ck_rkzx.isChecked()) {
				ck_ckzx.setChecked(false);
				return;
			}
			// 先保存当前数据
			try {
				onBoSave(true, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (ck_ckzx.isChecked()) {
				String isyrk = "";
				if (ValueFormat.isNull(isyrk)) {
					// 从扫描过得条码专区来校验  然后才能得出已经确定的入库装箱还是出库装箱
					String sql1 = "select isyrk,count(1) as tiao from " + RwddMxUtil.mxTableName + " where 1=1 " + getFixWhere();
					HashMap<String, String> checkIsYrk = DBCrud.selectOneRow(QCZXActivity.this, sql1);
					isyrk = checkIsYrk.get("isyrk");

					if (Integer.parseInt(checkIsYrk.get("tiao")) > 0) {
						if ("Y".equals(isyrk)) {
							isyrk = "1";
						} else {
							isyrk = "0";
						}
					} else {
						isyrk = "";
					}
				}
				if ("入库装箱".equals(isyrk) || "0".equals(isyrk)) {
					ck_ckzx.setChecked(false);
					playWarningSoundAndVibrate();
					Toast.makeText(QCZXActivity.this, getResources().getString(R.string.msg_yyswllxbtbxyxg),
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
		} else if (v == ck_sfcc) {
			// Toggling ck_sfcc without body rows forces it back to checked and asks for a box
			// scan. Otherwise the stored quantities are moved, and headMap "iscc" follows the
			// final checkbox state.
			String selectWhere = "select * from " + tableName_b + " where 1=1 " + getFixWhere();
			List<HashMap<String, String>> tbblst = DBCrud.select(this, selectWhere);
			if (tbblst.isEmpty()) {// 物料列表为空时提示先扫箱码
				playWarningSoundAndVibrate();
				headMap.put("iscc", "N");
				ck_sfcc.setChecked(true);
				Toast.makeText(QCZXActivity.this, getResources().getString(R.string.msg_qxsmxm), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			changeCksfccUpdateNum();

			if (ck_sfcc.isChecked()) {
				headMap.put("iscc", "Y");
			} else {
				headMap.put("iscc", "N");
			}
		}
	}

	@Override
	public Class<?> getDetailActivity() {
		return QCZTDetailActivity.class;
	}

	@Override
	public void onBoSubmit() throws Exception {

		// The submitter's person code is looked up by the stored userId and sent as userCode.
		String selectPsnDoc = "select psncode from mapp_bd_psndoc where user_id = '"
				+ SharedPreferenceUtil.getStringData("userId") + "'";

		String psndoc = DBCrud.selectOne(this, selectPsnDoc);
		headMap.put("userCode", psndoc);
		// count(nnum) counts detail rows with a non-null nnum. Example: box size 10 with 8 such
		// rows asks for confirmation, and declining cancels the submit. Box-size text must be an
		// integer.
		String xgg = et_xgg.getText() + "";
		if(!ValueFormat.isNull(xgg)) {
			int xggInt = Integer.parseInt(xgg);
			String selectCountNum = "select count(nnum) countnum from " + RwddMxUtil.mxTableName
					+ " where 1=1 " + getFixWhere();
			int countnum = Integer.parseInt(DBCrud.selectOne(this, selectCountNum));

			// 如果组装的总数量大于或少于小规格数值就弹出询问弹窗
			if (countnum > xggInt || countnum < xggInt) {
				int showMessage = showMessage(getResources().getString(R.string.msg_tips),
						getResources().getString(R.string.msg_smslyyxggbyzqqr), 0);
				// 未确认则不提交
				if (showMessage != ShowMsgDialog.RESULT_OK) {
					return;
				}
			}
		}
		// Unpack submit needs at least one row with cxnnum above zero, then an explicit
		// confirmation. Declining re-applies the unpack view.
		if ("Y".equals(headMap.get("isct"))) {
			String select = "select * from " + RwddMxUtil.mxTableName + " where 1=1 " + getFixWhere();
			List<HashMap<String, String>> list = DBCrud.select(this, select);
			// 拆箱的时候验证是否有拆箱数量大于0的明细
			if (null != list && list.size() > 0) {
				boolean islegal = false;
				for (HashMap<String, String> map : list) {
					double cxnnum = ValueFormat.objToDouble(map.get("cxnnum"));
					if (cxnnum > 0) {
						islegal = true;
						break;
					}
				}
				if (!islegal) {
					showMessage(getResources().getString(R.string.msg_tips),
							getResources().getString(R.string.msg_tmzx_cm_msg0008),3);
					return;
				}
			}
			String msg = getResources().getString(R.string.msg_qqrsfjxcx);
			int showMessage = showMessage("" + getResources().getString(R.string.msg_tips), msg, 0);
			if (showMessage != ShowMsgDialog.RESULT_OK) {
				this.checkedCX();
				return;
			}
		}
		super.onBoSubmit();

		// 回显总条码
		if (null != et_ztbarcode) {
			String selectby = "select ztbarcode from " + tableName_b + " where 1=1 " + getFixWhere();
			String ztbarcode = DBCrud.selectOne(this, selectby);
			et_ztbarcode.setText(ValueFormat.strToStr(ztbarcode));
		}
	}

	/**
	 * Returns true only for two tenants while assembly mode is checked.
	 */
	@Override
	public boolean isShowDlg() {
		String tenantId = SharedPreferenceUtil.getStringData("tenantId");
		if(("xwadzfy7".equals(tenantId)) || "wxpjwn9h".equals(tenantId)){
			if(ck_x.isChecked()){
				return true;
			}
		}
		return false;
	}

	/**
	 * Before a mode change or after an unpack auto-save, asks about pending rows. More than one
	 * row, or any row for one tenant, asks to submit. OK submits; anything else deletes all detail
	 * rows, resets flags, clears and recounts. A single row with flag true throws instead, and
	 * zero rows does nothing.
	 */
	private void subData(String msg, boolean flag) throws Exception {
		String select = "select * from " + RwddMxUtil.mxTableName + " where 1=1 " + getFixWhere();
		List<HashMap<String, String>> list = DBCrud.select(this, select);
		String tenantId = SharedPreferenceUtil.getStringData("tenantId");
		// 明细多于一条时询问是否提交
		if (null != list && (list.size() > 1 || ("dpiroo0u".equals(tenantId) && list.size() > 0))) {
			int showMessage = showMessage(getResources().getString(R.string.msg_tips), msg, 0);
			if (showMessage == ShowMsgDialog.RESULT_OK) {
				// 确认则提交
				this.onBoSubmit();
			} else {
				// 不提交则清空已扫明细
				DBCrud.beginTransaction(this);
				try{
					RwddMxUtil.deleteMx(this, list, -1);
					RwddMxUtil.update_IsFlag(this, tableName_h, tableName_b, "", getFixWhere(), true, true, null);

					DBCrud.successTransaction(this);
					clearView(true, false);
					refashScanNum();
				}catch (Exception e){
					throw new Exception(e.getMessage());
				}
				finally {
					DBCrud.endTransaction(this);
				}
			}
		} else if (null != list && list.size() == 1) {
			if (flag) {
				throw new Exception("" + getResources().getString(R.string.msg_dgwlckyzx));
			}
		}
	}

	@Override
	public void autoSave() throws Exception {
		// Saving runs only when AnalysisBarCode.isOneHas accepts the last code from
		// checkBarCodeRCK. In unpack mode, the user is then asked whether to submit (subData with
		// flag false), and the remembered last barcode is cleared.
		if(AnalysisBarCode.isOneHas(this, vbarcode, "")){
			super.autoSave();
			// 当前为拆箱模式
			if (ck_cx.isChecked()) {
				this.subData(getResources().getString(R.string.msg_sfqrjctmzxzcc), false);
				AnalysisBarCode.setLastBarcode(null);
			}
		}
	}

	@Override
	public void afterZtbarcode(String vbarzcode) {
		// An empty box barcode is ignored. With stored rows, a code different from the one shown
		// needs confirmation before it replaces it. The code is then written to every body and
		// detail row of the document.
		if(ValueFormat.isNull(vbarzcode)){
			return;
		}
		String select = "select * from " + this.tableName_b + " where 1=1 " + getFixWhere() + " order by is_flag desc,cinvcode";
		List<HashMap<String, String>> list = DBCrud.select(this, select);
		if (list.size() > 0) {
			if (!this.et_ztbarcode.getText().toString().equals(vbarzcode)) {
				if (showMessage("" + getResources().getString(R.string.msg_tips), getResources().getString(R.string.msg_sfthxdtpm),0) != ShowMsgDialog.RESULT_OK){
					return;
				}
			}
		}
		if (null != et_ztbarcode) {
			et_ztbarcode.setText(ValueFormat.strToStr(vbarzcode));
		}
		String update = "update " + this.tableName_b + " set ztbarcode=" + sqlLiteral(vbarzcode) + " where 1=1 " + getFixWhere();
		DBCrud.execSql(this, update);

		String updateMx = "update " + RwddMxUtil.mxTableName + " set ztbarcode=" + sqlLiteral(vbarzcode) + " where 1=1 " + getFixWhere();
		DBCrud.execSql(this, updateMx);
	}

	@Override
	public boolean beforeChange(String vbarcode) throws Exception {
		// Clears head and list before the superclass change check. The unpack content path in
		// afterScan calls the superclass method directly and skips this clear.
		this.clearView(true, true);
		return super.beforeChange(vbarcode);
	}

	@Override
	protected void beforeSuccSubmit(ReturnXmlVO successVo) {
		super.beforeSuccSubmit(successVo);
		String xmbarcode = (String) successVo.getBaseVO().getValue("xmbarcode");
		// When the server returns a box barcode after an assembly submit, the user may print a
		// label. In unpack mode no label is offered.
		if (!ValueFormat.isNull(xmbarcode)) {
			// 可以打印箱码了
			if (!this.ck_cx.isChecked()) {
				int showMessage = showMessage("" + getResources().getString(R.string.msg_tips), getResources().getString(R.string.msg_sfdyxm),0);
				if (showMessage == ShowMsgDialog.RESULT_OK) {
					// 确认后打印箱码

					String select = "select m.*,c.materialtype,c.materialspec from " + RwddMxUtil.mxTableName
							+ " m left join mapp_bd_material c on c.pk_material = m.pk_material where 1=1 " + getFixWhere();
					List<HashMap<String, String>> list = DBCrud.select(this, select);
					HashMap<String, Set<String>> dataMap = new HashMap<String, Set<String>>();
					HashMap<String, String> xmMap = new HashMap<String, String>();
					// cinvcode - cinvname - materialspec - model - measdoc, unitname - castunitname - vbatchcode，以上数据相同一次，打印明细，箱码，数量
					xmMap.put("vbarcode", xmbarcode);
					String[] keys = { "cinvcode", "cinvname", "materialspec", "materialtype", "measdoc", "castunitname", "vbatchcode", "lsh" };
					double totalnnum = 0, totalassitnum = 0;
					// For each key, distinct non-empty values are joined with commas in first-seen
					// order, and quantities are summed over all rows. Example: cinvcode A, B, A
					// gives "A,B"; nnum 2, 3 and 5 gives 10.
					for (HashMap<String, String> values : list) {
						for (String key : keys) {
							String barcodeValue = values.get(key);
							if (ValueFormat.isNull(barcodeValue)) {
								continue;
							}
							if (null != dataMap.get(key) && dataMap.get(key).contains(barcodeValue)) {
								continue; // 如果不为空，则说明已存在数据，存在则不做处理
							} else if (null == dataMap.get(key)) {
								dataMap.put(key, new HashSet<String>());
								xmMap.put(key, barcodeValue);
							} else {
								xmMap.put(key, xmMap.get(key) + "," + barcodeValue);
							}
							dataMap.get(key).add(barcodeValue);
						}
						totalnnum = ValueFormat.add(totalnnum, ValueFormat.objToDouble(values.get("nnum")));
						totalassitnum = ValueFormat.add(totalassitnum,ValueFormat.objToDouble(values.get("nassistnum")));
					}
					xmMap.put("nnum", ValueFormat.objToNumberStr(totalnnum));
					xmMap.put("nassistnum", ValueFormat.objToNumberStr(totalassitnum));

					Intent intent = new Intent();
					intent.setClass(this, PrintXmBarcodeActivityBth.class);
					Bundle bundle = new Bundle();
					// The label screen gets this screen's own extras plus the label map under
					// "datavo".
					bundle.putAll(this.getIntent().getExtras());
					bundle.putSerializable("datavo", xmMap);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		}
	}

	@Override
	public void initRackView() {
		// 先还原哪个上次选中的哪个货位的pk
		String tag = null;
		if (null != et_rack) {
			tag = ValueFormat.strToStr(et_rack.getTag());
		}
		super.initRackView();
		layout_rack.setVisibility(View.GONE);
		if (!ValueFormat.isNull(tag) && csflag) {
			String select_where = "select rack1.pk_rack pk_id,rack1.code ,rack1.name from mapp_bd_rack rack1 "
					+ " where rack1.pk_stordoc='"+Pfxx.getPk_stordoc()+"' "
							+ " and rack1.code in (select code from mapp_bd_rack where pk_rack='"+tag+"')";
			HashMap<String, String> areaMap = DBCrud.selectOneRow(this.getBaseContext(), select_where);
			if (null != areaMap && areaMap.size() > 0) {
				et_rack.setTag(areaMap.get("pk_id"));
				et_rack.setText(areaMap.get("name"));
			}
		}
	}

	@Override
	public void changeNumAfter(EditText et) {
		// 处理计算逻辑，上面填了实收数量后，下面就自动计算 拆箱数量
		// 判断监听的是哪个控件触发的，再修改哪个控件的值
		try {
			// In unpack mode, the four quantity fields are linked: each received field and its
			// unpack field add up to the original box quantity (ymnnum/ymnassistnum), and entries
			// above the original are reset to it. Both originals must be above zero. Example:
			// ymnnum 10 with nnum 4 entered gives cxnnum 6.
			if (ck_cx.isChecked() && null != mxMap && mxMap.size() > 0) {
				double ymnnum = ValueFormat.objToDouble(mxMap.get("ymnnum"));
				double ymnassistnum = ValueFormat.objToDouble(mxMap.get("ymnassistnum"));
				Integer truncationType = Pfxx.getTruncationTypeByPk(getApplicationContext(), bodyMap.get("pk_measdoc"));
				if (ymnnum > 0 && ymnassistnum > 0) {
					if (et == this.findViewById(R.id.et_nnum)) {
						double nnum = ValueFormat.objToDouble(ValueFormat.strToStr(et_nnum.getText()));
						// 如果实收数量大于原箱数量，则变为原箱数量
						if (nnum > ymnnum) {
							// The edit marker is cleared before the field is rewritten in code.
							this.setisEditZnum(null);
							et_nnum.setText(mxMap.get("ymnnum"));
							et_nnum.setSelection(et_nnum.getText().toString().length());
							String msg = getResources().getString(R.string.msg_tmzx_cm_msg0005, mxMap.get("ymnnum"));
							Toast.makeText(QCZXActivity.this, msg, Toast.LENGTH_SHORT).show();
						} else {
							// The remainder is formatted with the auxiliarydw digit setting. A
							// zero remainder empties both unpack fields instead of showing zeros.
							String cxnum = ValueFormat.objToNumberStr(ymnnum - nnum, Integer.valueOf(bodyMap.get("auxiliarydw")), 4);
							if (ValueFormat.objToDouble(cxnum) == 0) {
								et_cxnnum.setText("");
								et_cxnassistnum.setText("");
							} else {
								et_cxnnum.setText(ValueFormat.strToStr(cxnum));
								// 多计量拆箱锁定设置
								String changRate = bodyMap.get("vchangerate");
								// The conversion rate is vchangerate unless it differs from the
								// box's own ratio, which then wins. Example: ymnnum 10 and
								// ymnassistnum 2 give a rate of 10/2 = 5.
								if (!ValueFormat.isNull(mxMap.get("ymnnum")) && !ValueFormat.isNull(mxMap.get("ymnassistnum")) && ValueFormat.objToDouble(changRate) != ValueFormat.objToDouble(mxMap.get("ymnnum")) / ValueFormat.objToDouble(mxMap.get("ymnassistnum"))) {
									// 原箱带入
									changRate = ValueFormat.strToStr(ValueFormat.objToDouble(mxMap.get("ymnnum")) / ValueFormat.objToDouble(mxMap.get("ymnassistnum")));
								}
								// 辅助单位的位数控制
								Integer truncationType1 = Pfxx.getTruncationTypeByPk(getApplicationContext(), bodyMap.get("castunitid"));
								String castNumToNum = ValueFormat.numToCastNum(getApplicationContext(),
										ValueFormat.objToNumberStr(cxnum), changRate, Integer.valueOf(bodyMap.get("auxiliarydw")),
										truncationType1);
								et_cxnassistnum.setText(ValueFormat.strToStr(castNumToNum));
							}
						}
						et_nnum.setSelection(et_nnum.getText().length());
					} else if (et == this.findViewById(R.id.et_nassistnum)) {
						double nassistnum = ValueFormat.objToDouble(ValueFormat.strToStr(et_nassistnum.getText()));
						// 如果实收数量大于原箱数量，则变为原箱辅数量
						if (nassistnum > ymnassistnum) {
							this.setisEditZnum(null);
							et_nassistnum.setText(mxMap.get("ymnassistnum"));
							et_nassistnum.setSelection(et_nassistnum.getText().toString().length());
							String msg = getResources().getString(R.string.msg_tmzx_cm_msg0005, mxMap.get("ymnassistnum"));
							Toast.makeText(QCZXActivity.this, msg, Toast.LENGTH_SHORT).show();
						} else {
							// 计算辅助单位的数量设置
							String cxassitnum = ValueFormat.objToNumberStr(ymnassistnum - nassistnum, Integer.valueOf(bodyMap.get("auxiliarydw")), 4);
							if (ValueFormat.objToDouble(cxassitnum) == 0) {
								et_cxnnum.setText("");
								et_cxnassistnum.setText("");
							} else {
								et_cxnassistnum.setText(ValueFormat.strToStr(cxassitnum));// 设置辅助单位的拆箱数量
								// 重新计算计量单位的拆箱数量
								String changeRate = bodyMap.get("vchangerate");
								if (!ValueFormat.isNull(mxMap.get("ymnnum")) && !ValueFormat.isNull(mxMap.get("ymnassistnum")) && ValueFormat.objToDouble(changeRate) != ValueFormat.objToDouble(mxMap.get("ymnnum")) / ValueFormat.objToDouble(mxMap.get("ymnassistnum"))) { // 辅数量不能为0
									changeRate = ValueFormat.strToStr(ValueFormat.objToDouble(mxMap.get("ymnnum")) / ValueFormat.objToDouble(mxMap.get("ymnassistnum")));
								}
								String castNumToNum = ValueFormat.castNumToNum(getApplicationContext(), ValueFormat.objToNumberStr(cxassitnum), changeRate, Integer.valueOf(bodyMap.get("helpdw")),
										truncationType);
								// 拆箱辅数量等于行辅数量时，拆箱主数量取行主数量，避免重算误差
								if (ValueFormat.objToDouble(cxassitnum) == ValueFormat.objToDouble(mxMap.get("nassistnum"))) {
									castNumToNum = ValueFormat.strToStr(mxMap.get("nnum"));
								}
								et_cxnnum.setText(ValueFormat.strToStr(castNumToNum));
							}
						}
						et_nassistnum.setSelection(et_nassistnum.getText().length());
					} else if (et == this.findViewById(R.id.et_cxnnum)) {
						// Editing the unpack main quantity recomputes the received quantities from
						// the remainder, with the same clamp and rate rules.
						double nnum = ValueFormat.objToDouble(ValueFormat.strToStr(et_cxnnum.getText()));
						// 如果拆箱数量大于原箱数量，则变为原箱数量
						if (nnum > ymnnum) {
							this.isEditCXZnum = null;
							et_cxnnum.setText(mxMap.get("ymnnum"));
							String msg = getResources().getString(R.string.msg_tmzx_cm_msg0006, mxMap.get("ymnnum"));
							Toast.makeText(QCZXActivity.this, msg, Toast.LENGTH_SHORT).show();
						} else {
							String snum = ValueFormat.objToNumberStr(ymnnum - nnum, Integer.valueOf(bodyMap.get("auxiliarydw")), 4);
							if (ValueFormat.objToDouble(snum) == 0) {
								et_nnum.setText("");
								et_nassistnum.setText("");
							} else {
								// 数量设置
								et_nnum.setText(ValueFormat.strToStr(snum));
								// 多计量拆箱锁定设置
								String changRate = bodyMap.get("vchangerate");
								if (!ValueFormat.isNull(mxMap.get("ymnnum")) && !ValueFormat.isNull(mxMap.get("ymnassistnum")) && ValueFormat.objToDouble(changRate) != ValueFormat.objToDouble(mxMap.get("ymnnum")) / ValueFormat.objToDouble(mxMap.get("ymnassistnum"))) {
									// 原箱带入
									changRate = ValueFormat.strToStr(ValueFormat.objToDouble(mxMap.get("ymnnum")) / ValueFormat.objToDouble(mxMap.get("ymnassistnum")));
								}
								String castNum = ValueFormat.numToCastNum(getApplicationContext(), ValueFormat.objToNumberStr(snum), changRate, Integer.valueOf(bodyMap.get("auxiliarydw")), truncationType);
								et_nassistnum.setText(ValueFormat.strToStr(castNum));
							}
						}
						et_cxnnum.setSelection(et_cxnnum.getText().length());
					} else if (et == this.findViewById(R.id.et_cxnassistnum)) {
						// Editing the unpack auxiliary quantity recomputes the received auxiliary
						// and main quantities from the remainder.
						double cxnassistnum = ValueFormat.objToDouble(ValueFormat.strToStr(et_cxnassistnum.getText()));
						// 如果拆箱辅数量大于原箱辅数量，则变为原箱辅数量
						if (cxnassistnum > ymnassistnum) {
							this.isEditCXZnum = null;
							et_cxnassistnum.setText(mxMap.get("ymnassistnum"));
							et_cxnassistnum.setSelection(et_cxnassistnum.getText().toString().length());
							String msg = getResources().getString(R.string.msg_tmzx_cm_msg0006, mxMap.get("ymnassistnum"));
							Toast.makeText(QCZXActivity.this, msg, Toast.LENGTH_SHORT).show();
						} else {
							// 计算辅助单位的数量设置
							String cxassitnum = ValueFormat.objToNumberStr(ymnassistnum - cxnassistnum, Integer.valueOf(bodyMap.get("auxiliarydw")), 4);
							if (ValueFormat.objToDouble(cxassitnum) == 0) {
								et_nnum.setText("");
								et_nassistnum.setText("");
							} else {
								et_nassistnum.setText(ValueFormat.strToStr(cxassitnum));// 设置辅助单位的实收数量
								// 重新计算计量单位的实收数量
								String changeRate = bodyMap.get("vchangerate");
								if (!ValueFormat.isNull(mxMap.get("ymnnum")) && !ValueFormat.isNull(mxMap.get("ymnassistnum")) && ValueFormat.objToDouble(changeRate) != ValueFormat.objToDouble(mxMap.get("ymnnum")) / ValueFormat.objToDouble(mxMap.get("ymnassistnum"))) { // 辅数量不能为0
									changeRate = ValueFormat.strToStr(ValueFormat.objToDouble(mxMap.get("ymnnum")) / ValueFormat.objToDouble(mxMap.get("ymnassistnum")));
								}
								String castNumToNum = ValueFormat.castNumToNum(getApplicationContext(), ValueFormat.objToNumberStr(cxassitnum), changeRate, Integer.valueOf(bodyMap.get("helpdw")),
										truncationType);
								et_nnum.setText(ValueFormat.strToStr(castNumToNum));
							}
						}
						et_cxnassistnum.setSelection(et_cxnassistnum.getText().length());
					}
				}
			}
		} catch (Exception e) {
			Toast.makeText(QCZXActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	// 切换是否拆出：勾选代表已经拆箱完毕，实收数量转为拆箱数量；取消勾选则反向转换
	private void changeCksfccUpdateNum() {
		// Checking ck_sfcc is refused while any row has nnum above zero. On confirmation, each row
		// moves cxnnum/cxnassistnum into nnum/nassistnum, zeroes the unpack fields and sets iscxcc
		// 'Y'. Example: cxnnum 6, nnum 0 becomes nnum 6, cxnnum 0. Unchecking reverses this, is
		// refused while any cxnnum is above zero, and sets iscxcc 'N'.
		String select = "select * from " + RwddMxUtil.mxTableName + " where 1=1 " + getFixWhere();
		List<HashMap<String, String>> list = DBCrud.select(this, select);
		// 获取拆箱物料
		if (null != list && list.size() > 0) {
			if (ck_sfcc.isChecked()) {
				// 如果存在实收数量大于0的物料，提示不能勾选
				for (HashMap<String, String> map : list) {
					double nnum = ValueFormat.objToDouble(map.get("nnum"));
					if (nnum > 0) {
						ck_sfcc.setChecked(false);
						this.showMessage(getResources().getString(R.string.msg_tips),
								getResources().getString(R.string.msg_tmzx_cm_msg0001), 3);
						return;
					}
				}
				// 如果没有物料的实收数量，询问是否现在修改
				int showMessage = showMessage(getResources().getString(R.string.msg_tips),
						getResources().getString(R.string.msg_tmzx_cm_msg0002), 1);
				if (showMessage == ShowMsgDialog.RESULT_OK) {
 					String update = "update " + RwddMxUtil.mxTableName
							+ " set nnum = cxnnum,nassistnum = cxnassistnum,cxnnum = 0,cxnassistnum = 0,iscxcc='Y' where 1=1 " + getFixWhere(); //设置拆箱完成数量
					DBCrud.execSql(this, update);
				} else {
					ck_sfcc.setChecked(false);
				}
			} else {
				// 取消勾选时，如果存在拆箱数量大于0的物料，提示不能取消
				if (null != list && list.size() > 0) {
					for (HashMap<String, String> map : list) {
						double cxnnum = ValueFormat.objToDouble(map.get("cxnnum"));
						if (cxnnum > 0) {
							ck_sfcc.setChecked(true);
							this.showMessage(getResources().getString(R.string.msg_tips),
									getResources().getString(R.string.msg_tmzx_cm_msg0003), 3);
							return;
						}
					}
					// 如果没有物料的拆箱数量，询问是否现在修改
					int showMessage = showMessage(getResources().getString(R.string.msg_tips),
							getResources().getString(R.string.msg_tmzx_cm_msg0004), 1);
					if (showMessage == ShowMsgDialog.RESULT_OK) {
						String update = "update " + RwddMxUtil.mxTableName
								+ " set cxnnum = nnum,cxnassistnum = nassistnum,nnum = 0,nassistnum = 0,iscxcc='N' where 1=1 " + getFixWhere(); //恢复拆箱数量
						DBCrud.execSql(this, update);
					} else {
						ck_sfcc.setChecked(true);
					}
				}
			}
		}
	}

	@Override
	protected void refashScanNum() {
		// In unpack mode, the count shows rows with nnum above zero. When it is nonzero, the
		// red-ink box follows a minus sign in the nnum of the first row returned and cannot be
		// clicked; a zero count makes the box clickable again. Assembly mode uses the superclass
		// count.
		if(ck_cx.isChecked()) {
			if (null != tv_scannum) {
				//如果明细的实收数量（nnum）为正数，那么做了一次有效扫码
				String selectCountNum = "select count(1) scannum from " + RwddMxUtil.mxTableName
						+ " where 1=1 and ifnull(nnum,0) > 0  " + getFixWhere();
				//这里的实收正负，如果第一条为负，那么实收就是负数，需要勾选
				String selectfirst = "select nnum scannum from " + RwddMxUtil.mxTableName
						+ " where 1=1 " + getFixWhere();


				String scannum = DBCrud.selectOne(this, selectCountNum);
				String first = DBCrud.selectOne(this, selectfirst);

				tv_scannum.setText(ValueFormat.strToStr(scannum));
				if (!scannum.equals("0")) {
					if (first.contains("-")) {
						ck_hongzi.setChecked(true);
						ck_hongzi.setClickable(false);
					} else {
						ck_hongzi.setChecked(false);
						ck_hongzi.setClickable(false);
					}
				}else {
					ck_hongzi.setClickable(true);
				}
			}
		} else {
			super.refashScanNum();
		}
	}

	@Override
	public String getDefaultPk_head() {
		// Default header key for this screen's documents.
		return "TMZX";
	}

	@Override
	public boolean isAutoSave() {
		// Auto-save is always on here, and isSingle marks every scan as single.
		return true;
	}

	@Override
	public boolean isSingle() {
		return true;
	}
}
