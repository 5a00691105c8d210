package com.miravo.ui.barcodeprint.printset;

/**
 * 网络打印机（类名 Network）：与默认打印机同样的指令，经 IP 地址发送；打印界面不为它找蓝牙
 */
public class Network_templet extends DSIP_templet {
}
