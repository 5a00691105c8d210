/*
 * Drives a weighing-and-label screen for one detail row. It reads a weight either from a rk3568_r
 * serial scale or from the TScale JNI scale, then derives the net quantity from the gross weight,
 * two custom-document values and the pallet count. initView loads the body and detail rows named
 * in the intent, picks the scale back end by device, asks for USB printer permission and fills the
 * template and label-type spinners. On save, fullSaveData writes pallet count, gross weight and
 * date into mxMap and, when no barcode exists yet, builds one from the local barcode configuration
 * plus an optional serial number from the web service; onBoSave then prints the row. Picker and
 * spinner choices are remembered per store in mapp_bd_selectref.
 */
package com.miravo.ui.scgl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.miravo.api.service.JsonWebService;
import com.miravo.db.DBCrud;
import com.miravo.db.RefDBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.barcodeprint.printset.EpsonL130PrintHelper;
import com.miravo.ui.barcodeprint.printset.UsbPrinterUtil;
import com.miravo.ui.barcodeprint.yltz.YltzPdfPrintManager;
import com.miravo.ui.pubtreeref.PubTreeActivity;
import com.miravo.ui.rwdd.RkRwddCollectActivity;
import com.miravo.util.JsonUtil;
import com.miravo.util.MessageEvent;
import com.miravo.util.Pfxx;
import com.miravo.util.QLLog;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.SpinnerItem;
import com.miravo.util.TScaleUtils;
import com.miravo.util.ValueFormat;
import com.miravo.util.ic.RwddMxUtil;
import com.miravo.util.sohe.SerialPortManager;
import com.miravo.util.sohe.WeightData;
import com.tscale.labelprinter.TScaleLabel;
import com.tscale.tsscale.JNIScale;
import com.tscale.tsscale.TADCallback;
import com.tscale.tsscale.weightHandling.TADWeight;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the TADCallback of the JNI scale in initScale, so onWeightUpdate receives
 * readings on devices other than rk3568_r.
 */
public class ScwgCollectActivity extends RkRwddCollectActivity implements TADCallback{
	
	/** 按钮称重 */
    protected Button btn_weigh;
    public LinearLayout layout_yltznum;
    public EditText et_mz,et_ts;
    protected LinearLayout layout_zxlx,layout_ztlx;
    protected EditText et_zxlx,et_ztlx;
    /** 标签大小 */
	public Spinner sp_printsize;
	public LinearLayout lin_printsize;
	/** 称重类型 */
	public LinearLayout lin_qlbqlx;
	public Spinner sp_qlbqlx;
    
    /**
     * Created on demand by getmUtil and set back to null whenever no printer is found or
     * permission is refused, so the next getmUtil call builds a fresh instance.
     */
    UsbPrinterUtil mUtil = null;
    
    /**
     * Set by getPrintPermission to the last listed USB device whose first interface has the
     * printer class; stays null if there is none. The save-time print and doYLTZPrint pass it to
     * printHelper.
     */
    private UsbDevice usbDevice = null;
    private UsbEndpoint epBulkOut;
    private EpsonL130PrintHelper printHelper;
    
    //打印模板
    List<HashMap<String,String>> printTmpLst = new ArrayList<HashMap<String,String>>();
    
    //生成条码的数据
 	HashMap<String,String> dataVo = new HashMap<>();
 	//条码配置
 	List<HashMap<String,String>> barcodeConf = new ArrayList<HashMap<String,String>>();
 	//区分批次跟序列号
 	HashSet<String> barFieldSet = new HashSet<String>();
    
