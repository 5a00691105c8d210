// Stand-in for the TScale SDK's USB label printer (a device SDK that can't be had here; see README, "Stand-ins").
// The app only keeps the object; it prints nothing through it.
package com.tscale.labelprinter;

import android.hardware.usb.UsbDevice;

public class TScaleLabel {

    private final UsbDevice device;

    public TScaleLabel(UsbDevice device) {
        this.device = device;
    }
}
