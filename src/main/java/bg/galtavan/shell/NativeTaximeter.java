/*
 * Drives a Bluetooth LE meter through three page requests in order: scan collects advertising
 * devices for ten seconds, connect opens a GATT link to the first one found, and discover lists
 * its service and characteristic UUIDs. Every step answers through emit with a JSON event carrying
 * the page's request id and a status, errors included. Fields are touched only on the main thread,
 * and each callback compares its scan or gatt object with the current field so stale events are
 * dropped.
 */
package bg.galtavan.shell;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bluetooth LE link to the taximeter: scan, connect to the first meter found, list its services.
 * The page reads the meter itself. Methods run on the UI thread; Bluetooth callbacks are handed to
 * it, and their events are dropped once the scan or connection they belong to has been replaced.
 */
final class NativeTaximeter {
    /**
     * Request code for the Bluetooth permissions. Results are not routed back: the page asks the
     * user to press again.
     */
    private static final int PERMISSION_REQUEST = 47;
    private static final long SCAN_MILLIS = 10_000;
    private static final String CONNECT_FAILED = "Връзката с таксиметъра не успя. Опитайте отново.";
    private static final String DISCOVERY_FAILED = "Услугите на таксиметъра не могат да бъдат прочетени.";
    private final Activity activity;
    private final NativeRideUpdates.Events events;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Devices of the last scan by address, in the order they were first seen.
     */
    private final Map<String, BluetoothDevice> found = new LinkedHashMap<>();
    /**
     * scanner, scanning and timeout are set together after a scan starts and cleared together by
     * stopScan.
     */
    private BluetoothLeScanner scanner;
    private ScanCallback scanning;
    private Runnable timeout;
    private BluetoothGatt gatt;
    /**
     * True only after a successful STATE_CONNECTED; discover requires it.
     */
    private boolean connected;
    /**
     * Request ids that the asynchronous connect and discovery callbacks answer to.
     */
    private String connectRequest, discoverRequest;

    NativeTaximeter(Activity activity, NativeRideUpdates.Events events) {
        this.activity = activity;
        this.events = events;
    }

