/*
 * Shows the carton code and its contents from the "datavo" extra, offers the printers and
 * templates stored in the local database, and prints when the button is pressed. onBoClick first
 * makes sure a printer is reachable, starting a Bluetooth pick and connect if not. It then loads
 * the printer's template class by name and hands it copies of one label map. finish always drops
 * the Bluetooth link, whether the screen closes after a successful print or because no printer or
 * template is set up.
 */
package com.miravo.ui.barcodeprint;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.miravo.bluetooth.BluetoothDevice_O;
import com.miravo.bluetooth.DeviceListActivity;
import com.miravo.bluetooth.PrintConnectThread;
import com.miravo.db.DBCrud;
import com.miravo.db.RefDBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.barcodeprint.printset.IPrintSet;
import com.miravo.ui.base.BaseActivity;
import com.miravo.util.Pfxx;
import com.miravo.util.SpinnerItem;
import com.miravo.util.ValueFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 蓝牙打印 箱码标签：装箱提交后打印 "datavo" 里的箱码（vbarcode）及箱内物料、批次、数量，打印后关闭
 */
public class PrintXmBarcodeActivityBth extends BaseActivity {

    HashMap<String, String> datavo;
    List<HashMap<String, String>> printsetLst;
    List<HashMap<String, String>> printTmpLst;
    Spinner sp_printset, sp_printsize;
    EditText et_printnum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets network and disk work run on the main thread, where the print drivers are called
        // from the click handler.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        tv_title.setText(R.string.title_printxm);
        datavo = (HashMap<String, String>) getIntent().getSerializableExtra("datavo");
        // A missing extra becomes an empty map, so the screen and the label still build, with
        // blank fields.
        if (datavo == null) {
            datavo = new HashMap<>();
        }
        ((TextView) findViewById(R.id.tv_xm)).setText(ValueFormat.strToStr(datavo.get("vbarcode")));
        StringBuilder info = new StringBuilder();
        // Only non-empty fields get a line; quantity and unit always end the text, and the assist
        // quantity is added when an assist unit exists.
        for (String key : new String[]{"cinvcode", "cinvname", "materialspec", "materialtype", "vbatchcode", "lsh"}) {
            if (!ValueFormat.isNull(datavo.get(key))) {
                info.append(datavo.get(key)).append('\n');
            }
        }
        info.append(ValueFormat.strToStr(datavo.get("nnum"))).append(' ').append(ValueFormat.strToStr(datavo.get("measdoc")));
        if (!ValueFormat.isNull(datavo.get("castunitname"))) {
            info.append("  ").append(ValueFormat.strToStr(datavo.get("nassistnum"))).append(' ').append(datavo.get("castunitname"));
        }
        ((TextView) findViewById(R.id.tv_xminfo)).setText(info);
        et_printnum = (EditText) findViewById(R.id.et_printnum);
        et_printnum.setText("1");
        findViewById(R.id.btn_print).setOnClickListener(this);

