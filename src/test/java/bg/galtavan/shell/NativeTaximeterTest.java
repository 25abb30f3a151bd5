/*
 * Drives the taximeter bridge against Robolectric's Bluetooth shadows and checks the events the
 * page gets on zeleni:taximeter. The happy path has to run in order: permissions and an enabled
 * adapter first, then scan, then connect to the device the scan found, then discovery on the GATT
 * that connect opened, then disconnect. A second test checks that a missing permission, a connect
 * with nothing found and a call from a paused activity each come back as an error code.
 */
package bg.galtavan.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NativeTaximeterTest {
    /**
     * Compared with the address in the device and connected events, so it must match the device
     * fed to the scan callback.
     */
    private static final String METER = "00:11:22:33:AA:BB";
    /**
     * Both UUIDs build the discoverable service and are expected back verbatim in the services
     * event.
     */
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID READING = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    @Test
    public void scanConnectDiscoverAndDisconnectReachThePage() throws Exception {
        MainActivity activity = Host.launch();
        // All three are granted up front; the refusal test shows that, without them, scan asks for
        // exactly these with code 47.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        NativeTaximeterBridge bridge = Host.bridge(activity, "ZeleniTaximeterInternal");
        String proof = Host.proof("ZeleniTaximeterInternal");

        assertTrue(bridge.scan(proof, "scan-1"));
        BluetoothDevice device = adapter.getRemoteDevice(METER);
        shadowOf(device).setName("Таксиметър");
        // iterator().next() takes the one callback the bridge registered; the test feeds results
        // to it directly.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // A device seen twice in one scan is reported once.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -58, 0));
        // The repeat has a weaker signal, yet the device event keeps the first reading, -58, and
        // scan_complete counts one device.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -61, 0));
        // Advancing virtual time by ten seconds is what lets the scan finish and report
        // scan_complete before connect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // connect takes no address, and the connected event carries METER, so it uses the device
        // the scan reported.
        assertTrue(bridge.connect(proof, "connect-1"));
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        Host.idle();

        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(READING,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
        // The GATT exists only after connect, so its services are attached now, before discover
        // asks for them.
        shadowOf(gatt).addDiscoverableService(service);
        assertTrue(bridge.discover(proof, "discover-1"));
        Host.idle();

        bridge.disconnect(proof);
        Host.idle();
        // Disconnect has to close the GATT but adds no event: the expected list ends with the
        // services event.
        assertTrue(shadowOf(gatt).isClosed());

        List<JSONObject> events = Host.events("zeleni:taximeter");
        assertEquals("scan-1:scanning scan-1:device scan-1:scan_complete connect-1:connected discover-1:services",
                events.stream().map(e -> e.optString("request_id") + ":" + e.optString("status"))
                        .collect(Collectors.joining(" ")));
        assertEquals(METER, events.get(1).getString("address"));
        assertEquals("Таксиметър", events.get(1).getString("name"));
        assertEquals(-58, events.get(1).getInt("rssi"));
        assertEquals(1, events.get(2).getInt("count"));
        assertEquals(METER, events.get(3).getString("address"));
        JSONObject found = events.get(4).getJSONArray("services").getJSONObject(0);
        assertEquals(SERVICE.toString(), found.getString("uuid"));
        assertEquals(READING.toString(), found.getJSONArray("characteristics").getString(0));
    }

    @Test
    public void refusalsReachThePage() throws Exception {
        MainActivity activity = Host.launch();
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        NativeTaximeterBridge bridge = Host.bridge(activity, "ZeleniTaximeterInternal");
        String proof = Host.proof("ZeleniTaximeterInternal");

        bridge.scan(proof, "scan-1");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(47, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.ACCESS_FINE_LOCATION},
                asked.requestedPermissions);
        bridge.connect(proof, "connect-1");
        Host.controller.pause();
        // The paused activity makes scan-2 fail with APP_NOT_FOREGROUND; refusals carry a code
        // field, not the status field that success events use.
        bridge.scan(proof, "scan-2");

        assertEquals("scan-1:BLUETOOTH_PERMISSION_REQUIRED connect-1:NO_METER_FOUND scan-2:APP_NOT_FOREGROUND",
                Host.events("zeleni:taximeter").stream()
                        .map(e -> e.optString("request_id") + ":" + e.optString("code"))
                        .collect(Collectors.joining(" ")));
    }
}
