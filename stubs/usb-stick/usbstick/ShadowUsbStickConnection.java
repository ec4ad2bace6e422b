// Stand-in for a USB mass-storage stick (a device): its side of a UsbDeviceConnection. It answers bulk
// transfers as a SCSI device over Bulk-Only Transport does, against the stick's disk-image file, and replaces
// Robolectric's own shadow of UsbDeviceConnection, whose bulkTransfer only records outgoing data.
package usbstick;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbStickConnection {
  private static final int CBW_SIGNATURE = 0x43425355;
  private static final int CSW_SIGNATURE = 0x53425355;

  @RealObject private UsbDeviceConnection realConnection;
  /** What the stick sends next: a command's data, then its status wrapper. */
  private ByteBuffer toHost = ByteBuffer.allocate(0);
  /** WRITE(10) data still to come from the host, and the byte offset it goes to. */
  private ByteBuffer fromHost;
  private long writeOffset;
  private int tag;

  @Implementation
  protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
    return true;
  }

  @Implementation
  protected boolean releaseInterface(UsbInterface usbInterface) {
    return true;
  }

  @Implementation
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
    UsbStick stick = UsbStick.of(ReflectionHelpers.getField(realConnection, "mDevice"));
    if (stick.breakNextTransfer) {
      stick.breakNextTransfer = false;
      return -1;
    }
    try {
      if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
        int count = Math.min(length, toHost.remaining());
        toHost.get(buffer, offset, count);
        return count;
      }
      ByteBuffer received = ByteBuffer.wrap(buffer, offset, length);
      if (fromHost != null) {
        fromHost.put(received);
        if (!fromHost.hasRemaining()) {
          if (!stick.writeProtected) {
            stick.write(writeOffset, fromHost.array());
          }
          fromHost = null;
          reply(new byte[0], stick.writeProtected ? 1 : 0);
        }
        return length;
      }
      ByteBuffer wrapper = received.slice().order(ByteOrder.LITTLE_ENDIAN);
      if (length != 31 || wrapper.getInt(0) != CBW_SIGNATURE) {
        return -1;
      }
      tag = wrapper.getInt(4);
      int opcode = wrapper.get(15) & 0xFF;
      wrapper.order(ByteOrder.BIG_ENDIAN);
      long byteOffset = (wrapper.getInt(17) & 0xFFFFFFFFL) * UsbStick.BLOCK_SIZE;
      int byteCount = (wrapper.getShort(22) & 0xFFFF) * UsbStick.BLOCK_SIZE;
      switch (opcode) {
        case 0x25: // READ CAPACITY(10): last block and block size
          reply(ByteBuffer.allocate(8).putInt((int) (stick.blocks() - 1)).putInt(UsbStick.BLOCK_SIZE).array(), 0);
          break;
        case 0x28: // READ(10)
          reply(stick.read(byteOffset, byteCount), 0);
          break;
        case 0x2A: // WRITE(10): the status follows the data
          fromHost = ByteBuffer.allocate(byteCount);
          writeOffset = byteOffset;
          break;
        default:
          reply(new byte[0], 1);
      }
      return length;
    } catch (IOException e) {
      return -1;
    }
  }

  private void reply(byte[] data, int status) {
    toHost = ByteBuffer.allocate(data.length + 13).order(ByteOrder.LITTLE_ENDIAN)
        .put(data).putInt(CSW_SIGNATURE).putInt(tag).putInt(0).put((byte) status).flip();
  }
}
