// Stand-in for the A6 USB DVR on the USB side: a bulk-only mass-storage device (VID 0x1B3F, PID
// 0x8301, interface 8/6/0x50 with a bulk IN and a bulk OUT endpoint) whose disk is a small FAT16
// image holding the DVR file "akfile" (its first word: the header length less 32, as the A6
// writes it). Hooked in as a Robolectric shadow of android.hardware.usb.UsbDeviceConnection
// (src/test/resources/robolectric.properties), so every connection the app opens answers the
// bulk-only transport: a 31-byte command block, the data, then the 13-byte status with the
// command's tag, for READ CAPACITY(10), READ(10), WRITE(10) and REQUEST SENSE on that image. A
// run plugs the device with shadowOf(usbManager).addOrUpdateUsbDevice(A6UsbConnection.device(), true).
package standin;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class A6UsbConnection {
    static final int BLOCK = 512;
    static final int SECTORS = 8192; // 4 MiB
    static final int CLUSTER_SECTORS = 8;
    static final int FAT_SECTORS = 4;
    static final int ROOT_ENTRIES = 512;
    static final int FILE_SIZE = 64 * 1024;
    static final int HEADER = 4096;

    /** The disk every connection reads and writes. */
    public static final byte[] image = buildImage();

    private ByteBuffer cbw;
    private byte[] data = new byte[0]; // data phase of the current command
    private int done;
    private boolean dataIn;
    private long lba;
    private byte[] csw;

    /** The A6 as the USB host sees it. */
    public static UsbDevice device() {
        UsbInterface storage = new UsbInterface(0, 0, "A6 storage", 8, 6, 0x50);
        storage.setEndpoints(new UsbEndpoint[] {
            new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, BLOCK, 0),
            new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, BLOCK, 0),
        });
        UsbConfiguration config = new UsbConfiguration(1, "A6", 0x80, 250);
        config.setInterfaces(new UsbInterface[] {storage});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1B3F, 0x8301, 0, 0, 0, "A6", "A6 DVR", "1.0",
            new UsbConfiguration[] {config}, "A6000001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                @Override
                public String getSerial(String packageName) {
                    return "A6000001";
                }
            });
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        boolean in = endpoint.getDirection() == UsbConstants.USB_DIR_IN;
        if (!in && cbw == null) return command(buffer, offset, length);
        if (cbw == null) return -1;
        if (done < data.length) {
            if (in != dataIn) return -1;
            int n = Math.min(length, data.length - done);
            if (in) System.arraycopy(data, done, buffer, offset, n);
            else System.arraycopy(buffer, offset, data, done, n);
            done += n;
            if (done == data.length && !dataIn) {
                synchronized (image) {
                    System.arraycopy(data, 0, image, (int) lba * BLOCK, data.length);
                }
            }
            return n;
        }
        if (!in || length < 13) return -1;
        System.arraycopy(csw, 0, buffer, offset, 13);
        cbw = null;
        return 13;
    }

    /** A command block: its data is prepared (or awaited) and its status set. */
    private int command(byte[] buffer, int offset, int length) {
        if (length != 31) return -1;
        ByteBuffer b = ByteBuffer.wrap(buffer, offset, 31).slice().order(ByteOrder.LITTLE_ENDIAN);
        if (b.getInt(0) != 0x43425355) return -1;
        cbw = b;
        int tag = b.getInt(4);
        int len = b.getInt(8);
        dataIn = (b.get(12) & 0x80) != 0;
        int op = b.get(15) & 0xff;
        lba = ByteBuffer.wrap(buffer, offset + 17, 4).getInt() & 0xffffffffL;
        int status = 0;
        data = new byte[len];
        done = 0;
        if (op == 0x25 && dataIn) {
            ByteBuffer.wrap(data).putInt(SECTORS - 1).putInt(BLOCK);
        } else if ((op == 0x28 && dataIn) || (op == 0x2a && !dataIn)) {
            if ((lba * BLOCK) + len > image.length) {
                status = 1;
            } else if (dataIn) {
                synchronized (image) {
                    System.arraycopy(image, (int) lba * BLOCK, data, 0, len);
                }
            }
        } else if (op != 0x03) {
            status = 1;
        }
        csw = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x53425355).putInt(tag).putInt(0).put((byte) status).array();
        return 31;
    }

    /** FAT16, one partition without MBR: boot sector, 2 FATs, root directory, then the file's clusters. */
    private static byte[] buildImage() {
        byte[] disk = new byte[SECTORS * BLOCK];
        ByteBuffer boot = ByteBuffer.wrap(disk).order(ByteOrder.LITTLE_ENDIAN);
        boot.put(0, (byte) 0xEB).put(1, (byte) 0x3C).put(2, (byte) 0x90);
        boot.putShort(11, (short) BLOCK).put(13, (byte) CLUSTER_SECTORS).putShort(14, (short) 1).put(16, (byte) 2)
            .putShort(17, (short) ROOT_ENTRIES).putShort(19, (short) SECTORS).put(21, (byte) 0xF8)
            .putShort(22, (short) FAT_SECTORS);
        boot.put(510, (byte) 0x55).put(511, (byte) 0xAA);
        int clusters = FILE_SIZE / (CLUSTER_SECTORS * BLOCK);
        for (int fat = 0; fat < 2; fat++) {
            int at = (1 + fat * FAT_SECTORS) * BLOCK;
            boot.putShort(at, (short) 0xFFF8).putShort(at + 2, (short) 0xFFFF);
            for (int c = 2; c < 2 + clusters; c++) boot.putShort(at + 2 * c, (short) (c + 1 == 2 + clusters ? 0xFFFF : c + 1));
        }
        int root = (1 + 2 * FAT_SECTORS) * BLOCK;
        System.arraycopy("AKFILE     ".getBytes(), 0, disk, root, 11);
        boot.put(root + 11, (byte) 0x20).putShort(root + 26, (short) 2).putInt(root + 28, FILE_SIZE);
        int data = root + ROOT_ENTRIES * 32;
        boot.putInt(data, HEADER - 32);
        for (int i = 4; i < FILE_SIZE; i++) disk[data + i] = (byte) (i * 31);
        return disk;
    }
}
