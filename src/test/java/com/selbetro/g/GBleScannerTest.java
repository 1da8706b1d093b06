/*
 * Checks GBleScanner against Robolectric's LE scanner, with NativeCaller.Ble recording the native
 * callbacks. The scanner registers itself as the ScanCallback and forwards every single or batched
 * result and every failure with its constructor's native pointer; once stopped, it drops both. The
 * tests also check which ScanSettings start asks for, depending on the adapter's
 * extended-advertising and coded-PHY support, and the error given when Bluetooth is off. The
 * recorded list is static, so it is cleared before each test.
 */
package com.selbetro.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.selbetro.g", shadows = {NativeCaller.Ble.class})
public class GBleScannerTest {
    // JUnit makes a new instance per test, so the adapter is enabled again before each test even
    // after one test turned it off.
    private final BluetoothAdapter adapter = Host.bluetooth(true);

    @Before
    public void clearCalls() {
        NativeCaller.calls.clear();
    }

    // A public-address advertisement with event type 0x11, which the recorded calls show as legacy
    // and connectable, with primary PHY 1, TX power -7 and RSSI -60.
    private ScanResult advertisement(String address) {
        return Host.advertisement(adapter.getRemoteDevice(address), 0x11, 1, -7, -60, new byte[] {2, 1, 6});
    }

    @Test
    public void forwardsEachAdvertisementUntilStopped() {
        GBleScanner scanner = new GBleScanner(42);
        assertTrue(scanner.start(Host.context(), false));
        ScanCallback callback = Host.scanCallback(adapter);
        // The scanner object is itself the callback passed to startScan.
        assertEquals(scanner, callback);
        ShadowBluetoothLeScanner.ScanParams scan = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0);
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings().getScanMode());
        assertTrue(scan.scanFilters().isEmpty());

        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement("AA:BB:CC:DD:EE:01"));
        BluetoothDevice random = adapter.getRemoteLeDevice("C0:BB:CC:DD:EE:02", BluetoothDevice.ADDRESS_TYPE_RANDOM);
        // Extended, not connectable, coded primary PHY, no TX power reported.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
            Host.advertisement(random, 0x00, 3, 127, -90, new byte[] {3, 9, 'h', 'i'}));
        // Each line gives the fields in order: native pointer, address, address type (0 public, 1
        // random), RSSI, primary PHY, TX power, legacy, connectable and the raw record bytes.
        assertEquals(List.of(
            "[GBleScanner.nativeOnScanResult, 42, AA:BB:CC:DD:EE:01, 0, -60, 1, -7, true, true, [2, 1, 6]]",
            "[GBleScanner.nativeOnScanResult, 42, C0:BB:CC:DD:EE:02, 1, -90, 3, 127, false, false, [3, 9, 104, 105]]"),
            NativeCaller.calls);

        scanner.stop();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // After stop, results and failures sent to the old callback are dropped, so the count
        // stays at two.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement("AA:BB:CC:DD:EE:03"));
        callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertEquals(2, NativeCaller.calls.size());
    }

    /** Starts a scan with a new scanner and gives the settings it asked for. */
    private ScanSettings settings(boolean codedPhy) {
        assertTrue(new GBleScanner(1).start(Host.context(), codedPhy));
        List<ShadowBluetoothLeScanner.ScanParams> scans = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
        // Scanners started here are never stopped, so active scans pile up and the last one is the
        // scan just started.
        return scans.get(scans.size() - 1).scanSettings();
    }

    @Test
    public void asksForExtendedAdvertisingAndPhysOnlyWhereSupported() {
        shadowOf(adapter).setIsLeExtendedAdvertisingSupported(true);
        shadowOf(adapter).setIsLeCodedPhySupported(true);
        assertFalse(settings(true).getLegacy());
        // A coded-PHY request gives all supported PHYs only when coded PHY is supported. Without
        // the request, or without that support, the scan stays on PHY_LE_1M.
        assertEquals(ScanSettings.PHY_LE_ALL_SUPPORTED, settings(true).getPhy());
        assertEquals(BluetoothDevice.PHY_LE_1M, settings(false).getPhy());
        shadowOf(adapter).setIsLeCodedPhySupported(false);
        assertEquals(BluetoothDevice.PHY_LE_1M, settings(true).getPhy());

        shadowOf(adapter).setIsLeExtendedAdvertisingSupported(false);
        ScanSettings defaults = new ScanSettings.Builder().build();
        // Without extended advertising, legacy and PHY stay at the builder's defaults even when
        // coded PHY is asked for.
        assertEquals(defaults.getLegacy(), settings(true).getLegacy());
        assertEquals(defaults.getPhy(), settings(true).getPhy());
    }

    @Test
    public void failsToStartWhileBluetoothIsOff() {
        Host.bluetooth(false);
        GBleScanner scanner = new GBleScanner(1);
        assertFalse(scanner.start(Host.context(), true));
        assertEquals("Bluetooth is turned off", scanner.error());
    }

    @Test
    public void forwardsBatchesOneByOneAndFailures() {
        GBleScanner scanner = new GBleScanner(9);
        // These are called directly, without start. A batch is forwarded as one native call per
        // result, and SCAN_FAILED_FEATURE_UNSUPPORTED arrives as code 4.
        scanner.onBatchScanResults(List.of(advertisement("AA:BB:CC:DD:EE:01"), advertisement("AA:BB:CC:DD:EE:02")));
        scanner.onScanFailed(ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED);
        assertEquals(List.of(
            "[GBleScanner.nativeOnScanResult, 9, AA:BB:CC:DD:EE:01, 0, -60, 1, -7, true, true, [2, 1, 6]]",
            "[GBleScanner.nativeOnScanResult, 9, AA:BB:CC:DD:EE:02, 0, -60, 1, -7, true, true, [2, 1, 6]]",
            "[GBleScanner.nativeOnScanFailed, 9, 4]"), NativeCaller.calls);
    }
}
