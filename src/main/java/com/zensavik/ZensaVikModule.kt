/*
 * Exposes a React Native module named ZensaVik that forwards printing calls from JavaScript to a
 * single PrinterService, chosen by device manufacturer at construction. Each bridged method first
 * passes through checkIsInitialized, which rejects the promise when no manufacturer matched.
 * Otherwise it hands the same promise to the service, which is responsible for settling it.
 * makeImpression picks HTML or command printing from the content, while addListener and
 * removeListeners only adjust a counter.
 */
package com.zensavik

import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.zensavik.interfaces.PrinterService
import com.zensavik.services.ElginPrinterServices
import com.zensavik.services.GertecPrinterServices
import com.zensavik.services.SunmiPrinterServices
import java.util.Locale

class ZensaVikModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * Stays unassigned when the manufacturer matches none of the four cases, which is why every
   * bridged call goes through checkIsInitialized first.
   */
  lateinit var printerService: PrinterService
  private var printerListenerCount = 0

  init {
    // Uppercases the manufacturer and strips everything but letters and digits, so for example
    // "K-Touch" becomes "KTOUCH" and selects the Elgin service.
    when (Build.MANUFACTURER.uppercase(Locale.getDefault()).replace("[^a-zA-Z0-9]".toRegex(), "")) {
      "KTOUCH" -> printerService = ElginPrinterServices(reactContext)
      "IMIN" -> printerService = ElginPrinterServices(reactContext)
      "SUNMI" -> printerService = SunmiPrinterServices(reactContext)
      "GERTEC" -> printerService = GertecPrinterServices(reactContext)
    }
  }

  private fun checkIsInitialized(promise: Promise, initializedAction: () -> Unit) {
    if (!::printerService.isInitialized) {
      promise.reject("SERVICE_NOT_INITIALIZED", "SERVICE_NOT_INITIALIZED")
      return
    }
    initializedAction()
  }

  @ReactMethod
  fun startPrinter(promise: Promise) {
    checkIsInitialized(promise) { printerService.startPrinter(promise) }
  }

  @ReactMethod
  fun cutPaper(promise: Promise) {
    checkIsInitialized(promise) { printerService.cutPaper(promise) }
  }

  @ReactMethod
  fun makeImpression(content: String, promise: Promise) {
    checkIsInitialized(promise) {
      // Any occurrence of the lowercase substring, as in "<html><body>...", picks HTML rendering;
      // the check is case-sensitive, so content containing only "HTML" goes to printCommand.
      if (content.contains("html")) {
        printerService.printHTML(content, promise)
      } else {
        printerService.printCommand(content, promise)
      }
    }
  }

  @ReactMethod
  fun openCashDrawer(promise: Promise) {
    checkIsInitialized(promise) { printerService.openCashDrawer(promise) }
  }

  @ReactMethod
  fun getPrinterStatus(promise: Promise) {
    checkIsInitialized(promise) { printerService.getPrinterStatus(promise) }
  }

  @ReactMethod
  fun addListener(eventName: String) {
    printerListenerCount += 1
  }

  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    printerListenerCount -= count
  }

  companion object {
    const val NAME = "ZensaVik"
  }
}
