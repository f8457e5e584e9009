/*
 * Stand-in for the USB HF RFID reader (vendor 0x0505, product 0x5050), a device that is not rebuilt
 * here. It puts a UsbDevice with one bulk OUT and one bulk IN endpoint on Robolectric's UsbManager
 * and answers each command frame that reaches it through ReaderConnection from its own state: the
 * tags in its field and their block memory.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;

public class UsbHfReader {
    private static final int BLOCKS = 32;
    private static final int BLOCK_SIZE = 4;
    private static final byte OK = 0x00;
    private static final byte FAIL = 0x01;
    private static final byte[] PRODUCT = "HFRD".getBytes();
    private static final byte[] SOFTWARE = "V1.0".getBytes();
    private static final byte[] HARDWARE = "HW-1.0".getBytes();

    /** The reader that a connection claimed from now on talks to. */
    static UsbHfReader attached;

    public final UsbDevice device;
    private final UsbManager manager;
    /** ISO 15693 tags in the field by UID, each with its block memory. */
    private final Map<String, byte[]> iso15693Tags = new LinkedHashMap<>();
    private final List<String> iso14443aTags = new ArrayList<>();
    private byte[] reply = new byte[0];
    private int replyPos = 0;
    private boolean plugged = true;
    /** The tag type of the last set configuration: 0x02 ISO 15693, 0x12 ISO 14443A. */
    private byte tagType;

    /** Plugs a reader in, permitted for the app or not yet. */
    public static UsbHfReader attach(boolean permitted) {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface intf = new UsbInterface(0, 0, "HF reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        intf.setEndpoints(new UsbEndpoint[] {out, in});
        UsbConfiguration config = new UsbConfiguration(1, "HF reader", 0x80, 50);
        config.setInterfaces(new UsbInterface[] {intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0505, 0x5050, 0, 0, 0,
                "", "HF reader", "1.0", new UsbConfiguration[] {config}, "", false, false, false,
                false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        attached = new UsbHfReader(device, permitted);
        return attached;
    }

    private UsbHfReader(UsbDevice device, boolean permitted) {
        this.device = device;
        manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        shadowOf(manager).addOrUpdateUsbDevice(device, permitted);
    }

    /** The user grants the app permission to use the reader. */
    public void permit() {
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
    }

    /** Unplugs it: gone from the USB manager, and transfers on its open connection fail. */
    public synchronized void detach() {
        shadowOf(manager).removeUsbDevice(device);
        plugged = false;
    }

    /** Puts a tag into the field: 16 hex digits an ISO 15693 tag, 8 or 14 an ISO 14443A one. */
    public synchronized void putTag(String uid) {
        if (uid.length() == 16) {
            iso15693Tags.putIfAbsent(uid, new byte[BLOCKS * BLOCK_SIZE]);
        } else {
            iso14443aTags.add(uid);
        }
    }

    /**
     * An OUT transfer: a length byte, then one frame 7E 55 LEN src dst CMD RFU params CRC. False
     * once unplugged.
     */
    synchronized boolean receive(byte[] packet, int offset, int length) {
        int n = packet[offset] & 0xff;
        if (!plugged || n < 11 || n + 1 != length) {
            return plugged;
        }
        byte[] f = Arrays.copyOfRange(packet, offset + 1, offset + 1 + n);
        int crc = (f[n - 2] & 0xff) | (f[n - 1] & 0xff) << 8;
        if (f[0] != 0x7e || f[1] != 0x55 || (f[2] & 0xff) != n - 3 || crc(f, 2, n - 4) != crc) {
            return true;
        }
        ByteArrayOutputStream params = new ByteArrayOutputStream();
        byte status = answer(f[7], Arrays.copyOfRange(f, 9, n - 2), params);

        // 7E 55 LEN src dst 1F CMD RFU params status 00 CRC, from the reader back to the sender.
        byte[] p = params.toByteArray();
        byte[] r = new byte[14 + p.length];
        r[0] = 0x7e;
        r[1] = 0x55;
        r[2] = (byte) (r.length - 3);
        r[3] = f[5];
        r[4] = f[6];
        r[5] = f[3];
        r[6] = f[4];
        r[7] = 0x1f;
        r[8] = f[7];
        System.arraycopy(p, 0, r, 10, p.length);
        r[r.length - 4] = status;
        crc = crc(r, 2, r.length - 4);
        r[r.length - 2] = (byte) crc;
        r[r.length - 1] = (byte) (crc >> 8);
        reply = r;
        replyPos = 0;
        return true;
    }

    private byte answer(byte cmd, byte[] p, ByteArrayOutputStream out) {
        switch (cmd) {
            case (byte) 0xf4: // set configuration: the tag type and work mode come first
                tagType = p.length > 0 ? p[0] : 0;
                return OK;
            case (byte) 0xf0: // RF control
                return OK;
            case (byte) 0xf7: // version: product, software and hardware, ended by space, space, zero
                out.writeBytes(PRODUCT);
                out.write(' ');
                out.writeBytes(SOFTWARE);
                out.write(' ');
                out.writeBytes(HARDWARE);
                out.write(0);
                return OK;
            case 0x11: // ISO 15693 inventory: per tag its UID low byte first, then a DSFID byte
                if (tagType != 0x02) {
                    return FAIL;
                }
                for (String uid : iso15693Tags.keySet()) {
                    out.writeBytes(reversed(bytes(uid)));
                    out.write(0);
                }
                return OK;
            case 0x16: // ISO 14443A UID: two ATQA bytes, the UID length, the UID
                if (tagType != 0x12) {
                    return FAIL;
                }
                if (!iso14443aTags.isEmpty()) {
                    byte[] uid = bytes(iso14443aTags.get(0));
                    out.write(uid.length == 4 ? 0x04 : 0x44);
                    out.write(0);
                    out.write(uid.length);
                    out.writeBytes(uid);
                }
                return OK;
            case 0x22: // read blocks: UID low byte first, first block, count
            case 0x23: // write blocks: the same, then the data
                if (p.length < 10) {
                    return FAIL;
                }
                byte[] memory = iso15693Tags.get(hex(reversed(Arrays.copyOf(p, 8))));
                int from = (p[8] & 0xff) * BLOCK_SIZE;
                int size = (p[9] & 0xff) * BLOCK_SIZE;
                if (memory == null || from + size > memory.length || (cmd == 0x23 && p.length != 10 + size)) {
                    return FAIL;
                }
                if (cmd == 0x22) {
                    out.write(memory, from, size);
                } else {
                    System.arraycopy(p, 10, memory, from, size);
                }
                return OK;
            default:
                return FAIL;
        }
    }

    /** An IN transfer: up to length bytes of the pending reply, or -1 when none comes in time. */
    synchronized int read(byte[] buffer, int offset, int length, int timeout) {
        if (replyPos == reply.length) {
            try {
                wait(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return -1;
        }
        int n = Math.min(length, reply.length - replyPos);
        System.arraycopy(reply, replyPos, buffer, offset, n);
        replyPos += n;
        return n;
    }

    // CRC-16, reflected polynomial 0x8408, preset 0xFFFF, inverted.
    private static int crc(byte[] b, int start, int len) {
        int crc = 0xffff;
        for (int i = start; i < start + len; i++) {
            crc ^= b[i] & 0xff;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
            }
        }
        return ~crc & 0xffff;
    }

    private static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }

    private static byte[] reversed(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[b.length - 1 - i];
        }
        return r;
    }
}
