/*
 * Immutable scale reading produced by SerialPortManager: the parsed weight and whether the frame
 * was marked stable.
 */
package com.miravo.util.sohe;

/**
 * 串口电子秤的一次读数：重量（kg）及是否稳定
 */
public class WeightData {

    private final double weight;
    private final boolean stable;

    public WeightData(double weight, boolean stable) {
        this.weight = weight;
        this.stable = stable;
    }

    public double getWeight() {
        return weight;
    }

    public boolean isStable() {
        return stable;
    }
}
