// Stand-in for the USB host side under Robolectric, whose own UsbDeviceConnection shadow never
// fills a bulk IN read and has no permission dialog. Attached FakeUsbDevices get the app's bulk OUT
// transfers, and bulk IN reads return what they sent. requestPermission plays the system's dialog:
// it answers as set (grant or deny) by sending the PendingIntent with the extras that Android adds.
package standins;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

public final class UsbStandIn {
  /** What the permission dialog answers; null leaves it open, as a user who does not tap. */
  public enum Answer { GRANT, DENY }

  private static final Map<String, FakeUsbDevice> attached = new ConcurrentHashMap<>();
  private static volatile Answer answer;

  private UsbStandIn() {
  }

  public static void setAnswer(Answer value) {
    answer = value;
  }

  public static void attach(FakeUsbDevice fake, boolean granted) {
    attached.put(fake.getDevice().getDeviceName(), fake);
    Shadow.<ShadowUsbManager>extract(usbManager()).addOrUpdateUsbDevice(fake.getDevice(), granted);
    broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, fake.getDevice());
  }

  public static void detach(FakeUsbDevice fake) {
    attached.remove(fake.getDevice().getDeviceName());
    Shadow.<ShadowUsbManager>extract(usbManager()).removeUsbDevice(fake.getDevice());
    fake.onDetached();
    broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, fake.getDevice());
  }

  private static UsbManager usbManager() {
    return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
  }

  private static void broadcast(String action, UsbDevice device) {
    RuntimeEnvironment.getApplication()
        .sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
  }

  /** The permission dialog. */
  @Implements(UsbManager.class)
  public static class PermissionDialog extends ShadowUsbManager {
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
      Answer current = answer;
      if (current == null) {
        return;
      }
      if (current == Answer.GRANT) {
        grantPermission(device);
      }
      Intent fillIn = new Intent()
          .putExtra(UsbManager.EXTRA_DEVICE, device)
          .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, current == Answer.GRANT);
      try {
        pendingIntent.send(RuntimeEnvironment.getApplication(), 0, fillIn);
      } catch (PendingIntent.CanceledException e) {
        throw new IllegalStateException(e);
      }
    }

    @Resetter
    public static void reset() {
      ShadowUsbManager.reset();
      attached.clear();
      answer = null;
    }
  }

  /** Bulk transfers routed to the attached FakeUsbDevice. */
  @Implements(UsbDeviceConnection.class)
  public static class RoutedConnection extends ShadowUsbDeviceConnection {
    @RealObject private UsbDeviceConnection realConnection;
    private volatile boolean closed;

    @Implementation
    protected void close() {
      closed = true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
      return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length,
        int timeout) {
      UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
      FakeUsbDevice fake = attached.get(device.getDeviceName());
      if (closed || fake == null || fake.getDevice() != device) {
        // The device is gone: the transfer fails once its timeout has passed.
        try {
          Thread.sleep(Math.max(timeout, 1));
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        return -1;
      }
      if (endpoint.getDirection() == android.hardware.usb.UsbConstants.USB_DIR_OUT) {
        byte[] data = new byte[length];
        System.arraycopy(buffer, offset, data, 0, length);
        fake.onHostWrite(data);
        return length;
      }
      try {
        byte[] chunk = fake.poll(timeout > 0 ? timeout : Long.MAX_VALUE);
        if (chunk == null) {
          return -1;
        } else if (closed) {
          fake.unread(chunk);
          return -1;
        }
        int count = Math.min(length, chunk.length);
        System.arraycopy(chunk, 0, buffer, offset, count);
        return count;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return -1;
      }
    }
  }
}
