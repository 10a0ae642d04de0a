package dev.hockey.test

import android.annotation.SuppressLint
import android.app.Activity
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.CompletableFuture

/**
 * Opens a feed page in a hidden WebView and completes the future with the first media request the
 * page makes, with that request's headers and the browser's user agent.
 */
internal class BrowserResolver(private val activity: Activity) {
    private var view: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    fun start(url: String, future: CompletableFuture<Playback>, referer: String) {
        cancel()
        view = WebView(activity).apply {
            settings.javaScriptEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            val agent = settings.userAgentString
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                    val target = request.url.toString()
                    if (Hockey.media(target)) {
                        val headers = request.requestHeaders.orEmpty()
                        future.complete(Playback(target, headers["Referer"] ?: url, headers, agent))
                    }
                    return null
                }
            }
            loadUrl(url, mapOf("Referer" to referer))
        }
    }

    fun cancel() {
        view?.run {
            stopLoading()
            destroy()
        }
        view = null
    }
}
