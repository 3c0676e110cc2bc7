// Stand-in for the Dailymotion player SDK (a remote video service): a WebView showing a local page for the video, with a fullscreen button.
package com.dailymotion.android.player.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.dailymotion.android.player.sdk.events.FullScreenToggleRequestedEvent
import com.dailymotion.android.player.sdk.events.PlayerEvent

class PlayerWebView : WebView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var eventListener: ((PlayerEvent) -> Unit)? = null

    private var isFullscreen = false

    /**
     * No video plays here; kept as given.
     */
    var playWhenReady = true

    fun setIsWebContentsDebuggingEnabled(enabled: Boolean) {
        setWebContentsDebuggingEnabled(enabled)
    }

    fun setEventListener(listener: (PlayerEvent) -> Unit) {
        eventListener = listener
    }

    /**
     * Shows a local page for the video named by the "video" parameter.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun load(params: Map<String, String>) {
        settings.javaScriptEnabled = true
        addJavascriptInterface(PageButtons(), "player")
        val video = TextUtils.htmlEncode(params["video"].orEmpty())
        val html = "<html><body style=\"margin:0;background:#000;color:#fff;font-family:sans-serif\">" +
            "<p>Video $video</p>" +
            "<button id=\"fs\" onclick=\"player.fullscreen()\">${fullscreenLabel()}</button>" +
            "<script>function setFullscreen(label){document.getElementById('fs').textContent=label;}</script>" +
            "</body></html>"
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    /**
     * Sets the fullscreen button's state.
     */
    fun setFullscreenButton(fullscreen: Boolean) {
        isFullscreen = fullscreen
        evaluateJavascript("setFullscreen('${fullscreenLabel()}')", null)
    }

    /**
     * The fullscreen button's press: asks the listener to toggle fullscreen.
     */
    fun clickFullscreenButton() {
        eventListener?.invoke(FullScreenToggleRequestedEvent())
    }

    private fun fullscreenLabel() = if (isFullscreen) "Exit fullscreen" else "Fullscreen"

    private inner class PageButtons {
        // Called on the page's thread; the listener runs on the main thread.
        @JavascriptInterface
        fun fullscreen() {
            Handler(Looper.getMainLooper()).post { clickFullscreenButton() }
        }
    }
}
