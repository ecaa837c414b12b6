/*
 * Destroys the held WebView when the Compose effect is disposed; a null state does nothing.
 */
package com.example.ui

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult

class WebViewDisposableEffect(
    private val webViewState: androidx.compose.runtime.MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        webViewState.value?.destroy()
    }
}
