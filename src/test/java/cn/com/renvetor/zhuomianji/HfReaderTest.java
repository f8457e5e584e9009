/*
 * Exercises hfReader's frame building, checking and parsing, and its version and ISO 15693 block
 * commands, over a USB connection that Robolectric routes to a UsbHfReader. Each test opens that
 * reader the same way: attach plugs it in with two tags, then claimInterface binds the connection
 * to it, so later bulk transfers reach its frame handler. The expected codes and bytes come from
 * that reader's replies: statuses, echoed commands and per-UID block memory.
 */
package cn.com.renvetor.zhuomianji;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.UsbHfReader;

@RunWith(RobolectricTestRunner.class)
public class HfReaderTest {
    /**
     * TAG_A and TAG_B are the UIDs put in the field below, high byte first as in the hex strings,
     * and differ only in the last byte.
     */
    private static final byte[] TAG_A = {(byte) 0xE0, 0x04, 0x01, 0x00, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD};
    private static final byte[] TAG_B = {(byte) 0xE0, 0x04, 0x01, 0x00, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xEE};
    /** Get version from address 0 to 1: length 8, then the CRC-16 (0x8408, inverted) 0x7F27 low byte first. */
    private static final byte[] VERSION_REQUEST = {0x7e, 0x55, 0x08, 0x00, 0x00, 0x01, 0x00, (byte) 0xf7, 0x00, 0x27, 0x7f};

    /**
     * A fresh hfReader per test, since JUnit builds a new test instance for each.
     */
    private final hfReader hf = new hfReader();
    private UsbHfReader reader;
    private UsbDeviceConnection conn;
    private UsbEndpoint out;
    private UsbEndpoint in;

    @Before
    public void openReaderAsMyServiceDoes() {
        // attach must come before claimInterface below, which binds the connection to whichever
        // reader was attached last.
        reader = UsbHfReader.attach(true);
        reader.putTag("E0040100AABBCCDD");
        reader.putTag("E0040100AABBCCEE");
        conn = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class).openDevice(reader.device);
        UsbInterface intf = reader.device.getInterface(0);
        assertTrue(conn.claimInterface(intf, true));
        // Endpoint 0 is the bulk OUT one (address 0x01) and endpoint 1 the bulk IN one (0x81), in
        // the order attach set them.
        out = intf.getEndpoint(0);
        in = intf.getEndpoint(1);
    }

    @Test
    public void blocksWrittenToATagByUidReadBackFromThatTagOnly() {
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8};
        // First block 2, count 2: the reader writes 2 times 4 = 8 bytes starting at byte 2 times 4
        // = 8 of TAG_A's memory, hence the copy to offset 8 below.
        assertEquals(0, hf.iso15693WriteBlock(conn, out, in, 0, 1, TAG_A, 2, 2, data));

        // All 32 blocks: a 142-byte reply, longer than one read and than a signed length byte.
        byte[] memory = new byte[128];
        // 14 framing bytes plus 32 times 4 = 128 data bytes make 142, with a LEN byte of 139,
        // above 127; through 64-byte endpoints it arrives as 64, 64 and 14.
        assertEquals(0, hf.iso15693ReadBlock(conn, out, in, 0, 1, TAG_A, 0, 32, memory));
        byte[] expected = new byte[128];
        System.arraycopy(data, 0, expected, 8, 8);
        assertArrayEquals(expected, memory);

        byte[] other = new byte[8];
        // Memory is kept per UID, so TAG_B's blocks 2 and 3 stay zero.
        assertEquals(0, hf.iso15693ReadBlock(conn, out, in, 0, 1, TAG_B, 2, 2, other));
        assertArrayEquals(new byte[8], other);
    }

    @Test
    public void versionIsSplitIntoFieldsAndItsFramesAreCopiedOut() {
        String[] version = new String[1];
        byte[] tx = new byte[11];
        byte[] rx = new byte[64];
        assertEquals(0, hf.hfReaderGetVersion(version, conn, out, in, tx, rx));
        assertEquals(" 产品型号48465244, 软件版本56312E30,硬件版本48572D312E30", version[0]);
        assertArrayEquals(VERSION_REQUEST, tx);
        // The reply echoes the command at index 8, right after its 1F byte.
        assertEquals((byte) 0xf7, rx[8]);
        // LEN counts the bytes after the first three, so LEN plus 3 is the whole reply frame.
        assertTrue(hf.checkFrame(rx, (rx[2] & 0xff) + 3));
    }

    @Test
    public void failuresGiveTheDocumentedCodes() {
        byte[] notInField = Arrays.copyOf(TAG_A, 8);
        notInField[7] = 0x00;
        // A zero last byte gives a UID absent from the field, so the reader answers status 0x01
        // and the call is expected to give 1.
        assertEquals(1, hf.iso15693WriteBlock(conn, out, in, 0, 1, notInField, 0, 1, new byte[4]));

        // Unplugged, the send fails, and the previous reply is not taken for the answer.
        reader.detach();
        assertEquals(-2, hf.hfReaderGetVersion(new String[1], conn, out, in, null, null));
        assertEquals(-4, hf.iso15693WriteBlock(conn, out, in, 0, 1, TAG_A, 0, 1, new byte[4]));
    }

    @Test
    public void formatFrameGivesTheLengthAndALittleEndianCrcThatCheckFrameTests() {
        // Source 0, destination 1, command F7 and no parameters give the same 11 bytes as the
        // version request.
        byte[] frame = hf.formatFrame(0, 1, (byte) 0xf7, false, new byte[0], 0);
        assertArrayEquals(VERSION_REQUEST, frame);
        assertTrue(hf.checkFrame(frame, frame.length));
        // Changing the command byte leaves the stored CRC stale, so the check fails.
        frame[7] = (byte) 0xf6;
        assertFalse(hf.checkFrame(frame, frame.length));
    }

    @Test
    public void receiveFrameSkipsBytesBeforeTheHeadAndJoinsAFrameSplitAcrossReads() throws Exception {
        // Source 1, destination 0 and nine parameter bytes; the frame is split below after its
        // first 10 bytes.
        byte[] frame = hf.formatFrame(1, 0, (byte) 0x11, true, new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9}, 9);
        byte[] first = new byte[13];
        // A stray 0x7E not followed by 0x55 sits between junk bytes, so the head search must not
        // start a frame there.
        first[0] = 0x33;
        first[1] = 0x7e;
        first[2] = 0x33;
        System.arraycopy(frame, 0, first, 3, 10);
        hf.receiveFrame(first, first.length);
        hf.receiveFrame(Arrays.copyOfRange(frame, 10, frame.length), frame.length - 10);

        // The whole frame ends up joined in rxFrame, with rxFrameLen its length.
        assertEquals(frame.length, field("rxFrameLen"));
        assertArrayEquals(frame, Arrays.copyOf((byte[]) field("rxFrame"), frame.length));
    }

    /**
     * Reads a private field of hf through reflection.
     */
    private Object field(String name) throws Exception {
        Field field = hfReader.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(hf);
    }
}
