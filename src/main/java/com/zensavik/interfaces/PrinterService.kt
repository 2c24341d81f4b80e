/*
 * Defines the operations each printer backend provides; every one settles the supplied React
 * promise instead of returning a value.
 */
package com.zensavik.interfaces

import com.facebook.react.bridge.Promise

interface PrinterService {
  fun startPrinter(promise: Promise)
  fun cutPaper(promise: Promise)
  fun printCommand(commands: String, promise: Promise)
  fun printHTML(html: String, promise: Promise)
  fun openCashDrawer(promise: Promise)
  fun getPrinterStatus(promise: Promise)
}
