/*
 * Runs one full session in order and prints the log. The session is a setWifi before any
 * connection, a scan before and after permissions are granted, five seconds for the scan to end,
 * then connect, device scan, Wi-Fi setup, status, custom data and closing.
 */
package com.obvedor;

import static com.obvedor.ReactHost.numbers;
import static com.obvedor.ReactHost.wifi;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Starts the module as React Native would, with an ESP32 stand-in: mvn -q test -Dtest=SAJExample */
@RunWith(RobolectricTestRunner.class)
public class SAJExample {
  @Test
  public void run() throws Exception {
    ReactHost.esp32();
    ReactHost host = new ReactHost();
    host.call("setWifi", wifi("HomeWiFi"), host.promise("setWifi"));
    host.call("startScan");
    ReactHost.grantPermissions();
    host.call("startScan");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    host.call("connect", ReactHost.ADDRESS);
    host.call("requestDeviceScan");
    host.call("setWifi", wifi("HomeWiFi"), host.promise("setWifi"));
    host.call("requestDeviceStatus");
    // Values above 255 show that only their low byte comes back.
    host.call("postCustomData", numbers(0, 1, 127, 128, 255, 256, 300), host.promise("postCustomData"));
    host.call("requestCloseConnection");
    host.call("close");
    host.log.forEach(System.out::println);
  }
}
