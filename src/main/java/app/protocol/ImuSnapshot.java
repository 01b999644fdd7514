/*
 * Holds a flat set of public numeric fields of mixed types, grouped by a letter prefix and
 * numbered within each group. Its toString writes every field into a single line of text.
 */
package app.protocol;

import java.util.Locale;

public class ImuSnapshot {
    public float pValue1;
    public float pValue2;
    public float pValue3;
    public float lValue4;
    public float lValue3;
    public float pValue4;
    public float pValue5;
    public float dValue1;
    public int dValue2;
    public int eValue1;
    public float eValue2;
    public int eValue3;
    public short nValue1;
    public short nValue2;
    public short gValue1;
    public short mValue1;
    public short mValue2;
    public short mValue3;
    public short mValue4;
    public short fValue1;
    public float bValue1;
    public short fValue2;
    public double lValue2;
    public double lValue1;
    public short tValue1;
    public short tValue2;

    public short gValue2;
    public short fValue3;
    public short fValue4;
    public float bValue2;
    public float bValue3;
    public int zValue1;
    public int zValue3;
    public float zValue2;
    public float zValue4;
    public int fValue5;
    public int fValue6;

    @Override
    public String toString() {
        // Locale.US keeps the decimal point as a dot on any device. Groups print in the order L,
        // P, D, E, N, G, M, F, B, T, Z rather than in declaration order. L prints lValue1 and
        // lValue2 with 7 decimals, lValue3 with none and lValue4 with one.
        return String.format(Locale.US, "IMU:L(%.7f,%.7f,%.0f,%.1f),P(%.1f,%.1f,%.1f,%.1f,%.1f),D(%.1f,%d),E(%d,%.1f,%d),N(%d,%d),G(%d,%d),M(%d,%d,%d,%d),F(%d,%d,%d,%d,%d,%d),B(%.1f,%.1f,%.1f),T(%d,%d),Z(%d,%.1f,%d,%.1f)", lValue1, lValue2, lValue3, lValue4, pValue1, pValue2, pValue3, pValue4, pValue5, dValue1, dValue2, eValue1, eValue2, eValue3, nValue1, nValue2, gValue1, gValue2, mValue1, mValue2, mValue3, mValue4, fValue1, fValue2, fValue3, fValue4, fValue5, fValue6, bValue1, bValue2, bValue3, tValue1, tValue2, zValue1, zValue2, zValue3, zValue4);
    }
}
