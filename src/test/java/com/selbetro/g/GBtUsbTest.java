/*
 * Checks GBtUsb on Robolectric's USB manager, with Host.Claims recording which interface ids are
 * claimed. Find picks the attached device that has a class 0xE0 interface holding an interrupt IN
 * endpoint. Permission is tracked from the system's answer broadcast, and open claims that
 * interface and exposes the file descriptor and event endpoint until close. The claim list is
 * static, so it is cleared before each test.
 */
package com.selbetro.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.selbetro.g", shadows = {Host.Claims.class})
public class GBtUsbTest {
    // The action GBtUsb's permission request uses; answerPermission has to broadcast this exact
    // action.
    private static final String ACTION = "com.selbetro.g.USB_PERMISSION";

    @Before
    public void clearClaims() {
        Host.Claims.claimed.clear();
    }

    @Test
    public void findsGrantsOpensAndClosesTheDongle() {
        // This device has a class 0xFF interface and is passed over for the next one. The name
        // shows vendor and product as four lowercase hex digits each.
        Host.attach("/dev/bus/usb/001/002", 0x0781, 0x5567,
            Host.usbInterface(0, 0xFF, 0x01, 0x01, Host.endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8)));
        UsbDevice device = Host.attach("/dev/bus/usb/001/003", 0x0A12, 0x0001,
            Host.usbInterface(0, 0xE0, 0x01, 0x01, Host.endpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64),
                Host.endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 16)));
        GBtUsb dongle = new GBtUsb();
        assertTrue(dongle.find(Host.context()));
        assertEquals("0a12:0001", dongle.name());

        assertFalse(dongle.hasPermission());
        Host.context().getSystemService(UsbManager.class).grantPermission(device);
        assertTrue(dongle.hasPermission());

        dongle.requestPermission(Host.context());
        // permissionResult is 0 until an answer arrives, then -1 after a denial and 1 after a
        // grant.
        assertEquals(0, dongle.permissionResult());
        Host.answerPermission(ACTION, false);
        assertEquals(-1, dongle.permissionResult());
        dongle.requestPermission(Host.context());
        Host.answerPermission(ACTION, true);
        assertEquals(1, dongle.permissionResult());

        assertTrue(dongle.open());
        assertEquals(List.of(0), Host.Claims.claimed);
        assertNotEquals(-1, dongle.fd());
        // The interrupt IN endpoint is chosen, and the bulk OUT endpoint listed before it is
        // passed over.
        assertEquals(0x81, dongle.eventEndpoint());
        assertEquals(16, dongle.eventMaxPacketSize());
        dongle.close();
        assertEquals(-1, dongle.fd());
    }

    @Test
    public void findsNoDongleWithoutAnInterruptInEndpoint() {
        // Interface 0 has only bulk IN and interrupt OUT, since 0x01 lacks the IN bit 0x80.
        // Interface 1, protocol 2, does not count either, even though it has an interrupt IN
        // endpoint.
        Host.attach("/dev/bus/usb/001/002", 0x0A12, 0x0001,
            Host.usbInterface(0, 0xE0, 0x01, 0x01, Host.endpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64),
                Host.endpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 16)),
            Host.usbInterface(1, 0xE0, 0x01, 0x02, Host.endpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16)));
        GBtUsb dongle = new GBtUsb();
        assertFalse(dongle.find(Host.context()));
        assertEquals("USB Bluetooth dongle is not found", dongle.error());
    }
}
