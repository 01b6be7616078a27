// Stand-in for a USB CDC barcode scanner (a device, not here): a FakeUsbDevice with the given
// vendor and product ids that sends the bytes of the codes it is given.
package standins;

public class BarcodeScanner extends FakeUsbDevice {
  private static int nextAddress = 2;

  public BarcodeScanner(int vendorId, int productId) {
    super("/dev/bus/usb/001/" + String.format("%03d", nextAddress++), vendorId, productId,
        "Scanner Maker", "USB CDC Barcode Scanner", "SCN" + productId);
  }
}
