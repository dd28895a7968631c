/*
 * Builds a WebView that displays one local file, as a factory taking a Context.
 */
package com.ixrivio.pdftooffice

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File

class WebViewFactory(private val file: File) : (Context) -> WebView {
    override fun invoke(ctx: Context): WebView = WebView(ctx).apply {
        setBackgroundColor(Color.TRANSPARENT)
        settings.javaScriptEnabled = true
        settings.allowFileAccess = true
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        // Wide viewport with overview mode opens the page zoomed out to full width, and textZoom
        // 100 fixes text at 100% whatever the system font scale.
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.textZoom = 100
        webViewClient = WebViewClient()
        loadUrl(Uri.fromFile(file).toString())
    }
}
