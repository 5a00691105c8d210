// Stand-in for the TScale scale SDK's reading (a device SDK that can't be had here; see README, "Stand-ins").
package com.tscale.tsscale.weightHandling;

/** One reading as the scale shows it: the weight and its unit, e.g. "12.50kg", or "UL"/"OL" under/over its range. */
public class TADWeight {

    private final String weightString;

    public TADWeight(String weightString) {
        this.weightString = weightString;
    }

    public String getWeightString() {
        return weightString;
    }

    @Override
    public String toString() {
        return weightString;
    }
}
