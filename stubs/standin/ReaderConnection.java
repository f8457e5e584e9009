/*
 * Stand-in for the USB link to the reader: a shadow of UsbDeviceConnection, registered in
 * robolectric.properties. Robolectric's own shadow writes every bulk transfer, IN ones too, into one
 * pipe; this one hands each OUT transfer to the UsbHfReader plugged in when the interface was
 * claimed and serves IN transfers from that reader's replies.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ReaderConnection extends ShadowUsbDeviceConnection {
    private UsbHfReader reader;

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        reader = UsbHfReader.attached;
        return super.claimInterface(intf, force);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return reader.receive(buffer, offset, length) ? length : -1;
        }
        return reader.read(buffer, offset, length, timeout);
    }
}
