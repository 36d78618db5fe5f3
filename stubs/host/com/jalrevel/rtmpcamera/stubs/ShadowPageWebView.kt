/*
 * Stands in for the scripts of the pages a WebView shows: Robolectric's WebView runs no
 * JavaScript. A scoreboard page (one given the JalreVelExport bridge) calls pageReady once it has
 * loaded and rendered(token) after painting each state handed to it by script (window.renderBoard
 * or the live page's replay call); this shadow makes those calls on the main thread, where the
 * load and the script finish.
 */
package com.jalrevel.rtmpcamera.stubs

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowPageWebView : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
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

    companion object {
        /** Every script evaluated in a WebView, oldest first; a run clears it when it needs to. */
        val scripts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    }
}
