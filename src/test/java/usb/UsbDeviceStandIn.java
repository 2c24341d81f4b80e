/*
 * Shadows UsbDeviceConnection so that UsbComm can run under Robolectric against a simulated
 * device. attach resets all the static state and registers the device with the shadow UsbManager,
 * so each test calls it before opening UsbComm. The static fields then carry data between the test
 * and the shadowed transfers: an OUT write lands in received and, if answer is set, queues its
 * reply in replies, which later IN reads drain. refuseClaim and broken let a test force a claim
 * failure or make every transfer return -1.
 */
package usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

/**
 * Stand-in for the USB device (vendor 9144, product 4), as a shadow of UsbDeviceConnection: OUT
 * transfers are recorded and return their length, IN transfers return the bytes that the device
 * queued (at most the requested length), or -1 when none come within the timeout.
 */
@Implements(UsbDeviceConnection.class)
public class UsbDeviceStandIn {
    /**
     * One entry per OUT transfer, in call order, each trimmed to the length passed to that call.
     */
    static final List<byte[]> received = new CopyOnWriteArrayList<>();
    /**
     * Packets that IN transfers take from the head. A test may add them directly or through
     * answer, and a deque lets the unread tail of an over-long packet go back to the front.
     */
    static final BlockingDeque<byte[]> replies = new LinkedBlockingDeque<>();
    /** The device's reply to what it received, or null for a device that stays silent. */
    static UnaryOperator<byte[]> answer;
    /**
     * While set, claimInterface returns false.
     */
    static boolean refuseClaim;
    static boolean broken;

    /** Attaches the device, interface 0 and interface 1 with bulk IN endpoint 0 and bulk OUT endpoint 1. */
    static void attach(Context context) {
        // These fields are static and outlive each test instance, so clearing them here keeps one
        // test's data and flags out of the next.
        received.clear();
        replies.clear();
        answer = null;
        refuseClaim = false;
        broken = false;
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 0, 0);
        control.setEndpoints(new Parcelable[0]);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // Address 0x81 has the direction bit set, so getDirection gives USB_DIR_IN, while 0x02
        // gives USB_DIR_OUT.
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 50);
        configuration.setInterfaces(new Parcelable[] {control, data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/004", 9144, 4, 0, 0, 0, "", "DS100i", "1.0",
                new UsbConfiguration[] {configuration}, "", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
        // Passing true grants permission for the device, so opening it needs no permission
        // request.
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return !refuseClaim;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (broken) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            // Only length bytes are kept, and the copy keeps the record unchanged if the caller
            // reuses its buffer.
            byte[] data = Arrays.copyOf(buffer, length);
            received.add(data);
            if (answer != null) {
                replies.add(answer.apply(data));
            }
            return length;
        }
        try {
            // Waits up to timeout milliseconds for a packet.
            byte[] packet = replies.poll(timeout, TimeUnit.MILLISECONDS);
            if (packet == null) {
                return -1;
            }
            // Example: a 150-byte reply read with length 64 returns the first 64 bytes and pushes
            // the other 86 back to the front, so the next read continues in order.
            if (packet.length > length) {
                replies.addFirst(Arrays.copyOfRange(packet, length, packet.length));
                packet = Arrays.copyOf(packet, length);
            }
            System.arraycopy(packet, 0, buffer, 0, packet.length);
            return packet.length;
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
