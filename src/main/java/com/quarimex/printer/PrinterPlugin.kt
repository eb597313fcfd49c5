/*
 * Prints a receipt on a built-in thermal printer for the web layer: the text arrives as
 * newline-separated lines in which marker lines pick out bold centered rows or the spot for an
 * optional Base64 QR image. The printer work runs on the driver's single-thread executor, where
 * the device is powered and initialised, paper is checked, and lines are gathered into `pending`.
 * Each gathered run of text is drawn into one bitmap by `renderTextBlock` and appended, and any QR
 * image is appended in between, so print order follows the text. Printing then starts and the call
 * is resolved or rejected from that thread.
 */
package com.quarimex.printer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fentavel.sdk.DriverManager
import com.fentavel.sdk.Printer
import com.fentavel.sdk.print.PrnStrFormat
import kotlin.math.ceil

@CapacitorPlugin(name = "Printer")
class PrinterPlugin : Plugin() {
    private val LARGE_MARKER = '\u0002'
    private val QR_MARKER = '\u0001'
    private val COLS = 32
    private val PAPER_WIDTH_PX = 384

    @PluginMethod
    fun print(call: PluginCall) {
        // `reject` returns Unit, so this also ends `print` when `text` is missing.
        val text = call.getString("text") ?: return call.reject("text required")
        val qrCode = call.getString("qrCode")

        try {
            val manager = DriverManager.getInstance()
            val sys = manager.baseSysDevice
            val prn = manager.printer
            // The job is queued, so `print` returns at once and the call is settled later from the
            // executor thread.
            manager.singleThreadExecutor.execute {
                synchronized(context.applicationContext) {
                    try {
                        // A nonzero firmware query result is read as a device that is not powered,
                        // which triggers power-on and a one-second wait.
                        if (sys.getFirmwareVer(arrayOfNulls<String>(1)) != 0) {
                            sys.sysPowerOn()
                            Thread.sleep(1000)
                        }
                        sys.setUartSpeed(460800)
                        sys.sdkInit()
                        // Check paper status
                        if (prn.printerStatus == -1403) {
                            // `return@execute` leaves the queued job, so nothing is rendered or
                            // printed.
                            call.reject("OUT_OF_PAPER")
                            return@execute
                        }

                        // Accumulate text lines and render them as bitmaps; a QR marker line
                        // flushes the pending lines before the QR image is appended.
                        val pending = ArrayList<Pair<String, Boolean>>()
                        // Appending all pending lines before a QR image keeps the text that came
                        // before the marker above it on paper.
                        fun flushLines() {
                            if (pending.isNotEmpty()) {
                                prn.setPrintAppendBitmap(renderTextBlock(pending), Layout.Alignment.ALIGN_CENTER)
                                pending.clear()
                            }
                        }
                        // A trailing newline yields an empty last line, which is printed as a
                        // blank row.
                        for (line in text.split('\n')) {
                            when {
                                // Only a line that is exactly the marker character counts, and a
                                // line with extra text falls through to the other branches.
                                line.length == 1 && line[0] == QR_MARKER -> {
                                    flushLines()
                                    if (!qrCode.isNullOrBlank()) {
                                        // A bad Base64 string or undecodable image is ignored, and
                                        // printing goes on without the QR.
                                        try {
                                            val bytes = Base64.decode(qrCode, Base64.DEFAULT)
                                            val qrBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                                            if (qrBitmap != null) {
                                                // The image is forced to 360×360 whatever its aspect
                                                // ratio, which fits inside the 384-px paper width.
                                                val scaled = Bitmap.createScaledBitmap(qrBitmap, 360, 360, true)
                                                prn.setPrintAppendBitmap(scaled, Layout.Alignment.ALIGN_CENTER)
                                            }
                                        } catch (_: Exception) {}
                                    }
                                }
                                // The marker character is removed and the rest is drawn bold and
                                // centered at normal size.
                                line.isNotEmpty() && line[0] == LARGE_MARKER ->
                                    pending.add(line.substring(1) to true)
                                else -> pending.add(line to false)
                            }
                        }
                        // Draws the lines after the last QR marker, or every line when there is
                        // none.
                        flushLines()

                        // Feed three blank lines
                        prn.setPrintAppendString("\n\n\n", PrnStrFormat())

                        // Start printing
                        val result = prn.setPrintStart()
                        // Every other start result is reported to the caller as success.
                        if (result == -1403) {
                            call.reject("OUT_OF_PAPER")
                        } else {
                            val res = JSObject()
                            res.put("success", true)
                            call.resolve(res)
                        }
                    } catch (e: Exception) {
                        call.reject(e.message ?: "Print failed")
                    }
                } // close synchronized
            }
        } catch (e: Exception) {
            // Catches only failures while getting the driver objects or queuing the job, since
            // errors inside the job are handled above.
            call.reject(e.message ?: "Printer init failed")
        }
    }

    /**
     * Draws each line as one row of a white 384-px-wide bitmap, with one row height for every
     * line.
     */
    private fun renderTextBlock(lines: List<Pair<String, Boolean>>): Bitmap {
        val paint = Paint().apply {
            color = Color.BLACK
            isAntiAlias = true
            typeface = Typeface.MONOSPACE
            textSize = 40f
        }
        // Scale the text so that COLS characters fill the paper width
        val longest = "0".repeat(COLS)
        // For example, if 32 digits measure 768 px at size 40, the size becomes 384 / 768 × 40 =
        // 20.
        val measured = paint.measureText(longest)
        if (measured > 0f) paint.textSize = PAPER_WIDTH_PX / measured * 40f
        // It is copied after scaling, so bold rows share the scaled size.
        val boldPaint = Paint(paint).apply {
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        }
        val fm = paint.fontMetrics
        // For example, ascent −30 and descent 8 give rows 38 px tall, so five lines make a 190-px
        // bitmap.
        val rowH = ceil((fm.descent - fm.ascent).toDouble()).toInt().coerceAtLeast(1)
        val height = (lines.size * rowH).coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(PAPER_WIDTH_PX, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        // `drawText` takes a baseline, so the first row starts one ascent down to keep its glyph
        // tops inside the bitmap.
        var y = -fm.ascent
        for ((line, isBold) in lines) {
            val p = if (isBold) boldPaint else paint
            if (isBold) {
                p.textAlign = Paint.Align.CENTER
                canvas.drawText(line, PAPER_WIDTH_PX / 2f, y, p)
            } else {
                p.textAlign = Paint.Align.LEFT
                canvas.drawText(line, 0f, y, p)
            }
            y += rowH
        }
        return bmp
    }
}
