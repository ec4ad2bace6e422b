// Replaces libaums (USB mass-storage library), which the registry does not serve: only what the module calls.
package me.telbera.libaums.core.driver

import java.io.IOException
import java.nio.ByteBuffer

/** A device read and written in whole blocks. */
interface BlockDeviceDriver {
  val blockSize: Int
  val blocks: Long

  /** Asks the device its block size and count. */
  @Throws(IOException::class)
  fun init()

  /** Fills the buffer's remaining bytes, a whole number of blocks, from block [block] on. */
  @Throws(IOException::class)
  fun read(block: Long, buffer: ByteBuffer)

  /** Writes the buffer's remaining bytes, a whole number of blocks, from block [block] on. */
  @Throws(IOException::class)
  fun write(block: Long, buffer: ByteBuffer)
}
