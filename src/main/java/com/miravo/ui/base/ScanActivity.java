/*
 * Makes a screen a barcode entry point fed by four sources: the camera capture activity, the Enter
 * or Done action on the et_barcode field, hardware scan keys that move focus into that field, and
 * scanner broadcasts received on certain devices. Every source ends in the subclass's afterScan.
 * The bBegin flag, shared on the UI thread by barCodeHandler and KeyReceiver, drops a code that
 * arrives while bBegin is still set. A subclass must pass its field to setEt_barcode after
 * super.onCreate and before any scan arrives, because the handler and the receiver read et_barcode
 * without a null check. The class also prepares a beep and a vibration for scan feedback.
 */
package com.miravo.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miravo.capture.CaptureActivity;
import com.miravo.db.DBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.inter.IAfterBarCode;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.ValueFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public abstract class ScanActivity extends BaseActivity implements
        IAfterBarCode {
    /**
     * 处理外来扫描,扫描的条形码响铃最低音量
     **/
    private final float BEEP_VOLUME = 0.10F;
    /**
     * 扫描的条形码振动时间
     **/
    private final long VIBRATE_DURATION = 200L;
    /**
     * 处理外来扫描,播放扫描的条形码响铃实例化对象
     **/
    private MediaPlayer mediaPlayer;
    /**
     * 处理外来扫描,播放扫描的条形码响铃标识
     **/
    private boolean playBeep;
    /**
     * 处理外来扫描,播放条扫描的条形码震动标识
     **/
    private boolean vibrate;

    // 条码输入框
    public EditText et_barcode = null;

    // 扫描条码按钮
    private Button btn_scanBarcode = null;

    // 类变量 是否开始扫描条形码
    boolean bBegin = false;

    /**
     * Assigned only in registerReceiver, so it stays null on devices that never match in onStart,
     * and onStop then skips unregistering.
     */
    KeyReceiver keyReceiver;

    /**
     * 处理条码枪响铃实例化
     **/
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        // Rewinds after each playback so the next start begins at position 0.
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化处理外来扫描响铃效果
        initWarningSound();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered only for three brand and model matches; on every other device
        // no broadcast receiver exists and scan broadcasts are not received.
        String brand = Build.BRAND;
        String model = Build.MODEL;

        if (("alps".equals(brand) && "ax6737_65_n".equals(model))) {
            registerReceiver();
        }

        if (("SUNMI".equals(brand) && "L2s_8766WB".equals(model))) {
            registerReceiver();
        }
        if (("SEUIC".equals(brand))) {
            registerReceiver();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each onStart on a matching device creates and registers a new receiver, and this
        // unregisters the one from the latest onStart, so registration stays paired with the
        // started period.
        if (!ValueFormat.isNull(keyReceiver))
            unregisterReceiver(keyReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * One receiver covers key broadcasts and scanner data broadcasts under several action names;
     * onReceive tells them apart by extras and action.
     */
    private void registerReceiver() {
        keyReceiver = new KeyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.rfid.FUN_KEY");
        filter.addAction("android.intent.action.FUN_KEY");
        filter.addAction("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED");
        filter.addAction("com.android.server.scannerservice.broadcast");
        filter.addAction("qili");
        registerReceiver(keyReceiver, filter);
    }

    public EditText getEt_barcode() {
        return et_barcode;
    }

    /**
     * Registers the field for clicks and for the editor action that submits its text; passing null
     * stores null and attaches nothing.
     */
    public void setEt_barcode(EditText et_barcode) {
        this.et_barcode = et_barcode;
        if (et_barcode != null) {
            this.et_barcode.setOnClickListener(this);
            this.et_barcode
                    .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        public boolean onEditorAction(TextView view,
                                                      int actionId, KeyEvent keyEvent) {
                            // Accepts either a Done action that comes with no KeyEvent or a
                            // hardware Enter key event.
                            boolean isEnterKey = keyEvent == null
                                    && actionId == EditorInfo.IME_ACTION_DONE;
                            // Only ACTION_DOWN counts, so the matching key-up does not submit the
                            // same text a second time.
                            if ((keyEvent != null
                                    && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent
                                    .getAction() == KeyEvent.ACTION_DOWN)
                                    || isEnterKey) {
                                Context mContext = view.getContext();
                                InputMethodManager imm = (InputMethodManager) mContext
                                        .getSystemService(
                                                Context.INPUT_METHOD_SERVICE);
                                // 隐藏软键盘
                                if (imm.isActive()) {
                                    imm.hideSoftInputFromWindow(view
                                            .getApplicationWindowToken(), 0);
                                }
                                // The text is not read here: the handler reads et_barcode when the
                                // message is processed, after this callback has returned true to
                                // consume the action.
                                Message msg = barCodeHandler.obtainMessage();
                                msg.what = 1;
                                msg.sendToTarget();
                                return true;
                            }
                            return false;
                        }
                    });
        }
    }

    public Button getBtn_scanBarcode() {
        return btn_scanBarcode;
    }

    /**
     * Clicks reach onBoClick through BaseActivity.onClick, and onBoClick opens the camera scanner.
     */
    public void setBtn_scanBarcode(Button btn_scanBarcode) {
        this.btn_scanBarcode = btn_scanBarcode;
        if (btn_scanBarcode != null) {
            this.btn_scanBarcode.setOnClickListener(this);
        }
    }

    /**
     * 设置开始扫描标识
     *
     * @param scanBegin
     */
    public void setScanBegin(boolean scanBegin) {
        // While true, barCodeHandler and the scanner-service broadcast drop incoming codes instead
        // of calling afterScan; the "qili" broadcast ignores the flag.
        this.bBegin = scanBegin;
    }


    @Override
    public void onBoClick(View v) {
        if (v == btn_scanBarcode) {// 扫描条形码
            // Request code 1 ties the returned result to the case 1 branch of onActivityResult.
            Intent openCameraIntent = new Intent();
            openCameraIntent.setClass(this, CaptureActivity.class);
            startActivityForResult(openCameraIntent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result puts the scanned text into et_barcode and queues the same message
        // the editor action sends, so camera scans take the same path as typed ones.
        if (resultCode == RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            switch (requestCode) {
                case 1:
                    String scanResult = bundle.getString("result");
                    et_barcode.setText(scanResult);
                    Message msg = barCodeHandler.obtainMessage();
                    msg.what = 1;
                    msg.sendToTarget();
                    return;
                default:
                    break;
            }
        } else if (resultCode == RESULT_CANCELED
                && requestCode == 1) {
            Toast.makeText(this, getResources().getString(R.string.msg_smqxl), Toast.LENGTH_SHORT).show();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 处理条形码
    public Handler barCodeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Concatenating with "" turns the Editable into a String snapshot before the field
                // is cleared below.
                String barCode = et_barcode.getText() + "";
                // 如果正在执行
                if (bBegin) {
                    String tenantId = SharedPreferenceUtil
                            .getStringData( "tenantId" );
                    if ("dpiroo0u".equals(tenantId)
                            && et_barcode != null) {
                        et_barcode.setText( "" );
                    }
                    return;
                }
                bBegin = true;
                try {
                    if (!ValueFormat.isNull(barCode)) {

                        // The field is cleared before afterScan, which gets the captured barCode,
                        // and again after it, so the field is empty for the next scan whatever
                        // afterScan put there.
                        et_barcode.setText("");

                        afterScan(barCode);

                        et_barcode.setText("");
                    }
                } finally {
                    bBegin = false;
                }
            }
        }
    };

    /**
     * Receives each accepted code on the UI thread, after its text has been removed from
     * et_barcode.
     */
    public abstract void afterScan(String barCode);

    @Override
    public void afterZtbarcode(String ztbarcode) {

    }

    /**
     * 按键码改变
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (et_barcode != null) {

            // A recognised scan key moves focus into et_barcode so that text entered by the
            // following key events lands there; the event still goes to super, so this method
            // never consumes it.
            Boolean isScan = checkScanKey(keyCode, event);

            if (isScan && !et_barcode.isFocused()) {

                et_barcode.setFocusable(true);
                et_barcode.setFocusableInTouchMode(true);
                et_barcode.requestFocus();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 检测是否为扫码
     *
     * @param keyCode
     * @param event
     * @return
     */
    public boolean checkScanKey(int keyCode, KeyEvent event) {

        // Checks run in order: keyCode 134 on any device, then at most one brand and model branch
        // of scanCode and keyCode pairs (the first branch whose condition holds), then the
        // mapp_scankey table.
        Boolean isScanKey = false;

        String brand = Build.BRAND;
        String model = Build.MODEL;

        if (keyCode == 134) {
            isScanKey = true;

        } else if (model != null && model.indexOf("EDA50K") >= 0)
        {
            // For models containing this substring, any one of the listed scanCode and keyCode
            // pairs counts; each later test runs only while no earlier pair matched.
            isScanKey = ((event.getScanCode() == 148 && keyCode == 0) ? true : false);
            if (!isScanKey) isScanKey = (event.getScanCode() == 87 && keyCode == 0) ? true : false;
            if (!isScanKey) isScanKey = (event.getScanCode() == 88 && keyCode == 0) ? true : false;

            if (!isScanKey)isScanKey = (event.getScanCode() == 240 && keyCode == 290) ? true : false;
            if (!isScanKey)isScanKey = (event.getScanCode() == 310 && keyCode == 288) ? true : false;
            if (!isScanKey)isScanKey = (event.getScanCode() == 311 && keyCode == 289) ? true : false;
        } else if ("NLS-MT66".equals(model)) {
            isScanKey = (event.getScanCode() == 744 && keyCode == 241) ? true : false;
            if (!isScanKey)
                isScanKey = (event.getScanCode() == 745 && keyCode == 240) ? true : false;

        } else if ("JB".equals(brand) && "HT380K".equals(model)) {
            isScanKey = (event.getScanCode() == 67 && keyCode == 139) ? true : false;
        } else if ("qcom".equals(brand) && "PDA".equals(model)) {
            isScanKey = (event.getScanCode() == 261 && keyCode == 0) ? true : false;
        } else if ("RH-QL".equals(brand) || "SUPOIN".equals(brand)) {
            isScanKey = event.getScanCode() == 261 || event.getScanCode() == 263 || event.getScanCode() == 264;
        } else if ("SUPOIN".equals(brand) && ("PDA".equals(model) || "RH-40".equals(model) || "RH-50".equals(model))) {
            isScanKey = (event.getScanCode() == 261 && keyCode == 0) ? true : false;
            if (!isScanKey)
                isScanKey = (event.getScanCode() == 261 && keyCode == 275) ? true : false;
            if (!isScanKey)
                isScanKey = (event.getScanCode() == 261 && keyCode == 276) ? true : false;
            if (!isScanKey)
                isScanKey = (event.getScanCode() == 261 && keyCode == 277) ? true : false;
            if (!isScanKey)
                isScanKey = (event.getScanCode() == 261 && keyCode == 782) ? true : false;
            if (!isScanKey)
                isScanKey = (event.getScanCode() == 261 && keyCode == 140) ? true : false;
        } else if ("SUPOIN".equals(brand) && "SHT3X-4G".equals(model)) {
            isScanKey = (event.getScanCode() == 261 && keyCode == 275) ? true : false;
        } else if ("qcom".equals(brand) && model.indexOf("AUTOID") >= 0) {
            isScanKey = (event.getScanCode() == 250 && keyCode == 142) ? true : false;
            if (!isScanKey)
                isScanKey = (event.getScanCode() == 249 && keyCode == 142) ? true : false;
            if (!isScanKey)
                isScanKey = (event.getScanCode() == 249 && keyCode == 142) ? true : false;
        } else if ("Urovo".equals(brand) && "DT40".equals(model)) {
            isScanKey = (event.getScanCode() == 522 && keyCode == 522) ? true : false;
            if (!isScanKey)
                isScanKey = (event.getScanCode() == 521 && keyCode == 521) ? true : false;
            if (!isScanKey)
                isScanKey = (event.getScanCode() == 520 && keyCode == 520) ? true : false;
            if (!isScanKey)
                isScanKey = (event.getScanCode() == 522 && keyCode == 521) ? true : false;
        } else if ("SEUIC".equals(brand) && "AUTOID Q9".equals(model)) {
            isScanKey = (event.getScanCode() == 250 && keyCode == 142) ? true : false;
            if (!isScanKey)
                isScanKey = (event.getScanCode() == 249 && keyCode == 142) ? true : false;
            if (!isScanKey)
                isScanKey = (event.getScanCode() == 248 && keyCode == 142) ? true : false;
        } else if ("Mobydata".equals(brand) && "m71".equals(model)) {
            //mobidata M71
            isScanKey = (event.getScanCode() == 317 && keyCode == 293) ? true : false;
            if (!isScanKey)
                isScanKey = (event.getScanCode() == 311 && keyCode == 293) ? true : false;
            if (!isScanKey)
                isScanKey = (event.getScanCode() == 310 && keyCode == 293) ? true : false;
        } else if ("Mobydata".equals(brand) && "m82".equals(model)) {
            isScanKey = (event.getScanCode() == 311 && keyCode == 293) ? true : false;
            if (!isScanKey)
                isScanKey = (event.getScanCode() == 310 && keyCode == 293) ? true : false;
        } else if ("Hyatta".equals(brand)) {
            isScanKey = (event.getScanCode() == 565 && keyCode == 565) ? true : false;
            if (!isScanKey)
                isScanKey = (event.getScanCode() == 563 && keyCode == 563) ? true : false;
            if (!isScanKey)
                isScanKey = (event.getScanCode() == 564 && keyCode == 564) ? true : false;
        } else if ("Zebra".equals(brand)) {
            isScanKey = (event.getScanCode() == 754 && keyCode == 286) ? true : false;
            if (!isScanKey)
                isScanKey = (event.getScanCode() == 753 && keyCode == 285) ? true : false;
            if (!isScanKey)
                isScanKey = (event.getScanCode() == 310 && keyCode == 10036) ? true : false;
            if (!isScanKey)
                isScanKey = (event.getScanCode() == 311 && keyCode == 103) ? true : false;
        }

        //对于isScanKey为false，再检查数据库里设置
        if (!isScanKey) {
            // Queried on every key press that no built-in rule recognised, so pairs for further
            // devices can be supplied as table rows.
            List<HashMap<String, String>> result = DBCrud.select(this.getBaseContext(), "select * from mapp_scankey ");

            if (result != null && result.size() > 0) {
                for (HashMap<String, String> map : result) {
                    String code = map.get("code");
                    String name = map.get("name");
                    String dbKeyCode = map.get("keycode");
                    String dbScanCode = map.get("scancode");
                    // A row matches only when code equals Build.MODEL, name equals Build.BRAND and
                    // both stored numbers equal the event's. A row with scancode "261" and keycode
                    // "0" matches scan code 261 with key code 0 on that brand and model. A null
                    // code, or a non-numeric number reached in the comparison, throws out of
                    // onKeyDown.
                    if (code.equals(model) && name.equals(brand) && event.getScanCode() == Integer.parseInt(dbScanCode) && keyCode == Integer.parseInt(dbKeyCode)) {
                        isScanKey = true;
                        break;
                    }
                }
            }
        }

        return isScanKey;
    }

    /**
     * 初始化处理外来扫描嘟嘟声
     */
    public void initWarningSound() {
        // Vibration is always on, while sound stays on only in normal ringer mode, so silent and
        // vibrate modes get vibration alone.
        playBeep = true;
        vibrate = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
            playBeep = false;
        // The null check keeps a second call from creating another player.
        if (playBeep && mediaPlayer == null) {
            // The volume keys on this screen then adjust the music stream the beep plays on.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);
            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.warning);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(),file.getStartOffset(),
                        file.getLength());
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException ioe) {
                // Without a player, playWarningSoundAndVibrate skips the sound but still vibrates.
                mediaPlayer = null;
            }
        }
    }

    /** 嘟嘟的声音和震动 */
    @Override
    public void playWarningSoundAndVibrate() {
        // Plays the prepared beep at BEEP_VOLUME and vibrates for VIBRATE_DURATION, 200 ms, each
        // only if its flag was left true by initWarningSound.
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    //删除库存信息
    protected void delStockData() {
        // Removes every row of mapp_stock unconditionally.
        DBCrud.execSql(this, "delete from mapp_stock");

    }

    private class KeyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the key code from keyCode, falling back to keycode when the first is absent or
            // 0; if both are missing the value stays 0.
            int keyCode = intent.getIntExtra("keyCode", 0);
            if (keyCode == 0) {
                keyCode = intent.getIntExtra("keycode", 0);
            }
            // A missing keydown extra counts as a press, so broadcasts that carry no key state are
            // still handled.
            boolean keyDown = intent.getBooleanExtra("keydown", true);

            if (keyDown) {

                if (keyCode != 0) {
                    // Key codes 133, 134 and 135 all focus et_barcode and select its text, so the
                    // next input replaces the old code instead of being appended to it.
                    switch (keyCode) {
                        case 133:
                            if (et_barcode != null && !et_barcode.isFocused()) {
                                et_barcode.requestFocus();
                            }
                            if (et_barcode != null) {
                                et_barcode.selectAll();
                            }
                            break;
                        case 134:
                            if (et_barcode != null && !et_barcode.isFocused()) {
                                et_barcode.requestFocus();
                            }
                            if (et_barcode != null) {
                                et_barcode.selectAll();
                            }
                            break;
                        case 135:
                            if (et_barcode != null && !et_barcode.isFocused()) {
                                et_barcode.requestFocus();
                            }
                            if (et_barcode != null) {
                                et_barcode.selectAll();
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // With no key code, the broadcast's data extra is copied into the field, but
                    // only when the field is not already focused.
                    if (et_barcode != null && !et_barcode.isFocused()) {
                        et_barcode.requestFocus();
                        String data = intent.getStringExtra("data");
                        et_barcode.setText(data);
                    }
                }
            }
            // Scanner-service broadcasts carry the code in scannerdata and go straight to
            // afterScan under the same bBegin guard as barCodeHandler. A missing extra makes trim
            // throw, which lands in the catch and shows the error toast.
            if (intent.getAction().equals("com.android.server.scannerservice.broadcast")) {
                try {

                    // 如果正在执行
                    if (bBegin)
                        return;
                    else
                        bBegin = true;


                    et_barcode.setText("");

                    String code = intent.getStringExtra("scannerdata");

                    String barCode = code.trim();

                    afterScan(barCode);

                    et_barcode.setText("");

                    bBegin = false;
                } catch (Exception e) {
                    // Resetting bBegin here keeps a failed scan from blocking all later ones.
                    bBegin = false;
                    e.printStackTrace();
                    Toast.makeText(context, context.getResources().getString(R.string.msg_data_is_abnormal) + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            // This action passes val to afterScan untrimmed and without the bBegin guard; any
            // exception only produces the error toast.
            if (intent.getAction().equals("qili")) {
                try {

                    et_barcode.setText("");

                    String val = intent.getStringExtra("val");

                    et_barcode.setText("");

                    afterScan(val);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, context.getResources().getString(R.string.msg_data_is_abnormal) + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
