/*
 * Bridges React Native printer calls to a Sunmi printer through the printerx SDK. startPrinter
 * stores the SDK's default printer in sunmiPrinterService, and cutPaper, printCommand and
 * openCashDrawer check that field through executeIfIsInitialized after saving their promise in
 * lastPromise. printCommand turns a comma-separated string of decimal byte values into raw ESC/POS
 * bytes. Before sending them, it checks the printer status and emits a JavaScript event instead if
 * the cover is open or paper is out. Status queries map the SDK's Status enum to string codes, and
 * printHTML only resolves.
 */
package com.zensavik.services

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.zensavik.interfaces.PrinterService
import com.zensavik.utils.sendPrinterStatusEvent
import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.SdkException
import com.sunmi.printerx.enums.Status

class SunmiPrinterServices(private val currentContext: ReactApplicationContext) : PrinterService {
  /**
   * Shared by all calls and overwritten by each one, so it refers only to the most recent request.
   */
  private var lastPromise: Promise? = null

  private var sunmiPrinterService: PrinterSdk.Printer? = null

  /**
   * Runs the action only once a printer is set; otherwise the rejection goes to lastPromise, the
   * promise stored by the latest startPrinter, cutPaper, printCommand or openCashDrawer call.
   */
  private fun executeIfIsInitialized(initializedAction: () -> Unit) {
    if (sunmiPrinterService != null) {
      initializedAction()
    } else {
      lastPromise?.reject("PRINTER_ERROR","PRINTER_NOT_INITIALIZED")
    }
  }
  /**
   * toInt parses base 10 and toByte keeps the low 8 bits, so "200" becomes -56 and "256" becomes
   * 0. Any non-numeric or empty entry throws NumberFormatException.
   */
  private fun convertToBytes(strings: Array<String>): ByteArray {
    val bytes = ByteArray(strings.size)

    for (i in strings.indices) {
      bytes[i] = strings[i].toInt().toByte()
    }

    return bytes
  }

  override fun startPrinter(promise: Promise) {
    try {
      lastPromise = promise

      // The listener's onDefPrinter fills sunmiPrinterService, and onPrinters ignores the list.
      PrinterSdk.getInstance().getPrinter(currentContext, object : PrinterSdk.PrinterListen {
        override fun onDefPrinter(printer: PrinterSdk.Printer?) {
          sunmiPrinterService = printer
        }

        override fun onPrinters(printers: MutableList<PrinterSdk.Printer>?) {
        }
      });

      // Resolves right after registering the listener, without waiting for onDefPrinter.
      promise.resolve(null);
    } catch (ex: SdkException) {
      ex.printStackTrace()
      promise.reject("ERROR_ON_INITIALIZE",ex.message)
    }
  }

  override fun cutPaper(promise: Promise) {
    lastPromise = promise

    executeIfIsInitialized {
      try {
        // ESC/POS "GS V" feed-and-cut command
        sunmiPrinterService!!.commandApi().sendEscCommand(byteArrayOf(0x1D, 0x56, 0x41, 0x00))
      }catch (e: Exception){
        e.printStackTrace()
        promise.resolve(null)
      }
    }

    promise.resolve(null)
  }

  override fun printCommand(commands: String, promise: Promise) {
    lastPromise = promise

    executeIfIsInitialized {
      val printerStatus = getPrinterStatus()
      // In these two states nothing is sent, but the promise is still resolved below.
      if(printerStatus == "COVER_OPEN" || printerStatus == "OUT_OF_PAPER"){
        val params = Arguments.createMap()
        params.putString("status", printerStatus)
        sendPrinterStatusEvent(currentContext ,params)
        return@executeIfIsInitialized
      }

      // Comma-separated byte values; trailing empty entries are dropped
      val splittedCommands = commands.split(",")
      // For example, "27,64," splits to ["27","64",""], the index is 1, and ["27","64"] is kept.
      // An empty string gives -1 and an empty byte array.
      val lastCommand = splittedCommands.indexOfLast { it.isNotEmpty()};
      val commandsToUse = if (lastCommand >= 0) splittedCommands.subList(0, lastCommand + 1) else listOf();
      val commandBytes = convertToBytes(commandsToUse.toTypedArray())

      sunmiPrinterService!!.commandApi().sendEscCommand(commandBytes)
    }

    promise.resolve(null)
  }

  override fun printHTML(html: String, promise: Promise) {
    promise.resolve(null);
  }

  override fun openCashDrawer(promise: Promise) {
    lastPromise = promise

    executeIfIsInitialized {
      try {
        sunmiPrinterService!!.cashDrawerApi().open(null)
      }catch (e: Exception){
        e.printStackTrace()
        promise.resolve(null)
      }
    }
    promise.resolve(null)
  }

  private fun getPrinterStatus(): String {
    // A null printer or any unmapped status falls to STATUS_NOT_IMPLEMENTED.
    return when(sunmiPrinterService?.queryApi()?.status) {
      Status.READY -> "OK"
      Status.COMM ->  "FAILED_COMMUNICATION"
      Status.ERR_PAPER_OUT -> "OUT_OF_PAPER"
      Status.ERR_COVER -> "COVER_OPEN"
      Status.OFFLINE -> "PRINTER_NOT_FOUND"
      else -> "STATUS_NOT_IMPLEMENTED"
    }
  }

  override fun getPrinterStatus(promise: Promise) {
    // Without a printer it resolves FAILED_COMMUNICATION rather than rejecting.
    if (sunmiPrinterService != null ) {
      promise.resolve(getPrinterStatus())
    } else {
      promise.resolve("FAILED_COMMUNICATION")
    }
  }

}
