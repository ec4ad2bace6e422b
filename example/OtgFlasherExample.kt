/*
 * Runs the module's whole flow as the app and its user would: it plugs one emulated stick per file
 * in -Dsticks, scans, asks for and then grants permission, downloads the image, starts the flash
 * and polls until it ends. Each step stops the run when its promise was rejected, since show then
 * gives null.
 */
package com.tortarex.authnetmobile.example

import android.hardware.usb.UsbManager
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import usbstick.UsbStick

/**
 * The host's part, as the app's JavaScript and the phone's user would do it:
 * mvn -q test -Dtest=OtgFlasherExample -Durl=URL -Dsticks=a.img[,b.img] [-Dsha256=HEX] [-DcancelAt=PERCENT]
 */
@RunWith(RobolectricTestRunner::class)
class OtgFlasherExample {
  @Test
  fun run() {
    System.getProperty("sticks").split(',').forEach { UsbStick.plug(File(it)) }
    var cancelAt = System.getProperty("cancelAt")?.toDouble()
    var shown: Pair<Any?, Any?>? = null
    // lateinit because the listener calls into js, which is only assigned after JsSide's
    // constructor returns.
    lateinit var js: JsSide
    js = JsSide { event ->
      if (shown != event["phase"] to event["message"]) {
        shown = event["phase"] to event["message"]
        println("event: $event")
      }
      if (event["phase"] == "writing" && (event["progress"] as Double) >= (cancelAt ?: Double.MAX_VALUE)) {
        // Cleared so that only the first writing event at or past the threshold cancels; without
        // -DcancelAt the threshold is Double.MAX_VALUE and is never met.
        cancelAt = null
        show("cancelFlash", js.call(js.module::cancelFlash))
      }
    }

    val media = show("scanOtgMedia", js.call(js.module::scanOtgMedia)) as List<*>? ?: return
    val mediaId = (media.firstOrNull() as Map<*, *>? ?: return println("No USB stick found"))["id"] as String
    show("requestUsbPermission", js.call { js.module.requestUsbPermission(mediaId, it) }) ?: return
    val usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!
    usbManager.grantPermission(usbManager.deviceList.values.first { it.deviceId.toString() == mediaId })

    val url = System.getProperty("url")
    val image = show("downloadImage", js.call { js.module.downloadImage(url, System.getProperty("sha256"), it) })
      as Map<*, *>? ?: return
    show("startFlash", js.call { js.module.startFlash(mediaId, image["localPath"] as String, it) }) ?: return
    js.awaitFlashEnd()
    show("getFlashStatus", js.call(js.module::getFlashStatus))
  }

  /** Prints how a call settled; gives its value, or null when it was rejected. */
  private fun show(method: String, settled: JsSide.Settled): Any? {
    if (settled.code != null) {
      println("$method rejected: ${settled.code}: ${settled.message}")
    } else {
      println("$method: ${settled.value}")
    }
    return settled.value
  }
}
