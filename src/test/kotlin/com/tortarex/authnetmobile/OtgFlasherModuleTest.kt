/*
 * Checks scanning, permission requests, image download and status through JsSide, which records
 * every OtgFlasherStatus event in order. JUnit builds a new instance for each test, so each test
 * starts with an empty event list. Sticks are 64 KiB zero-filled files in a temporary folder.
 */
package com.tortarex.authnetmobile

import android.hardware.usb.UsbManager
import com.sun.net.httpserver.HttpServer
import com.tortarex.authnetmobile.example.JsSide
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlin.random.Random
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
class OtgFlasherModuleTest {
  @get:Rule val folder = TemporaryFolder()

  private val usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!
  private val js = JsSide()

  /**
   * 64 * 1024 bytes gives a stick of 128 blocks of 512 bytes.
   */
  private fun plugStick(): UsbStick = UsbStick.plug(folder.newFile().apply { writeBytes(ByteArray(64 * 1024)) })

  @Test
  fun scanListsMassStorageSticksWithTheirPermissionState() {
    val permitted = plugStick()
    val unpermitted = plugStick()
    // A HID device, not mass storage, so the scan must leave it out; the map below holds only the
    // two sticks.
    UsbStick.plugKeyboard()
    usbManager.grantPermission(permitted.device)

    @Suppress("UNCHECKED_CAST")
    val media = js.call(js.module::scanOtgMedia).value as List<Map<String, Any?>>

    assertEquals(
      mapOf(permitted.device.deviceId.toString() to "ready", unpermitted.device.deviceId.toString() to "permission_required"),
      media.associate { it["id"] to it["state"] }
    )
    assertTrue(media.all { it["description"] == "USB Stand-in USB Stick" })
    assertEquals(listOf("scanning_media", "ready_to_write"), js.events.map { it["phase"] })
  }

  @Test
  fun requestUsbPermissionRejectsUnknownIdsAndAsksOnlyWhenNotGranted() {
    val stick = plugStick()
    val id = stick.device.deviceId.toString()

    // Ids are bus * 1000 + address, and every plug uses bus 001, so ids start at 1001 and "404"
    // matches nothing.
    assertEquals("TARGET_NOT_FOUND", js.call { js.module.requestUsbPermission("404", it) }.code)
    // The request alone does not grant permission; only after grantPermission does the same call
    // report it granted and request nothing.
    assertEquals(mapOf("alreadyGranted" to false, "requested" to true), js.call { js.module.requestUsbPermission(id, it) }.value)
    usbManager.grantPermission(stick.device)
    assertEquals(mapOf("alreadyGranted" to true, "requested" to false), js.call { js.module.requestUsbPermission(id, it) }.value)
  }

  @Test
  fun downloadImageChecksTheSha256AndDropsAMismatchedFile() {
    val image = Random.nextBytes(100_000)
    // Port 0 lets the system pick a free port, which is read back through server.address.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/fw.img") { exchange ->
      exchange.sendResponseHeaders(200, image.size.toLong())
      exchange.responseBody.use { it.write(image) }
    }
    server.start()
    try {
      val url = "http://127.0.0.1:${server.address.port}/fw.img"
      val sha256 = MessageDigest.getInstance("SHA-256").digest(image).joinToString("") { "%02x".format(it) }

      // The checksum is passed in upper case, so the match must ignore case; the result reports it
      // in lower case.
      val downloaded = js.call { js.module.downloadImage(url, sha256.uppercase(), it) }.value as Map<*, *>
      assertEquals(sha256, downloaded["sha256"])
      val file = File(downloaded["localPath"] as String)
      assertTrue(file.readBytes().contentEquals(image))
      assertEquals(100.0, js.events.last()["progress"])

      file.delete()
      // 64 zero hex digits, which the random image will not hash to, so the module must reject and
      // delete the download; the first file was removed above, so the folder should then be empty.
      val mismatch = js.call { js.module.downloadImage(url, "00".repeat(32), it) }
      assertEquals("CHECKSUM_MISMATCH", mismatch.code)
      assertEquals(emptyList<String>(), file.parentFile!!.list()!!.toList())
      assertEquals("CHECKSUM_MISMATCH", js.events.last()["error"])
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun getFlashStatusGivesTheLastStatusWithPlatformFields() {
    // The status reflects the last emitted event, so a scan first leaves the phase at
    // ready_to_write.
    js.call(js.module::scanOtgMedia)

    val status = js.call(js.module::getFlashStatus).value as Map<*, *>

    assertEquals("ready_to_write", status["phase"])
    assertEquals("OTG scan complete", status["message"])
    assertEquals(false, status["isFlashing"])
    assertEquals("android", status["platform"])
    assertEquals("otg_only", status["targetMode"])
  }
}
