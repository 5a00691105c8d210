package com.miravo.ui.barcodeprint.printset;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

/**
 * 打印机驱动：按打印机类名加载（printset 包下的 类名_templet），把标签数据按模板转成打印机指令并发送
 */
public interface IPrintSet {

    /**
     * @param printdata 每张标签一行
     * @param printtmp  打印模板（mapp_printtemplete 的一行）
     * @param printset  打印机（mapp_printset 的一行）
     * @return 已打印
     */
    boolean doPrint(Context context, List<HashMap<String, String>> printdata, HashMap<String, String> printtmp,
                    HashMap<String, String> printset) throws Exception;
}
