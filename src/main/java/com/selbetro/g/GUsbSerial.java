/*
 * Finds a USB CDC-ACM serial device, gets user permission for it and opens it, exposing the file
 * descriptor, control interface id and bulk endpoint values to native code. find picks the first
 * CDC data interface that has both a bulk IN and a bulk OUT endpoint. It then pairs that interface
 * with a communication-class ACM control interface, which may be absent. Permission works by a
 * one-shot receiver on the application context that sets a polled result. The expected order is
 * find, then hasPermission or requestPermission followed by polling permissionResult, then open
 * and the getters, and finally close. open claims the control interface before the data interface,
 * and close releases both.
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

public class GUsbSerial {
    /**
     * Data interfaces are matched on class alone, and their subclass and protocol are not checked.
     */
    private static final int UsbClassCdcData = 10;
    private static final int UsbClassComm = 2;
    private static final int UsbSubclassAcm = 2;

    private static final String ActionUsbPermission = "com.selbetro.g.USB_SERIAL_PERMISSION";

    private UsbManager manager_;
    private UsbDevice device_;
    private UsbInterface dataInterface_;
    private UsbInterface controlInterface_;
    private UsbEndpoint inEndpoint_;
    private UsbEndpoint outEndpoint_;
    private UsbDeviceConnection connection_;
    private BroadcastReceiver receiver_;
    private Context receiverContext_;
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
        for (UsbDevice device : manager_.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface iface = device.getInterface(i);
                if (iface.getInterfaceClass() != UsbClassCdcData)
                    continue;

                // If one direction has several bulk endpoints, the last one seen is kept.
                UsbEndpoint in = null;
                UsbEndpoint out = null;
                for (int j = 0; j < iface.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = iface.getEndpoint(j);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                        continue;
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                        in = endpoint;
                    else
                        out = endpoint;
                }
                // Interfaces lacking either direction are skipped, and the search moves on to the
                // next interface.
                if (in == null || out == null)
                    continue;

                device_ = device;
                dataInterface_ = iface;
                inEndpoint_ = in;
                outEndpoint_ = out;
                // May be null, in which case open and close skip the control interface and
                // controlInterface() returns -1.
                controlInterface_ = findControlInterface(device, iface.getId());
                return true;
            }
        }
        error_ = "USB serial(CDC-ACM) device is not found";
        return false;
    }

    /**
     * Prefers the ACM interface numbered one below the data interface, so data interface 1 pairs
     * with control interface 0. Otherwise it takes the first ACM interface found, or null if there
     * is none.
     */
    private UsbInterface findControlInterface(UsbDevice device, int dataId) {
        UsbInterface fallback = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            if (iface.getInterfaceClass() != UsbClassComm || iface.getInterfaceSubclass() != UsbSubclassAcm)
                continue;
            // For data interface 0 the target is -1, which matches no interface, so the fallback
            // is used.
            if (iface.getId() == dataId - 1)
                return iface;
            if (fallback == null)
                fallback = iface;
        }
        return fallback;
    }

    public String name() {
        if (device_ == null)
            return "";
        return String.format("%04x:%04x", device_.getVendorId(), device_.getProductId());
    }

    public boolean hasPermission() {
        // Requires find to have set manager_ and device_.
        return manager_.hasPermission(device_);
    }

    public int permissionResult() {
        return permission_;
    }

    public void requestPermission(Context context) {
        // Cleared so that polling sees pending until the reply for this request arrives.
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
        // The receiver is registered as not exported on API 33 and later, where the export flag is
        // required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            appContext.registerReceiver(receiver_, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            appContext.registerReceiver(receiver_, filter);
        receiverContext_ = appContext;

        Intent intent = new Intent(ActionUsbPermission).setPackage(appContext.getPackageName());
        // The PendingIntent is mutable from API 31 so the system can attach
        // EXTRA_PERMISSION_GRANTED to it.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent pending = PendingIntent.getBroadcast(appContext, 0, intent, flags);
        manager_.requestPermission(device_, pending);
    }

    public boolean open() {
        // Opening ends the permission flow, so its receiver is removed here.
        unregisterReceiver();
        connection_ = manager_.openDevice(device_);
        if (connection_ == null) {
            error_ = "can not open USB serial device(" + name() + ")";
            return false;
        }
        // Claiming with true detaches any kernel driver bound to the interface. A missing control
        // interface is simply skipped.
        if (controlInterface_ != null && !connection_.claimInterface(controlInterface_, true)) {
            error_ = "can not claim control interface of USB serial device(" + name() + ")";
            // close drops the connection and releases whatever was claimed so far.
            close();
            return false;
        }
        if (!connection_.claimInterface(dataInterface_, true)) {
            error_ = "can not claim data interface of USB serial device(" + name() + ")";
            close();
            return false;
        }
        return true;
    }

    public int fd() {
        // Returns -1 before open or after close.
        return connection_ == null ? -1 : connection_.getFileDescriptor();
    }

    public int controlInterface() {
        return controlInterface_ == null ? -1 : controlInterface_.getId();
    }

    public int inEndpoint() {
        // Requires a successful find, because the endpoints are set only there.
        return inEndpoint_.getAddress();
    }

    public int inMaxPacketSize() {
        return inEndpoint_.getMaxPacketSize();
    }

    public int outEndpoint() {
        return outEndpoint_.getAddress();
    }

    public void close() {
        unregisterReceiver();
        if (connection_ != null) {
            try {
                // Both releases share one try block, so if releasing the data interface throws,
                // the control release is skipped but the connection still closes.
                connection_.releaseInterface(dataInterface_);
                if (controlInterface_ != null)
                    connection_.releaseInterface(controlInterface_);
            } catch (Exception ignored) {
            }
            connection_.close();
            connection_ = null;
        }
    }

    private void unregisterReceiver() {
        // Returns at once when no request is outstanding.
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
