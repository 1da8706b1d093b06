/*
 * Runs an Android Bluetooth LE scan and forwards each advertisement to a native receiver
 * identified by a long handle. start checks for an adapter, that it is enabled, and that an LE
 * scanner exists. It then builds low-latency settings and registers this object as the scan
 * callback. On any failure it stores a message for error() and returns false. Scan callbacks pass
 * the address, address type, RSSI, PHY, TX power, flags and raw record bytes to native code while
 * holding this object's monitor. stop zeroes the handle under that same monitor, so once it
 * returns no native call uses the old handle.
 */
package com.selbetro.g;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import androidx.annotation.NonNull;

import java.lang.reflect.Method;
import java.util.List;

public class GBleScanner extends ScanCallback {
    /**
     * Resolved once by reflection. It is null when the platform has no such method, and each
     * result then reports address type -1.
     */
    private static final Method getAddressType_ = findGetAddressType();

    private BluetoothLeScanner scanner_;
    /**
     * A zero handle means stopped. After construction it is read and written only while holding
     * this object's monitor.
     */
    private long nativePtr_;
    /**
     * Holds the text of the last failure in start and is not cleared when a later start succeeds.
     */
    private String error_ = "no error";

    public GBleScanner(long nativePtr) {
        nativePtr_ = nativePtr;
    }

    private static Method findGetAddressType() {
        try {
            return BluetoothDevice.class.getMethod("getAddressType");
        } catch (Exception e) {
            return null;
        }
    }

    public String error() {
        return error_;
    }

    @SuppressLint({"MissingPermission", "NewApi"})
    public boolean start(Context context, boolean codedPhy) {
        BluetoothAdapter adapter = null;
        BluetoothManager manager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null)
            adapter = manager.getAdapter();
        if (adapter == null){
            error_ = "Bluetooth is not supported";
            return false;
        }
        if (!adapter.isEnabled()) {
            error_ = "Bluetooth is turned off";
            return false;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            error_ = "BluetoothLeScanner is not available";
            return false;
        }
        // A report delay of 0 delivers every advertisement at once through onScanResult instead of
        // batching them.
        ScanSettings.Builder bld = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setReportDelay(0)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
        // Extended advertisements are requested only where the adapter supports them, on every
        // supported PHY (coded included) or on 1M only.
        if (adapter.isLeExtendedAdvertisingSupported()) {
            bld.setLegacy(false);
            bld.setPhy(codedPhy && adapter.isLeCodedPhySupported() ?
                ScanSettings.PHY_LE_ALL_SUPPORTED : BluetoothDevice.PHY_LE_1M);
        }
        try {
            // A null filter list reports every advertisement. Any exception, for example a
            // permission failure, becomes error text rather than escaping.
            scanner.startScan(null, bld.build(), this);
        } catch (Exception e) {
            error_ = e.toString();
            return false;
        }
        // Stored only after startScan succeeded, so stop calls stopScan only for a scan that
        // really started.
        scanner_ = scanner;
        return true;
    }

    public void stop() {
        synchronized (this) {
            // Cleared before stopScan so that callbacks racing with the stop return without
            // reaching native code.
            nativePtr_ = 0;
        }
        if (scanner_ != null) {
            try {
                scanner_.stopScan(this);
            } catch (Exception ignored) {
            }
            scanner_ = null;
        }
    }

    @Override
    public void onScanResult(int callbackType, @NonNull ScanResult scanResult) {
        BluetoothDevice device = scanResult.getDevice();
        if (device == null)
            return;

        ScanRecord record = scanResult.getScanRecord();
        // The raw record bytes are passed unparsed, and they are null when the result carries no
        // record.
        byte[] scanRecord = record == null ? null : record.getBytes();

        int addressType = -1;
        if (getAddressType_ != null) {
            try {
                // Any reflection failure leaves the value at -1.
                addressType = (Integer)getAddressType_.invoke(device);
            } catch (Exception ignored) {
            }
        }

        // These values are read outside the lock so the critical section holds only the native
        // call.
        boolean legacy = scanResult.isLegacy();
        boolean connectable = scanResult.isConnectable();
        int primaryPhy = scanResult.getPrimaryPhy();
        int txPower = scanResult.getTxPower();

        synchronized (this) {
            if (nativePtr_ == 0)
                return;
            nativeOnScanResult(nativePtr_, device.getAddress(), addressType,
                scanResult.getRssi(), primaryPhy, txPower, legacy, connectable, scanRecord);
        }
    }

    @Override
    public void onBatchScanResults(@NonNull List<ScanResult> results) {
        // Batched results are flattened into single-result calls. With the zero report delay set
        // in start, this is only a fallback.
        for (ScanResult result : results)
            onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    @Override
    public void onScanFailed(int errorCode) {
        synchronized (this) {
            if (nativePtr_ == 0)
                return;
            // The platform error code is passed to native code unchanged.
            nativeOnScanFailed(nativePtr_, errorCode);
        }
    }

    private static native void nativeOnScanResult(long nativePtr, String address, int addressType,
        int rssi, int primaryPhy, int txPower, boolean legacy, boolean connectable, byte[] scanRecord);

    private static native void nativeOnScanFailed(long nativePtr, int errorCode);
}
