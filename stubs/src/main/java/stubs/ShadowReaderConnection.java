// Stand-in for the USB host stack under UsbDeviceConnection: a Robolectric shadow that routes the
// connection's calls to the attached ReaderDevice (it replaces Robolectric's own shadow whole).
package stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Routes each connection call to the attached ReaderDevice until close; unlike Android, transfers
 * ignore their timeout and claimInterface ignores which interface is claimed.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection {

    @RealObject
    private UsbDeviceConnection realConnection;

    private boolean closed;
    private final Deque<UsbRequest> completed = new ArrayDeque<>();

    /** The attached reader if this connection is to it and still open, else null. */
    ReaderDevice reader() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return closed ? null : ReaderDevice.answering(device);
    }

    synchronized void complete(UsbRequest request) {
        completed.add(request);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return reader() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return reader() != null;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        ReaderDevice reader = reader();
        return reader == null ? -1 : reader.controlTransfer(requestType, request, value, buffer, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        ReaderDevice reader = reader();
        if (reader == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            reader.send(Arrays.copyOf(buffer, length));
            return length;
        }
        byte[] reply = reader.receive();
        if (reply == null) {
            return -1;
        }
        int count = Math.min(length, reply.length);
        System.arraycopy(reply, 0, buffer, 0, count);
        return count;
    }

    @Implementation
    protected synchronized UsbRequest requestWait() {
        // Returns null at once when nothing has completed, where Android's requestWait blocks
        // until a queued request completes.
        return completed.poll();
    }

    @Implementation
    protected String getSerial() {
        ReaderDevice reader = reader();
        return reader == null ? null : reader.getSerial();
    }

    @Implementation
    protected void close() {
        closed = true;
    }
}