        sp_printset = (Spinner) findViewById(R.id.sp_printset);
        sp_printsize = (Spinner) findViewById(R.id.sp_printsize);
        printsetLst = DBCrud.select(this, RefDBCrud.getPrintsql());
        printTmpLst = DBCrud.select(this, RefDBCrud.getPrinttempsql() + " order by vtemplatecode");
        // Without a printer and a template there is nothing to choose, so the screen closes at
        // once.
        if (printsetLst.isEmpty() || printTmpLst.isEmpty()) {
            Toast.makeText(this, R.string.msg_mydydczlx_byxhxcz, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        int printIdx = 0, tmpIdx = 0;
        List<SpinnerItem> items = new ArrayList<>();
        for (int i = 0; i < printsetLst.size(); i++) {
            items.add(new SpinnerItem(printsetLst.get(i).get("id"), printsetLst.get(i).get("printtype")));
            // When several printers are marked default, the last one wins; when none is marked,
            // the first is used.
            if ("Y".equals(printsetLst.get(i).get("isdefault"))) {
                printIdx = i;
            }
        }
        List<SpinnerItem> tmps = new ArrayList<>();
        for (int i = 0; i < printTmpLst.size(); i++) {
            tmps.add(new SpinnerItem(printTmpLst.get(i).get("ctemplateid"), printTmpLst.get(i).get("vtemplatename")));
            // Preselects the template saved for the default printer, or the first template if none
            // matches.
            if (printTmpLst.get(i).get("ctemplateid").equals(printsetLst.get(printIdx).get("printtmpid"))) {
                tmpIdx = i;
            }
        }
        sp_printset.setAdapter(new ArrayAdapter<>(this, R.layout.simple_spinner_item_select, items));
        sp_printset.setSelection(printIdx);
        sp_printsize.setAdapter(new ArrayAdapter<>(this, R.layout.simple_spinner_item_select, tmps));
        sp_printsize.setSelection(tmpIdx);
    }

    @Override
    public Integer getContentViewID() {
        return R.layout.activity_printxm;
    }

    @Override
    public void onBoClick(View v) {
        if (v.getId() != R.id.btn_print) {
            return;
        }
        // Spinner positions index printsetLst and printTmpLst directly, because the spinner items
        // were built in the same order.
        HashMap<String, String> printset = printsetLst.get(sp_printset.getSelectedItemPosition());
        // A printer with no IP address, not of the Network class and with no Bluetooth address yet
        // needs a device: a running connect thread only gets a toast, otherwise DeviceListActivity
        // is opened with request code 99.
        if (ValueFormat.isNull(printset.get("ipaddress")) && !"Network".equals(printset.get("classname"))
                && ValueFormat.isNull(BluetoothDevice_O.getPrintBtAddress())) {
            if (PrintConnectThread.isbegin) {
                Toast.makeText(this, R.string.msg_zzljdyj, Toast.LENGTH_SHORT).show();
            } else {
                startActivityForResult(new Intent(this, DeviceListActivity.class), 99);
            }
            return;
        }
        try {
            String model = printset.get("classname");
            // A networked Zebra brand uses Zebra, an empty classname falls back to DSIP, and the
            // suffix is then appended; for example, an empty classname loads
            // printset.DSIP_templet, which must implement IPrintSet and have a no-argument
            // constructor.
            if (!ValueFormat.isNull(printset.get("ipaddress")) && SetPrintActivity.Zebra.equals(printset.get("brandlang"))) {
                model = "Zebra";
            }
            if (ValueFormat.isNull(model)) {
                model = "DSIP";
            }
            model += "_templet";
            IPrintSet driver;
            try {
                driver = (IPrintSet) Class.forName("com.miravo.ui.barcodeprint.printset." + model).newInstance();
            } catch (ClassNotFoundException e) {
                // A missing driver class becomes an exception whose message ends up in the toast
                // below.
                throw new Exception(model + getString(R.string.msg_class_wzd));
            }
            // The label is a copy of datavo plus the barcode, printer and print time keys.
            HashMap<String, String> label = (HashMap<String, String>) datavo.clone();
            label.put("barcode", datavo.get("vbarcode"));
            label.put("printer", Pfxx.getLoginUserName());
            label.put("printtime", ValueFormat.getNowDateTime());
            List<HashMap<String, String>> printdata = new ArrayList<>();
            // The number of copies is the entered count rounded up, with a minimum of one: 2.3
            // gives 3 and 0 gives 1. Every copy is the same map.
            for (int i = 0; i < Math.max(1, Math.ceil(ValueFormat.objToDouble(et_printnum.getText()))); i++) {
                printdata.add(label);
            }
            // The screen stays open when doPrint reports failure, so the user can try again.
            if (driver.doPrint(this, printdata, printTmpLst.get(sp_printsize.getSelectedItemPosition()), printset)) {
                finish();
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 99 && resultCode == RESULT_OK) {
            // The chosen device address starts a connect thread; a cancelled pick does nothing.
            new PrintConnectThread(this, data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS)).start();
        }
    }

    @Override
    public void finish() {
        // Runs on every close path, including the early finish in onCreate.
        BluetoothDevice_O.disconnect();
        super.finish();
    }
}
