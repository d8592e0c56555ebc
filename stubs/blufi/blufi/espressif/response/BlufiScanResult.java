// Replacement for lib-blufi-android: see README.
package blufi.espressif.response;

public class BlufiScanResult {
  public static final int TYPE_WIFI = 0x01;

  private final String ssid;
  private final int rssi;
  private final int type;

  public BlufiScanResult(String ssid, int rssi, int type) {
    this.ssid = ssid;
    this.rssi = rssi;
    this.type = type;
  }

  public String getSsid() { return ssid; }
  public int getRssi() { return rssi; }
  public int getType() { return type; }
}
