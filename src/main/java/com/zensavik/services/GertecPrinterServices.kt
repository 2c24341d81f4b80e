/*
 * Adapts the Gertec Printer singleton to PrinterService. cutPaper and printHTML store their
 * promise in promiseRef and leave it pending. The Printer.Listener callbacks this class
 * implements, onPrinterSuccessful and onPrinterError, later settle and clear it. startPrinter and
 * getPrinterStatus read printer.status synchronously, printCommand always rejects, and
 * openCashDrawer resolves without touching the printer.
 */
package com.zensavik.services

import br.com.gertec.easylayer.printer.CutType
import br.com.gertec.easylayer.printer.Printer
import br.com.gertec.easylayer.printer.PrinterError
import br.com.gertec.easylayer.printer.PrinterException
import br.com.gertec.easylayer.utils.Status
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.zensavik.interfaces.PrinterService
import com.imin.printerlib.util.ThreadPoolManager

class GertecPrinterServices(reactContext: ReactApplicationContext) :
  PrinterService, Printer.Listener {
  /**
   * Holds only one pending promise; a second cut or print started before a callback arrives
   * replaces it, so that callback settles only the latest one.
   */
  private var promiseRef: Promise? = null
  /**
   * Passes this instance, which implements Printer.Listener, when obtaining the printer.
   */
  private var printer: Printer = Printer.getInstance(reactContext, this)
  private val currentContext: ReactApplicationContext = reactContext

  override fun startPrinter(promise: Promise) {
    val status = printer.status
    if (status == Status.OK) {
      promise.resolve(null)
    } else {
      promise.reject("ERROR_ON_INITIALIZE", "Printer with error: " + status?.name)
    }
  }

  override fun cutPaper(promise: Promise) {
    promiseRef = promise
    printer.cutPaper(CutType.PAPER_PARTIAL_CUT)
  }

  override fun printCommand(commands: String, promise: Promise) {
    promise.reject("ERROR_ON_PRINT_COMMANDS", "Feature not available!")
  }

  override fun printHTML(html: String, promise: Promise) {
    promiseRef = promise
    ThreadPoolManager.getInstance().execute {
      try {
        printer.printHtml(currentContext, html)
      } catch (e: PrinterException) {
        promise.reject("ERROR_ON_PRINT", "ERROR_ON_PRINT")
        promiseRef = null
      }
    }
  }

  override fun openCashDrawer(promise: Promise) {
    promise.resolve(null)
  }

  override fun getPrinterStatus(promise: Promise) {
    val status: Status? = printer.status
    when (status) {
      // A null status resolves with STATUS_NULL, and enum values without their own branch resolve
      // with their name.
      null -> {
        promise.resolve("STATUS_NULL")
      }

      Status.OK -> {
        promise.resolve("OK")
      }

      Status.OUT_OF_PAPER -> {
        promise.resolve("OUT_OF_PAPER")
      }

      Status.OVERHEAT -> {
        promise.resolve("OVERHEAT")
      }

      Status.UNKNOWN_ERROR -> {
        promise.resolve("UNKNOWN_ERROR")
      }

      else -> {
        promise.resolve(status.name)
      }
    }
  }

  override fun onPrinterError(error: PrinterError?) {
    promiseRef?.reject("ERROR_ON_PRINT", "${error}")
    promiseRef = null
  }

  override fun onPrinterSuccessful(result: Int) {
    promiseRef?.resolve(null)
    promiseRef = null
  }
}
