// Stand-in for React Native's DeviceEventManagerModule, which cannot run on the JVM: only the event emitter
// interface that native modules send events through; the JS side implements it.
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter : JavaScriptModule {
    fun emit(eventName: String, data: Any?)
  }
}
