/*
 * Flashes a random 1,300,003-byte image onto emulated sticks filled with 0x5A and checks what
 * lands on them. Each test's event listener can break a transfer, cancel, or start a second flash
 * at the first writing event. flash() queues a flash and then polls until it is over.
 */
package com.tortarex.authnetmobile

import android.hardware.usb.UsbManager
import com.tortarex.authnetmobile.example.JsSide
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import usbstick.UsbStick

@RunWith(RobolectricTestRunner::class)
class StartFlashTest {
  @get:Rule val folder = TemporaryFolder()

  private val usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!
  /**
   * 1,300,003 bytes is 2539 whole 512-byte blocks plus 35 bytes, so the last block is only partly
   * written and its other 477 bytes must keep 0x5A.
   */
  private val image = Random.nextBytes(1_300_003)
  private val imageFile by lazy { folder.newFile("fw.img").apply { writeBytes(image) } }

  /** A stick of [size] bytes, each 0x5A, permitted. */
  private fun permittedStick(size: Int): Pair<UsbStick, File> {
    val file = folder.newFile().apply { writeBytes(ByteArray(size) { 0x5A }) }
    return UsbStick.plug(file).also { usbManager.grantPermission(it.device) } to file
  }

  /** Starts a flash and waits for its end; gives the last event. */
  private fun flash(js: JsSide, stick: UsbStick): Map<String, Any?> {
    // startFlash resolves once the flash is queued, so the flash's end is found by polling
    // getFlashStatus.
    assertEquals(true, (js.call { js.module.startFlash(stick.device.deviceId.toString(), imageFile.path, it) }.value as Map<*, *>)["queued"])
    js.awaitFlashEnd()
    return js.events.last()
  }

  private fun assertHoldsImage(stickFile: File) {
    val written = stickFile.readBytes()
    assertArrayEquals(image, written.copyOf(image.size))
    // Every byte past the image must still hold the fill, which shows that nothing beyond the
    // image was written.
    assertTrue(written.copyOfRange(image.size, written.size).all { it == 0x5A.toByte() })
  }

  @Test
  fun flashWritesAndValidatesAnImageOfAnySize() {
    // 2 shl 20 is 2,097,152 bytes, enough room for the image.
    val (stick, stickFile) = permittedStick(2 shl 20)
    val js = JsSide()

    assertEquals("completed", flash(js, stick)["phase"])
    assertHoldsImage(stickFile)
    assertTrue(js.events.any { it["phase"] == "validating_write" })
  }

  @Test
  fun flashFailsWhenTheImageExceedsTheStick() {
    // 1 shl 20 is 1,048,576 bytes, less than the image, which is why both numbers appear in the
    // error.
    val (stick, _) = permittedStick(1 shl 20)

    val last = flash(JsSide(), stick)

    assertEquals("failed", last["phase"])
    assertTrue((last["error"] as String).startsWith("Image size (1300003) exceeds target capacity (1048576)"))
  }

  @Test
  fun flashReconnectsAfterABrokenTransferAndResumes() {
    val (stick, stickFile) = permittedStick(2 shl 20)
    var broken = false
    val js = JsSide { event ->
      if (!broken && event["message"] == "Writing image to OTG media") {
        broken = true
        stick.breakNextTransfer = true
      }
    }

    assertEquals("completed", flash(js, stick)["phase"])
    assertHoldsImage(stickFile)
    assertTrue(js.events.any { (it["message"] as String).startsWith("USB transfer interrupted; reconnecting") })
  }

  @Test
  fun flashFailsWhenTheStickRefusesEveryWrite() {
    val (stick, _) = permittedStick(2 shl 20)
    // The stick answers every WRITE(10) with status 1, which the SCSI driver reports as the error
    // checked below.
    stick.writeProtected = true
    val js = JsSide()

    val last = flash(js, stick)

    assertEquals("failed", last["phase"])
    assertEquals("SCSI command 0x2a failed with status 1", last["error"])
  }

  @Test
  fun cancelFlashStopsARunningFlash() {
    val (stick, _) = permittedStick(2 shl 20)
    lateinit var js: JsSide
    js = JsSide { event ->
      if (event["message"] == "Writing image to OTG media" && js.events.none { it["phase"] == "cancelled" }) {
        js.call(js.module::cancelFlash)
      }
    }

    assertEquals("Flash cancelled by user", flash(js, stick)["message"])
    assertEquals(false, (js.call(js.module::getFlashStatus).value as Map<*, *>)["isFlashing"])
    assertTrue(js.events.none { it["phase"] == "validating_write" })
  }

  @Test
  fun startFlashRejectsWhatItCannotWrite() {
    val (stick, _) = permittedStick(2 shl 20)
    // An empty file, so the stick has no capacity, and it is never granted permission.
    val unpermitted = UsbStick.plug(folder.newFile())
    val id = stick.device.deviceId.toString()
    var secondStart: JsSide.Settled? = null
    lateinit var js: JsSide
    js = JsSide { event ->
      if (secondStart == null && event["message"] == "Writing image to OTG media") {
        secondStart = js.call { js.module.startFlash(id, imageFile.path, it) }
      }
    }

    assertEquals("IMAGE_NOT_FOUND", js.call { js.module.startFlash(id, "/no/such.img", it) }.code)
    assertEquals("TARGET_NOT_FOUND", js.call { js.module.startFlash("404", imageFile.path, it) }.code)
    val unpermittedId = unpermitted.device.deviceId.toString()
    assertEquals("USB_PERMISSION_REQUIRED", js.call { js.module.startFlash(unpermittedId, imageFile.path, it) }.code)
    assertEquals("completed", flash(js, stick)["phase"])
    assertEquals("FLASH_IN_PROGRESS", secondStart?.code)
  }
}
