/*
 * Adapts WebView chrome events to callbacks supplied by the hosting UI. Load progress becomes a
 * 0–1 fraction plus loading and back-navigation flags, while full-screen video, file choosing and
 * JS alerts and confirms go to optional handlers or fall back to the default behaviour. In ONLINE
 * mode a new window gets a hidden WebView whose navigations are routed into the parent WebView,
 * out to other apps, or to the download helper, after which it is destroyed. Camera requests are
 * parked through onSetPendingPermissionRequest while the OS permission is asked, and cleared again
 * if WebView cancels them.
 */
package com.example.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat

import com.example.util.AppOperatingMode
import com.example.util.DownloadHelper
import com.example.util.LinkRouter
import com.example.util.OfflineSiteManager

class WebViewChromeClient(
    private val appOperatingMode: AppOperatingMode,
    private val onLoadingProgressChanged: (Float) -> Unit,
    private val onLoadingStatusChanged: (Boolean) -> Unit,
    private val getSwipeRefresh: () -> CustomSwipeRefreshLayout?,
    private val onCanGoBackChanged: (Boolean) -> Unit,
    private val context: Context,
    private val onDownloadFile: ((String) -> Unit)?,
    private val onShowFileChooser: ((ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Boolean)?,
    private val onShowCustomView: ((View, WebChromeClient.CustomViewCallback) -> Unit)?,
    private val onHideCustomView: (() -> Unit)?,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val getPendingPermissionRequest: () -> PermissionRequest?,
    private val onSetPendingPermissionRequest: (PermissionRequest?) -> Unit,
    private val nativeOnJsAlert: ((String, JsResult) -> Unit)?,
    private val nativeOnJsConfirm: ((String, JsResult) -> Unit)?
) : WebChromeClient() {

    /**
     * newProgress arrives as 0–100. For example, 45 reports 0.45f and loading true, while 100
     * reports 1.0f and loading false, and stops the pull-to-refresh spinner.
     */
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        val progress = newProgress / 100f
        onLoadingProgressChanged(progress)
        if (newProgress >= 100) {
            onLoadingStatusChanged(false)
            getSwipeRefresh()?.isRefreshing = false
        } else {
            onLoadingStatusChanged(true)
        }
        // This is re-read on every progress tick so the back-navigation state follows redirects
        // and history changes; a null view reports false.
        onCanGoBackChanged(view?.canGoBack() == true)

        // Purge network preloaders while the page loads in OFFLINE mode
        if (appOperatingMode == AppOperatingMode.OFFLINE && newProgress in 15..99) {
            // The script is injected on every tick from 15 to 99, so it can run many times during
            // one load; ticks below 15 and the final 100 are skipped.
            view?.evaluateJavascript(OfflineSiteManager.getPreloaderPurgeJs(), null)
        }
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // Returning false in any mode other than ONLINE tells WebView that no window was created,
        // so the page's new-window request is not opened.
        if (appOperatingMode != AppOperatingMode.ONLINE) return false

        // The non-null assertion throws if this is ever called without a view. The popup takes its
        // context and user agent from the parent so its requests match the parent's.
        val parentContext = view!!.context
        val innerWebView = WebView(parentContext).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            settings.setSupportZoom(false)
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            settings.userAgentString = view.settings.userAgentString

            // Accept cookies, including third-party ones, in the popup
            CookieManager.getInstance().run {
                setAcceptCookie(true)
                setAcceptThirdPartyCookies(this@apply, true)
            }

            // The popup is never shown on its own. Both hooks below send its navigations either
            // into the parent view captured as view or outside the app.
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    popupView: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    val url = request?.url?.toString() ?: return false
                    // Every branch below routes the link away, so the popup is destroyed after
                    // this returns.
                    android.os.Handler(android.os.Looper.getMainLooper()).post { popupView?.destroy() }

                    // Download URLs go to the helper and are consumed, so the popup never loads
                    // them.
                    if (DownloadHelper.isDownloadableUrl(url)) {
                        DownloadHelper.downloadFile(context, url, onDownloadStarted = onDownloadFile)
                        return true
                    }

                    // Any URL that is not http(s), such as mailto:, is handed to an external app.
                    // Only ActivityNotFoundException is caught, which shows a short toast, and the
                    // URL is consumed either way.
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        try {
                            val intent = android.content.Intent(
                                android.content.Intent.ACTION_VIEW,
                                Uri.parse(url)
                            )
                            context.startActivity(intent)
                        } catch (_: android.content.ActivityNotFoundException) {
                            Toast.makeText(
                                context,
                                "Нет приложения для открытия ссылки",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        return true
                    }

                    // request.url is non-null here because url was built from it; the parse
                    // fallback only keeps the type non-null.
                    val uri = request.url ?: Uri.parse(url)
                    if (LinkRouter.inApp(uri)) {
                        view.loadUrl(url)
                    } else {
                        LinkRouter.openOutside(context, uri)
                    }
                    return true
                }

                override fun onPageStarted(
                    popupView: WebView?,
                    url: String?,
                    favicon: Bitmap?
                ) {
                    // This catches loads that reach the popup without passing through
                    // shouldOverrideUrlLoading; page starts that are not http(s) are ignored here.
                    url ?: return
                    if (!(url.startsWith("http://") || url.startsWith("https://"))) return

                    // Stop the popup's own load, route the URL instead and then destroy the popup
                    popupView?.stopLoading()
                    android.os.Handler(android.os.Looper.getMainLooper()).post { popupView?.destroy() }
                    val uri = Uri.parse(url)

                    if (LinkRouter.inApp(uri)) {
                        view.loadUrl(url) // ← не popupView!
                    } else {
                        LinkRouter.openOutside(context, uri)
                    }
                }
            }
        }

        // The popup is handed back through the WebViewTransport in the message, and sendToTarget
        // completes the hand-off. If the message is null, nothing is attached, yet true is still
        // returned.
        val transport = resultMsg?.obj as? WebView.WebViewTransport
        transport?.webView = innerWebView
        resultMsg?.sendToTarget()
        return true
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // With no handler this returns false, which makes WebView cancel the chooser. A handler
        // that returns true takes ownership of filePathCallback and must invoke it.
        return onShowFileChooser?.invoke(filePathCallback, fileChooserParams) ?: false
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // Calls with a missing view or callback are ignored, so the handler always receives both.
        if (view != null && callback != null) {
            onShowCustomView?.invoke(view, callback)
        }
    }

    override fun onHideCustomView() {
        onHideCustomView?.invoke()
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        // Grant geolocation automatically for session to in-app origins only
        val allowed = origin != null && LinkRouter.inApp(Uri.parse(origin))
        // The final false asks WebView not to retain the decision, so later prompts reach this
        // method again. A null origin is denied.
        callback?.invoke(origin, allowed, false)
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        if (request == null) return
        val requestOrigin = request.origin
        // Requests from a null origin, or from one that LinkRouter does not treat as in-app, are
        // denied outright. Exceptions from deny and grant are only logged.
        if (requestOrigin == null || !LinkRouter.inApp(requestOrigin)) {
            try {
                request.deny()
            } catch (e: Exception) {
                Log.e("PawyumeWebView", "Error denying permission request", e)
            }
            return
        }
        // A null resource list becomes empty, so the grant then grants nothing.
        val resources = request.resources ?: emptyArray()
        
        // Handle VIDEO_CAPTURE (Camera) specifically
        if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                try {
                    request.grant(resources)
                } catch (e: Exception) {
                    Log.e("PawyumeWebView", "Error granting camera permission", e)
                }
            } else {
                // Request Android OS camera permission
                onSetPendingPermissionRequest(request)
                // The request is stored before launching so it can be answered once the OS
                // replies. Only one pending request is kept, so a second one replaces the first.
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        } else {
            // For other types of permission requests (or audio), grant directly
            try {
                request.grant(resources)
            } catch (e: Exception) {
                Log.e("PawyumeWebView", "Error granting permission request", e)
            }
        }
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest?) {
        // Only the parked camera request is cleared, matched by equality, so cancelling any other
        // request leaves the pending one in place.
        if (getPendingPermissionRequest() == request) {
            onSetPendingPermissionRequest(null)
        }
    }

    override fun onJsAlert(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        // Null messages become empty text. Any message that mentions a connection error in either
        // language is replaced with a fixed prompt to log in before rating posts.
        val msg = (message ?: "").let { text ->
            if (text.contains("ошибка соединения", ignoreCase = true) ||
                text.contains("connection error", ignoreCase = true)) {
                "Авторизуйтесь, чтобы оценивать посты"
            } else text
        }
        // Returning true tells WebView that the native handler owns result and must confirm it.
        // Without a handler or a result, the default dialog shows the rewritten text.
        return if (result != null && nativeOnJsAlert != null) {
            nativeOnJsAlert.invoke(msg, result)
            true
        } else super.onJsAlert(view, url, msg, result)
    }

    override fun onJsConfirm(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        // Unlike alerts, a null message is not replaced here, so it falls back to the default
        // confirm dialog.
        return if (message != null && result != null && nativeOnJsConfirm != null) {
            nativeOnJsConfirm.invoke(message, result)
            true
        } else super.onJsConfirm(view, url, message, result)
    }
}
