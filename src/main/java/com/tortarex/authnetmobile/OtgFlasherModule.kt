/*
 * Exposes to React Native JavaScript a flasher that lists USB mass storage devices attached over
 * OTG, requests USB permission, downloads an image into the app cache while hashing it with
 * SHA-256, and writes that image raw from byte offset 0 onto a chosen device. Each bridge method
 * settles a promise and also pushes "OtgFlasherStatus" events through emitStatus, whose last
 * payload is kept for getFlashStatus. A flash runs on its own thread, guarded by isFlashing, and
 * polls cancelRequested between chunks. On a write error it closes the device, reopens a matching
 * device with retries and resumes at the same offset. The expected call order is scanOtgMedia,
 * requestUsbPermission, downloadImage, then startFlash with the returned localPath.
 */
package com.tortarex.authnetmobile

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URL
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import me.telbera.libaums.core.driver.BlockDeviceDriver
import me.telbera.libaums.core.driver.BlockDeviceDriverFactory
import me.telbera.libaums.core.driver.ByteBlockDevice
import me.telbera.libaums.core.usb.UsbCommunication
import me.telbera.libaums.core.usb.UsbCommunicationFactory

class OtgFlasherModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  companion object {
    /**
     * requestPermission appends "." and the app package name to this to form the broadcast action.
     */
    private const val ACTION_USB_PERMISSION = "com.example.authnetmobile.USB_PERMISSION"
    private const val USB_MASS_STORAGE_SUBCLASS = 0x06
    private const val USB_MASS_STORAGE_PROTOCOL_BULK_ONLY = 0x50
    /**
     * Used only for streaming downloads to disk; each read adds up to 8 KiB to the file and the
     * digest.
     */
    private const val IO_BUFFER_SIZE = 8 * 1024
    /**
     * Each device write sends at most 256 KiB, so a 1 MiB image takes four writes.
     */
    private const val WRITE_CHUNK_SIZE = 256 * 1024
    /**
     * Bounds both the attempts inside reopenDeviceHandleWithRetries and the consecutive failed
     * writes of one chunk in startFlash.
     */
    private const val MAX_RECONNECT_ATTEMPTS = 5
    /**
     * Slept before every reopen attempt, so five attempts wait at least 5 × 1.2 s = 6 s in total.
     */
    private const val RECONNECT_DELAY_MS = 1_200L
    /**
     * Size of the head and tail windows that performSpotValidation reads back and compares, 1 MiB
     * each.
     */
    private const val VALIDATION_WINDOW_BYTES = 1L * 1024L * 1024L
  }

  /**
   * True from the start of startFlash until the worker's finally block clears it; compareAndSet
   * makes a second concurrent startFlash reject.
   */
  private val isFlashing = AtomicBoolean(false)
  /**
   * Set by cancelFlash and read by the worker before each chunk and each reconnect attempt;
   * cleared when a flash starts and in the worker's finally block.
   */
  private val cancelRequested = AtomicBoolean(false)
  /**
   * Last emitted payload, starting as idle; written from both the bridge thread and the flash
   * thread, and merged into getFlashStatus.
   */
  private var latestStatus: WritableMap = Arguments.createMap().apply {
    putString("phase", "idle")
    putDouble("progress", 0.0)
    putString("message", "Ready")
  }

  override fun getName(): String = "OtgFlasherModule"

  /**
   * The "error" key is present only when an error string is passed.
   */
  private fun emitStatus(phase: String, progress: Double, message: String, error: String? = null) {
    val payload = Arguments.createMap().apply {
      putString("phase", phase)
      putDouble("progress", progress)
      putString("message", message)
      if (error != null) {
        putString("error", error)
      }
    }

    // A separate copy is stored, so getFlashStatus merges a map independent of the one handed to
    // emit.
    latestStatus = payload.copy()

    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("OtgFlasherStatus", payload)
  }

  /**
   * Only devices exposing a bulk-only mass storage interface are listed. The id is deviceId as a
   * string, which every other method matches on. sizeBytes is reported as 0 and uuid as null;
   * capacity is read only once startFlash opens the device.
   */
  @ReactMethod
  fun scanOtgMedia(promise: Promise) {
    try {
      emitStatus("scanning_media", 0.0, "Scanning OTG media")

      val usbManager = reactContext.getSystemService(Context.USB_SERVICE) as UsbManager
      val devices = Arguments.createArray()

      usbManager.deviceList.values.forEach { usbDevice ->
        findMassStorageInterface(usbDevice) ?: return@forEach

        val hasPermission = usbManager.hasPermission(usbDevice)
        val map = Arguments.createMap().apply {
          putString("id", usbDevice.deviceId.toString())
          val manufacturer = usbDevice.manufacturerName ?: "OTG"
          val productName = usbDevice.productName ?: "Mass Storage"
          putString("description", "USB $manufacturer $productName")
          putBoolean("isRemovable", true)
          // state and requiresPermission are both derived from the same hasPermission result, so
          // they always agree.
          putString("state", if (hasPermission) "ready" else "permission_required")
          putString("uuid", null)
          putDouble("sizeBytes", 0.0)
          putDouble("vendorId", usbDevice.vendorId.toDouble())
          putDouble("productId", usbDevice.productId.toDouble())
          putBoolean("requiresPermission", !hasPermission)
        }
        devices.pushMap(map)
      }

      emitStatus("ready_to_write", 0.0, "OTG scan complete")
      promise.resolve(devices)
    } catch (error: Exception) {
      emitStatus("failed", 0.0, "OTG scan failed", error.message)
      promise.reject("OTG_SCAN_FAILED", error.message, error)
    }
  }

  /**
   * Resolves as soon as the request is sent, without waiting for the user's answer. requested=true
   * only means the prompt was asked for, so the caller must check again, for example through the
   * state from scanOtgMedia.
   */
  @ReactMethod
  fun requestUsbPermission(mediaId: String, promise: Promise) {
    try {
      val usbManager = reactContext.getSystemService(Context.USB_SERVICE) as UsbManager
      val target = usbManager.deviceList.values.firstOrNull { it.deviceId.toString() == mediaId }
      if (target == null) {
        promise.reject("TARGET_NOT_FOUND", "Target OTG device not found for id=$mediaId")
        return
      }

      if (usbManager.hasPermission(target)) {
        val out = Arguments.createMap().apply {
          putBoolean("alreadyGranted", true)
          putBoolean("requested", false)
        }
        emitStatus("ready_to_write", 0.0, "USB permission already granted")
        promise.resolve(out)
        return
      }

      requestPermission(usbManager, target)
      emitStatus("ready_to_write", 0.0, "USB permission prompt requested")
      val out = Arguments.createMap().apply {
        putBoolean("alreadyGranted", false)
        putBoolean("requested", true)
      }
      promise.resolve(out)
    } catch (error: Exception) {
      emitStatus("failed", 0.0, "USB permission request failed", error.message)
      promise.reject("USB_PERMISSION_REQUEST_FAILED", error.message, error)
    }
  }

  private fun requestPermission(usbManager: UsbManager, target: UsbDevice) {
    // The explicit package on the intent keeps the broadcast inside this app.
    val permissionAction = "$ACTION_USB_PERMISSION.${reactContext.packageName}"
    val permissionIntent = Intent(permissionAction).apply {
      setPackage(reactContext.packageName)
    }
    // The request code is the deviceId, so each device gets its own PendingIntent;
    // FLAG_UPDATE_CURRENT reuses it for repeat requests on the same device.
    val pendingIntent = PendingIntent.getBroadcast(
      reactContext,
      target.deviceId,
      permissionIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    usbManager.requestPermission(target, pendingIntent)
  }

  /**
   * Returns the first interface whose class, subclass and protocol all match, or null; scanning,
   * opening and reconnect matching all rely on the null case.
   */
  private fun findMassStorageInterface(device: UsbDevice): UsbInterface? {
    for (i in 0 until device.interfaceCount) {
      val intf = device.getInterface(i)
      val isMassStorage = intf.interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE
      val isBulkOnly = intf.interfaceSubclass == USB_MASS_STORAGE_SUBCLASS &&
        intf.interfaceProtocol == USB_MASS_STORAGE_PROTOCOL_BULK_ONLY

      if (isMassStorage && isBulkOnly) {
        return intf
      }
    }
    return null
  }

  /**
   * Non-bulk endpoints are skipped; when several bulk endpoints share a direction, the last one
   * found wins. Either side of the pair may be null.
   */
  private fun findBulkEndpoints(usbInterface: UsbInterface): Pair<UsbEndpoint?, UsbEndpoint?> {
    var bulkIn: UsbEndpoint? = null
    var bulkOut: UsbEndpoint? = null

    for (i in 0 until usbInterface.endpointCount) {
      val endpoint = usbInterface.getEndpoint(i)
      if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue

      if (endpoint.direction == UsbConstants.USB_DIR_IN) {
        bulkIn = endpoint
      } else if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
        bulkOut = endpoint
      }
    }

    return bulkIn to bulkOut
  }

  /**
   * Groups the objects opened together for one device; closeDeviceHandle tears down only the
   * communication.
   */
  private data class DeviceHandle(
    val device: UsbDevice,
    val communication: UsbCommunication,
    val blockDevice: BlockDeviceDriver,
    val byteDevice: ByteBlockDevice
  )

  /**
   * Finds the interface and its bulk endpoints, builds the communication with bulk OUT passed
   * before bulk IN, then creates and initialises the block driver. Any failure throws, and callers
   * treat that as a failed open.
   */
  private fun openRawBlockDevice(device: UsbDevice): DeviceHandle {
    val usbManager = reactContext.getSystemService(Context.USB_SERVICE) as UsbManager
    val usbInterface = findMassStorageInterface(device)
      ?: throw IllegalStateException("Selected USB device is not a mass storage interface")

    val (bulkIn, bulkOut) = findBulkEndpoints(usbInterface)
    if (bulkIn == null || bulkOut == null) {
      throw IllegalStateException("Missing bulk IN/OUT endpoints on USB mass storage interface")
    }

    val communication = UsbCommunicationFactory.createUsbCommunication(
      usbManager,
      device,
      usbInterface,
      bulkOut,
      bulkIn
    )

    val blockDevice = BlockDeviceDriverFactory.createBlockDevice(communication, 0)
    try {
      blockDevice.init()
    } catch (error: Exception) {
      // Closing before rethrowing means a failed init does not leave the communication open.
      communication.close()
      throw error
    }
    /**
     * Provides reads and writes at byte offsets on top of the block driver; both the write loop
     * and validation use it.
     */
    val byteDevice = ByteBlockDevice(blockDevice)
    return DeviceHandle(
      device = device,
      communication = communication,
      blockDevice = blockDevice,
      byteDevice = byteDevice
    )
  }

  /**
   * Null-safe and swallows close errors, so the retry path and the finally block can call it
   * whatever state the handle is in.
   */
  private fun closeDeviceHandle(handle: DeviceHandle?) {
    try {
      handle?.communication?.close()
    } catch (ignored: Exception) {
      // best effort close
    }
  }

  private fun findEquivalentMassStorageDevice(
    usbManager: UsbManager,
    original: UsbDevice,
    mediaId: String
  ): UsbDevice? {
    // Tries the same deviceId first, because a device that re-enumerates after a reset can come
    // back under a new deviceId.
    usbManager.deviceList.values.firstOrNull { it.deviceId.toString() == mediaId }?.let { return it }

    // Falls back to the first device with the same vendor and product IDs and a mass storage
    // interface. When two attached devices share those IDs, whichever appears first in deviceList
    // is used.
    return usbManager.deviceList.values.firstOrNull { candidate ->
      candidate.vendorId == original.vendorId &&
        candidate.productId == original.productId &&
        findMassStorageInterface(candidate) != null
    }
  }

  /**
   * Each attempt checks for cancel, emits a status, sleeps, then finds, checks permission and
   * opens. A missing device, missing permission or a failed open each use up one attempt. After
   * five attempts it throws an IOException whose cause is the last error seen.
   */
  private fun reopenDeviceHandleWithRetries(
    usbManager: UsbManager,
    original: UsbDevice,
    mediaId: String,
    currentOffset: Long
  ): DeviceHandle {
    var lastError: Exception? = null

    for (attempt in 1..MAX_RECONNECT_ATTEMPTS) {
      if (cancelRequested.get()) {
        throw IOException("Flash cancelled while waiting for reconnect")
      }

      // Progress is 0.0 in these messages, so a progress display drops to 0 until the next
      // successful chunk write emits a real value.
      emitStatus(
        "writing",
        0.0,
        "USB transfer interrupted; reconnecting device (attempt $attempt/$MAX_RECONNECT_ATTEMPTS) at offset $currentOffset"
      )

      // The delay also comes before the first attempt, so every reconnect waits at least 1.2 s.
      Thread.sleep(RECONNECT_DELAY_MS)

      val reopenTarget = findEquivalentMassStorageDevice(usbManager, original, mediaId)
      if (reopenTarget == null) {
        lastError = IOException("OTG device not detected during reconnect")
        continue
      }

      // Without permission a fresh prompt is sent and the loop moves on, so the user must approve
      // it within the remaining attempts.
      if (!usbManager.hasPermission(reopenTarget)) {
        try {
          requestPermission(usbManager, reopenTarget)
        } catch (error: Exception) {
          lastError = error
        }
        continue
      }

      // A successful open returns the handle directly; continue inside the catch moves on to the
      // next attempt.
      return try {
        openRawBlockDevice(reopenTarget)
      } catch (error: Exception) {
        lastError = error
        continue
      }
    }

    throw IOException("MAX_RECOVERY_ATTEMPTS Exceeded while trying to reconnect OTG device", lastError)
  }

  /**
   * Compares only the first and last windows of up to 1 MiB each with what the device reads back;
   * bytes in between are not reread. A 3 MiB image checks bytes 0–1 MiB and 2–3 MiB, while a 600
   * KiB image gets a single 600 KiB check. An empty image returns without any check, and a
   * mismatch throws.
   */
  private fun performSpotValidation(byteDevice: ByteBlockDevice, imageFile: File) {
    val imageSize = imageFile.length()
    if (imageSize <= 0L) {
      return
    }

    RandomAccessFile(imageFile, "r").use { source ->
      val firstWindowLength = minOf(VALIDATION_WINDOW_BYTES, imageSize).toInt()
      val firstExpected = ByteArray(firstWindowLength)
      source.seek(0)
      source.readFully(firstExpected)

      val firstActualBuffer = ByteBuffer.allocate(firstWindowLength)
      byteDevice.read(0, firstActualBuffer)
      if (!firstExpected.contentEquals(firstActualBuffer.array())) {
        throw IllegalStateException("Validation failed for first image window")
      }

      if (imageSize > VALIDATION_WINDOW_BYTES) {
        // This branch runs only when the image is larger than the window, so the length here is
        // always the full 1 MiB.
        val tailWindowLength = minOf(VALIDATION_WINDOW_BYTES, imageSize).toInt()
        val tailOffset = imageSize - tailWindowLength
        val tailExpected = ByteArray(tailWindowLength)
        source.seek(tailOffset)
        source.readFully(tailExpected)

        val tailActualBuffer = ByteBuffer.allocate(tailWindowLength)
        byteDevice.read(tailOffset, tailActualBuffer)
        if (!tailExpected.contentEquals(tailActualBuffer.array())) {
          throw IllegalStateException("Validation failed for final image window")
        }
      }
    }
  }

  /**
   * Streams the URL into a cache file while hashing the same bytes, so the hash covers exactly
   * what was written without a second read. Connect and read timeouts are both 30 s.
   */
  @ReactMethod
  fun downloadImage(imageUrl: String, expectedSha256: String?, promise: Promise) {
    try {
      emitStatus("downloading", 0.0, "Downloading firmware image")

      val url = URL(imageUrl)
      val connection = url.openConnection()
      connection.connectTimeout = 30000
      connection.readTimeout = 30000

      val contentLength = connection.contentLengthLong
      val digest = MessageDigest.getInstance("SHA-256")

      val cacheDir = File(reactContext.cacheDir, "mcu-images")
      if (!cacheDir.exists()) {
        cacheDir.mkdirs()
      }

      val defaultFileName = "firmware.bin"
      // With no '/' in the path the default name is used, and a trailing slash yields a blank name
      // that is also replaced; the millisecond prefix keeps repeat downloads from overwriting each
      // other.
      val urlPathName = url.path.substringAfterLast('/', defaultFileName)
      val fileName = if (urlPathName.isBlank()) defaultFileName else urlPathName
      val targetFile = File(cacheDir, "${System.currentTimeMillis()}-$fileName")

      connection.getInputStream().use { input ->
        FileOutputStream(targetFile).use { output ->
          val buffer = ByteArray(IO_BUFFER_SIZE)
          var downloaded = 0L
          while (true) {
            val read = input.read(buffer)
            if (read == -1) break
            output.write(buffer, 0, read)
            digest.update(buffer, 0, read)
            downloaded += read

            // contentLength is -1 when the server sends no length; progress events are then
            // skipped until completion.
            if (contentLength > 0) {
              val progress = (downloaded.toDouble() / contentLength.toDouble()) * 100.0
              emitStatus("downloading", progress.coerceIn(0.0, 100.0), "Downloading firmware image")
            }
          }
        }
      }

      // Produces 64 lowercase hex characters, compared against the trimmed, lowercased expected
      // value. A null or blank expected value skips the check, but the hash is still returned.
      val computedSha256 = digest.digest().joinToString(separator = "") { "%02x".format(it) }
      val normalizedExpected = expectedSha256?.trim()?.lowercase(Locale.ROOT).orEmpty()
      if (normalizedExpected.isNotBlank() && computedSha256 != normalizedExpected) {
        // The mismatched file is deleted, so no path to it is ever returned.
        targetFile.delete()
        emitStatus("failed", 100.0, "Checksum verification failed", "CHECKSUM_MISMATCH")
        promise.reject("CHECKSUM_MISMATCH", "Downloaded file checksum does not match expected SHA-256")
        return
      }

      emitStatus("ready_to_write", 100.0, "Firmware ready for flashing")
      val result = Arguments.createMap().apply {
        putString("localPath", targetFile.absolutePath)
        putString("sha256", computedSha256)
      }
      promise.resolve(result)
    } catch (error: Exception) {
      emitStatus("failed", 0.0, "Image download failed", error.message)
      promise.reject("DOWNLOAD_FAILED", error.message, error)
    }
  }

  /**
   * Checks the image, target and permission synchronously, then resolves {queued: true} before any
   * byte is written; the outcome arrives only through status events. Each early return clears
   * isFlashing, since the thread that would clear it never starts.
   */
  @ReactMethod
  fun startFlash(mediaId: String, imagePath: String, promise: Promise) {
    if (!isFlashing.compareAndSet(false, true)) {
      promise.reject("FLASH_IN_PROGRESS", "Another flash operation is already running")
      return
    }

    val imageFile = File(imagePath)
    if (!imageFile.exists() || !imageFile.isFile) {
      isFlashing.set(false)
      promise.reject("IMAGE_NOT_FOUND", "Image file does not exist: $imagePath")
      return
    }

    val usbManager = reactContext.getSystemService(Context.USB_SERVICE) as UsbManager
    val target = usbManager.deviceList.values.firstOrNull { it.deviceId.toString() == mediaId }

    if (target == null) {
      isFlashing.set(false)
      promise.reject("TARGET_NOT_FOUND", "Target OTG device not found for id=$mediaId")
      return
    }

    // Without permission it sends the prompt and rejects, so the caller must call startFlash again
    // after approval.
    if (!usbManager.hasPermission(target)) {
      try {
        requestPermission(usbManager, target)
        emitStatus("ready_to_write", 0.0, "USB permission requested. Approve prompt and retry.")
        isFlashing.set(false)
        promise.reject("USB_PERMISSION_REQUIRED", "USB permission requested. Approve prompt and retry startFlash.")
      } catch (error: Exception) {
        isFlashing.set(false)
        emitStatus("failed", 0.0, "USB permission request failed", error.message)
        promise.reject("USB_PERMISSION_REQUEST_FAILED", error.message, error)
      }
      return
    }

    // Clears a stale cancel request, so a cancelFlash made before this point has no effect on the
    // new flash.
    cancelRequested.set(false)
    emitStatus("writing", 0.0, "Starting raw image write")

    Thread {
      var currentHandle: DeviceHandle? = null

      try {
        val initialHandle = openRawBlockDevice(target)
        currentHandle = initialHandle
        var activeBlockDevice = initialHandle.blockDevice
        var activeByteDevice = initialHandle.byteDevice

        // Capacity is blocks × blockSize; for example 7,864,320 blocks of 512 bytes give
        // 4,026,531,840 bytes.
        var capacityBytes = activeBlockDevice.blocks * activeBlockDevice.blockSize
        if (imageFile.length() > capacityBytes) {
          throw IllegalStateException("Image size (${imageFile.length()}) exceeds target capacity ($capacityBytes)")
        }

        val buffer = ByteArray(WRITE_CHUNK_SIZE)
        var offset = 0L
        var failedWrites = 0
        val totalBytes = maxOf(imageFile.length(), 1L)

        RandomAccessFile(imageFile, "r").use { input ->
          while (offset < totalBytes) {
            if (cancelRequested.get()) {
              emitStatus("cancelled", 0.0, "Flash cancelled by user")
              // return@Thread leaves the worker lambda; the finally block still closes the device
              // and clears both flags, and no validation runs.
              return@Thread
            }

            // The last chunk is shorter: a 600 KiB image is written as 256, 256 and 88 KiB.
            val chunkSize = minOf(buffer.size.toLong(), totalBytes - offset).toInt()
            // Seeking on every pass lets a failed chunk be reread from the same offset after
            // reconnecting.
            input.seek(offset)
            input.readFully(buffer, 0, chunkSize)

            try {
              val byteBuffer = ByteBuffer.wrap(buffer, 0, chunkSize)
              activeByteDevice.write(offset, byteBuffer)
              offset += chunkSize
              // failedWrites counts consecutive failures of the current chunk and resets on any
              // success.
              failedWrites = 0
            } catch (writeError: Exception) {
              // Reconnect and retry the same chunk from the current offset, unless it failed on each reconnect
              if (++failedWrites > MAX_RECONNECT_ATTEMPTS) throw writeError
              // One chunk gets at most six write tries with five reconnects between them; the
              // sixth failure rethrows without reconnecting. If reopening itself runs out of
              // attempts, its IOException reaches the outer catch.
              closeDeviceHandle(currentHandle)
              val reopenedHandle = reopenDeviceHandleWithRetries(usbManager, target, mediaId, offset)
              currentHandle = reopenedHandle
              activeBlockDevice = reopenedHandle.blockDevice
              activeByteDevice = reopenedHandle.byteDevice

              // Capacity is checked again because the vendor/product fallback may have opened a
              // different device.
              capacityBytes = activeBlockDevice.blocks * activeBlockDevice.blockSize
              if (totalBytes > capacityBytes) {
                throw IllegalStateException("Image size ($totalBytes) exceeds reconnected target capacity ($capacityBytes)")
              }
              // Skips the progress event and retries the write at the unchanged offset.
              continue
            }

            val progress = (offset.toDouble() / totalBytes.toDouble()) * 100.0
            emitStatus("writing", progress.coerceIn(0.0, 100.0), "Writing image to OTG media")
          }
        }

        emitStatus("validating_write", 100.0, "Validating written image")
        // Validation reads from the most recently opened handle, not necessarily the first one.
        performSpotValidation(activeByteDevice, imageFile)

        emitStatus("completed", 100.0, "Flash completed successfully")
      } catch (error: Exception) {
        // Every error, including a cancel noticed during reconnect, is reported as "failed" with
        // progress 0.
        emitStatus("failed", 0.0, "Flash failed", error.message)
      } finally {
        closeDeviceHandle(currentHandle)
        isFlashing.set(false)
        cancelRequested.set(false)
      }
    }.start()

    val result = Arguments.createMap().apply {
      putBoolean("queued", true)
    }
    promise.resolve(result)
  }

  /**
   * Only sets the flag, so the worker stops at the next chunk boundary or reconnect attempt.
   * "cancelled" is emitted here even when no flash is running, and the worker emits it again when
   * it stops.
   */
  @ReactMethod
  fun cancelFlash(promise: Promise) {
    cancelRequested.set(true)
    emitStatus("cancelled", 0.0, "Flash cancellation requested")
    val result = Arguments.createMap().apply {
      putBoolean("cancelled", true)
    }
    promise.resolve(result)
  }

  /**
   * Merges the last payload with fixed platform fields and the live isFlashing value, so it
   * reflects events from any thread.
   */
  @ReactMethod
  fun getFlashStatus(promise: Promise) {
    val status = Arguments.createMap().apply {
      merge(latestStatus)
      putString("platform", "android")
      putString("androidVersion", Build.VERSION.RELEASE)
      putBoolean("isFlashing", isFlashing.get())
      putString("implementation", "usb_raw_block_v1")
      putString("targetMode", "otg_only")
    }
    promise.resolve(status)
  }
}
