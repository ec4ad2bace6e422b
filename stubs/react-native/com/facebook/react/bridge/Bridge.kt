// Stand-in for React Native's bridge (com.facebook.react.bridge), which needs native libraries built for
// phones and cannot run on the JVM. Only the members that the module, its package and the example call.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

/** As on the bridge, a map handed to the JS side is consumed: it can be read from no more. */
class WritableMap {
  private val values = LinkedHashMap<String, Any?>()
  private var consumed = false

  fun putString(key: String, value: String?) { values[key] = value }
  fun putDouble(key: String, value: Double) { values[key] = value }
  fun putBoolean(key: String, value: Boolean) { values[key] = value }
  fun merge(source: WritableMap) { values.putAll(source.read()) }
  fun copy(): WritableMap = WritableMap().also { it.values.putAll(read()) }

  private fun read(): Map<String, Any?> = values.also { check(!consumed) { "Map already consumed" } }

  /** What the JS side reads; consumes the map. */
  fun toHashMap(): HashMap<String, Any?> = HashMap(read()).also { consumed = true }
}

class WritableArray {
  private val values = ArrayList<WritableMap>()

  fun pushMap(map: WritableMap) { values.add(map) }

  /** What the JS side reads. */
  fun toArrayList(): ArrayList<Any?> = ArrayList(values.map { it.toHashMap() })
}

object Arguments {
  fun createMap(): WritableMap = WritableMap()
  fun createArray(): WritableArray = WritableArray()
}

/** Settles the JS side's promise; the JS side implements it. */
interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}

/** A JS side's interface that native code calls. */
interface JavaScriptModule

interface NativeModule {
  fun getName(): String
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

/** The Android context that React Native hands to native modules. */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  private val jsModules = HashMap<Class<*>, JavaScriptModule>()

  /** The JS side sets its implementation of a JavaScriptModule here. */
  fun <T : JavaScriptModule> setJSModule(type: Class<T>, implementation: T) { jsModules[type] = implementation }

  fun <T : JavaScriptModule> getJSModule(type: Class<T>): T = type.cast(jsModules.getValue(type))
}
