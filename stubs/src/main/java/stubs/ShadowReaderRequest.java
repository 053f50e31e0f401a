// Stand-in for the USB host stack under UsbRequest: a Robolectric shadow that carries a queued
// transfer to the attached ReaderDevice through the connection's shadow and completes it at once
// (it replaces Robolectric's own shadow).
package stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class ShadowReaderRequest {

    @RealObject
    private UsbRequest realRequest;

    private ShadowReaderConnection connection;
    private UsbEndpoint endpoint;

    @Implementation
    protected boolean initialize(UsbDeviceConnection usbConnection, UsbEndpoint usbEndpoint) {
        connection = Shadow.extract(usbConnection);
        endpoint = usbEndpoint;
        return connection.reader() != null;
    }

    /**
     * OUT sends bytes 0..length of the buffer; IN fills the buffer from 0 and leaves its position at the
     * count received.
     */
    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        byte[] data = new byte[length];
        boolean out = endpoint.getDirection() == UsbConstants.USB_DIR_OUT;
        if (out) {
            buffer.duplicate().position(0).get(data);
        }
        // This transfers at once, unlike Android, whose queue returns immediately and completes
        // later through requestWait.
        int count = connection.bulkTransfer(endpoint, data, length, 0);
        if (count < 0) {
            return false;
        }
        if (!out) {
            buffer.position(0);
            buffer.put(data, 0, count);
        }
        connection.complete(realRequest);
        return true;
    }
}
