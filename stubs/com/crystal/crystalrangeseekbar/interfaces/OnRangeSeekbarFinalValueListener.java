// Replacement for the CrystalRangeSeekbar library, which no registry serves:
// told the range when a touch ends.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarFinalValueListener {
    void finalValue(Number minValue, Number maxValue);
}
