/*
 * Drives a printer through the static Termica API and reports results through React promises.
 * startPrinter must run first to bind the current activity and open a connection. printCommand and
 * printHTML both check for status code 5, which getStatusByNumber maps to "OK", before printing.
 * On any other code they emit a printer status event and resolve rather than reject. printHTML
 * renders the HTML to a bitmap on the native modules queue thread, then prints it on a
 * ThreadPoolManager pool thread.
 */
package com.zensavik.services

import com.elgin.e1.Impressora.Termica
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.zensavik.interfaces.PrinterService
import com.zensavik.utils.sendPrinterStatusEvent
import com.imin.printerlib.util.ThreadPoolManager
import com.izettle.html2bitmap.Html2Bitmap
import com.izettle.html2bitmap.content.WebViewContent

class ElginPrinterServices(private val currentContext: ReactApplicationContext) : PrinterService {
  private fun printerStop() {
    Termica.FechaConexaoImpressora()
  }

  override fun startPrinter(promise: Promise) {
    try {
      Termica.setActivity(currentContext.currentActivity)
      // Closes the connection first so a repeated startPrinter call opens afresh; only a return of
      // 0 from the open call resolves.
      printerStop()

      if (Termica.AbreConexaoImpressora(5, "", "", 0) == 0) {
        promise.resolve(null)
        return
      }

      promise.reject("ERROR_ON_INITIALIZE", "Printer status is different of 0")
    } catch (e: Exception) {
      promise.reject("ERROR_ON_INITIALIZE", e.message)
    }
  }

  override fun cutPaper(promise: Promise) {
    // Resolves right after the call without checking its return value.
    Termica.Corte(10)
    promise.resolve(null)
  }

  override fun printCommand(commands: String, promise: Promise) {
    // The status is queried again inside the event, so the reported text comes from a second read.
    if (Termica.StatusImpressora(3) != 5) {
      sendPrinterStatusEvent(currentContext,
        Arguments.createMap().apply {
          putString("status", getStatusByNumber(Termica.StatusImpressora(3)))
        })
      promise.resolve(null)
      return
    }
    try {
      Termica.AvancaPapel(10)
      Termica.DefinePosicao(10)
      // The text call's result decides the outcome, but the cut below runs either way before the
      // promise is settled.
      val i = Termica.ImpressaoTexto(commands, 0, 0, 0)
      Termica.Corte(10)
      if (i == 0) {
        promise.resolve(null)
        return
      }

      promise.reject("ERROR_ON_PRINT", "Printer status $i")
    } catch (e: Exception) {
      promise.reject("ERROR_PRINT", e.message ?: "Unknown error")
    }
  }

  override fun printHTML(html: String, promise: Promise) {
    if (Termica.StatusImpressora(3) != 5) {
      sendPrinterStatusEvent(currentContext,
        Arguments.createMap().apply {
          putString("status", getStatusByNumber(Termica.StatusImpressora(3)))
        })
      promise.resolve(null)
      return
    }
    // Every path below settles the promise exactly once: a render exception, a null bitmap, a
    // non-zero print result or a print exception rejects, and a 0 result resolves.
    currentContext.runOnNativeModulesQueueThread() {
      val bitmap = try {
        Html2Bitmap.Builder()
          .setContext(currentContext)
          .setContent(WebViewContent.html(html))
          .setBitmapWidth(380)
          .build().bitmap
      } catch (e: Exception) {
        promise.reject("ERROR_PRINT", "${e.message}")
        return@runOnNativeModulesQueueThread
      }

      if (bitmap != null) {
        ThreadPoolManager.getInstance().execute {
          try {
            val i = Termica.ImprimeBitmap(bitmap)
            if (i == 0) {
              promise.resolve(null)
              return@execute
            }

            promise.reject("ERROR_ON_PRINT", "Printer status $i")
          } catch (e: Exception) {
            promise.reject("ERROR_PRINT", "${e.message}")
          }
        }
      } else {
        promise.reject("ERROR_ON_PRINT", "HTML could not be rendered")
      }
    }
  }

  override fun openCashDrawer(promise: Promise) {
    Termica.AbreGavetaElgin()
    promise.resolve(null)
  }

  override fun getPrinterStatus(promise: Promise) {
    promise.resolve(getStatusByNumber(Termica.StatusImpressora(3)))
  }

  /**
   * Every code other than 5, 6 and 7 reports UNKNOWN_ERROR.
   */
  private fun getStatusByNumber(numberStatus: Int): String {
    return when (numberStatus) {
      5 -> "OK"
      6 -> "NEXT_TO_THE_END"
      7 -> "OUT_OF_PAPER"
      else -> "UNKNOWN_ERROR"
    }
  }
}
