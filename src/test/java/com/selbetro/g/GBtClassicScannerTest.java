/*
 * Checks GBtClassicScanner, a broadcast receiver that drives classic discovery, with
 * NativeCaller.Classic recording its native callbacks and LimitedDiscovery capping how often
 * discovery may start. Found-device broadcasts are forwarded with the native pointer until stop,
 * which also cancels discovery. Each discovery-finished broadcast restarts discovery, and a failed
 * restart is reported as scan failure 1. Start fails with an error when Bluetooth is off or
 * startDiscovery fails, and it leaves no receiver registered.
 */
package com.selbetro.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.selbetro.g",
    shadows = {NativeCaller.Classic.class, GBtClassicScannerTest.LimitedDiscovery.class})
public class GBtClassicScannerTest {
    /** An adapter whose startDiscovery succeeds startsLeft times, then fails. */
    @Implements(BluetoothAdapter.class)
    public static class LimitedDiscovery extends ShadowBluetoothAdapter {
        /**
         * The counter is static, so it outlives a test; setUp resets it to Integer.MAX_VALUE,
         * which no test comes near using up.
         */
        static int startsLeft;

        @Implementation
        @Override
        protected boolean startDiscovery() {
            // The count drops on every call, including failing ones: at 2, the first two calls
            // succeed and every later call fails.
            return startsLeft-- > 0 && super.startDiscovery();
        }
    }

    private final BluetoothAdapter adapter = Host.bluetooth(true);

    @Before
    public void setUp() {
        NativeCaller.calls.clear();
        LimitedDiscovery.startsLeft = Integer.MAX_VALUE;
    }

    @Test
    public void forwardsEachFoundDeviceUntilStopped() {
        GBtClassicScanner scanner = new GBtClassicScanner(5);
        assertTrue(scanner.start(Host.context()));
        assertTrue(adapter.isDiscovering());

        Host.broadcast(Host.found(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), (short)-50, 0x240404, "headset"));
        Host.broadcast(Host.found(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"), (short)-80, 0x5a020c, "phone"));
        // The class extra arrives as its integer value: 0x240404 is printed as 2360324 and
        // 0x5a020c as 5898764.
        assertEquals(List.of(
            "[GBtClassicScanner.nativeOnScanResult, 5, AA:BB:CC:DD:EE:01, -50, 2360324, headset]",
            "[GBtClassicScanner.nativeOnScanResult, 5, AA:BB:CC:DD:EE:02, -80, 5898764, phone]"),
            NativeCaller.calls);

        scanner.stop();
        assertFalse(adapter.isDiscovering());
        // Stop has unregistered the receiver, so this goes straight to onReceive; even then the
        // scanner forwards nothing.
        scanner.onReceive(Host.context(), Host.found(adapter.getRemoteDevice("AA:BB:CC:DD:EE:03"), (short)-60, 0x240404, "late"));
        assertEquals(2, NativeCaller.calls.size());
    }

    @Test
    public void sendsMarkersForMissingRssiAndClass() {
        new GBtClassicScanner(5).start(Host.context());
        Host.broadcast(Host.found(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), null, null, null));
        // A missing RSSI is sent as 127 and a missing class as 0, while the null name is passed
        // through unchanged.
        assertEquals(List.of("[GBtClassicScanner.nativeOnScanResult, 5, AA:BB:CC:DD:EE:01, 127, 0, null]"),
            NativeCaller.calls);
    }

    @Test
    public void restartsDiscoveryEachTimeItFinishesAndReportsAFailedRestart() {
        LimitedDiscovery.startsLeft = 2;
        assertTrue(new GBtClassicScanner(5).start(Host.context()));

        adapter.cancelDiscovery();
        // The finished broadcast uses the second allowed start, so discovery runs again and no
        // native call is made.
        Host.broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(adapter.isDiscovering());
        assertTrue(NativeCaller.calls.isEmpty());

        adapter.cancelDiscovery();
        Host.broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The third start is refused, and this is reported as failure code 1 instead of a restart.
        assertEquals(List.of("[GBtClassicScanner.nativeOnScanFailed, 5, 1]"), NativeCaller.calls);
    }

    @Test
    public void failsToStartWhileBluetoothIsOffOrDiscoveryFails() {
        Host.bluetooth(false);
        GBtClassicScanner off = new GBtClassicScanner(5);
        assertFalse(off.start(Host.context()));
        assertEquals("Bluetooth is turned off", off.error());

        Host.bluetooth(true);
        LimitedDiscovery.startsLeft = 0;
        GBtClassicScanner failed = new GBtClassicScanner(5);
        assertFalse(failed.start(Host.context()));
        assertEquals("startDiscovery failed", failed.error());
        // The receiver is unregistered again, so no later broadcast reaches native code.
        Host.broadcast(Host.found(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), (short)-50, 0x240404, "headset"));
        assertTrue(NativeCaller.calls.isEmpty());
    }
}
