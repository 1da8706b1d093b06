/*
 * Finds a USB Bluetooth adapter, gets user permission for it and opens it, exposing the file
 * descriptor and event endpoint values to native code. A match is an interface with the
 * wireless-controller class, RF subclass and Bluetooth protocol plus an interrupt IN endpoint. The
 * expected order is find, then hasPermission or requestPermission followed by polling
 * permissionResult, then open and the getters, and finally close. The permission and endpoint
 * methods use fields set by find, so they require a successful find first. The permission receiver
 * lives on the application context, and open, close or the next request removes it.
 */
package com.selbetro.g;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

public class GBtUsb {
    /**
     * An interface is chosen only when all three of these codes match.
     */
    private static final int UsbClassWirelessController = 0xE0;
    private static final int UsbSubclassRf = 0x01;
    private static final int UsbProtocolBluetooth = 0x01;

    /**
     * The broadcast action for the permission reply. The reply intent is limited to this app's
     * package.
     */
    private static final String ActionUsbPermission = "com.selbetro.g.USB_PERMISSION";

    private UsbManager manager_;
    private UsbDevice device_;
    private UsbInterface interface_;
    private UsbEndpoint eventEndpoint_;
    private UsbDeviceConnection connection_;
    private BroadcastReceiver receiver_;
    private Context receiverContext_;
    /**
     * 0 means pending, 1 granted and -1 denied. It is volatile because the receiver writes it
     * while the caller polls permissionResult.
     */
    private volatile int permission_ = 0;
    private String error_ = "no error";

    public String error() {
        return error_;
    }

    public boolean find(Context context) {
        manager_ = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        if (manager_ == null) {
            error_ = "USB host is not supported";
            return false;
        }
        // The first matching device and interface are taken, and any others are ignored.
        for (UsbDevice device : manager_.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface iface = device.getInterface(i);
                if (iface.getInterfaceClass() != UsbClassWirelessController ||
                    iface.getInterfaceSubclass() != UsbSubclassRf ||
                    iface.getInterfaceProtocol() != UsbProtocolBluetooth)
                    continue;

                for (int j = 0; j < iface.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = iface.getEndpoint(j);
                    // The first interrupt IN endpoint on the interface becomes the event endpoint.
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT &&
                        endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        device_ = device;
                        interface_ = iface;
                        eventEndpoint_ = endpoint;
                        return true;
                    }
                }
            }
        }
        error_ = "USB Bluetooth dongle is not found";
        return false;
    }

    public String name() {
        if (device_ == null)
            return "";
        // Formats both IDs as four lowercase hex digits. For example, vendor 0x0a12 and product 1
        // give "0a12:0001".
        return String.format("%04x:%04x", device_.getVendorId(), device_.getProductId());
    }

    public boolean hasPermission() {
        // Needs find to have run, because manager_ and device_ are set there.
        return manager_.hasPermission(device_);
    }

    public int permissionResult() {
        return permission_;
    }

    public void requestPermission(Context context) {
        // Reset before registering so that a result from an earlier request is not read as the
        // answer to this one.
        permission_ = 0;
        unregisterReceiver();
        Context appContext = context.getApplicationContext();
        receiver_ = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!ActionUsbPermission.equals(intent.getAction()))
                    return;
                permission_ = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ? 1 : -1;
            }
        };
        IntentFilter filter = new IntentFilter(ActionUsbPermission);
        // From API 33 the export state must be declared, and the receiver is registered as not
        // exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            appContext.registerReceiver(receiver_, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            appContext.registerReceiver(receiver_, filter);
        receiverContext_ = appContext;

        Intent intent = new Intent(ActionUsbPermission).setPackage(appContext.getPackageName());
        // From API 31 the PendingIntent must be mutable so the system can add the granted extra to
        // it.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent pending = PendingIntent.getBroadcast(appContext, 0, intent, flags);
        manager_.requestPermission(device_, pending);
    }

    public boolean open() {
        // Opening ends the permission flow, so its receiver is removed here.
        unregisterReceiver();
        connection_ = manager_.openDevice(device_);
        if (connection_ == null) {
            error_ = "can not open USB Bluetooth dongle(" + name() + ")";
            return false;
        }
        // Passing true makes the claim detach any kernel driver bound to the interface.
        if (!connection_.claimInterface(interface_, true)) {
            error_ = "can not claim interface of USB Bluetooth dongle(" + name() + ")";
            // close releases the connection opened above, so a failed claim leaves nothing open.
            close();
            return false;
        }
        return true;
    }

    public int fd() {
        // Returns -1 before open or after close.
        return connection_ == null ? -1 : connection_.getFileDescriptor();
    }

    public int eventEndpoint() {
        // Requires a successful find, because eventEndpoint_ is set only there.
        return eventEndpoint_.getAddress();
    }

    public int eventMaxPacketSize() {
        return eventEndpoint_.getMaxPacketSize();
    }

    public void close() {
        unregisterReceiver();
        if (connection_ != null) {
            try {
                // A failed release is ignored so that the connection still closes.
                connection_.releaseInterface(interface_);
            } catch (Exception ignored) {
            }
            connection_.close();
            connection_ = null;
        }
    }

    private void unregisterReceiver() {
        if (receiver_ == null)
            return;
        try {
            receiverContext_.unregisterReceiver(receiver_);
        } catch (Exception ignored) {
        }
        receiver_ = null;
        receiverContext_ = null;
    }
}
