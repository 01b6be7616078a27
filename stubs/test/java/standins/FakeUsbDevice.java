// Stand-in for a USB CDC-ACM device (the hardware is not here): a UsbDevice with a CDC COMM
// interface and a CDC DATA interface with bulk IN and OUT endpoints. What it sends reaches the
// app's bulk IN reads one chunk per read, as sent; the app's bulk OUT transfers reach onHostWrite.
package standins;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class FakeUsbDevice {
  private final UsbDevice device;
  private final BlockingDeque<byte[]> toHost = new LinkedBlockingDeque<>();

  public FakeUsbDevice(String name, int vendorId, int productId, String manufacturer, String product,
      String serial) {
    UsbInterface comm = new UsbInterface(0, 0, "CDC COMM", UsbConstants.USB_CLASS_COMM, 2, 1);
    comm.setEndpoints(new Parcelable[] {
        new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)});
    UsbInterface data = new UsbInterface(1, 0, "CDC DATA", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
    data.setEndpoints(new Parcelable[] {
        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
    UsbConfiguration configuration = new UsbConfiguration(1, "CDC", 0x80, 50);
    configuration.setInterfaces(new Parcelable[] {comm, data});
    device = new UsbDevice.Builder(name, vendorId, productId, UsbConstants.USB_CLASS_MISC, 2, 1,
        manufacturer, product, "1.00", new UsbConfiguration[] {configuration}, serial,
        false, false, false, false, false)
        .build(new IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            return serial;
          }
        });
  }

  public UsbDevice getDevice() {
    return device;
  }

  /** Bytes the device sends to the app, delivered as one chunk. */
  public void send(byte[] data) {
    toHost.add(data.clone());
  }

  /** Called with every bulk OUT transfer that the app makes to this device. */
  protected void onHostWrite(byte[] data) {
  }

  /** Called when the device is detached. */
  protected void onDetached() {
  }

  byte[] poll(long timeoutMs) throws InterruptedException {
    return toHost.poll(timeoutMs, TimeUnit.MILLISECONDS);
  }

  /** A chunk that a read did not take stays first in the device's buffer. */
  void unread(byte[] chunk) {
    toHost.addFirst(chunk);
  }
}
