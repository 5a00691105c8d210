/*
 * Callbacks the barcode parser makes on the current screen, one for each kind of result: a plain
 * scan, a rack code, a material, a box code or a warning.
 */
package com.miravo.ui.inter;

import java.util.HashMap;
import java.util.List;

/**
 * 扫描条码后的回调：条码解析器按解析结果回调当前界面。
 */
public interface IAfterBarCode {

    void afterScan(String barcode);

    void afterRack(String pk_rack, String rackname);

    void afterMaterial(HashMap<String, String> map, List<String> imgList, String extension);

    void afterZtbarcode(String ztbarcode);

    void playWarningSoundAndVibrate();
}
