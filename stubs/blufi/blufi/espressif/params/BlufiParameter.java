// Replacement for lib-blufi-android: see README.
package blufi.espressif.params;

public interface BlufiParameter {
  int OP_MODE_STA = 0x01;
}
