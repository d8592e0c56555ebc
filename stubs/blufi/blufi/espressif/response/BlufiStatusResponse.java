// Replacement for lib-blufi-android: see README.
package blufi.espressif.response;

public class BlufiStatusResponse {
  private final int staConnectionStatus;
  private final String staSSID;
  private final String staBSSID;
  private final String staPassword;

  public BlufiStatusResponse(int staConnectionStatus, String staSSID, String staBSSID, String staPassword) {
    this.staConnectionStatus = staConnectionStatus;
    this.staSSID = staSSID;
    this.staBSSID = staBSSID;
    this.staPassword = staPassword;
  }

  public int getStaConnectionStatus() { return staConnectionStatus; }
  public String getStaSSID() { return staSSID; }
  public String getStaBSSID() { return staBSSID; }
  public String getStaPassword() { return staPassword; }
}
