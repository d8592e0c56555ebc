// Replacement for lib-blufi-android: see README.
package blufi.espressif;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import blufi.espressif.params.BlufiConfigureParams;
import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BlufiClient {
  private static final UUID SERVICE_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
  private static final UUID WRITE_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
  private static final UUID NOTIFY_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
  private static final int CONTROL = 0;
  private static final int DATA = 1;
  private static final int STATUS_WRITE_FAILED = -1;

  private final Context context;
  private final BluetoothDevice device;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final Semaphore writeDone = new Semaphore(0);
  private BluetoothGattCallback userGattCallback;
  private BlufiCallback blufiCallback;
  private long writeTimeout;
  private BluetoothGatt gatt;
  /** Null while the link is down or the service is missing. */
  private volatile BluetoothGattCharacteristic writeChar;
  private volatile int writeStatus;
  private int sequence;

  public BlufiClient(Context context, BluetoothDevice device) {
    this.context = context;
    this.device = device;
  }

  public void setGattCallback(BluetoothGattCallback callback) { userGattCallback = callback; }
  public void setBlufiCallback(BlufiCallback callback) { blufiCallback = callback; }
  public void setGattWriteTimeout(long timeout) { writeTimeout = timeout; }
  public void connect() { gatt = device.connectGatt(context, false, new GattCallback()); }

  public void close() { gatt.close(); }

  public void requestDeviceStatus() { write(CONTROL, 0x05); }
  public void requestDeviceWifiScan() { write(CONTROL, 0x09); }

  public void requestCloseConnection() { write(CONTROL, 0x08); }

  public void configure(BlufiConfigureParams params) {
    boolean written = write(CONTROL, 0x02, (byte) params.getOpMode())
        && write(DATA, 0x02, params.getStaSSIDBytes())
        && write(DATA, 0x03, params.getStaPassword().getBytes())
        && write(CONTROL, 0x03);
    int status = written ? BlufiCallback.STATUS_SUCCESS : STATUS_WRITE_FAILED;
    post(() -> blufiCallback.onPostConfigureParams(this, status));
  }

  public void postCustomData(byte[] data) {
    int status = write(DATA, 0x13, data) ? BlufiCallback.STATUS_SUCCESS : STATUS_WRITE_FAILED;
    post(() -> blufiCallback.onPostCustomDataResult(this, status, data));
  }

  /** Writes one frame to 0xFF01 and waits, up to the write timeout, for the write to complete. */
  private synchronized boolean write(int frameType, int subtype, byte... data) {
    BluetoothGattCharacteristic characteristic = writeChar;
    if (characteristic == null) {
      return false;
    }
    byte[] frame = new byte[4 + data.length];
    frame[0] = (byte) (subtype << 2 | frameType);
    frame[2] = (byte) sequence++;
    frame[3] = (byte) data.length;
    System.arraycopy(data, 0, frame, 4, data.length);
    writeDone.drainPermits();
    characteristic.setValue(frame);
    try {
      return gatt.writeCharacteristic(characteristic)
          && writeDone.tryAcquire(writeTimeout, TimeUnit.MILLISECONDS)
          && writeStatus == BluetoothGatt.GATT_SUCCESS;
    } catch (InterruptedException e) {
      return false;
    }
  }

  private void post(Runnable callbackCall) { mainHandler.post(callbackCall); }

  /**
   * Only status, Wi-Fi list and custom-data frames reach the callback here; the library also
   * reports errors and version replies.
   */
  private void receive(byte[] frame) {
    if ((frame[0] & 3) != DATA) {
      return;
    }
    byte[] data = Arrays.copyOfRange(frame, 4, 4 + (frame[3] & 0xFF));
    switch ((frame[0] & 0xFF) >> 2) {
      case 0x0F:
        BlufiStatusResponse response = parseStatus(data);
        post(() -> blufiCallback.onDeviceStatusResponse(this, BlufiCallback.STATUS_SUCCESS, response));
        break;
      case 0x11:
        List<BlufiScanResult> results = new ArrayList<>();
        for (int i = 0; i < data.length; i += 1 + (data[i] & 0xFF)) {
          String ssid = new String(data, i + 2, (data[i] & 0xFF) - 1);
          results.add(new BlufiScanResult(ssid, data[i + 1], BlufiScanResult.TYPE_WIFI));
        }
        post(() -> blufiCallback.onDeviceScanResult(this, BlufiCallback.STATUS_SUCCESS, results));
        break;
      case 0x13:
        post(() -> blufiCallback.onReceiveCustomData(this, BlufiCallback.STATUS_SUCCESS, data));
        break;
    }
  }

  /** opmode, STA state, SoftAP connection count, then fields of subtype, length, value. */
  private static BlufiStatusResponse parseStatus(byte[] data) {
    String bssid = null;
    String ssid = null;
    String password = null;
    for (int i = 3; i + 1 < data.length; i += 2 + (data[i + 1] & 0xFF)) {
      byte[] value = Arrays.copyOfRange(data, i + 2, i + 2 + (data[i + 1] & 0xFF));
      switch (data[i]) {
        case 0x01:
          StringBuilder hex = new StringBuilder();
          for (byte b : value) {
            hex.append(hex.length() > 0 ? ":" : "").append(String.format("%02x", b));
          }
          bssid = hex.toString();
          break;
        case 0x02:
          ssid = new String(value);
          break;
        case 0x03:
          password = new String(value);
          break;
      }
    }
    return new BlufiStatusResponse(data[1], ssid, bssid, password);
  }

  private class GattCallback extends BluetoothGattCallback {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      writeChar = null;
      userGattCallback.onConnectionStateChange(gatt, status, newState);
      if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
        sequence = 0;
        gatt.discoverServices();
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      BluetoothGattService service = gatt.getService(SERVICE_UUID);
      BluetoothGattCharacteristic write = service == null ? null : service.getCharacteristic(WRITE_UUID);
      BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
      writeChar = write;
      if (notify != null) {
        gatt.setCharacteristicNotification(notify, true);
      }
      post(() -> blufiCallback.onGattPrepared(BlufiClient.this, gatt, service, write, notify));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      writeStatus = status;
      writeDone.release();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      if (NOTIFY_UUID.equals(characteristic.getUuid())) {
        receive(characteristic.getValue());
      }
    }
  }
}
