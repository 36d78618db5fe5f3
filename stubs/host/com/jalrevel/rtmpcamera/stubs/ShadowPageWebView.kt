/*
 * Stands in for the pages a WebView shows: Robolectric's WebView loads no page and runs no
 * JavaScript. loadUrl fetches an http(s) url on a thread (TLS and host names as the run set them),
 * then on the main thread tells the page's WebViewClient that the page finished, or that the main
 * frame failed; a bundled (file:) page finishes at once. A scoreboard page (one given the
 * JalreVelExport bridge) calls pageReady once it has loaded and rendered(token) after painting each
 * state handed to it by script (window.renderBoard or the live page's replay call); this shadow
 * makes those calls on the main thread, where the load and the script finish.
 */
package com.jalrevel.rtmpcamera.stubs

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowPageWebView : ShadowWebView() {
    @RealObject private lateinit var view: WebView

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        if (!url.startsWith("http")) return loaded(url, null)
        val main = Handler(Looper.getMainLooper())
        Thread {
            val failure = runCatching {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 5_000
                connection.readTimeout = 5_000
                try {
                    check(connection.responseCode < 400) { "HTTP ${connection.responseCode}" }
                    connection.inputStream.use { it.readBytes() }
                } finally {
                    connection.disconnect()
                }
            }.exceptionOrNull()
            main.post { loaded(url, failure) }
        }.start()
    }

    private fun loaded(url: String, failure: Throwable?) {
        val client = webViewClient
        if (failure != null) {
            client?.onReceivedError(view, MainFrameRequest(url), object : WebResourceError() {
                override fun getErrorCode() = WebViewClient.ERROR_CONNECT
                override fun getDescription() = failure.toString()
            })
            return
        }
        client?.onPageStarted(view, url, null)
        client?.onPageFinished(view, url)
        bridge("pageReady")
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script
        Regex("\"token\":\"([^\"]*)\"").find(script)?.let { bridge("rendered", it.groupValues[1]) }
    }

    private fun bridge(method: String, vararg args: String) {
        val target = getJavascriptInterface("JalreVelExport") ?: return
        target.javaClass.getMethod(method, *args.map { String::class.java }.toTypedArray())
            .apply { isAccessible = true }
            .invoke(target, *args)
    }

    private class MainFrameRequest(private val url: String) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    companion object {
        /** Every script evaluated in a WebView, oldest first; a run clears it when it needs to. */
        val scripts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    }
}
