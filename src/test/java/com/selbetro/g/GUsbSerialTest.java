/*
 * Checks how GUsbSerial searches a USB device's interfaces for a class 10 data interface with bulk
 * IN and OUT plus an ACM control interface, then its permission, open and close. Host.Claims
 * records the interface ids claimed on open, which shows that the control interface, when there is
 * one, is claimed before the data interface. Every findIn attaches at the same path, so each
 * device it builds replaces the previous one.
 */
package com.selbetro.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.selbetro.g", shadows = {Host.Claims.class})
public class GUsbSerialTest {
    @Before
    public void clearClaims() {
        Host.Claims.claimed.clear();
    }

    private static UsbEndpoint bulk(int address) {
        return Host.endpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 64);
    }

    private static UsbInterface acm(int id) {
        // Class 2, subclass 2, protocol 1, with one interrupt IN endpoint numbered after the
        // interface; for example, acm(2) gets 0x82.
        return Host.usbInterface(id, 2, 2, 1, Host.endpoint(0x80 | id, UsbConstants.USB_ENDPOINT_XFER_INT, 8));
    }

    /** Attaches a device with these interfaces in place of the last one, and finds in it. */
    private static GUsbSerial findIn(boolean found, UsbInterface... interfaces) {
        // The device name is the same every time, so addOrUpdateUsbDevice swaps the previous
        // device out and find sees only this one.
        Host.attach("/dev/bus/usb/001/004", 0x2341, 0x0043, interfaces);
        GUsbSerial serial = new GUsbSerial();
        assertEquals(found, serial.find(Host.context()));
        return serial;
    }

    @Test
    public void findsGrantsOpensAndClosesTheDevice() {
        GUsbSerial serial = findIn(true, acm(0),
            Host.usbInterface(1, 10, 0, 0, bulk(0x02), Host.endpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512)));
        assertEquals("2341:0043", serial.name());
        serial.requestPermission(Host.context());
        Host.answerPermission("com.selbetro.g.USB_SERIAL_PERMISSION", true);
        assertEquals(1, serial.permissionResult());

        assertTrue(serial.open());
        // Open claims the control interface 0 first, then the data interface 1.
        assertEquals(List.of(0, 1), Host.Claims.claimed);
        assertNotEquals(-1, serial.fd());
        assertEquals(0, serial.controlInterface());
        assertEquals(0x82, serial.inEndpoint());
        // The max packet size comes from the IN endpoint itself: 512 here, not the 64 of the OUT
        // endpoint.
        assertEquals(512, serial.inMaxPacketSize());
        assertEquals(0x02, serial.outEndpoint());
        serial.close();
        assertEquals(-1, serial.fd());
    }

    @Test
    public void picksTheDataInterfaceAndItsControlInterface() {
        // Interface 1 has no bulk OUT. Interface 3 lists two bulk endpoints each way and an
        // interrupt IN last; the ACM interface numbered 2 is chosen over the first one.
        GUsbSerial serial = findIn(true, acm(0), Host.usbInterface(1, 10, 0, 0, bulk(0x81)), acm(2),
            Host.usbInterface(3, 10, 0, 0, bulk(0x83), bulk(0x01), bulk(0x84), bulk(0x04),
                Host.endpoint(0x85, UsbConstants.USB_ENDPOINT_XFER_INT, 8)));
        // Bulk endpoints later in the list win: 0x84 and 0x04 replace 0x83 and 0x01.
        assertEquals(0x84, serial.inEndpoint());
        assertEquals(0x04, serial.outEndpoint());
        assertEquals(2, serial.controlInterface());

        // Interface 4, just before the data interface, is not ACM: the first ACM interface is taken.
        serial = findIn(true, acm(0), acm(2), Host.usbInterface(4, 2, 6, 0), Host.usbInterface(5, 10, 0, 0, bulk(0x81), bulk(0x01)));
        assertEquals(0, serial.controlInterface());

        serial = findIn(true, Host.usbInterface(0, 10, 0, 0, bulk(0x81), bulk(0x01)));
        // With no ACM interface, the control interface is -1 and open claims only the data
        // interface.
        assertEquals(-1, serial.controlInterface());
        assertTrue(serial.open());
        assertEquals(List.of(0), Host.Claims.claimed);
    }

    @Test
    public void findsNoDeviceWithoutACdcDataInterfaceThatHasBulkInAndOut() {
        // The data interface's OUT endpoint is interrupt, not bulk, so no device is found.
        GUsbSerial serial = findIn(false, acm(0),
            Host.usbInterface(1, 10, 0, 0, bulk(0x81), Host.endpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 8)));
        assertEquals("USB serial(CDC-ACM) device is not found", serial.error());
    }
}
