// Replaces libaums (USB mass-storage library), which the registry does not serve: only what the module calls.
package me.telbera.libaums.core.driver

import java.io.IOException
import java.nio.ByteBuffer

/** Reads and writes any number of bytes at any byte offset of a block device. */
class ByteBlockDevice(private val blockDevice: BlockDeviceDriver) {
  /** Fills the buffer's remaining bytes from the device's bytes at [offset]. */
  @Throws(IOException::class)
  fun read(offset: Long, dest: ByteBuffer) {
    val blocks = coveringBlocks(offset, dest.remaining())
    blockDevice.read(offset / blockDevice.blockSize, blocks)
    blocks.position((offset % blockDevice.blockSize).toInt())
    blocks.limit(blocks.position() + dest.remaining())
    dest.put(blocks)
  }

  /** Writes the buffer's remaining bytes at [offset]; the bytes around them in partly covered blocks stay. */
  @Throws(IOException::class)
  fun write(offset: Long, src: ByteBuffer) {
    val blockSize = blockDevice.blockSize
    val blocks = coveringBlocks(offset, src.remaining())
    if (offset % blockSize != 0L || (offset + src.remaining()) % blockSize != 0L) {
      blockDevice.read(offset / blockSize, blocks)
    }
    blocks.position((offset % blockSize).toInt())
    blocks.put(src)
    blocks.clear()
    blockDevice.write(offset / blockSize, blocks)
  }

  private fun coveringBlocks(offset: Long, length: Int): ByteBuffer {
    val blockSize = blockDevice.blockSize
    val first = offset / blockSize
    val end = (offset + length + blockSize - 1) / blockSize
    return ByteBuffer.allocate(((end - first) * blockSize).toInt())
  }
}
