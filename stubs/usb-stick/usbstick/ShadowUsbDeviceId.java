// Stand-in for the USB host's device ids, which Android reads through a native method that Robolectric
// leaves at 0: the id Android derives from a device's name /dev/bus/usb/BBB/DDD, bus * 1000 + device.
package usbstick;

import android.hardware.usb.UsbDevice;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDevice.class)
public class ShadowUsbDeviceId {
  @Implementation
  protected static int native_get_device_id(String name) {
    String[] parts = name.split("/");
    return Integer.parseInt(parts[4]) * 1000 + Integer.parseInt(parts[5]);
  }
}
