/*
 * Plugin entry point for the tf1plus device. initialize loads the two native libraries before
 * setting up LibUSB with the context. getSupportedUsbDevices reports the one TF1Plus device this
 * plugin handles.
 */
package com.bravira.biometricpassportsdk.plugins.tf1plus;

import android.content.Context;

import com.bravira.biometricpassportsdk.enums.DeviceId;
import com.bravira.biometricpassportsdk.plugin.IPluginLoader;
import com.bravira.biometricpassportsdk.plugin.SupportedUsbDevice;
import com.brametro.pcsc.LibUSB;

import java.util.HashSet;
import java.util.Set;

public class Plugin implements IPluginLoader
{
    @Override
    public void initialize(Context context) {
        System.loadLibrary("dermalogbptf1plusplugin");
        System.loadLibrary("tactivo_driver");
        LibUSB.init(context);
    }

    @Override
    public Set<SupportedUsbDevice> getSupportedUsbDevices() {
        // A new set is built on each call.
        Set<SupportedUsbDevice> devices = new HashSet<>();
        devices.add(new SupportedUsbDevice(DeviceId.TF1Plus));
        return devices;
    }


}
