/*
 * Stands in for a WebView's page loading: Robolectric's WebView loads nothing and reports no page
 * events. This shadow fetches the url on a thread (TLS and host names as the run set them), then on
 * the main thread tells the page's WebViewClient that the page finished, or that the main frame
 * failed. It runs no script.
 */
package com.jalrevel.rtmpcamera.stubs

import android.net.Uri
import android.os.Handler
import android.os.Looper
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
class ShadowFetchingWebView : ShadowWebView() {
    @RealObject private lateinit var view: WebView

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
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
            main.post {
                val client = webViewClient ?: return@post
                if (failure == null) {
                    client.onPageStarted(view, url, null)
                    client.onPageFinished(view, url)
                } else {
                    client.onReceivedError(view, MainFrameRequest(url), object : WebResourceError() {
                        override fun getErrorCode() = WebViewClient.ERROR_CONNECT
                        override fun getDescription() = failure.toString()
                    })
                }
            }
        }.start()
    }

    private class MainFrameRequest(private val url: String) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
