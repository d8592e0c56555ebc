// Stand-in for an ESP32 running BluFi firmware: see README.
package com.obvedor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

public class Esp32Device {
  public record Network(String ssid, String bssid, int rssi) {
  }

  private final String address;
  private final Network[] networks;
  private final BluetoothGattService service =
      new BluetoothGattService(uuid("ffff"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
  private final BluetoothGattCharacteristic notifyChar = new BluetoothGattCharacteristic(
      uuid("ff02"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
  private final Handler air = new Handler(Looper.getMainLooper());
  private BluetoothGatt gatt;
  private BluetoothGattCallback client;
  private int sequence;
  private int opMode;
  private String ssid = "";
  private String password = "";
  private Network joined;

  public Esp32Device(String address, String name, int rssi, Network... networks) {
    this.address = address;
    this.networks = networks;
    service.addCharacteristic(new BluetoothGattCharacteristic(
        uuid("ff01"), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    service.addCharacteristic(notifyChar);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(device).setName(name);
    shadowOf(device).setGattConnectionInterceptor(this::accept);
    ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
    scanner.addScanResult(new ScanResult(device, null, rssi, 0));
  }

  private static UUID uuid(String shortUuid) {
    return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
  }

  private void accept(BluetoothGatt newGatt) {
    gatt = newGatt;
    ShadowBluetoothGatt shadow = shadowOf(newGatt);
    client = shadow.getGattCallback();
    shadow.setGattCallback(new BluetoothGattCallback() {
      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        client.onConnectionStateChange(gatt, status, newState);
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        client.onServicesDiscovered(gatt, status);
      }

      @Override
      public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        client.onCharacteristicWrite(gatt, c, status);
        byte[] frame = c.getValue();
        air.post(() -> receive(frame));
      }
    });
    sequence = 0;
    shadow.addDiscoverableService(service);
    shadow.notifyConnection(address);
  }

  /**
   * Frames are taken as they come, with no check of sequence number, checksum or encryption,
   * unlike BluFi firmware, which checks the sequence.
   */
  private void receive(byte[] frame) {
    byte[] data = Arrays.copyOfRange(frame, 4, 4 + (frame[3] & 0xFF));
    switch (frame[0] & 0xFF) {
      case 0x02 << 2: // set opmode
        opMode = data[0];
        break;
      case 0x02 << 2 | 1: // STA SSID
        ssid = new String(data);
        break;
      case 0x03 << 2 | 1: // STA password
        password = new String(data);
        break;
      // Joins whichever listed network has the stored SSID without checking the password, whereas
      // a real device must authenticate with the access point.
      case 0x03 << 2: // connect to AP
        joined = null;
        for (Network network : networks) {
          if (network.ssid().equals(ssid)) {
            joined = network;
          }
        }
        // falls through: the device reports the outcome
      case 0x05 << 2: // get Wi-Fi status
        sendStatus();
        break;
      case 0x09 << 2: // get Wi-Fi list
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        for (Network network : networks) {
          byte[] name = network.ssid().getBytes();
          list.write(name.length + 1);
          list.write(network.rssi());
          list.writeBytes(name);
        }
        send(0x11, list.toByteArray());
        break;
      case 0x13 << 2 | 1: // custom data
        send(0x13, data);
        break;
      case 0x08 << 2: // close connection
        shadowOf(gatt).notifyDisconnection(address);
        break;
    }
  }

  private void sendStatus() {
    ByteArrayOutputStream report = new ByteArrayOutputStream();
    report.write(opMode);
    report.write(joined == null ? 1 : 0);
    report.write(0);
    if (joined != null) {
      report.write(0x01);
      report.write(6);
      for (String part : joined.bssid().split(":")) {
        report.write(Integer.parseInt(part, 16));
      }
    }
    for (int i = 2; i <= 3; i++) {
      byte[] value = (i == 2 ? ssid : password).getBytes();
      report.write(i);
      report.write(value.length);
      report.writeBytes(value);
    }
    send(0x0F, report.toByteArray());
  }

  private void send(int subtype, byte[] data) {
    byte[] frame = new byte[4 + data.length];
    frame[0] = (byte) (subtype << 2 | 1);
    frame[1] = 0x04;
    frame[2] = (byte) sequence++;
    frame[3] = (byte) data.length;
    System.arraycopy(data, 0, frame, 4, data.length);
    notifyChar.setValue(frame);
    client.onCharacteristicChanged(gatt, notifyChar);
  }
}
