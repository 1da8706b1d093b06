/*
 * Runs classic Bluetooth discovery and forwards each found device to a native receiver identified
 * by a long handle. start registers this receiver for device-found and discovery-finished
 * broadcasts and then begins discovery. If that fails, it undoes the registration and records an
 * error message. Each discovery-finished broadcast starts discovery again, so scanning continues
 * until stop, and a failed restart is reported to native code with code 1. The handle is read and
 * cleared only under this object's monitor, so after stop returns no native call uses it.
 */
package com.selbetro.g;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class GBtClassicScanner extends BroadcastReceiver {
    /**
     * Sent instead of an RSSI when the broadcast carries none.
     */
    private static final int RSSI_NOT_AVAILABLE = 127;
    /**
     * The error code passed to nativeOnScanFailed when restarting discovery fails.
     */
    private static final int ERROR_RESTART_FAILED = 1;

    private BluetoothAdapter adapter_;
    private Context context_;
    private long nativePtr_;
    private String error_ = "no error";

    public GBtClassicScanner(long nativePtr) {
        nativePtr_ = nativePtr;
    }

    public String error() {
        return error_;
    }

    public boolean start(Context context) {
        BluetoothAdapter adapter = null;
        BluetoothManager manager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null)
            adapter = manager.getAdapter();
        if (adapter == null) {
            error_ = "Bluetooth is not supported";
            return false;
        }
        if (!adapter.isEnabled()) {
            error_ = "Bluetooth is turned off";
            return false;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver is registered before discovery starts so that the earliest found broadcasts
        // are not missed.
        context.registerReceiver(this, filter);

        // Both fields are stored before discovery starts so that release can unregister and cancel
        // even if startDiscovery fails.
        context_ = context;
        adapter_ = adapter;

        boolean started = false;
        try {
            // Any discovery already running is cancelled first so that startDiscovery begins a
            // fresh cycle.
            adapter.cancelDiscovery();
            started = adapter.startDiscovery();
            if (!started)
                error_ = "startDiscovery failed";
        } catch (Exception e) {
            error_ = e.toString();
        }
        // release clears adapter_, so a discovery-finished broadcast that still arrives makes
        // restart return at once.
        if (!started)
            release();
        return started;
    }

    public void stop() {
        synchronized (this) {
            // Cleared before release so that broadcasts still in flight stop reaching native code.
            nativePtr_ = 0;
        }
        release();
    }

    /**
     * Each step is skipped once its field is null, so a second call does nothing.
     */
    private void release() {
        if (context_ != null) {
            try {
                context_.unregisterReceiver(this);
            } catch (Exception ignored) {
            }
            context_ = null;
        }
        if (adapter_ != null) {
            try {
                adapter_.cancelDiscovery();
            } catch (Exception ignored) {
            }
            adapter_ = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
            else
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null)
                return;

            // Short.MIN_VALUE marks a missing RSSI. For example, a broadcast without the extra is
            // forwarded as 127.
            short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

            BluetoothClass classObj;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                classObj = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS, BluetoothClass.class);
            else
                classObj = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);

            // The class object's hashCode is what gets sent, or 0 when the broadcast has no class
            // extra.
            int deviceClass = classObj == null ? 0 : classObj.hashCode();
            // May be null when the device reported no name.
            String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);

            synchronized (this) {
                if (nativePtr_ == 0)
                    return;
                nativeOnScanResult(nativePtr_, device.getAddress(), rssi == Short.MIN_VALUE ? RSSI_NOT_AVAILABLE : rssi, deviceClass, name);
            }
            return;
        }

        if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            // Discovery ends by itself after each cycle, and restarting it here keeps the scan
            // running until stop.
            restart();
        }
    }

    @SuppressLint("MissingPermission")
    private void restart() {
        // Copied locally because release may clear the field; a null value means the scanner is
        // already stopped.
        BluetoothAdapter adapter = adapter_;
        if (adapter == null)
            return;

        boolean started = false;
        try {
            // An exception counts the same as startDiscovery returning false.
            started = adapter.startDiscovery();
        } catch (Exception ignored) {
        }
        if (!started) {
            synchronized (this) {
                // Nothing is reported after stop.
                if (nativePtr_ == 0)
                    return;
                nativeOnScanFailed(nativePtr_, ERROR_RESTART_FAILED);
            }
        }
    }

    private static native void nativeOnScanResult(long nativePtr, String address, int rssi, int deviceClass, String name);

    private static native void nativeOnScanFailed(long nativePtr, int errorCode);
}
