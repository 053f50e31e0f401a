// Stand-in for the host SDK's device ids: USB vendor id in the high 16 bits, product id in the low 16.
package com.bravira.biometricpassportsdk.enums;

public enum DeviceId
{
    TF1Plus(0x1FBA0035);

    private final int value;

    DeviceId(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
