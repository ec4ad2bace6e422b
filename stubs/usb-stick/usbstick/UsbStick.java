// Stand-in for a USB mass-storage stick (a device): plugs a stick backed by a disk-image file into
// Robolectric's UsbManager. ShadowUsbStickConnection answers its transfers, ShadowUsbDeviceId gives its id.
package usbstick;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public final class UsbStick {
  static final int BLOCK_SIZE = 512;
  private static final Map<String, UsbStick> PLUGGED = new ConcurrentHashMap<>();
  private static final AtomicInteger NEXT_ADDRESS = new AtomicInteger(1);

  public final UsbDevice device;
  private final RandomAccessFile image;
  /** Set by the host's part: the stick's next transfer breaks, as when it is pulled out and back in. */
  public volatile boolean breakNextTransfer;
  /** Set by the host's part: the stick fails every write, as a write-protected one does. */
  public volatile boolean writeProtected;

  private UsbStick(UsbDevice device, File image) throws IOException {
    this.device = device;
    this.image = new RandomAccessFile(image, "rw");
  }

  /** Plugs in a stick whose capacity is the file's length, in 512-byte blocks; it is not yet permitted. */
  public static UsbStick plug(File image) throws IOException {
    UsbInterface storage = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_MASS_STORAGE, 0x06, 0x50);
    storage.setEndpoints(new Parcelable[] {
      new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
      new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)
    });
    UsbStick stick = new UsbStick(plugDevice(storage, 0x5678, "USB Stick"), image);
    PLUGGED.put(stick.device.getDeviceName(), stick);
    return stick;
  }

  /** Plugs in a device that is not mass storage: a keyboard. */
  public static UsbDevice plugKeyboard() {
    return plugDevice(new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_HID, 1, 1), 0x9ABC, "Keyboard");
  }

  private static UsbDevice plugDevice(UsbInterface usbInterface, int productId, String productName) {
    UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
    configuration.setInterfaces(new Parcelable[] {usbInterface});
    String name = String.format("/dev/bus/usb/001/%03d", NEXT_ADDRESS.getAndIncrement());
    UsbDevice device = new UsbDevice.Builder(name, 0x1234, productId, 0, 0, 0, "Stand-in", productName, "1.0",
        new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
    return device;
  }

  static UsbStick of(UsbDevice device) {
    return PLUGGED.get(device.getDeviceName());
  }

  synchronized long blocks() throws IOException {
    return image.length() / BLOCK_SIZE;
  }

  synchronized byte[] read(long offset, int length) throws IOException {
    byte[] data = new byte[length];
    image.seek(offset);
    image.readFully(data);
    return data;
  }

  synchronized void write(long offset, byte[] data) throws IOException {
    image.seek(offset);
    image.write(data);
  }
}