    void scan(String request) {
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            rejected(request, "BLUETOOTH_OFF", "Включете Bluetooth и опитайте отново.");
            return;
        }
        // From API 31 scan and connect permissions are needed besides fine location.
        String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.ACCESS_FINE_LOCATION}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> missing = new ArrayList<>();
        for (String permission : needed) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        if (!missing.isEmpty()) {
            // The prompt is shown, but this request is answered as denied at once.
            activity.requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST);
            denied(request);
            return;
        }
        // The old scan stops and its devices are cleared, so connect only sees this scan's
        // results.
        stopScan();
        found.clear();
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int type, ScanResult result) {
                main.post(() -> {
                    if (this != scanning) return;
                    BluetoothDevice device = result.getDevice();
                    // putIfAbsent keeps the first entry per address, so repeated advertisements
                    // emit one device event.
                    if (found.putIfAbsent(device.getAddress(), device) != null) return;
                    emit(request, "device", "address", device.getAddress(), "name", name(device),
                            "rssi", result.getRssi());
                });
            }

            @Override
            public void onScanFailed(int error) {
                main.post(() -> {
                    if (this != scanning) return;
                    stopScan();
                    rejected(request, "SCAN_FAILED", "Търсенето на таксиметър не успя. Опитайте отново.");
                });
            }
        };
        BluetoothLeScanner le = adapter.getBluetoothLeScanner();
        try {
            le.startScan(callback);
        } catch (SecurityException error) {
            denied(request);
            return;
        }
        // Fields are set only after startScan succeeds, so a denied scan leaves none set.
        scanner = le;
        scanning = callback;
        timeout = () -> {
            stopScan();
            // scan_complete carries how many distinct devices were found, for example 2.
            emit(request, "scan_complete", "count", found.size());
        };
        main.postDelayed(timeout, SCAN_MILLIS);
        emit(request, "scanning");
    }

    /**
     * Connects to the first device of the last scan, replacing any earlier connection.
     */
    void connect(String request) {
        if (found.isEmpty()) {
            rejected(request, "NO_METER_FOUND", "Не е намерен таксиметър. Потърсете отново.");
            return;
        }
        // The earlier link closes first; with gatt cleared, its callbacks are ignored.
        closeGatt();
        // LinkedHashMap order makes this the first device seen.
        BluetoothDevice device = found.values().iterator().next();
        BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt changed, int status, int state) {
                main.post(() -> {
                    if (changed != gatt) return;
                    if (state == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        connected = true;
                        emit(connectRequest, "connected", "address", changed.getDevice().getAddress());
                        return;
                    }
                    // Read before closeGatt, which clears connected.
                    String request = connectRequest;
                    boolean was = connected;
                    closeGatt();
                    // A drop after connecting reports disconnected; one before reports
                    // CONNECT_FAILED.
                    if (was) emit(request, "disconnected");
                    else rejected(request, "CONNECT_FAILED", CONNECT_FAILED);
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt discovered, int status) {
                main.post(() -> {
                    if (discovered != gatt) return;
                    // A failed discovery keeps the connection, so discover can be called again.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        rejected(discoverRequest, "DISCOVERY_FAILED", DISCOVERY_FAILED);
                        return;
                    }
                    JSONArray services = new JSONArray();
                    for (BluetoothGattService service : discovered.getServices()) {
                        JSONArray characteristics = new JSONArray();
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            characteristics.put(characteristic.getUuid().toString());
                        }
                        services.put(new JSONObject(Map.of("uuid", service.getUuid().toString(),
                                "characteristics", characteristics)));
                    }
                    emit(discoverRequest, "services", "services", services);
                });
            }
        };
        // Set before connectGatt; the callback runs later on the main thread and answers this id.
        connectRequest = request;
        try {
            gatt = device.connectGatt(activity, false, callback, BluetoothDevice.TRANSPORT_LE);
            // With gatt null, any callback for this attempt fails the identity check and is
            // dropped.
            if (gatt == null) rejected(request, "CONNECT_FAILED", CONNECT_FAILED);
        } catch (SecurityException error) {
            denied(request);
        }
    }

    void discover(String request) {
        if (gatt == null || !connected) {
            rejected(request, "NOT_CONNECTED", "Таксиметърът не е свързан.");
            return;
        }
        discoverRequest = request;
        try {
            // false means discovery never started; otherwise the answer comes from
            // onServicesDiscovered.
            if (!gatt.discoverServices()) {
                rejected(request, "DISCOVERY_FAILED", DISCOVERY_FAILED);
            }
        } catch (SecurityException error) {
            denied(request);
        }
    }

    /**
     * Emits nothing, so a new document never receives an event for a request of the old one.
     */
    void disconnect() {
        stopScan();
        closeGatt();
    }

    void rejected(String request, String code, String message) {
        emit(request, "error", "code", code, "message", message);
    }

    private void denied(String request) {
        rejected(request, "BLUETOOTH_PERMISSION_REQUIRED", "Разрешете достъпа до Bluetooth и натиснете отново.");
    }

    /**
     * A missing or unreadable name is reported as an empty string.
     */
    private static String name(BluetoothDevice device) {
        try {
            String name = device.getName();
            return name == null ? "" : name;
        } catch (SecurityException error) {
            return "";
        }
    }

    private void stopScan() {
        if (scanning == null) return;
        // Removed before the field is cleared, since removeCallbacks needs the same Runnable.
        main.removeCallbacks(timeout);
        try {
            scanner.stopScan(scanning);
        } catch (IllegalStateException | SecurityException ignored) {
            // Thrown once Bluetooth is off or access is withdrawn; the scan has ended then anyway.
        }
        scanner = null;
        scanning = null;
        timeout = null;
    }

    /**
     * The field is cleared first, so callbacks of the closed connection are ignored.
     */
    private void closeGatt() {
        BluetoothGatt open = gatt;
        gatt = null;
        connected = false;
        if (open == null) return;
        try {
            open.disconnect();
            open.close();
        } catch (SecurityException ignored) {
            // Thrown once access is withdrawn; the connection is dropped either way.
        }
    }

    /**
     * fields alternate names and values. If the event cannot be built or emitted, it is dropped.
     */
    private void emit(String request, String status, Object... fields) {
        try {
            JSONObject event = new JSONObject().put("request_id", request).put("status", status);
            // Pairs become keys: ("count", 3) adds "count":3; an odd count throws and the event is
            // dropped.
            for (int i = 0; i < fields.length; i += 2) event.put((String) fields[i], fields[i + 1]);
            events.emit(event);
        } catch (Exception ignored) {
        }
    }
}
