package com.zj.btsdk;

/**
 * Stand-in for a Bluetooth printer maker's SDK class (a device library that no registry serves). The app only
 * declares a field of this type and never uses it; printing goes through com.miravo.bluetooth instead.
 */
public class BluetoothService {
}
