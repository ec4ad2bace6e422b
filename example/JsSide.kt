package com.tortarex.authnetmobile.example

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.tortarex.authnetmobile.OtgFlasherModule
import com.tortarex.authnetmobile.OtgFlasherPackage
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment

/**
 * The app's JavaScript side: takes the module from OtgFlasherPackage by its name, listens for its
 * OtgFlasherStatus events and calls its methods.
 */
class JsSide(private val onEvent: (Map<String, Any?>) -> Unit = {}) : DeviceEventManagerModule.RCTDeviceEventEmitter {
  val events = CopyOnWriteArrayList<Map<String, Any?>>()
  val module: OtgFlasherModule

  init {
    val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java, this)
    module = OtgFlasherPackage().createNativeModules(context)
      .first { it.getName() == "OtgFlasherModule" } as OtgFlasherModule
  }

  override fun emit(eventName: String, data: Any?) {
    if (eventName == "OtgFlasherStatus") {
      val event = (data as WritableMap).toHashMap()
      events.add(event)
      onEvent(event)
    }
  }

  /** How a promise settled: the value it resolved with, or the code and message it was rejected with. */
  data class Settled(val value: Any?, val code: String? = null, val message: String? = null)

  fun call(method: (Promise) -> Unit): Settled {
    var settled: Settled? = null
    method(object : Promise {
      override fun resolve(value: Any?) {
        settled = Settled((value as? WritableMap)?.toHashMap() ?: (value as? WritableArray)?.toArrayList() ?: value)
      }

      override fun reject(code: String, message: String?) {
        settled = Settled(null, code, message)
      }

      override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
    })
    return settled ?: error("The promise was not settled")
  }

  /** Waits until getFlashStatus says that no flash runs. */
  fun awaitFlashEnd() {
    val deadline = System.currentTimeMillis() + 120_000
    while (System.currentTimeMillis() < deadline) {
      val status = call(module::getFlashStatus).value as Map<*, *>
      if (status["isFlashing"] == false) return
      Thread.sleep(20)
    }
    error("The flash did not end")
  }
}
