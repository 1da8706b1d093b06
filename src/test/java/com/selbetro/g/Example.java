/*
 * Runs each of the four host-facing classes once in a single test. A BLE scan receives one
 * advertisement, and a classic discovery receives one found device. A USB Bluetooth dongle and a
 * USB serial device are then each found, granted, opened and closed. The scanners' results reach
 * NativeCaller's shadows, which keep them in NativeCaller.calls, and the list is printed once both
 * scanners stop. Each class is driven in the order it needs: start before any result arrives, find
 * before the permission request, the permission answer before open, and close last.
 */
package com.selbetro.g;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.hardware.usb.UsbConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The library's example: Robolectric plays the host (Android, its Bluetooth adapter and USB host)
 * and NativeCaller's shadows the native caller, which drives each class in its own order.
 * Run it with: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.selbetro.g", shadows = {NativeCaller.Ble.class, NativeCaller.Classic.class})
public class Example {
    @Test
    public void run() {
        Context context = Host.context();
        BluetoothAdapter adapter = Host.bluetooth(true);

        // The constructor's number is the native pointer that leads every forwarded call, so the
        // printed calls tell the two scanners apart by 1 and 2.
        GBleScanner ble = new GBleScanner(1);
        System.out.println("GBleScanner.start: " + ble.start(context, true));
        // The advertisement is handed to the callback that the scan registered with the adapter's
        // LE scanner, the way the system would deliver it.
        Host.scanCallback(adapter).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, Host.advertisement(
            adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), 0x11, 1, -7, -60, new byte[] {2, 1, 6}));
        ble.stop();

        GBtClassicScanner classic = new GBtClassicScanner(2);
        System.out.println("GBtClassicScanner.start: " + classic.start(context));
        Host.broadcast(Host.found(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"), (short)-70, 0x240404, "headset"));
        classic.stop();
        NativeCaller.calls.forEach(System.out::println);

        // Interface 0 is class 0xE0, subclass 1, protocol 1 and has an interrupt IN endpoint, the
        // shape GBtUsb's search accepts in GBtUsbTest.
        Host.attach("/dev/bus/usb/001/002", 0x0A12, 0x0001, Host.usbInterface(0, 0xE0, 0x01, 0x01,
            Host.endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 16)));
        GBtUsb dongle = new GBtUsb();
        if (dongle.find(context)) {
            dongle.requestPermission(context);
            Host.answerPermission("com.selbetro.g.USB_PERMISSION", true);
            System.out.println("GBtUsb " + dongle.name() + ": permission " + dongle.permissionResult()
                + ", open " + dongle.open() + ", fd " + dongle.fd() + ", event endpoint " + dongle.eventEndpoint()
                + ", max packet " + dongle.eventMaxPacketSize());
            dongle.close();
        }

        // Interface 0 is class 2/2/1 with an interrupt IN endpoint, and interface 1 is class 10
        // with bulk OUT 0x02 and bulk IN 0x82, which GUsbSerial takes as control and data.
        Host.attach("/dev/bus/usb/001/003", 0x2341, 0x0043,
            Host.usbInterface(0, 2, 2, 1, Host.endpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8)),
            Host.usbInterface(1, 10, 0, 0, Host.endpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64),
                Host.endpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64)));
        GUsbSerial serial = new GUsbSerial();
        if (serial.find(context)) {
            serial.requestPermission(context);
            Host.answerPermission("com.selbetro.g.USB_SERIAL_PERMISSION", true);
            System.out.println("GUsbSerial " + serial.name() + ": permission " + serial.permissionResult()
                + ", open " + serial.open() + ", fd " + serial.fd() + ", control interface "
                + serial.controlInterface() + ", in endpoint " + serial.inEndpoint() + ", in max packet "
                + serial.inMaxPacketSize() + ", out endpoint " + serial.outEndpoint());
            serial.close();
        }
    }
}
