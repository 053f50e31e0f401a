// Stand-in for the host SDK's description of a USB device that a plug-in handles; called members only.
package com.bravira.biometricpassportsdk.plugin;

import com.bravira.biometricpassportsdk.enums.DeviceId;

public class SupportedUsbDevice
{
    private final DeviceId deviceId;

    public SupportedUsbDevice(DeviceId deviceId)
    {
        this.deviceId = deviceId;
    }

    public DeviceId getDeviceId()
    {
        return deviceId;
    }
}
