// Replacement for com.felhr.usbserial (not served by any registry): only the members that
// MsbTerminalDevice uses.
package com.felhr.usbserial;

public interface UsbSerialInterface {
  int DATA_BITS_8 = 8;
  int PARITY_NONE = 0;

  interface UsbReadCallback {
    void onReceivedData(byte[] data);
  }
}
