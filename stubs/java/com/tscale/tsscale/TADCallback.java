// Stand-in for the TScale scale SDK's callback (a device SDK that can't be had here; see README, "Stand-ins").
package com.tscale.tsscale;

import com.tscale.tsscale.weightHandling.TADWeight;

public interface TADCallback {

    void onWeightUpdate(TADWeight weight, boolean stable, boolean overload, boolean zero);

    void onVoltageUpdate(int voltage);

    void scaleStatus(boolean isSuccess, int code, String msg);

    void onCalibrationSwitchEvent();

    void onQuickStable();
}
