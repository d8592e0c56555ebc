/*
 * Checks the module through ReactHost against Esp32Device by asserting on the exact log of events
 * and promise outcomes. Each test gets a new device, host and Robolectric environment. The connect
 * helper grants permissions, connects and clears the log, so assertions start after the connection
 * event. Time is driven through the main looper: host.call drains what is due, and idleFor
 * advances the clock for the scan timeout. The last test calls the static byte helpers directly.
 */
package com.obvedor;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static com.obvedor.ReactHost.ADDRESS;
import static com.obvedor.ReactHost.grantPermissions;
import static com.obvedor.ReactHost.numbers;
import static com.obvedor.ReactHost.wifi;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.facebook.react.bridge.JavaModuleWrapper;
import com.facebook.react.bridge.WritableArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SAJModuleTest {
  private static final String CONNECTED = "SAJEvent_DEVICE_CONNECTION {message=STATE_CONNECTED, status=0}";
  private static final String DISCONNECTED = "SAJEvent_DEVICE_CONNECTION {message=STATE_DISCONNECTED, status=1}";
  /**
   * connectionStatus 0 with a BSSID means the device joined a network it lists; the password is
   * echoed back from what setWifi sent.
   */
  private static final String JOINED =
      "SAJEvent_DEVICE_STATUS {data={password=secret123, bssid=a4:2b:b0:11:22:33, connectionStatus=0, ssid=HomeWiFi}, status=0}";
  /**
   * Built before the host so its scan result and connection interceptor are registered before any
   * module call.
   */
  private final Esp32Device device = ReactHost.esp32();
  private final ReactHost host = new ReactHost();
  /**
   * Robolectric's scanner shadow, used to count scans that are still running.
   */
  private final ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());

  private void connect() throws Exception {
    grantPermissions();
    host.call("connect", ADDRESS);
    // Drops the CONNECTED event so each test's log holds only what its own calls cause.
    host.log.clear();
  }

  @Test
  public void startScanWithoutPermissionOrBluetoothReportsNothing() throws Exception {
    host.call("stopScan");
    host.call("startScan");
    // Without permission, startScan asks for these three through the current activity.
    assertEquals(List.of(ACCESS_FINE_LOCATION, BLUETOOTH_SCAN, BLUETOOTH_CONNECT),
        Arrays.asList(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions));
    grantPermissions();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // With Bluetooth off and BLE scanning not always available, no scan can start even with
    // permissions, so nothing is logged or left running.
    adapter.disable();
    shadowOf(adapter).setBleScanAlwaysAvailable(false);
    host.call("startScan");
    host.call("stopScan");
    assertEquals(List.of(), host.log);
    assertEquals(List.of(), scanner.getActiveScans());
  }

  @Test
  public void startScanReportsDevicesAndStopsAfterFiveSeconds() throws Exception {
    grantPermissions();
    host.call("startScan");
    assertEquals(List.of("SAJEvent_DISCOVER_DEVICE {rssi=-48, name=BLUFI_DEVICE, uuid=" + ADDRESS + "}"), host.log);
    // The scan must still run at 4999 ms and be gone 1 ms later, which pins the stop at exactly
    // five seconds.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
    assertEquals(1, scanner.getActiveScans().size());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(List.of(), scanner.getActiveScans());
    host.call("startScan");
    host.call("startScan");
    host.call("stopScan");
    assertEquals(1, scanner.getActiveScans().size());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals(List.of(), scanner.getActiveScans());
  }

  @Test
  public void connectKeepsOnlyDevicesWithTheBlufiService() throws Exception {
    String other = "24:0A:C4:00:00:02";
    // A second device that connects at once but offers only a random service, not the 0xFFFF one
    // BlufiClient looks for.
    shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(other)).setGattConnectionInterceptor(gatt -> {
      shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
      shadowOf(gatt).notifyConnection(other);
    });
    grantPermissions();
    host.call("connect", ADDRESS);
    host.call("connect", other);
    // The second device is reported connected and then disconnected, because it lacks that
    // service.
    assertEquals(List.of(CONNECTED, CONNECTED, DISCONNECTED), host.log);
  }

  @Test
  public void setWifiResolvesThenReportsWhetherTheDeviceJoined() throws Exception {
    connect();
    host.call("setWifi", wifi("HomeWiFi"), host.promise("setWifi"));
    // Elsewhere is not among the device's networks, so its report has no BSSID and
    // connectionStatus 1; each resolution comes before its status event, because that event is
    // queued only once the device handles the connect frame.
    host.call("setWifi", wifi("Elsewhere"), host.promise("setWifi"));
    assertEquals(List.of("setWifi resolved", JOINED, "setWifi resolved",
        "SAJEvent_DEVICE_STATUS {data={password=secret123, bssid=null, connectionStatus=1, ssid=Elsewhere}, status=0}"), host.log);
  }

  @Test
  public void setWifiWithoutClientRejectsAtOnce() throws Exception {
    host.call("setWifi", wifi("HomeWiFi"), host.promise("setWifi"));
    // Without connect there is no BluFi client, so the promise is rejected at once.
    assertEquals(List.of("setWifi rejected setWifi failed: blufi client is null"), host.log);
  }

  @Test
  public void requestDeviceStatusReportsTheStation() throws Exception {
    connect();
    host.call("setWifi", wifi("Office"), host.promise("setWifi"));
    host.call("requestDeviceStatus");
    // Entry 0 is setWifi's resolution and entry 1 its own status report, so the requested report
    // is entry 2.
    assertEquals("SAJEvent_DEVICE_STATUS {data={password=secret123, bssid=a4:2b:b0:44:55:66, connectionStatus=0, ssid=Office}, status=0}",
        host.log.get(2));
  }

  @Test
  public void requestDeviceScanReportsEachNetwork() throws Exception {
    connect();
    host.call("requestDeviceScan");
    // type 1 is BlufiScanResult.TYPE_WIFI, and the networks keep the device's order.
    assertEquals(List.of("SAJEvent_DEVICE_SCAN {data=[{rssi=-40, type=1, ssid=HomeWiFi}, {rssi=-71, type=1, ssid=Office}], status=0}"),
        host.log);
  }

  @Test
  public void postCustomDataSendsLowBytesAndRejectsOnceTheLinkIsClosed() throws Exception {
    connect();
    // 256 is 0x100 and 300 is 0x12C, so their low bytes come back as 0 and 44.
    WritableArray data = numbers(1, 255, 256, 300);
    // Invoked without draining the looper, so its queued work runs together with setWifi's; the
    // custom-data event lands after setWifi resolves because it is queued only when the device
    // echoes the frame.
    JavaModuleWrapper.invoke(host.module, "postCustomData", data, host.promise("postCustomData"));
    host.call("setWifi", wifi("HomeWiFi"), host.promise("setWifi"));
    host.call("requestCloseConnection");
    // After requestCloseConnection the link is down, so the write fails and the promise is
    // rejected with status -1.
    host.call("postCustomData", data, host.promise("postCustomData"));
    host.call("close");
    // After close there is no client, which gives the null-client rejection instead.
    host.call("postCustomData", data, host.promise("postCustomData"));
    assertEquals(List.of("postCustomData resolved", "setWifi resolved", "SAJEvent_RECEIVE_CUSTOM_DATA [1, 255, 0, 44]", JOINED,
        DISCONNECTED, "postCustomData rejected -1:Failed ", "postCustomData rejected postCustomData failed: blufi client is null"), host.log);
  }

  @Test
  public void bytesAndIntsConvertBigEndian() {
    int[] ints = {0x01020304, 0x80FF7F00, -1};
    byte[] bytes = SAJModule.intToByte(ints);
    // Big-endian: 0x80FF7F00 becomes 80 FF 7F 00, and -1 becomes four 0xFF bytes.
    assertArrayEquals(new byte[]{1, 2, 3, 4, (byte) 0x80, (byte) 0xFF, 0x7F, 0, -1, -1, -1, -1}, bytes);
    assertArrayEquals(ints, SAJModule.byteToInt(bytes));
    // Five bytes are not a whole number of ints, so the result is null.
    assertNull(SAJModule.byteToInt(new byte[5]));
    // Bytes come out unsigned: (byte) 128 stays 128 and -1 becomes 255.
    assertEquals("[0, 127, 128, 255]", SAJModule.bytesToWritableArray(new byte[]{0, 127, (byte) 128, -1}).toString());
  }
}