    // ================== 生鲜电子秤相关变量 ==================
    /** 串口管理器 */
    private SerialPortManager serialPortManager;
    /** 当前称重数据 */
    private WeightData shWeightData = null;
    /** 串口是否已连接（供称重重量点击判断） */
    private boolean isShPortConnected = false;
    /** 页面是否可见（用于重连控制） */
    private boolean isShPageVisible = false;
    /** 连接序列号，用于标识每次连接请求，过期的 runnable 检查此值 */
    private int shConnectSeq = 0;
    /** 生鲜电子秤重连 Handler */
    private Handler shConnectHandler = new Handler(android.os.Looper.getMainLooper());
    /** 生鲜电子秤重连 Runnable，页面可见时才尝试重连 */
    private Runnable shReconnectTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the main looper; connectSerialPort returns early when the port is already
            // connected, so a late retry does nothing.
            if (isShPageVisible && !isShPortConnected) {
                connectSerialPort();
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);    	
    	printHelper = new EpsonL130PrintHelper(this);
    	// The guard avoids registering twice, which EventBus rejects with an exception.
    	if (!EventBus.getDefault().isRegistered(this)) {
    		EventBus.getDefault().register(this);
    	}
    }
    
    @Override
    public void initView() {
    	super.initView();
    	btn_weigh = (Button)findViewById(R.id.btn_weigh);
    	// btn_weigh is looked up again on the next line without a null check, so the layout must
    	// contain R.id.btn_weigh.
    	if(btn_weigh != null) btn_weigh.setOnClickListener(this); 
    	findViewById(R.id.btn_weigh).setVisibility(View.VISIBLE);
    	layout_yltznum = (LinearLayout) findViewById(R.id.layout_yltznum);
    	et_mz = (EditText) findViewById(R.id.et_mz);
    	et_ts = (EditText) findViewById(R.id.et_ts);
    	if(layout_yltznum != null) layout_yltznum.setVisibility(View.VISIBLE);
    	if(btn_mx != null) btn_mx.setVisibility(View.GONE);
    	
    	lin_qlbqlx = (LinearLayout) findViewById(R.id.lin_bqlx);
		sp_qlbqlx = (Spinner)findViewById(R.id.sp_bqlx);
		if(lin_qlbqlx != null) lin_qlbqlx.setVisibility(View.VISIBLE);
		lin_printsize =  (LinearLayout) findViewById(R.id.lin_printsize);
		sp_printsize = (Spinner)findViewById(R.id.sp_printsize);
		// 自定义档案引用
  		layout_zxlx = (LinearLayout) findViewById(R.id.layout_zxlx);
		et_zxlx = (EditText) findViewById(R.id.et_zxlx);
		if(et_zxlx != null) et_zxlx.setOnClickListener(this);
		if(layout_zxlx != null) layout_zxlx.setVisibility(View.VISIBLE);
		
		layout_ztlx = (LinearLayout) findViewById(R.id.layout_ztlx);
		et_ztlx = (EditText) findViewById(R.id.et_ztlx);
		if(et_ztlx != null) et_ztlx.setOnClickListener(this);
		if(layout_ztlx != null) layout_ztlx.setVisibility(View.VISIBLE);
		
		// itemid selects the body row and mxid the detail row; both are quoted through sqlText
		// before being placed into the query.
		String itemid =  this.getIntent().getStringExtra("itemid");
	    String mxid =  this.getIntent().getStringExtra("mxid");
	    if (!ValueFormat.isNull(itemid)) bodyMap = DBCrud.selectOneRow(
	    		ScwgCollectActivity.this, "select * from " + tableName_b + " where id=" + sqlText(itemid));
	    if (!ValueFormat.isNull(mxid)) mxMap = DBCrud.selectOneRow(
	    		ScwgCollectActivity.this, "select * from " + RwddMxUtil.mxTableName + " where id=" + sqlText(mxid));
	    // With a body row but no detail row, a new detail is seeded from the body; with an
	    // existing detail, its saved values are restored instead.
	    if(bodyMap != null && bodyMap.size() > 0 && 
	    		(mxMap == null || mxMap.size() == 0)){
	    	try{
	    		HashMap<String, String> tmpMap = new HashMap<String, String>();
				for (String key : bodyMap.keySet()) {
					// id is skipped so the body row's primary key is not carried into the detail
					// map.
					if ("id".equals(key)) continue;
					tmpMap.put(key, bodyMap.get(key));
				}
				//设置表体值
				mxMap = new HashMap<String, String>();
				putMxMap(tmpMap, null);
				
				String vbdefine2 = bodyMap.get("vbdefine2");
				if (!ValueFormat.isNull(vbdefine2)) {
					// When the body has vbdefine2, searchWhere is narrowed to rows whose A559
					// column equals it.
					searchWhere = " and A559 = " + sqlText(vbdefine2) + " ";
				}
				
				setValue(false, mxMap.get("vbarcode"));
				
			}catch(Exception e){
	    		Toast.makeText(ScwgCollectActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
	    	}
	    } else if(mxMap != null && mxMap.size() > 0){ 
	    	try{
				setValue(true, mxMap.get("vbarcode"));
				// vbdefine1 and vbdefine5 are where fullSaveData stores pallet count and gross
				// weight, so reopening a saved detail refills both fields.
				et_ts.setText(mxMap.get("vbdefine1"));
				et_mz.setText(mxMap.get("vbdefine5"));
				
			}catch(Exception e){
	    		Toast.makeText(ScwgCollectActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
	    	}
	    }
		if(btn_submit != null) btn_submit.setVisibility(View.GONE);

		String brand = android.os.Build.BRAND; 
		String model = Build.MODEL; 
		// Only the rk3568_r board uses the serial scale; every other device uses the JNI scale
		// callback. serialPortManager stays null on other devices, which makes connectSerialPort
		// return at once there.
		if ("rockchip".equals(brand) && "rk3568_r".equals(model)){
			initSerialPortManager();
		}else {
			initScale();
		}
		
		// initPrintSizeSpinner may show a message and finish the activity when no u8c templates
		// exist; finish does not stop this method, so the steps after it still run.
		getPrintPermission();
		
		initPrintSizeSpinner();
		initRefSpinner();
		/** 当前用户下的引用默认值 */
		HashMap<String, String> userRefMap = DBCrud.selectOneRow(this, 
				"select * from mapp_bd_selectref where pk_stordoc = '" + Pfxx.getPk_stordoc() + "'");
		if (userRefMap == null || userRefMap.size() == 0) {
			/** 获取公共引用 */
			userRefMap = DBCrud.selectOneRow(this, 
					"select * from mapp_bd_selectref where pk_stordoc in ('', 'null') limit 1");
		}
		if (userRefMap == null || userRefMap.size() == 0) {
			/** 获取任意一条数据 */
			userRefMap = DBCrud.selectOneRow(this, 
					"select * from mapp_bd_selectref limit 1");
		}
		if (userRefMap != null && userRefMap.size() > 0) {
			/** 自定义档案一 设置为下转 */
			et_zxlx.setTag(userRefMap.get("pk_zxtype"));
			et_zxlx.setText(userRefMap.get("zxtypename"));
			/** 自定义档案一 设置为通桶 */
			et_ztlx.setTag(userRefMap.get("pk_zttype"));
			et_ztlx.setText(userRefMap.get("zttypename"));
		}
		// 将页面所有文字字号放大1.5倍
		resizeAllTextSize(findViewById(android.R.id.content));
		// 隐藏仓库信息
		if(tv_stordoc != null) tv_stordoc.setVisibility(View.GONE);
    }

	/**
	 * 将页面所有文字字号放大1.5倍
	 */
	private void resizeAllTextSize(View view) {
		// Target size is 1.5 times all_text_size in pixels, e.g. 20 px becomes 30 px; the cast
		// truncates, so 21 px gives 31 px.
		int allTextSize = getResources().getDimensionPixelSize(R.dimen.all_text_size);
		int textSize = (int) (allTextSize * 1.5f);
		
		// Containers are walked recursively and only leaf views are resized; EditText is a
		// TextView, so input fields grow too.
		if (view instanceof ViewGroup) {
			ViewGroup vp = (ViewGroup) view;
			for (int i = 0; i < vp.getChildCount(); i++) {
				View child = vp.getChildAt(i);
				resizeAllTextSize(child);
			}
		} else if (view instanceof TextView && !(view instanceof Button)) {
			((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		} else if (view instanceof Button) {
			((Button) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			// Button 同步放大高度
			ViewGroup.LayoutParams params = view.getLayoutParams();
			// MATCH_PARENT and WRAP_CONTENT are negative constants, so only buttons with a fixed
			// pixel height get taller.
			if (params.height > 0) {
				params.height = (int) (params.height * 1.5f);
				view.setLayoutParams(params);
			}
		}
	}
	
	@Override
	public String onBoSave(boolean isGrid, boolean needSave) throws Exception{
		// An empty message from the parent save means success; only then is the saved mxMap
		// printed and the form reset.
		String msg = super.onBoSave(isGrid, needSave);
		if(ValueFormat.isNull(msg)){
			if(!ValueFormat.isNull(bodyMap.get("materialspec"))){
				mxMap.put("materialspec", bodyMap.get("materialspec"));
			}
			ArrayList<HashMap<String, String>> barcodeLst = new ArrayList<HashMap<String, String>>();
			barcodeLst.add(mxMap);
			// A negative position means the spinner has no selection, which is reported as having
			// no printable template.
			int sizeIndex = sp_printsize.getSelectedItemPosition();
			if(sizeIndex < 0) throw new Exception(getResources().getString(R.string.msg_mykyddymb));
			HashMap<String,String> localPrintTemplete = printTmpLst.get(sizeIndex);
			
			String printType = ValueFormat.strToStr(localPrintTemplete.get("vtemplatecode"));
			// YLTZ0 templates print locally through printHelper, u8c templates are rendered by
			// doYLTZPrint, and any other code prints nothing. YLTZ0 is tested first, so a code
			// containing both takes the local path.
			if (printType.contains("YLTZ0")) {
				printHelper.doPrint(this, barcodeLst, usbDevice, localPrintTemplete, null);
			}else if (printType.contains("u8c")) {
				doYLTZPrint(barcodeLst, localPrintTemplete);
			}
			// Clearing vbarcode makes the next fullSaveData build a fresh barcode; id and the
			// pallet and gross-weight fields are blanked along with it.
			if (!ValueFormat.isNull(mxMap) && !mxMap.isEmpty()) {
				mxMap.put("id", "");
				mxMap.put("vbarcode", "");
				et_ts.setText("");
				et_mz.setText("");				
			}
		}		
		return msg;
	}
		
	@Override
	public Integer getContentViewID() {
		return R.layout.activity_scwg_collect;
	}
	
	@Override
	public void onBoClick(View v){
		// Reprints the current mxMap without saving; unlike onBoSave, the YLTZ0 branch calls the
		// doPrint overload that takes no USB device.
		if(v == btn_print){
			try{
				if(!ValueFormat.isNull(bodyMap.get("materialspec"))){
					mxMap.put("materialspec", bodyMap.get("materialspec"));
				}
				ArrayList<HashMap<String,String>> barcodeLst = new ArrayList<HashMap<String,String>>();
				barcodeLst.add(mxMap);
				int sizeIndex = sp_printsize.getSelectedItemPosition();
				if(sizeIndex < 0) throw new Exception(getResources().getString(R.string.msg_mykyddymb));
				HashMap<String,String> localPrintTemplete = printTmpLst.get(sizeIndex);
				String printType = ValueFormat.strToStr(localPrintTemplete.get("vtemplatecode"));
				if (printType.contains("YLTZ0")) {
					printHelper.doPrint(this, barcodeLst, localPrintTemplete, null);
				}else if (printType.contains("u8c")) {
					doYLTZPrint(barcodeLst, localPrintTemplete);
				}
			}catch(Exception e){
				Toast.makeText(ScwgCollectActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}else if(v == btn_save){
			try{
				// Errors thrown during the save, such as a missing serial number or template, are
				// shown as a toast.
				onBoSave(true,true);
			}catch(Exception e){
				Toast.makeText(ScwgCollectActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}else if(v == btn_weigh){
			// 读取重量 回写到mz
			if (isShScaleDevice()) {
				// A reading is taken only when the port is connected and at least one WeightData
				// has arrived since then, because a successful connect resets shWeightData to
				// null.
				if (isShPortConnected && shWeightData != null) {
					if (!shWeightData.isStable()) {
						Toast.makeText(this, "重量未稳定，请稍候", Toast.LENGTH_SHORT).show();
						return;
					}
					// Readings within 0.0001 of zero count as an empty platform.
					if (Math.abs(shWeightData.getWeight()) < 0.0001) {
						Toast.makeText(this, "请先放货", Toast.LENGTH_SHORT).show();
						return;
					}
					// The latest reading is formatted to two decimals, e.g. 12.346 becomes 12.35;
					// calcShNnum then recomputes the net quantity from it.
					String currentWeight = String.format(Locale.getDefault(), "%.2f", shWeightData.getWeight());
					if (!ValueFormat.isNull(currentWeight)) {
						et_mz.setText(currentWeight);
						Toast.makeText(ScwgCollectActivity.this, "取值成功！", Toast.LENGTH_SHORT).show();
						calcShNnum();
					}
				} else {
					Toast.makeText(this, "电子秤未连接，正在重连", Toast.LENGTH_SHORT).show();
					// Only starts a reconnect; the weight is not filled by this tap, so the user
					// taps again once connected.
					connectSerialPort();
				}
			} else {
				try{
					// mWeight is the last reading delivered to onWeightUpdate; until one arrives
					// nothing happens.
					if(mWeight != null && mWeight.toString().length() != 0 ){
						weightChanged(mWeight.getWeightString());
					}
				}catch(Exception e){
					Toast.makeText(ScwgCollectActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}else if(v == et_zxlx){
			// Both reference fields open the tree picker; the picked value comes back through
			// onActivityResult.
			onBoZx();
		}else if(v == et_ztlx){
			onBoZt();
		}else{
			super.onBoClick(v);
		}
	}
    
    /**
     * Turns each row into a JSON object of its non-empty fields plus computed def51 to def60 keys,
     * downloads the rendered label pages for the chosen template and sends the bitmaps to the USB
     * printer. Any failure, including a network error, ends in a single toast.
     */
    private void doYLTZPrint(ArrayList<HashMap<String, String>> printDataList, HashMap<String, String> localPrintTemplete) {
    	try {
    		JSONArray printData = new JSONArray();

        	String templateCode = "";
        	if (printDataList != null) {
        		for (HashMap<String, String> bodyVo : printDataList) {
        			JSONObject vo = new JSONObject();
        			if (bodyVo != null) {
        				// Only non-empty values are copied; a barcode value is also duplicated
        				// under vbarcode.
        				for (String key : bodyVo.keySet()) {
        					if (!ValueFormat.isNull(bodyVo.get(key))) {
        						vo.put(key, bodyVo.get(key));
        						if ("barcode".equals(key)) {
        							vo.put("vbarcode", bodyVo.get(key));
        						} else if ("cvendorid".equals(key)) {
        							if (ValueFormat.isNull(bodyVo.get(key))) {
        								vo.put("cvendorid", null);
        							}
        						}
        					}
        				}
        			
        				// def51 is set only when the form's detail has vbdefine2, and then holds
        				// the custom-document name looked up from the row's vbdefine2.
        				String def51 = ValueFormat.strToStr(bodyVo.get("vbdefine2name"));
        				if (!ValueFormat.isNull(mxMap.get("vbdefine2"))) {
							def51 = ValueFormat.strToStr(DBCrud.selectOne(this, 
									"select name from mapp_bd_customdoc where id = " + sqlText(bodyVo.get("vbdefine2"))));
							vo.put("def51", def51);
						}
        				// def52 and def53 split the custom-document code around its parentheses,
        				// e.g. code AB(12)C gives def52 12 and def53 ABC.
        				String customdocId = ValueFormat.strToStr(bodyVo.get("vbdefine2"));
        				if(!ValueFormat.isNull(customdocId)){
							String code = ValueFormat.strToStr(DBCrud.selectOne(this, 
									"select code from mapp_bd_customdoc where id = " + sqlText(customdocId)));
							vo.put("def52", extractContentInsideBrackets(code));
							vo.put("def53", extractContentOutsideBrackets(code));
						}
        				// def54 is always set: the looked-up name when vbdefine2 is present,
        				// otherwise a value derived from vbdefine2name.
        				String name = ValueFormat.strToStr(bodyVo.get("vbdefine2name"));
        				if (!ValueFormat.isNull(bodyVo.get("vbdefine2"))) {
							name = ValueFormat.strToStr(DBCrud.selectOne(this, 
									"select name from mapp_bd_customdoc where id = " + sqlText(bodyVo.get("vbdefine2"))));
						}
        				vo.put("def54", name);
        				vo.put("vbatchcode", ValueFormat.isNullDefault(bodyVo.get("vbatchcode"), ""));
        				vo.put("def55", ValueFormat.isNullDefault(bodyVo.get("vbdefine4"), ""));
        				// 净重
        				String nnumValue = ValueFormat.objToNumberStr(bodyVo.get("nnum"));
        				try {
        					// Net weight nnum is converted to pounds; for nnum 10 the product near
        					// 22.046 becomes a BigDecimal with a long binary expansion, so it is
        					// rounded HALF_UP to 22.05. A value that fails to parse leaves def56
        					// unset.
        					double converted = Double.parseDouble(nnumValue) * 2.2046; // 千克换算为磅
        					BigDecimal bd = new BigDecimal(converted);
        					if (bd.scale() > 2) {
        						bd = bd.setScale(2, RoundingMode.HALF_UP);
        					}
							vo.put("def56", bd.toString());
						} catch (Exception e) {
						}        				
        				// 托数
        				String def57 = ValueFormat.isNullDefault(bodyVo.get("vbdefine1"), "");
        				// def57 carries the pallet count stored in vbdefine1.
        				vo.put("def57", def57);
        				// 毛重
        				String vbdefine5Value = ValueFormat.objToNumberStr(bodyVo.get("vbdefine5"));
        				try {
        					// Gross weight vbdefine5 goes through the same pound conversion into
        					// def58, e.g. 0.5 gives 1.1023, printed as 1.10.
        					double converted = Double.parseDouble(vbdefine5Value) * 2.2046; // 千克换算为磅
        					BigDecimal bd = new BigDecimal(converted);
        					if (bd.scale() > 2) {
        						bd = bd.setScale(2, RoundingMode.HALF_UP);
        					}
							vo.put("def58", bd.toString());
						} catch (Exception e) {
						}        				
        				// def60 and def59 are copied from vbdef3 and vbdef4, empty when missing.
        				String def60 = ValueFormat.isNullDefault(bodyVo.get("vbdef3"), "");
        				vo.put("def60", def60);
        				String def59 = ValueFormat.isNullDefault(bodyVo.get("vbdef4"), "");
        				vo.put("def59", def59);
        			}
        			printData.put(vo);
        		}
        	}
        	// ctemplateCode is preferred as the template code, with vtemplatecode as the fallback;
        	// both come from the selected template row.
        	String ctemplateid = "";
        	if (localPrintTemplete != null) {
        		ctemplateid = localPrintTemplete.get("ctemplateid");
        	}
        	if (localPrintTemplete != null) {
        		templateCode = localPrintTemplete.get("ctemplateCode");
        	}
        	if (ValueFormat.isNull(templateCode) && localPrintTemplete != null) {
        		templateCode = localPrintTemplete.get("vtemplatecode");
        	}
        	//下载后  直接打印
        	ArrayList<Bitmap> bitmaps = YltzPdfPrintManager.downloadPages(this, ctemplateid, templateCode, printData);
        	printHelper.doPrintBitmaps(this, usbDevice, bitmaps);
    	}catch (Exception e) {
    		Toast.makeText(this, "网络打印失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
    
	/**
	 * Returns the text between the first ( and the first ), e.g. A(12)B gives 12; null, a missing
	 * bracket or a ) before the first (, as in A)B(C, gives an empty string.
	 */
	private String extractContentInsideBrackets(String input) {
        if (input == null) {
            return "";
        }
        // 找到左括号和右括号的位置
        int leftParenIndex = input.indexOf("(");
        int rightParenIndex = input.indexOf(")");
        // 确保括号存在且顺序正确
        if (leftParenIndex != -1 && rightParenIndex != -1 && leftParenIndex < rightParenIndex) {
            // 返回括号内的内容
            return input.substring(leftParenIndex + 1, rightParenIndex);
        }
        return "";
    }
	
	/**
	 * Removes everything from the first ( through the first ) and keeps the rest, e.g. A(12)B
	 * gives AB; without a valid pair the input comes back unchanged, and null gives an empty
	 * string.
	 */
	private String extractContentOutsideBrackets(String input) {
        if (input == null) {
            return "";
        }
        // 找到左括号和右括号的位置
        int leftParenIndex = input.indexOf("(");
        int rightParenIndex = input.indexOf(")");
        // 确保括号存在且顺序正确
        if (leftParenIndex != -1 && rightParenIndex != -1 && leftParenIndex < rightParenIndex) {
        	String before = input.substring(0, leftParenIndex);
        	String after = input.substring(rightParenIndex + 1);
            // 返回括号外的内容
            return before + after;
        }
        return input;
    }
	
	/**
	 * Quotes a value as an SQLite string literal, doubling embedded single quotes; String.valueOf
	 * turns null into the text null, so a missing value matches the string 'null' rather than SQL
	 * NULL.
	 */
	private static String sqlText(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	@Override
	public void fullSaveData(boolean isGrid) throws Exception{
		// The parent fills mxMap first; pallet count, gross weight and today's date are written
		// afterwards so they replace its values. dproducedate must be in place before getBarConfig
		// copies mxMap, because requestService sends it as productdate.
		super.fullSaveData(isGrid);
		//托数
		mxMap.put("vbdefine1", ValueFormat.strToStr(et_ts.getText()));
		//毛重
		mxMap.put("vbdefine5", ValueFormat.strToStr(et_mz.getText()));
		mxMap.put("dproducedate", ValueFormat.getNowDate());
		// A barcode is built only while vbarcode is empty; onBoSave clears it after printing so
		// the next save builds a new one.
		if(mxMap != null && mxMap.size() > 0 && ValueFormat.isNull(mxMap.get("vbarcode"))){
			getBarConfig();/** 取出条码配置、物料分配的配置编码 **/
			boolean hasLsh = false;
			// A serial number is requested only when the configuration contains an lsh item.
			for(int i = 0;i < barcodeConf.size();i++){
				String itemCode = barcodeConf.get(i).get("itemcode");
				if("lsh".equals(itemCode)){
					hasLsh = true;
				}
			}
			/** 需要流水号、批号等 **/
			if(hasLsh){
				// printer, printtime and printnum go into dataVo so configuration items with those
				// codes can appear in the barcode.
				dataVo.put("printer", Pfxx.getLoginUserName() + "");
				dataVo.put("printtime", ValueFormat.getNowDateTime());
				dataVo.put("printnum", "1");/** 打印次数 **/
				/** 自定义档案编码 **/
				String customdocCode = ValueFormat.strToStr(DBCrud.selectOne(this, 
						"select code from mapp_bd_customdoc where id = " + sqlText(mxMap.get("vbdefine2"))));
				// vbdefine2 is replaced by the custom-document code in dataVo only; mxMap keeps
				// the id.
				dataVo.put("vbdefine2", customdocCode);
				String [] response = new String[1];
				// Errors come back as code "1" with a message and no "liushuihao"; a failed
				// request as an empty object. Either stops the save with the message.
				JSONObject jsonObj = requestService(dataVo,hasLsh,false, false);
				// The serial number is stored as lsh in dataVo, where genBarcode finds it under
				// the lsh item code.
				if(jsonObj != null){
					if(!jsonObj.has("liushuihao")){
						throw new Exception(jsonObj.optString("message", getResources().getString(R.string.msg_bcsb)));
					}
					if(jsonObj.has("liushuihao")){
						response[0] = jsonObj.get("liushuihao").toString();//流水号
					     dataVo.put("lsh", jsonObj.get("liushuihao") + "");
					}

				}
			}
			/** 生成条码 **/
			String barcode = genBarcode(dataVo);
			// lsh is copied back from dataVo, which began as a copy of mxMap, so without an lsh
			// item the detail keeps whatever lsh it already had.
			mxMap.put("vbarcode", barcode);
			mxMap.put("lsh", dataVo.get("lsh"));
		}
	}
	
	/**
	 * Offers two label types, ids 1 and 2, which decide whether weightChanged and calcShNnum read
	 * a custom document's name or its shortname as the number to subtract.
	 */
	private void initRefSpinner() {
		final List<SpinnerItem> strLst = new ArrayList<>();
    	strLst.add(new SpinnerItem("1", "标重标签"));
    	strLst.add(new SpinnerItem("2", "净重标签"));
    	ArrayAdapter<SpinnerItem> strLstadapter = new ArrayAdapter<SpinnerItem>(this, 
				R.layout.simple_spinner_item_select, strLst);
    	strLstadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	sp_qlbqlx.setAdapter(strLstadapter);
    	// Restores the store's saved pk_printtype; with no saved row or no matching id the first
    	// item stays selected.
    	HashMap<String, String> userRefMap = DBCrud.selectOneRow(ScwgCollectActivity.this, 
				"select * from mapp_bd_selectref where pk_stordoc = '" + Pfxx.getPk_stordoc() + "'");
    	if (userRefMap != null && userRefMap.size() > 0) {
    		String pk_printtype = userRefMap.get("pk_printtype");
    		for (int j = 0; j < strLst.size(); j++) {
				if (strLst.get(j).getId().equals(pk_printtype)) {
					sp_qlbqlx.setSelection(j);
					break;
				}
			}
    	}
    	// 选中事件
    	sp_qlbqlx.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The first selection callback, which the spinner fires once it is laid out, is
				// skipped so restoring the saved choice does not write it back.
				if (isFirstLoad) {
	        		isFirstLoad = !isFirstLoad;
	        		return;
	        	}
				String selectId = strLst.get(position).getId();
				/** 当前用户下的引用是否设置默认值 */
				HashMap<String, String> userRefMap = DBCrud.selectOneRow(ScwgCollectActivity.this, 
						"select * from mapp_bd_selectref where pk_stordoc = '" + Pfxx.getPk_stordoc() + "'");
				if (userRefMap != null && userRefMap.size() > 0) {
					// Updates the current store's row when it exists and inserts one otherwise.
					String sql = "update mapp_bd_selectref set pk_printtype = " + sqlText(selectId) + " where pk_stordoc = " + sqlText(Pfxx.getPk_stordoc());
					DBCrud.execSql(ScwgCollectActivity.this, sql);
				} else {
					/** 设置数据 */
					HashMap<String,String> m = new HashMap<String, String>();
					m.put("pk_stordoc", Pfxx.getPk_stordoc());
					m.put("pk_printtype", selectId);
					/** 插入数据 */
					DBCrud.insert(ScwgCollectActivity.this, "mapp_bd_selectref", m);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
    
    /**
     * Read and flipped only by the label-type listener.
     */
    private boolean isFirstLoad = true;//是否是初次加载

	public void onBoZx(){
		Intent intent = new Intent();
		intent.setClass(this, PubTreeActivity.class);
		//带个参数过去选择  数据权限
		intent.putExtra("strwhere",  "XG");
		// Both pickers open the same custom-document tree and differ only in strwhere and request
		// code, 222 here and 223 in onBoZt.
		intent.putExtra("treetype", RefDBCrud.REF_ZIDINGYIDANGANYL);
		startActivityForResult(intent, 222);
	}
	
	public void onBoZt(){
		Intent intent = new Intent();
		intent.setClass(this, PubTreeActivity.class);
		//带个参数过去选择  数据权限
		intent.putExtra("strwhere",  "TG");
		intent.putExtra("treetype", RefDBCrud.REF_ZIDINGYIDANGANYL);
		startActivityForResult(intent, 223);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data){
		// A picked entry is shown at once and saved as the store's default, which initView reads
		// back on the next launch.
		if (requestCode == 222 && resultCode == RESULT_OK) {
			String pk = data.getStringExtra("pk_id");
			String name = data.getStringExtra("name");
			// 设置到引用
			et_zxlx.setTag(pk);
			et_zxlx.setText(name);
			/** 当前用户下的引用是否设置默认值 */
			HashMap<String, String> userRefMap = DBCrud.selectOneRow(ScwgCollectActivity.this, 
					"select * from mapp_bd_selectref where pk_stordoc = '" + Pfxx.getPk_stordoc() + "'");
			// Update versus insert follows the same per-store rule as the label-type spinner.
			if (userRefMap != null && userRefMap.size() > 0) {
				String sql = "update mapp_bd_selectref set pk_zxtype = " + sqlText(pk) + ",zxtypename = " + sqlText(name) + " where pk_stordoc = " + sqlText(Pfxx.getPk_stordoc());
				DBCrud.execSql(ScwgCollectActivity.this, sql);
			} else {
				/** 设置数据 */
				HashMap<String,String> m = new HashMap<String, String>();
				m.put("pk_stordoc", Pfxx.getPk_stordoc());
				m.put("pk_zxtype", pk);
				m.put("zxtypename", name);
				/** 插入数据 */
				DBCrud.insert(ScwgCollectActivity.this, "mapp_bd_selectref", m);
			}
		} else if (requestCode == 223 && resultCode == RESULT_OK) {
			String pk = data.getStringExtra("pk_id");
			String name = data.getStringExtra("name");
			// 设置到引用
			et_ztlx.setTag(pk);
			et_ztlx.setText(name);
			/** 当前用户下的引用是否设置默认值 */
			HashMap<String, String> userRefMap = DBCrud.selectOneRow(ScwgCollectActivity.this, 
					"select * from mapp_bd_selectref where pk_stordoc = '" + Pfxx.getPk_stordoc() + "'");
			if (userRefMap != null && userRefMap.size() > 0) {
				String sql = "update mapp_bd_selectref set pk_zttype = " + sqlText(pk) + ",zttypename = " + sqlText(name) + " where pk_stordoc = " + sqlText(Pfxx.getPk_stordoc());
				DBCrud.execSql(ScwgCollectActivity.this, sql);
			} else {
				/** 设置数据 */
				HashMap<String,String> m = new HashMap<String, String>();
				m.put("pk_stordoc", Pfxx.getPk_stordoc());
				m.put("pk_zttype", pk);
				m.put("zttypename", name);
				/** 插入数据 */
				DBCrud.insert(ScwgCollectActivity.this, "mapp_bd_selectref", m);
			}
		} else {
			// Other request codes and cancelled pickers go to the parent.
			super.onActivityResult(requestCode, resultCode, data);
		}		
	}
	
    /**
     * Loads only templates whose vtemplatecode starts with u8c, ordered by ctemplateid; spinner
     * item ids are ctemplateid and labels are vtemplatename.
     */
    private void initPrintSizeSpinner() {
    	String tenantid = SharedPreferenceUtil.getStringData("tenantId");
    	printTmpLst = DBCrud.select(getBaseContext(), 
    			"select * from mapp_printtemplete where vtemplatecode like 'u8c%' order by ctemplateid ");
    	if(printTmpLst != null && printTmpLst.size() > 0){
    		List<SpinnerItem> dicLst = new ArrayList<>();
    		HashMap<String,String> tmpMap = null;
    		for(int i = 0; i < printTmpLst.size(); i++){
    			tmpMap = printTmpLst.get(i);
    			String templatename = tmpMap.get("vtemplatename");
    			String value = tmpMap.get("ctemplateid");
    			dicLst.add(new SpinnerItem(value, templatename));
    		}
    		ArrayAdapter<SpinnerItem> dicLstadapter = new ArrayAdapter<SpinnerItem>(
    				this, R.layout.simple_spinner_item_select, dicLst);
    		dicLstadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		sp_printsize.setAdapter(dicLstadapter);
    		// The first template is selected by default; the listener does nothing because the
    		// selection is read at print time.
    		sp_printsize.setSelection(0);
    		sp_printsize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    		    @Override
    		    public void onItemSelected(AdapterView<?> parent, 
    		    		View view, int position, long id) {        
					
    		    }

    		    @Override
    		    public void onNothingSelected(AdapterView<?> arg0) {
    		       
    		    }
    		});
    	} else {
			// Without any template the screen cannot print, so it shows a tip and closes.
			showMessage(getResources().getString(R.string.msg_tips), 
					getResources().getString(R.string.msg_mydydczlx_byxhxcz), 
					3);
    		this.finish();
		}
    }
	
    /**
	 * 请求服务
	 * @param dataVo
	 * @param isIncludeLsh
	 * @param isSerialManaFlag
	 * @param isWholeManaFlag
	 * @return
	 */
	private JSONObject requestService(HashMap<String, String> dataVo, boolean isIncludeLsh,
			boolean isSerialManaFlag, boolean isWholeManaFlag) {
		// Asks the server for batch, flow and serial numbers for the material in dataVo. The
		// result has pici, liushuihao and xlh when the server sent them, code 1 with a message on
		// a reported error, or no fields when the call threw; callers must check for the field
		// they need.
		JSONObject responseMap = new JSONObject();
		try {
			JsonWebService wisk = new JsonWebService(this, true);
			JSONObject jo = new JSONObject();
			jo.put("doctype", "genLshPiciSerail");
			jo.put("pk_org", Pfxx.getPk_org());
			jo.put("pk_material", dataVo.get("pk_material"));
			jo.put("pk_materialclass", dataVo.get("pk_marbasclass"));
			jo.put("cinvcode", dataVo.get("cinvcode"));
			jo.put("materialmnecode", dataVo.get("materialmnecode"));
			jo.put("erpcode", dataVo.get("erpcode"));
			//生产日期
			String productiondate = dataVo.get("dproducedate");
			jo.put("productdate", productiondate);
			//是否需要生成整单号
			jo.put("wholemanaflag", isWholeManaFlag);
			//是否需要生成流水号
			jo.put("islsh", isIncludeLsh);
			//序列号启用状态
			jo.put("serialmanaflag",isSerialManaFlag);
			
			// doService returns the reply string directly; its JSON has returnFlag and, on
			// success, a nested data object.
			String response = wisk.doService(jo.toString(), "genLshPiciSerail");
			JsonObject dataJson = JsonUtil.parseJsonStr(response); 

			// returnFlag 1 means the call itself succeeded; an inner code of 1 still marks a
			// business error.
			String result = dataJson.get("returnFlag").getAsString();
			if ("1".equals(result)) {
				if(dataJson.has("data")){
                     String data = dataJson.get("data").toString();
					 JsonObject jsonData = JsonUtil.parseJsonStr(data);
					 String code=jsonData.get("code").getAsString();/** code=1 是异常 **/

					 if("1".equals(code)){
						 String message = jsonData.get("message").getAsString();
						 responseMap.put("code", "1");
						 responseMap.put("message", message);
					 }else{
						 if(jsonData.has("pici")) responseMap.put("pici", jsonData.get("pici").getAsString());/**批号**/
						 if(jsonData.has("liushuihao")) responseMap.put("liushuihao", jsonData.get("liushuihao").getAsString());/**流水号**/
					     if(jsonData.has("xlh")) responseMap.put("xlh", jsonData.get("xlh").getAsString());/**序列号**/
					 }
				}
			} else {
				String message = dataJson.get("returnDesc").getAsString();
				responseMap.put("code", "1");
				responseMap.put("message", message);
			}
		} catch (Exception e) {
			QLLog.d(getApplication(),"标签打印错误日志：",e.getMessage());
		}
		// Never null: failures leave an empty object.
		return responseMap;
	}

	/**
	 * * 生成条码字符串
	 
	 * @param data
	 * @return
	 */
	public String genBarcode(HashMap<String, String> data) {
		// Joins, in barcodeConf order, the dataVo value for each item code with marker between
		// them, then appends marker, [@] and configcode. Example: items billno and nnum, marker |,
		// configcode C1, no billno but vbillno B01, nnum 2.50 gives B01|2.5|[@]C1.
		String tenantid = SharedPreferenceUtil.getStringData("tenantId");

		/** 标签模板所对应的条码配置, 里面有标签编码 **/
		String marker = data.get("marker");/** 分割符 **/
		String configCode = data.get("configcode");/** 配置编码 **/

		StringBuffer sbuf = new StringBuffer();
		for (int i = 0; i < barcodeConf.size(); i++) {

			/** 条码配置编码 **/
			String itemCode = barcodeConf.get(i).get("itemcode");

			// Every item adds a segment even when its value is empty, so the number of separators
			// is fixed by the configuration.
			String value = ValueFormat.strToStr(data.get(itemCode));
			/** 单据号 **/
			if ("billno".equals(itemCode) && ValueFormat.isNull(value)) {
				value = ValueFormat.strToStr(data.get("vbillno"));
			}

			if (ValueFormat.isNull(value)) {
				// vfree items fall back to their matching name field, e.g. an empty vfree1 uses
				// vfree1name; items already ending in name are left alone.
				if (itemCode.startsWith("vfree") && !itemCode.endsWith("name")) {
					value = ValueFormat.strToStr(data.get(itemCode + "name"));
				}
			}
			/** 数量转成String类型 **/
			if ("nnum".equals(itemCode)) {
				// Quantities use up to eight decimals with trailing zeros dropped, e.g. 3.10
				// becomes 3.1 and 5.0 becomes 5.
				DecimalFormat df = new DecimalFormat("#.########");// 数量,用8位小数
				value = df.format(ValueFormat.objToDouble(value));
			}
			if (i == 0) {
				sbuf.append(value);
			} else {
				sbuf.append(marker);
				sbuf.append(value);
			}
		}
		// The suffix starts with the marker too, so the configuration code is always separated
		// from the last value.
		String systemCode = "[@]" + configCode;
		marker = marker + systemCode;

		return sbuf.toString() + marker;
	}

	/**
	 * 取出条码配置、物料分配中配置
	 * 
	 * @throws Exception
	 **/
	public void getBarConfig() throws Exception {

		// Works on a copy of mxMap so configuration fields added to dataVo never reach the saved
		// detail.
		dataVo = (HashMap<String, String>) mxMap.clone();

		String pk_material = dataVo.get("pk_material");
		String cinvname = dataVo.get("cinvname");
		String pk_org = Pfxx.getPk_org();
		// For the NC5X version the distribution lookup uses the group instead of the organisation.
		if(Pfxx.NC5X.equals(Pfxx.getVersion())) {
			pk_org = Pfxx.getPk_group();
		}
		
		String pk_config = "";
		/** 判断条码配置个数 **/
		List<HashMap<String, String>> confLst = DBCrud.select(getBaseContext(), 
				"select * from mapp_barconfig  where dr=0  and bartype='01'");//标签打印
		// Only active configurations with bartype 01 are considered. With one, it is used
		// directly; with several, the material's default distribution decides, then its material
		// class through getPkConfigByMclass.
		if (confLst != null && confLst.size() > 0) {
			if(confLst.size() > 1) {
				
				/** 物料分配中配置**/
				String sql = "select pk_config from mapp_bardistribute where pk_material=" + sqlText(pk_material) + " and dr=0 and isdefault='Y' and pk_org=" + sqlText(pk_org) + " ";
				pk_config = DBCrud.selectOne(getBaseContext(),sql);
				
				if(ValueFormat.isNull(pk_config)) {
					String sql2 =  "select b.code from mapp_bd_material a left join mapp_marbasclass b on a.pk_marbasclass = b.pk_marbasclass "
							+ "where a.pk_material = "+sqlText(pk_material)+" and a.pk_org = "+sqlText(pk_org);
					
					String matclassCode = DBCrud.selectOne(getBaseContext(), sql2);
					
					pk_config = getPkConfigByMclass(matclassCode, pk_org);	
				}
			}else{
				pk_config = confLst.get(0).get("pk_config");
			}
			// No configuration found for the material stops the save with an error naming
			// cinvname.
			if (ValueFormat.isNull(pk_config)) {
				throw new Exception(getResources().getString(R.string.msg_wlpzgz1)
						+ cinvname + getResources().getString(R.string.msg_wlpzgz2));
			}else{
				dataVo.put("pk_config", pk_config);
			}
			// configcode falls back to pk_config when blank, and marker is taken from the same
			// configuration row.
			for (HashMap<String, String> conf : confLst) {
				if (!conf.get("pk_config").equals(pk_config))
					continue;
				if (!ValueFormat.isNull(conf.get("configcode"))) {
					dataVo.put("configcode", conf.get("configcode"));
				} else {
					dataVo.put("configcode", conf.get("pk_config"));
				}
				dataVo.put("marker", conf.get("marker"));
				break;
			}
		} else {
			throw new Exception(getResources().getString(R.string.msg_nohastmgz));
		}
		/** 取出条码配置体 **/
		getQrConfigDetail(getBaseContext(), pk_config);
	}
	
	/**
	 * Finds the default configuration of the deepest class whose code is a prefix of
	 * marBasClsCode, e.g. for 010203 a distribution on 0102 wins over one on 01 because longer
	 * codes sort first. With no match it retries with the parent class's code, and returns an
	 * empty string once no parent code is found.
	 */
	public String getPkConfigByMclass(String marBasClsCode, String pk_org) {
		// 考虑：物料分类是一级分类的情况
		String sql = "select pk_config from mapp_bardistribute a "
				+ "inner join mapp_marbasclass b on a.pk_marbasclass = b.pk_marbasclass "
				+ "where "+sqlText(marBasClsCode)+" like b.code||'%' and a.dr = 0 "
				+ "and a.isdefault = 'Y' and a.pk_org = "+sqlText(pk_org)+" order by length(b.code) desc ";
		String pk_congfig = DBCrud.selectOne(getBaseContext(), sql);
		if (ValueFormat.isNull(pk_congfig)) {
			sql = "select code from mapp_marbasclass where pk_marbasclass = "
					+ "(select pk_parent from mapp_marbasclass where code = "+sqlText(marBasClsCode)+")";
			String parMarBasClsCode = DBCrud.selectOne(getBaseContext(), sql);
			if(!ValueFormat.isNull(parMarBasClsCode)){
				return getPkConfigByMclass(parMarBasClsCode, pk_org);
			}
		}else{
			return pk_congfig;
		}
		return "";
	}
	
	/**
	 * 取出条码配置体
	 * @param context
	 * @param pk_config
	 */
	public void getQrConfigDetail(Context context,String pk_config){
		// Replaces barcodeConf with the item rows of pk_config ordered by xh and adds each
		// itemcode to barFieldSet.
		barcodeConf = DBCrud.select(context, "select * from mapp_barconfig_b where "
				+ " pk_config=" + sqlText(pk_config) + " "
				+ " order by xh");
		if(barcodeConf != null && barcodeConf.size() > 0){
			for (HashMap<String, String> conf : barcodeConf) {
				String fieldName = conf.get("itemcode");
				barFieldSet.add(fieldName);
			}
		}
	}
	// 串口相关变量 处理
	public void initScale() {
		// 关闭Navi板蜂鸣器
        Intent intent = new Intent("android.intent.action.BUZZER");
        // Turns off the board buzzer and, on API levels above 24, asks the system UI to show the
        // navigation bar, both through broadcasts.
        intent.putExtra("buzzer_on", false);
        getApplicationContext().sendBroadcast(intent);
        Log.d("BUZZER-CASHBOX", "-----BUZZER IS OFF-----");
        
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            // 显示系统的导航栏
            Intent showIntent = new Intent();
            showIntent.setAction("cc.intent.systemui.shownavigation");
            sendBroadcast(showIntent);

            Log.d("BUZZER-CASHBOX", "-----Show Navigation Bar-----");
        }
        
        try {
            // Hooks this activity into the scale's weight callbacks; any exception here is ignored
            // so the screen still opens.
            if (mScale != null) {
                mScale.setCallback(this);
            }
        } catch (Exception e) {

        }
        
        printer = TScaleUtils.getUSBPrinter(this);
    }
	
    /**
     * Latest reading from onWeightUpdate, read by the weigh button.
     */
    private TADWeight mWeight;
    private long lastUpdateTime;
    /**
     * Callbacks closer together than this are not processed further, though mWeight still takes
     * every reading.
     */
    private static final long UPDATE_INTERVAL = 100; // 100ms

    /**
     * Cleared after the first processed reading and never set back in this class, so the decimal
     * read and getInternalCount run at most once.
     */
    private boolean flag = true;
    private TScaleLabel printer;
    /**
     * Obtained when the activity object is constructed, on every device, and released by
     * deleteScale in onDestroy.
     */
    private JNIScale mScale = JNIScale.getScale(115200);
    /**
     * Decimal count read from the scale parameters when a reading contains UL; static, so it is
     * shared by all instances.
     */
    private static int DECI;
	@Override
	public void onWeightUpdate(TADWeight weight, boolean Stable, boolean Overload, boolean Zero) {
		// Every callback stores the reading, so the weigh button sees the newest one even when
		// this update is throttled.
		mWeight = weight;
		long currentTime = SystemClock.elapsedRealtime();

        // 检查是否到达了更新间隔时间
        if (currentTime - lastUpdateTime < UPDATE_INTERVAL) {
            return;
        }
        lastUpdateTime = currentTime;
        // The work hops to the main thread, then through a short-lived thread back to the main
        // thread, so the scale calls run on the main looper after this callback returns.
        mainHandler.post(() -> {
        	if (!flag) return;
        	new Thread(() -> {
        		mainHandler.post(() -> {
        			if (mWeight.getWeightString().contains("UL")) {
        				DECI = mScale.readParameters().getDecimal();
        			}
        			flag = false;
        			mScale.getInternalCount();
        		});
        	}).start();
        });
	}

	@Override
	public void onVoltageUpdate(int voltage) {
		
	}

	@Override
	public void scaleStatus(boolean isSuccess, int code, String msg) {
	}

	@Override
	public void onCalibrationSwitchEvent() {
		
	}

	@Override
	public void onQuickStable() {
		
	}

	private void tareWeightChanged(String message) {
		
	}
	
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	
    /**
     * Fills gross weight from the scale text and, when a body row exists, recomputes the net
     * quantity with the same formula as calcShNnum.
     */
    private void weightChanged(String message) {
    	int cutLength = 2;
    	// Normal readings drop their last two characters, e.g. an eight-character reading keeps
    	// its first six; readings containing UL or OL are shown whole. A message shorter than two
    	// characters makes substring throw, which the weigh button reports as a toast.
    	String mastatus = message.substring(0, message.length() - cutLength);
    	if (!(message.contains("UL")) && !(message.contains("OL"))) {
    		et_mz.setText(mastatus.trim());
    	} else {
    		et_mz.setText(message.trim());
    	}
    	    	
    	if (bodyMap != null && bodyMap.size() > 0) {
			/** 获取单据类型报数截取小数点设置 */
			Integer truncationType = Pfxx.getTruncationTypeByPk(getApplicationContext(), 
					bodyMap.get("pk_measdoc"));
			
			/** 取出的下拉框值 **/
			String selectId = ((SpinnerItem) sp_qlbqlx.getSelectedItem()).getId();
			// When no document matches an id, its value stays 0.0 and subtracts nothing.
			String pk_zxtype = ValueFormat.strToStr(et_zxlx.getTag());
			String pk_zttype = ValueFormat.strToStr(et_ztlx.getTag());
			/** 自定义档案 zxtype **/
			HashMap<String, String> zxDocMap = DBCrud.selectOneRow(this, 
					"select name,shortname from mapp_bd_customdoc where id = " + sqlText(pk_zxtype));
			Double zxValue = 0.00d;
			if (zxDocMap != null && zxDocMap.size() > 0) {
				// Label type 1 reads the number from name, type 2 from shortname.
				if ("1".equals(selectId)) {
					/** 取出外层名称赋值 **/
					zxValue = ValueFormat.objToDouble(zxDocMap.get("name"));
				} else if ("2".equals(selectId)) {
					/** 取出外层简称赋值 **/
					zxValue = ValueFormat.objToDouble(zxDocMap.get("shortname"));
				}
			}
			/** 自定义档案 zttype **/
			HashMap<String, String> ztDocMap = DBCrud.selectOneRow(this, 
					"select name,shortname from mapp_bd_customdoc where id = " + sqlText(pk_zttype));
			Double ztValue = 0.00d;
			if (ztDocMap != null && ztDocMap.size() > 0) {
				if ("1".equals(selectId)) {
					/** 取出外层名称赋值 **/
					ztValue = ValueFormat.objToDouble(ztDocMap.get("name"));
				} else if ("2".equals(selectId)) {
					/** 取出外层简称赋值 **/
					ztValue = ValueFormat.objToDouble(ztDocMap.get("shortname"));
				}
			}
			/** 公式 称重-下转-托数*通桶 **/
			Double calculatedNnum  =  ValueFormat.objToDouble(et_mz.getText()) - zxValue - ztValue 
					* ValueFormat.objToDouble(et_ts.getText());
			// Multiplication binds first, so the second value is scaled by the pallet count: gross
			// 100, values 2 and 1.5, 4 pallets give 100 - 2 - 6 = 92. helpdw must parse as an
			// integer or Integer.valueOf throws.
			et_nnum.setText(ValueFormat.objToNumberStr(calculatedNnum, 
					Integer.valueOf(bodyMap.get("helpdw")), 
					truncationType));
		}
	}
	
	// ================== 生命周期 ==================
	
	@Override
	protected void onResume() {
		super.onResume();
		// Visibility is set before connecting because a connect result is discarded while the page
		// is not visible.
		isShPageVisible = true;
		if (isShScaleDevice()) {
			connectSerialPort();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Disconnecting also invalidates any connect still in flight, so a late success is closed
		// instead of kept.
		isShPageVisible = false;
		if (isShScaleDevice()) {
			disconnectSerialPort();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the JNI scale and unregisters the event subscriber; disconnectSerialPort runs
		// on every device and only touches the manager when one exists.
		mScale.deleteScale();
		EventBus.getDefault().unregister(this);
		isShPageVisible = false;
		disconnectSerialPort();
	}

	public void getPrintPermission() {
        // With no USB printers, or none whose first interface has the printer class, mUtil is
        // dropped and a toast asks for a printer.
        List<UsbDevice> printers = getmUtil().getUsbPrinterList();
        if (printers.size() <= 0) {
            Toast.makeText(getBaseContext(), "请先插入打印机！", Toast.LENGTH_SHORT).show();
            setmUtil(null);
        } else {
            for (UsbDevice printer : printers) {
                UsbInterface usbInterface = printer.getInterface(0);
            	// epBulkOut ends up as endpoint 0 of the last listed device, whether or not that
            	// device was chosen.
            	epBulkOut = usbInterface.getEndpoint(0);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    usbDevice = printer;
                }
            }

            if (usbDevice == null) {
            	Toast.makeText(getBaseContext(), "请插入打印机！", Toast.LENGTH_SHORT).show();
                setmUtil(null);
                return;
            }

            // Permission is requested asynchronously; a refusal drops mUtil, but usbDevice stays
            // set.
            getmUtil().requestPermission(usbDevice, new UsbPrinterUtil.OnUsbPermissionCallback() {
                @Override
                public void onUsbPermissionEvent(UsbDevice usbDevice, boolean hasPermission) {
                    if (!hasPermission) {
                        Toast.makeText(getBaseContext(), "请插入打印机！", Toast.LENGTH_SHORT).show();
                        setmUtil(null);
                    }
                }
            });

        }
    }
	
	/**
	 * Lazily creates the helper, also after setmUtil(null) has cleared it.
	 */
	public UsbPrinterUtil getmUtil() {
        if (mUtil == null) {
        	mUtil = new UsbPrinterUtil(this);
        }

        return mUtil;
    }

    public void setmUtil(UsbPrinterUtil mUtil) {
        this.mUtil = mUtil;
    }
    
    /**
     * True for null or for an object whose toString is empty; whitespace counts as content.
     */
    public static boolean isEmptyOrStrEmpty(Object obj) {
        return obj == null
                || obj.toString().length() == 0;
    }
    
    /**
     * Builds a ZPL label around the bitmap: ^XA opens the format, drawBitmap adds a ^GFA graphic
     * field at the origin, ^XZ closes it. The returned bytes come from the Command vector, not
     * from commandStr.
     */
    protected byte[] printBitmap(Activity activity, Bitmap bmp) throws Exception {
    	int xPos = 0;
		int yPos = 0;
		StringBuffer commandStr = new StringBuffer();

		String cmd = "^XA";
		// ^XA must go through addStrToCommand first: it creates Command, which drawBitmap appends
		// to through getCommand.
		addStrToCommand(cmd, commandStr);
		
		drawBitmap(xPos, yPos, bmp, commandStr);
		
		cmd = "^XZ";
		addStrToCommand(cmd, commandStr);

		byte[] bs = convertVectorByteToBytes(getCommand());
		return bs;
	}
	
	/**
	 * Encodes the bitmap as ASCII hex, one bit per pixel with dark as 1, each row padded to whole
	 * bytes and ended by a newline, behind the ^FO position and ^GFA byte counts.
	 */
	private void drawBitmap(int x, int y, Bitmap bmp, StringBuffer commandStr) {
		StringBuilder sb=new StringBuilder();  
		int _height = bmp.getHeight();  
		int _width = bmp.getWidth(); 
		
		char[] charArray = {'0','0','0','0','0','0','0','0'};
		// 每行字节数
		int bytesPerRow = _width / 8;
		// Rows round up to whole bytes, e.g. width 10 gives 2 bytes per row and a 10 by 3 image 6
		// bytes in total.
		if (_width % 8 > 0) {
			bytesPerRow = bytesPerRow + 1;
		}
		int totalBytes = bytesPerRow * _height;
	 	  int dislen  = 0;
	 	  for (int i = 0; i < _height; i++) {
	 		  for (int j = 0; j < _width; j++) {    

	 			  int pixel = bmp.getPixel(j , i);
			  
	 			  // Alpha is ignored; a pixel is light when red plus green plus blue exceeds 380,
	 			  // e.g. grey 128,128,128 sums to 384 and prints as 0.
	 			  int red = ((pixel >> 16) & 0xFF);    
	 			  int green = ((pixel >> 8) & 0xFF);    
	 			  int blue = (pixel & 0xFF);     
			   
	 			  // 浅色为0，深色为1
	 			  if(red + green + blue > 380) {
	 			  	charArray[dislen] = '0';
	 			  } else {
	 			  	charArray[dislen] = '1';
	 			  }
	 			  dislen ++;
	 			  // A byte is flushed after 8 pixels or at the row's last pixel; for width 10 the
	 			  // last two pixels fill the high bits of the second byte and the rest stay 0
	 			  // because the buffer is reset to zeros.
	 			  if(dislen == 8 || j==_width - 1) {
	 			  	sb.append(fourByteBinary(new String(charArray)));
	 			  	charArray = new char[]{'0','0','0','0','0','0','0','0'};
	 			  	dislen = 0;
	 			  }  
	 		  }      
	 		  sb.append("\n");  
	 	  }
		
		// ^GFA takes the total byte count twice, then bytes per row, then the hex data.
		String cmd = "^FO" + x +"," + y +"^GFA," + totalBytes + "," + totalBytes + "," + bytesPerRow + ", " + sb;
		commandStr.append(cmd);
		byte[] bs = null;
		if (!cmd.equals("")) {
			try {
				// The command is encoded as GB2312; ZPL commands and hex digits are plain ASCII,
				// which keeps one byte per character.
				bs = cmd.getBytes("GB2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			for (int i = 0; i < bs.length; i++) {
				getCommand().add(bs[i]);
			}
		}
	}
	
	//每8位二进制表数法为16进制表示法
    private String fourByteBinary(String binary){   
        String hex = "";   
        // Turns an 8-digit binary string into two uppercase hex digits, zero-padded below 16, e.g.
        // 00001010 gives 0A and 11110000 gives F0.
        int value = Integer.parseInt(binary,2);   
        if(value>15){   
            hex = Integer.toString(value,16);   
            hex = hex.toUpperCase();   
        }else{  
            hex = "0" + Integer.toString(value,16);   
            hex = hex.toUpperCase();   
        }   
        return hex;   
    } 
	
	// Accumulates the ZPL String
	Vector<Byte> Command = null;
	/**
	 * Null until addStrToCommand first runs.
	 */
	protected Vector<Byte> getCommand() {
		return Command;
	}

	/**
	 * Appends cmd to the readable commandStr and its GB2312 bytes to Command, creating Command on
	 * first use.
	 */
	protected void addStrToCommand(String cmd, StringBuffer commandStr) {
		if (ValueFormat.isNull(Command)) {
			Command = new Vector<>();
		}
		commandStr.append(cmd);
		byte[] bs = null;
		if (!cmd.equals("")) {
			try {
				bs = cmd.getBytes("GB2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			for (int i = 0; i < bs.length; i++) {
				Command.add(bs[i]);
			}
		}
	}
	
	/**
	 * Copies the vector into a primitive array; an empty vector gives an empty array.
	 */
	protected byte[] convertVectorByteToBytes(Vector<Byte> vector) {
		byte[] bts = new byte[vector.size()];

		if (vector.size() > 0)
			for (int i = 0; i < vector.size(); i++)
				bts[i] = vector.get(i).byteValue();
		return bts;
	}
	
    /**
     * Delivered on the main thread while the activity is registered, between onCreate and
     * onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent event) {
    	/** 关闭当前页面 */
    	if (event.what == 123) {
    		this.finish();
    	}
	}
    
    /**
     * 判断是否是生鲜电子秤设备（rk3568_r）
     */
    private boolean isShScaleDevice() {
        // Same test as in initView, so it is true exactly when a serial manager was created.
        String brand = Build.BRAND;
        String model = Build.MODEL;
        return "rockchip".equals(brand) && "rk3568_r".equals(model);
    }

    /**
     * 初始化生鲜电子秤串口管理器
     */
    private void initSerialPortManager() {
        serialPortManager = new SerialPortManager();
        // Each WeightData the manager reports goes to updateWeightDisplay.
        serialPortManager.setOnWeightReceivedListener(new SerialPortManager.OnWeightReceivedListener() {
            @Override
            public void onWeightReceived(WeightData data) {
                updateWeightDisplay(data);
            }
        });
    }

    /**
     * 连接串口（在子线程中执行 connect()，避免阻塞主线程）
     */
    private void connectSerialPort() {
        // Returns at once without a manager, as on devices other than rk3568_r, or when already
        // connected.
        if (serialPortManager == null || isShPortConnected) {
            return;
        }
        // 取消上一个待执行的重连请求，防止重复触发
        shConnectHandler.removeCallbacks(shReconnectTask);
        // The sequence number is captured now; disconnectSerialPort increments it, which marks
        // this attempt as stale.
        final int seq = shConnectSeq;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (serialPortManager == null) return;
                // /dev/ttyS3 with 9600 is configured before each connect, on a worker thread so
                // the main thread is not held up.
                serialPortManager.setSerialPortConfig("/dev/ttyS3", 9600);
                final boolean success = serialPortManager.connect();
                // 回到主线程更新 UI，并用 seq 校验是否仍需此次结果
                shConnectHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only a current attempt on a visible page changes state. Success resets
                        // shWeightData so the weigh button waits for a fresh reading; failure
                        // schedules shReconnectTask in 3 seconds, which repeats until a connect
                        // succeeds, the page is hidden or disconnectSerialPort cancels it.
                        if (seq == shConnectSeq && isShPageVisible) {
                            if (success) {
                                isShPortConnected = true;
                                shWeightData = null;
                                Toast.makeText(ScwgCollectActivity.this, "电子秤连接成功", Toast.LENGTH_SHORT).show();
                            } else {
                                shConnectHandler.postDelayed(shReconnectTask, 3000);
                            }
                        } else {
                            // 当前请求已过期（页面已切换），主动关闭刚建立的连接；新的连接已连上时不关（共用同一个管理器）
                            if (success && !isShPortConnected) serialPortManager.disconnect();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 断开串口
     */
    private void disconnectSerialPort() {
        shConnectSeq++; // 使 pending 的 connect 回调过期
        // A pending retry is cancelled so the 3-second loop stops.
        shConnectHandler.removeCallbacks(shReconnectTask);
        isShPortConnected = false;
        if (serialPortManager != null) {
            serialPortManager.disconnect();
        }
    }

    /**
     * 更新称重数据，并回显到重量输入框
     */
    private void updateWeightDisplay(WeightData weightData) {
        // The reading is stored even while the field is focused, so the weigh button still uses
        // the scale value.
        shWeightData = weightData;
        if (weightData != null && et_mz != null) {
            // 用户正在编辑重量框时，跳过自动填充，防止覆盖手动输入
            if (et_mz.isFocused()) return;
            // Two decimals in the default locale, e.g. 3.456 shows as 3.46.
            String weightStr = String.format(Locale.getDefault(), "%.2f", weightData.getWeight());
            if (ValueFormat.isNull(weightStr)) return;
            et_mz.setText(weightStr);
        }
    }

    /**
     * 生鲜电子秤称重后计算实际数量（与原始称重逻辑保持一致）
     */
    private void calcShNnum() {
        // Without a body row there is nothing to compute; the gross weight field keeps its value.
        if (bodyMap == null || bodyMap.size() == 0) {
            return;
        }

        // 获取截取位数
        Integer truncationType = Pfxx.getTruncationTypeByPk(getApplicationContext(), bodyMap.get("pk_measdoc"));
        SpinnerItem selectedItem = (SpinnerItem) sp_qlbqlx.getSelectedItem();
        // No selected label type leaves the net quantity unchanged.
        if (selectedItem == null) return;
        String selectId = selectedItem.getId();
        String pk_zxtype = ValueFormat.strToStr(et_zxlx.getTag());
        String pk_zttype = ValueFormat.strToStr(et_ztlx.getTag());

        // 自定义档案 zxtype
        HashMap<String, String> zxDocMap = DBCrud.selectOneRow(this, "select name,shortname from mapp_bd_customdoc where id = " + sqlText(pk_zxtype));
        Double zxValue = 0.00d;
        if (zxDocMap != null && zxDocMap.size() > 0) {
            if ("1".equals(selectId)) {
                zxValue = ValueFormat.objToDouble(zxDocMap.get("name"));
            } else if ("2".equals(selectId)) {
                zxValue = ValueFormat.objToDouble(zxDocMap.get("shortname"));
            }
        }
        // 自定义档案 zttype
        HashMap<String, String> ztDocMap = DBCrud.selectOneRow(this, "select name,shortname from mapp_bd_customdoc where id = " + sqlText(pk_zttype));
        Double ztValue = 0.00d;
        if (ztDocMap != null && ztDocMap.size() > 0) {
            if ("1".equals(selectId)) {
                ztValue = ValueFormat.objToDouble(ztDocMap.get("name"));
            } else if ("2".equals(selectId)) {
                ztValue = ValueFormat.objToDouble(ztDocMap.get("shortname"));
            }
        }
        // 公式：称重 - 下转 - 托数*通桶
        Double calculatedNnum = ValueFormat.objToDouble(et_mz.getText()) - zxValue - ztValue * ValueFormat.objToDouble(et_ts.getText());
        // Gross 50, first value 1, second value 0.5 and 10 pallets give 50 - 1 - 5 = 44, which is
        // then formatted with helpdw and the truncation type.
        et_nnum.setText(ValueFormat.objToNumberStr(calculatedNnum, Integer.valueOf(bodyMap.get("helpdw")), truncationType));
    }
}
