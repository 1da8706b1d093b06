package com.selbetro.g;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * Stands in for the app's native code, which owns the scanners' native callbacks: Robolectric
 * shadows of them for the example and the tests. Each call is kept as a line of its arguments.
 */
public final class NativeCaller {
    public static final List<String> calls = new ArrayList<>();

    private static void record(Object... arguments) {
        calls.add(Arrays.toString(arguments));
    }

    @Implements(GBleScanner.class)
    public static class Ble {
        @Implementation
        protected static void nativeOnScanResult(long nativePtr, String address, int addressType,
            int rssi, int primaryPhy, int txPower, boolean legacy, boolean connectable, byte[] scanRecord) {
            record("GBleScanner.nativeOnScanResult", nativePtr, address, addressType, rssi, primaryPhy,
                txPower, legacy, connectable, Arrays.toString(scanRecord));
        }

        @Implementation
        protected static void nativeOnScanFailed(long nativePtr, int errorCode) {
            record("GBleScanner.nativeOnScanFailed", nativePtr, errorCode);
        }
    }

    /** GBtClassicScanner is a BroadcastReceiver, so its shadow extends ShadowBroadcastReceiver. */
    @Implements(GBtClassicScanner.class)
    public static class Classic extends ShadowBroadcastReceiver {
        @Implementation
        protected static void nativeOnScanResult(long nativePtr, String address, int rssi, int deviceClass, String name) {
            record("GBtClassicScanner.nativeOnScanResult", nativePtr, address, rssi, deviceClass, name);
        }

        @Implementation
        protected static void nativeOnScanFailed(long nativePtr, int errorCode) {
            record("GBtClassicScanner.nativeOnScanFailed", nativePtr, errorCode);
        }
    }
}
