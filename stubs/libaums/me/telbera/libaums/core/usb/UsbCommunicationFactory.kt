// Replaces libaums (USB mass-storage library), which the registry does not serve: only what the module calls.
package me.telbera.libaums.core.usb

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.IOException
import java.nio.ByteBuffer

object UsbCommunicationFactory {
  private const val TRANSFER_TIMEOUT_MS = 5_000

  /** Opens the device and claims the interface; transfers go through the given bulk endpoints. */
  @Throws(IOException::class)
  fun createUsbCommunication(
    usbManager: UsbManager,
    device: UsbDevice,
    usbInterface: UsbInterface,
    outEndpoint: UsbEndpoint,
    inEndpoint: UsbEndpoint
  ): UsbCommunication {
    val connection = usbManager.openDevice(device) ?: throw IOException("Could not open ${device.deviceName}")
    if (!connection.claimInterface(usbInterface, true)) {
      connection.close()
      throw IOException("Could not claim the interface of ${device.deviceName}")
    }
    return BulkTransferCommunication(connection, usbInterface, outEndpoint, inEndpoint)
  }

  private class BulkTransferCommunication(
    private val connection: UsbDeviceConnection,
    private val usbInterface: UsbInterface,
    private val outEndpoint: UsbEndpoint,
    private val inEndpoint: UsbEndpoint
  ) : UsbCommunication {
    override fun bulkOutTransfer(src: ByteBuffer): Int = transfer(outEndpoint, src)

    override fun bulkInTransfer(dest: ByteBuffer): Int = transfer(inEndpoint, dest)

    private fun transfer(endpoint: UsbEndpoint, buffer: ByteBuffer): Int {
      val count = connection.bulkTransfer(
        endpoint,
        buffer.array(),
        buffer.arrayOffset() + buffer.position(),
        buffer.remaining(),
        TRANSFER_TIMEOUT_MS
      )
      if (count < 0) {
        throw IOException("Bulk transfer failed on endpoint ${endpoint.address}")
      }
      buffer.position(buffer.position() + count)
      return count
    }

    override fun close() {
      connection.releaseInterface(usbInterface)
      connection.close()
    }
  }
}
