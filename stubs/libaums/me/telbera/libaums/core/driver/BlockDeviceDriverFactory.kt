// Replaces libaums (USB mass-storage library), which the registry does not serve: only what the module calls.
package me.telbera.libaums.core.driver

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import me.telbera.libaums.core.usb.UsbCommunication

object BlockDeviceDriverFactory {
  /** A SCSI block device at logical unit [lun], spoken to over USB Bulk-Only Transport. */
  fun createBlockDevice(usbCommunication: UsbCommunication, lun: Byte): BlockDeviceDriver =
    ScsiBlockDevice(usbCommunication, lun)
}

private class ScsiBlockDevice(
  private val communication: UsbCommunication,
  private val lun: Byte
) : BlockDeviceDriver {
  companion object {
    private const val CBW_SIGNATURE = 0x43425355
    private const val CSW_SIGNATURE = 0x53425355
    private const val CSW_LENGTH = 13
    private const val READ_CAPACITY_10 = 0x25
    private const val READ_10 = 0x28
    private const val WRITE_10 = 0x2A
  }

  override var blockSize = 0
    private set
  override var blocks = 0L
    private set
  private var tag = 0

  /**
   * Sends only READ CAPACITY(10); libaums's SCSI block device also sends INQUIRY and TEST UNIT
   * READY before it.
   */
  override fun init() {
    val capacity = ByteBuffer.allocate(8)
    command(READ_CAPACITY_10, 0, 0, capacity, dataIn = true)
    blocks = (capacity.getInt(0).toLong() and 0xFFFFFFFFL) + 1
    blockSize = capacity.getInt(4)
  }

  override fun read(block: Long, buffer: ByteBuffer) =
    command(READ_10, block, buffer.remaining() / blockSize, buffer, dataIn = true)

  override fun write(block: Long, buffer: ByteBuffer) =
    command(WRITE_10, block, buffer.remaining() / blockSize, buffer, dataIn = false)

  /** Command block wrapper, data stage, then the status wrapper, checked. */
  private fun command(opcode: Int, block: Long, count: Int, data: ByteBuffer, dataIn: Boolean) {
    tag++
    val wrapper = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN)
      .putInt(CBW_SIGNATURE).putInt(tag).putInt(data.remaining())
      .put((if (dataIn) 0x80 else 0).toByte()).put(lun).put(10)
      .put(opcode.toByte()).put(0)
      .order(ByteOrder.BIG_ENDIAN).putInt(block.toInt()).put(0).putShort(count.toShort())
    wrapper.clear()
    while (wrapper.hasRemaining()) stage(communication.bulkOutTransfer(wrapper))
    while (data.hasRemaining()) stage(if (dataIn) communication.bulkInTransfer(data) else communication.bulkOutTransfer(data))

    val status = ByteBuffer.allocate(CSW_LENGTH).order(ByteOrder.LITTLE_ENDIAN)
    if (communication.bulkInTransfer(status) != CSW_LENGTH) {
      throw IOException("Short command status wrapper")
    }
    if (status.getInt(0) != CSW_SIGNATURE || status.getInt(4) != tag) {
      throw IOException("Invalid command status wrapper")
    }
    if (status.get(12).toInt() != 0) {
      throw IOException("SCSI command 0x%02x failed with status %d".format(opcode, status.get(12)))
    }
  }

  private fun stage(transferred: Int) {
    if (transferred <= 0) throw IOException("Short transfer")
  }
}
