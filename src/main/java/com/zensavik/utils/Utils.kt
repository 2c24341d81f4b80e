/*
 * Emits the given status map to JavaScript as the printerPaperAndCoverError device event.
 */
package com.zensavik.utils

import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

fun sendPrinterStatusEvent(
  reactContext: ReactContext,
  params: WritableMap
) {
  reactContext
    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
    .emit("printerPaperAndCoverError", params)
}
