/*
 * Initialises the TF1Plus plug-in through the host's IPluginLoader interface with the Robolectric
 * application context, and checks that it reports exactly one supported USB device, whose id is
 * DeviceId.TF1Plus.
 */
package com.bravira.biometricpassportsdk.plugins.tf1plus;

import static org.junit.Assert.assertEquals;

import com.bravira.biometricpassportsdk.enums.DeviceId;
import com.bravira.biometricpassportsdk.plugin.IPluginLoader;
import com.bravira.biometricpassportsdk.plugin.SupportedUsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    @Test
    public void initializesAndReportsTheReader() {
        IPluginLoader plugin = new Plugin();
        plugin.initialize(RuntimeEnvironment.getApplication());

        Set<SupportedUsbDevice> devices = plugin.getSupportedUsbDevices();

        assertEquals(1, devices.size());
        assertEquals(DeviceId.TF1Plus, devices.iterator().next().getDeviceId());
    }
}
