/*
 * Turns a bitmap into a design by passing it to JavaScript in one hidden WebView. render encodes
 * the image as a base64 JPEG data URL on a worker thread, stores it as a Job under a new id, and
 * asks the page on the main thread to run pmRender. The script reads the input through
 * Bridge.input and reports through done or fail, which remove the job and deliver a Result on the
 * main thread.
 */
package com.tordetra.pro

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * The shared design engine. Designs are drawn by a hidden WebView running
 * templates.js from the app's assets.
 */
object TemplateEngine {

    data class Design(val bitmap: Bitmap, val number: Int, val name: String)

    private var web: WebView? = null
    private var ready = false
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds pending work by id; it is read and emptied from the bridge thread, so it is a
     * concurrent map.
     */
    private val jobs = ConcurrentHashMap<Int, Job>()
    private val ids = AtomicInteger()
    // Blocks queued until templates.js has finished loading.
    private val waiting = ArrayList<() -> Unit>()

    private class Job(val input: String, val onDone: (Result<Design>) -> Unit)

    /** Render one design; the result is delivered on the main thread. */
    fun render(context: Context, src: Bitmap, index: Int = -1,
               onDone: (Result<Design>) -> Unit) {
        // Compression happens off the main thread.
        thread {
            val baos = ByteArrayOutputStream()
            src.compress(Bitmap.CompressFormat.JPEG, 95, baos)
            val input = "data:image/jpeg;base64," +
                Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
            val id = ids.incrementAndGet()
            // The callback is wrapped so the caller always runs on the main thread, even though
            // Bridge calls it from the bridge thread.
            jobs[id] = Job(input) { r -> main.post { onDone(r) } }
            // whenReady runs on the main thread because the WebView, ready and waiting are only
            // touched there.
            main.post {
                whenReady(context) {
                    web?.evaluateJavascript("pmRender($id, $index)", null)
                }
            }
        }
    }

    private fun whenReady(context: Context, run: () -> Unit) {
        if (ready) { run(); return }
        waiting.add(run)
        // A non-null view means the page is still loading, so this block only waits in the queue.
        if (web != null) return
        val view = WebView(context.applicationContext)
        view.settings.javaScriptEnabled = true
        view.settings.allowFileAccess = false
        view.addJavascriptInterface(Bridge, "Android")
        view.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                ready = true
                // Runs a copy of the queue, so a block that calls whenReady does not change the
                // list while it is being read.
                waiting.toList().forEach { it() }
                waiting.clear()
            }
        }
        web = view
        view.loadDataWithBaseURL("file:///android_asset/",
            "<!doctype html><html><body><script src=\"templates.js\"></script></body></html>",
            "text/html", "utf-8", null)
    }

    // Methods are called from the WebView's JavaScript bridge thread; these are tiny.
    private object Bridge {
        @android.webkit.JavascriptInterface
        fun input(id: Int): String = jobs[id]?.input ?: ""

        @android.webkit.JavascriptInterface
        fun done(id: Int, tpl: Int, name: String, dataUrl: String) {
            val job = jobs.remove(id) ?: return
            // Drops the data URL header up to the first comma; without a comma, the whole string
            // is decoded.
            val bytes = Base64.decode(dataUrl.substringAfter(','), Base64.DEFAULT)
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            job.onDone(
                if (bmp != null) Result.success(Design(bmp, tpl, name))
                else Result.failure(IllegalStateException("decode failed"))
            )
        }

        @android.webkit.JavascriptInterface
        fun fail(id: Int, message: String) {
            // Removing the job first means each callback fires at most once, and an unknown id is
            // ignored.
            jobs.remove(id)?.onDone?.invoke(Result.failure(IllegalStateException(message)))
        }
    }
}
