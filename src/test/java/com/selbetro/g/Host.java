package com.selbetro.g;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * The host's part for the example and the tests, on Robolectric's Android: the Bluetooth adapter,
 * advertisements and found devices, attached USB devices and the system's permission answer.
 */
public final class Host {
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static BluetoothAdapter bluetooth(boolean enabled) {
        BluetoothAdapter adapter = context().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(enabled);
        return adapter;
    }

    /** The one ScanCallback registered with the adapter's LE scanner. */
    public static ScanCallback scanCallback(BluetoothAdapter adapter) {
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    public static ScanResult advertisement(BluetoothDevice device, int eventType, int primaryPhy,
                                           int txPower, int rssi, byte[] record) {
        return new ScanResult(device, eventType, primaryPhy, 0, 0xFF, txPower, rssi, 0,
            ScanRecord.parseFromBytes(record), 0);
    }

    /** An ACTION_FOUND intent; a null rssi or deviceClass leaves that extra out. */
    public static Intent found(BluetoothDevice device, Short rssi, Integer deviceClass, String name) {
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_NAME, name);
        if (rssi != null)
            intent.putExtra(BluetoothDevice.EXTRA_RSSI, (short)rssi);
        if (deviceClass != null)
            intent.putExtra(BluetoothDevice.EXTRA_CLASS, new BluetoothClass(deviceClass));
        return intent;
    }

    public static void broadcast(Intent intent) {
        context().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    public static UsbEndpoint endpoint(int address, int type, int maxPacketSize) {
        return new UsbEndpoint(address, type, maxPacketSize, 1);
    }

    public static UsbInterface usbInterface(int id, int cls, int subclass, int protocol, UsbEndpoint... endpoints) {
        UsbInterface iface = new UsbInterface(id, 0, null, cls, subclass, protocol);
        iface.setEndpoints(endpoints);
        return iface;
    }

    /** Attaches a device with one configuration that holds the given interfaces. */
    public static UsbDevice attach(String name, int vendorId, int productId, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(interfaces);
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
            new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
            .build(new IUsbSerialReader.Default());
        shadowOf(context().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /** A USB host that keeps the ids of the interfaces claimed on its connections, in order. */
    @Implements(UsbDeviceConnection.class)
    public static class Claims extends ShadowUsbDeviceConnection {
        public static final List<Integer> claimed = new ArrayList<>();

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface iface, boolean force) {
            claimed.add(iface.getId());
            return super.claimInterface(iface, force);
        }
    }

    /** The system's answer to a permission request: a broadcast of the request's action to this app. */
    public static void answerPermission(String action, boolean granted) {
        broadcast(new Intent(action).setPackage(context().getPackageName())
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }
}
