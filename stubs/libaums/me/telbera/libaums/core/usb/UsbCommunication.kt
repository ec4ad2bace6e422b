// Replaces libaums (USB mass-storage library), which the registry does not serve: only what the module calls.
package me.telbera.libaums.core.usb

import java.io.IOException
import java.nio.ByteBuffer

/** Moves bytes to and from a USB device's bulk endpoints. */
interface UsbCommunication {
  /** Sends some of the buffer's remaining bytes, advancing its position; returns how many went. */
  @Throws(IOException::class)
  fun bulkOutTransfer(src: ByteBuffer): Int

  /** Receives up to the buffer's remaining bytes, advancing its position; returns how many came. */
  @Throws(IOException::class)
  fun bulkInTransfer(dest: ByteBuffer): Int

  fun close()
}
