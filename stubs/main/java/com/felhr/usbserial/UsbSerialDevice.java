// Replacement for com.felhr.usbserial (not served by any registry): a CDC-ACM serial port on a
// UsbDeviceConnection, with only the members that MsbTerminalDevice uses. write is one bulk OUT
// transfer; read starts a thread that hands every non-empty bulk IN chunk to the callback.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import java.util.Arrays;

public class UsbSerialDevice implements UsbSerialInterface {
  private static final int REQUEST_TYPE = 0x21;
  private static final int SET_LINE_CODING = 0x20;
  private static final int SET_CONTROL_LINE_STATE = 0x22;
  private static final int TIMEOUT_MS = 5000;
  private static final int READ_TIMEOUT_MS = 100;

  private final UsbDevice device;
  private final UsbDeviceConnection connection;
  private UsbInterface commInterface;
  private UsbInterface dataInterface;
  private UsbEndpoint inEndpoint;
  private UsbEndpoint outEndpoint;
  private final byte[] lineCoding = {0x00, (byte) 0xC2, 0x01, 0x00, 0x00, 0x00, 0x08};
  private volatile boolean open;
  private Thread readThread;

  private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
    this.device = device;
    this.connection = connection;
  }

  /** A CDC-ACM device: a CDC DATA interface with a bulk IN and a bulk OUT endpoint. */
  public static boolean isSupported(UsbDevice device) {
    UsbInterface data = findInterface(device, UsbConstants.USB_CLASS_CDC_DATA);
    return data != null
        && findBulk(data, UsbConstants.USB_DIR_IN) != null
        && findBulk(data, UsbConstants.USB_DIR_OUT) != null;
  }

  public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
    if (device == null || connection == null || !isSupported(device)) {
      return null;
    }
    return new UsbSerialDevice(device, connection);
  }

  public boolean open() {
    commInterface = findInterface(device, UsbConstants.USB_CLASS_COMM);
    dataInterface = findInterface(device, UsbConstants.USB_CLASS_CDC_DATA);
    if (commInterface != null && !connection.claimInterface(commInterface, true)) {
      return false;
    }
    if (!connection.claimInterface(dataInterface, true)) {
      return false;
    }
    inEndpoint = findBulk(dataInterface, UsbConstants.USB_DIR_IN);
    outEndpoint = findBulk(dataInterface, UsbConstants.USB_DIR_OUT);
    if (sendLineCoding() < 0
        || control(SET_CONTROL_LINE_STATE, 0x0003, null) < 0) {
      return false;
    }
    open = true;
    return true;
  }

  public boolean isOpen() {
    return open;
  }

  public void setBaudRate(int baudRate) {
    lineCoding[0] = (byte) baudRate;
    lineCoding[1] = (byte) (baudRate >> 8);
    lineCoding[2] = (byte) (baudRate >> 16);
    lineCoding[3] = (byte) (baudRate >> 24);
    sendLineCoding();
  }

  public void setDataBits(int dataBits) {
    lineCoding[6] = (byte) dataBits;
    sendLineCoding();
  }

  /** 1, 2 or 3 (one and a half) stop bits, coded 0, 2 and 1 as CDC-ACM has them. */
  public void setStopBits(int stopBits) {
    lineCoding[4] = (byte) (stopBits == 2 ? 2 : stopBits == 3 ? 1 : 0);
    sendLineCoding();
  }

  public void setParity(int parity) {
    lineCoding[5] = (byte) parity;
    sendLineCoding();
  }

  public void read(UsbReadCallback callback) {
    readThread = new Thread(() -> {
      byte[] buffer = new byte[16384];
      while (open) {
        int received = connection.bulkTransfer(inEndpoint, buffer, buffer.length, READ_TIMEOUT_MS);
        if (received > 0 && open) {
          callback.onReceivedData(Arrays.copyOf(buffer, received));
        }
      }
    }, "usbserial-read");
    readThread.setDaemon(true);
    readThread.start();
  }

  /**
   * Sends at once as one blocking bulk transfer with a five-second limit, ignores the result, and
   * drops the data when the port is closed. The published library's write instead queues data for
   * its own write thread.
   */
  public void write(byte[] data) {
    if (open) {
      connection.bulkTransfer(outEndpoint, data, data.length, TIMEOUT_MS);
    }
  }

  public void close() {
    open = false;
    control(SET_CONTROL_LINE_STATE, 0, null);
    if (readThread != null && readThread != Thread.currentThread()) {
      try {
        readThread.join(READ_TIMEOUT_MS * 3);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    if (commInterface != null) {
      connection.releaseInterface(commInterface);
    }
    connection.releaseInterface(dataInterface);
    connection.close();
  }

  private int sendLineCoding() {
    return control(SET_LINE_CODING, 0, lineCoding);
  }

  private int control(int request, int value, byte[] data) {
    int index = commInterface != null ? commInterface.getId() : 0;
    return connection.controlTransfer(
        REQUEST_TYPE, request, value, index, data, data != null ? data.length : 0, TIMEOUT_MS);
  }

  private static UsbInterface findInterface(UsbDevice device, int interfaceClass) {
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      if (device.getInterface(i).getInterfaceClass() == interfaceClass) {
        return device.getInterface(i);
      }
    }
    return null;
  }

  private static UsbEndpoint findBulk(UsbInterface usbInterface, int direction) {
    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
      UsbEndpoint endpoint = usbInterface.getEndpoint(i);
      if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
          && endpoint.getDirection() == direction) {
        return endpoint;
      }
    }
    return null;
  }
}
