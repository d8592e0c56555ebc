// Replacement for lib-blufi-android: see README.
package blufi.espressif;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;

import java.util.List;

/** Every call arrives on the main thread, after the client call that caused it has returned. */
public abstract class BlufiCallback {
  public static final int STATUS_SUCCESS = 0;

  public void onGattPrepared(BlufiClient client, BluetoothGatt gatt, BluetoothGattService service,
               BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic notifyChar) { }

  public void onDeviceScanResult(BlufiClient client, int status, List<BlufiScanResult> results) { }

  public void onPostCustomDataResult(BlufiClient client, int status, byte[] data) { }

  public void onReceiveCustomData(BlufiClient client, int status, byte[] data) { }

  public void onPostConfigureParams(BlufiClient client, int status) { }

  public void onDeviceStatusResponse(BlufiClient client, int status, BlufiStatusResponse response) { }
}
