/*
 * Bridges Bluetooth LE scanning and the Espressif Blufi client to React Native JavaScript.
 * startScan requests permissions and runs a low-latency scan that emits each advertisement as a
 * DISCOVER_DEVICE event. connect then builds a BlufiClient for one device address, wiring
 * gattCallback for link events and BlufiCallbackMain for protocol results. The request methods,
 * setWifi and postCustomData all act on that stored client and return early or reject when connect
 * has not run. setWifi and postCustomData park their promises in fields that the Blufi callbacks
 * settle later; all other results reach JavaScript only as events.
 */
package com.obvedor;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import blufi.espressif.BlufiCallback;
import blufi.espressif.BlufiClient;
import blufi.espressif.params.BlufiConfigureParams;
import blufi.espressif.params.BlufiParameter;
import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class SAJModule extends ReactContextBaseJavaModule {
    public static final String NAME = "SAJModule";
    private static final String TAG = "SAJModule";
    private static final long TIMEOUT_SCAN = 4000L;

    private static final int MENU_SETTINGS = 1;

    /**
     * Event names that JavaScript subscribes to through NativeEventEmitter; each is emitted only
     * through sendEvent.
     */
    private String DISCOVER_DEVICE="SAJEvent_DISCOVER_DEVICE";
    private String DEVICE_CONNECTION="SAJEvent_DEVICE_CONNECTION";
    private String DEVICE_SCAN="SAJEvent_DEVICE_SCAN";
    private String DEVICE_STATUS="SAJEvent_DEVICE_STATUS";
    private String RECEIVE_CUSTOM_DATA="SAJEvent_RECEIVE_CUSTOM_DATA";


    private static final int REQUEST_PERMISSION = 0x01;
    private static final int REQUEST_BLUFI = 0x10;

    /*SCANNER Variables*/
    private ScanCallback mScanCallback;
    /**
     * Replaced with a new empty map on every startScan.
     */
    private Map<String, ScanResult> mDeviceMap;
    private volatile long mScanStartTime;
    private ExecutorService mThreadPool;
    private Future<Boolean> mUpdateFuture;

    /*Blufi variables*/
    private BlufiClient mBlufiClient;
    private BlufiClient mEspBlufiClient;
    private String mBlufiFilter;
    private BluetoothDevice mDevice;

    /**
     * Pending setWifi promise, settled and cleared by onPostConfigureParams; only one is tracked,
     * so a later setWifi replaces the stored one.
     */
    private Promise promise;
    /**
     * Pending postCustomData promise, settled by onPostCustomDataResult.
     */
    private Promise customDataPromise;



    public SAJModule(ReactApplicationContext reactContext) {
      super(reactContext);
  
    }
  
    @Override
    public String getName() {
      return NAME;
    }
    /**
     * Below Android 12 (API 31) BLUETOOTH_SCAN is not a runtime permission, so true is returned;
     * from 12 on the grant is checked at call time.
     */
    private boolean isBluetoothScanPermissionGranted() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          return ActivityCompat.checkSelfPermission(getReactApplicationContext(), android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
      }
      return true;
  }
   @ReactMethod
    public void startScan(){
      Log.i(TAG,"startScan");
       // Location is requested on every version; the two Bluetooth runtime permissions are added
       // only from Android 12.
       List<String> requestPermissionList = new ArrayList<>();
        requestPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            requestPermissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
       ActivityCompat.requestPermissions( this.getReactApplicationContext().getCurrentActivity(),requestPermissionList.toArray(new String[0]), REQUEST_PERMISSION);
       BluetoothAdapter defaultAdapter= BluetoothAdapter.getDefaultAdapter();
       final BluetoothLeScanner scanner = defaultAdapter.getBluetoothLeScanner();
      // The callback is kept both in the field, so stopScan can stop it, and locally, so the
      // delayed stop ends this exact scan even if a later startScan replaces the field.
      final ScanCallback callback = mScanCallback = new ScanCallback();
      mDeviceMap = new HashMap<>();
      ScanSettings settings = new ScanSettings.Builder()
              .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
              .build();
              // getBluetoothLeScanner returns null when Bluetooth is off; in that case, or without
              // the scan permission, the method quits with no event.
              if (scanner == null || !isBluetoothScanPermissionGranted()) {
                return;
            }
      Log.i(TAG,"ble permission granted");
    // Null filters mean every advertising device is reported to the callback.
    scanner.startScan(null, settings, mScanCallback);

      // Cancel scanning after 5000 millis
      new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
              // stopScan needs BLUETOOTH_SCAN on Android 12+, so the stop is skipped if the grant
              // was revoked.
              if (!isBluetoothScanPermissionGranted()) {
                return;
            }
              scanner.stopScan(callback);
          }
      }, 5000);
    }

    @ReactMethod
    private void connect(String uuid) {
      Log.i(TAG,"connect");
          BluetoothDevice device=BluetoothAdapter.getDefaultAdapter().getRemoteDevice(uuid);
          if (mBlufiClient != null) {
            mBlufiClient.close();
              mBlufiClient = null;
          }
          mBlufiClient = new BlufiClient(this.getReactApplicationContext(), device);
          mBlufiClient.setGattCallback(gattCallback);
          mBlufiClient.setBlufiCallback(new BlufiCallbackMain());
          mBlufiClient.setGattWriteTimeout(5000);
          mBlufiClient.connect();
  }

    @ReactMethod
    private void requestCloseConnection() {
      if(mBlufiClient == null){
          return;
      }
    
      mBlufiClient.requestCloseConnection();
  }
  @ReactMethod
  private void requestDeviceStatus() {
      if (mBlufiClient == null) {
          return;
      }
      mBlufiClient.requestDeviceStatus();
  }
  @ReactMethod
  private void requestDeviceScan() {
      if (mBlufiClient == null) {
          return;
      }
      mBlufiClient.requestDeviceWifiScan();
  }

  @ReactMethod
  private void close() {
      if (mBlufiClient != null) {
          mBlufiClient.close();
          mBlufiClient = null;
      }
  }

  @ReactMethod
  private void setWifi (ReadableMap config,Promise promise) {
      if (mBlufiClient == null) {
        promise.reject( "setWifi failed"," blufi client is null");          
          // Also discards any earlier setWifi promise still waiting.
          this.promise=null;
          return;
      }

      BlufiConfigureParams params = new BlufiConfigureParams();
      String ssid= config.getString("ssid");
      String password=config.getString("password");
      params.setOpMode(BlufiParameter.OP_MODE_STA);
      // getBytes uses the platform default charset, which is UTF-8 on Android.
      params.setStaSSIDBytes(ssid.getBytes());
      params.setStaPassword(password);
      mBlufiClient.configure(params);
      this.promise=promise;
      
  }

  @ReactMethod
  public void postCustomData(ReadableArray data,Promise promise) {
      if (mBlufiClient == null) {
          promise.reject("postCustomData failed"," blufi client is null");
          return;
      }
      byte [] _data=new byte[data.size()];
      for (int i=0;i<data.size();i++){
        _data[i]= Integer.valueOf(data.getInt(i)).byteValue();
      }
      mBlufiClient.postCustomData(_data);
      this.customDataPromise=promise;
  }
  
  @ReactMethod
  public void stopScan(){
    BluetoothAdapter defaultAdapter= BluetoothAdapter.getDefaultAdapter();
       final BluetoothLeScanner scanner = defaultAdapter.getBluetoothLeScanner();
      
      // Does nothing if startScan has never been called or Bluetooth is off.
      if (mScanCallback!=null && scanner!=null) {
          scanner.stopScan(mScanCallback);
      }
  }

  /**
   * Empty bodies exist because the React Native NativeEventEmitter calls these methods; events are
   * sent by sendEvent below.
   */
  @ReactMethod
  public void addListener(String message) {}

  @ReactMethod
  public void removeListeners(Integer count) {}

  /**
   * Two overloads let callbacks emit either a map or an array payload under the same event
   * mechanism.
   */
  private void sendEvent(String eventName, WritableMap params) {
    ReactContext reactContext = this.getReactApplicationContext();
    if (reactContext != null) {
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
  }
  private void sendEvent(String eventName, ReadableArray params) {
    ReactContext reactContext = this.getReactApplicationContext();
    if (reactContext != null) {
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
  }
  /**
   * Masking with 0xFF hands JavaScript unsigned values, e.g. byte -1 becomes 255, the reverse of
   * the truncation in postCustomData.
   */
  public static WritableArray bytesToWritableArray(byte[] bytes){
    WritableArray data= Arguments.createArray();
    for (int i=0;i<bytes.length;i++){
      data.pushInt(bytes[i]& 0xFF);
    }
    return data;
  }
  /**
   * Packs each int as four big-endian bytes; index always equals i. Example: 0x01020304 gives
   * 1,2,3,4 and -1 gives four bytes of -1.
   */
  public static byte[] intToByte( int[] ints){
    byte[] dest = new byte[ints.length*4];
    int index=0;
    for (int i=0;i<ints.length;i++){
      int temp= ints[i];
      dest[0+index*4]= (byte)(temp>>24&0xff);
      dest[1+index*4]= (byte)(temp>>16&0xff);
      dest[2+index*4]= (byte)(temp>>8&0xff);
      dest[3+index*4]= (byte)(temp>>0&0xff);
      index++;
    }
    return dest;
  }

  /**
   * Returns null when the length is not a multiple of 4 and an empty array for empty input.
   */
  public static int[] byteToInt( byte[] bytes){
      int[] dest=null;
      if(bytes.length%4==0){
         dest=new int[bytes.length/4];
         int index=0;
         for(int i=0;i<dest.length;i++){
            int b0=bytes[0+index*4];
            int b1=bytes[1+index*4];
            int b2=bytes[2+index*4];
            int b3=bytes[3+index*4];
            // Adding 256 turns signed bytes into 0..255 so the shifts don't smear sign bits; e.g.
            // bytes 0,0,1,-1 give 256+255 = 511, and a first byte of 128 or more yields a negative
            // int.
            if (b0<0) b0+=256;
            if (b1<0) b1+=256;
            if (b2<0) b2+=256;
            if (b3<0) b3+=256;
            dest[i]= (b0<<24) + (b1<<16) + (b2<<8) + (b3<<0);
            index++;
         }
      }
    return dest;
  }

 
  /**
   * Every result is forwarded to onLeScan with no de-duplication, so one device is emitted many
   * times while the scan runs.
   */
  private class ScanCallback extends android.bluetooth.le.ScanCallback {

        @Override
        public void onScanFailed(int errorCode) {
            // Failures are only logged; JavaScript receives no event.
            Log.e("onScanFailed",""+errorCode);
            super.onScanFailed(errorCode);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
          Log.d(TAG,"onBatchScanResults");
            for (ScanResult result : results) {
                onLeScan(result);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
          Log.d(TAG,"onScanResult");
            if(result.getDevice() != null){
                if (!isBluetoothScanPermissionGranted()) {
                    return;
                }
                result.getDevice().getName();
            }
            onLeScan(result);
        }

        private void onLeScan(ScanResult result) {
          if (!isBluetoothScanPermissionGranted()) {
              return;
        }
            
            // getName returns null for devices with no known name, and that null is passed to
            // JavaScript as is.
            String name = result.getDevice().getName();
            int rssi = result.getRssi();
            WritableMap params=Arguments.createMap();
            // The address goes out under "uuid" because connect expects it back.
            params.putString("uuid",result.getDevice().getAddress());
            params.putString("name",name);
            params.putInt("rssi",rssi);
            sendEvent(DISCOVER_DEVICE,params);
        }
    }

    /**
     * Turns Blufi protocol results into events, or settles the promises stored by setWifi and
     * postCustomData.
     */
    private class BlufiCallbackMain extends BlufiCallback {
      @Override
      public void onGattPrepared(BlufiClient client, BluetoothGatt gatt, BluetoothGattService service,
                                 BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic notifyChar) {
          // The Blufi service and both characteristics must exist; if any is missing the link is
          // dropped, which reaches JavaScript as a disconnect through gattCallback.
          if (service == null) {
              if (!isBluetoothScanPermissionGranted()) {
                return;
            }
              gatt.disconnect();
              return;
          }
          if (writeChar == null) {
              gatt.disconnect();
              return;
          }
          if (notifyChar == null) {
              gatt.disconnect();
              return;
          }

          // Asks for a 512-byte ATT MTU; the peer may negotiate a smaller one.
          gatt.requestMtu(512);
      }
      @Override
      public void onDeviceScanResult(BlufiClient client, int status, List<BlufiScanResult> results) {
          // DEVICE_SCAN is sent even on failure, with the status code and an empty data array.
          WritableArray array= Arguments.createArray();
          if (status == STATUS_SUCCESS) {
              for (BlufiScanResult r : results) {
                 
                  WritableMap  scanResult= Arguments.createMap();
                  scanResult.putString("ssid",r.getSsid());
                  scanResult.putInt("rssi",r.getRssi());
                  scanResult.putInt("type",r.getType());
                  array.pushMap(scanResult);
                  
              }
          }
          WritableMap data=Arguments.createMap();
          data.putInt("status",status);
          data.putArray("data",array);

          sendEvent(DEVICE_SCAN,data);
      }
      @Override
      public void onPostCustomDataResult(BlufiClient client, int status, byte[] data) {
          // Resolves with null on success; otherwise rejects with the numeric status as the error
          // code.
          if (status == STATUS_SUCCESS) {
            customDataPromise.resolve(null);
          } else {
            customDataPromise.reject(""+status,"Failed ");        
          }
      }
      @Override
      public void onReceiveCustomData(BlufiClient client, int status, byte[] data) {
        Log.d(TAG,String.format("onReceiveCustomData:%d",status));
          if (status == STATUS_SUCCESS) {
              sendEvent(RECEIVE_CUSTOM_DATA,bytesToWritableArray(data));
          }
      }
      @Override
      public void onPostConfigureParams(BlufiClient client, int status) {
          // Results that arrive with no pending setWifi are ignored; clearing the field after
          // settling stops a second result from settling the same promise twice.
          if(promise==null) return;
          if (status == STATUS_SUCCESS) {
            promise.resolve(null);
          } else {
            promise.reject(""+status,"Failed to set Wi-Fi");        
          }
          promise=null;
      }
      @Override
      public void onDeviceStatusResponse(BlufiClient client, int status, BlufiStatusResponse response) {
          WritableMap result=Arguments.createMap();
          if (status == STATUS_SUCCESS) {
              int staConnectionStatus = response.getStaConnectionStatus();
              String ssid = response.getStaSSID();
              String bssid = response.getStaBSSID();
              String password=response.getStaPassword();
              result.putInt("status",STATUS_SUCCESS);
              WritableMap data=Arguments.createMap();
              data.putString("ssid",ssid);
              data.putString("bssid",bssid);
              data.putString("password",password);
              data.putInt("connectionStatus",staConnectionStatus);
              result.putMap("data",data);
          } else {
              result.putInt("status",1);
              
          }
          sendEvent(DEVICE_STATUS, result);
      }
  }
  /**
   * Emits DEVICE_CONNECTION with status 0 on connect, 1 on disconnect, or the raw GATT status on
   * failure, and closes the Gatt on disconnect or failure while mBlufiClient stays set.
   */
  private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
           WritableMap result=Arguments.createMap();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Intermediate states such as connecting match no case and emit nothing.
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        result.putInt("status",0);
                        result.putString("message","STATE_CONNECTED");
                        sendEvent(DEVICE_CONNECTION,result);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // On Android 12+ without BLUETOOTH_SCAN neither the event nor the close
                        // happens.
                        if(!isBluetoothScanPermissionGranted()){
                            return;
                        }
                        result.putInt("status",1);
                        result.putString("message","STATE_DISCONNECTED");
                        sendEvent(DEVICE_CONNECTION,result);
                        gatt.close();
                        break;
                }
            } else {
                result.putInt("status",status);
                result.putString("message","GATT_FAILURE");
                sendEvent(DEVICE_CONNECTION,result);
                        
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            
        }
    };
}
