// Stand-in for the host SDK's plug-in interface, which the host program loads plug-ins through; called members only.
package com.bravira.biometricpassportsdk.plugin;

import android.content.Context;

import java.util.Set;

public interface IPluginLoader
{
    void initialize(Context context);

    Set<SupportedUsbDevice> getSupportedUsbDevices();
}
