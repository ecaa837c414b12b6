/*
 * Adapts a WebView to the app's ONLINE or OFFLINE mode and mirrors page state into Compose state
 * holders. Navigation goes through shouldOverrideUrlLoading, which serves saved archives offline,
 * hands downloads to DownloadHelper, sends non-web schemes and out-of-app links to other apps, and
 * lets in-app web links load. shouldInterceptRequest gives empty bodies to network requests while
 * offline. The page callbacks (started, commit visible, finished, error) set and clear the
 * loading, back-navigation, progress and swipe-refresh states, switch game handling on or off, and
 * inject scripts. Online, they also schedule offline caching, and a main-frame error redirects to
 * a bundled connection screen.
 */
package com.example.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.example.util.AppOperatingMode
import com.example.util.LinkRouter

import kotlinx.coroutines.launch

/**
 * The Compose states belong to the caller, and this client only writes to them. swipeRefreshState
 * may hold null until the refresh layout exists, so every access to it is null-safe.
 */
class PawyumeWebViewClient(
    private val operatingMode: AppOperatingMode,
    private val ctx: android.content.Context,
    private val onDownloadStarted: ((String) -> Unit)?,
    private val cameraPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val isLoadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val canGoBackState: androidx.compose.runtime.MutableState<Boolean>,
    private val swipeRefreshState: androidx.compose.runtime.MutableState<CustomSwipeRefreshLayout?>,
    private val loadingProgressState: androidx.compose.runtime.MutableFloatState
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        // Returning false lets WebView load the URL itself, and a request with no URL gets that
        // default.
        val url = request?.url?.toString() ?: return false

        // Offline, every http or https link is consumed here, so navigation never reaches the
        // network. Other schemes return false and load normally.
        if (operatingMode == AppOperatingMode.OFFLINE) {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                val archivedFileUri = com.example.util.OfflineSiteManager.getSavedArchiveForUrl(ctx, url)
                if (archivedFileUri != null) {
                    // The archive's URI replaces the requested page, and returning true abandons
                    // the original request.
                    view?.loadUrl(archivedFileUri)
                    return true
                } else {
                    // Returning true here too keeps the WebView on the current page instead of
                    // trying the network.
                    Toast.makeText(ctx, "Ссылка недоступна в оффлайн-режиме", Toast.LENGTH_SHORT).show()
                    return true
                }
            }
            return false
        }

        // Handle generic download files
        if (com.example.util.DownloadHelper.isDownloadableUrl(url)) {
            // This check runs before scheme routing, so a downloadable http link is downloaded
            // rather than opened in the app or outside it.
            com.example.util.DownloadHelper.downloadFile(ctx, url, onDownloadStarted = onDownloadStarted)
            return true
        }

        // Handle custom schemes or non-http schemes
        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                ctx.startActivity(intent)
                return true
            } catch (e: ActivityNotFoundException) {
                // Returning true even on failure stops WebView from trying to render a scheme it
                // cannot handle.
                Toast.makeText(ctx, "Нет приложения для открытия ссылки", Toast.LENGTH_SHORT).show()
                return true
            }
        }

        // Default routes or outside links routing
        val parsedUri = request?.url ?: Uri.parse(url)
        return if (url.startsWith("http://") || url.startsWith("https://")) {
            // Links that LinkRouter does not keep in the app are opened outside and consumed.
            // In-app links return false and load here.
            if (!LinkRouter.inApp(parsedUri)) {
                LinkRouter.openOutside(ctx, parsedUri)
                true
            } else {
                false
            }
        } else {
            false
        }
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // An empty string matches none of the checks below, so a null request falls through to the
        // default handling.
        val url = request?.url?.toString() ?: ""

        // Вызовы WordPress AJAX API не перехватываются
        if (url.contains("admin-ajax.php")) {
            // This check runs before the offline block, so such calls keep their default handling
            // even in OFFLINE mode.
            return super.shouldInterceptRequest(view, request)
        }

        // Полная блокировка любых сетевых запросов в оффлайн режиме
        if (operatingMode == AppOperatingMode.OFFLINE) {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // Вместо ответа сети отдаётся пустое тело
                return WebResourceResponse("text/plain", "UTF-8", java.io.ByteArrayInputStream(ByteArray(0)))
            }
        }

        return super.shouldInterceptRequest(view, request)
    }

    override fun onPageStarted(
        view: WebView?,
        url: String?,
        favicon: Bitmap?
    ) {
        // The flag is set before anything else, and onPageFinished or onReceivedError clears it.
        isLoadingState.value = true
        (ctx as? com.example.MainActivity)?.updateImmersive(false)
        // This is set at start and again at finish because the back history changes during
        // navigation.
        canGoBackState.value = view?.canGoBack() == true

        val curUrl = url ?: ""
        // A URL containing "pawplay" or "game=", such as ".../play?game=3", counts as a game page.
        // Pull-to-refresh and its touch interception are then turned off, so game gestures are not
        // taken as refreshes.
        val isGame = curUrl.contains("pawplay") || curUrl.contains("game=")
        swipeRefreshState.value?.isEnabled = !isGame
        swipeRefreshState.value?.disableInterception = isGame

        // Force reset to portrait on page load if not playing PAWPLAY
        if (!isGame) {
            (ctx as? com.example.MainActivity)?.updateOrientation("portrait")
        }

        // Запрашиваем разрешение на камеру, если адрес содержит "pawid"
        if (curUrl.contains("pawid")) {
            // Permission is requested only when it is missing, and the result goes to the caller's
            // launcher callback.
            if (androidx.core.content.ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
            }
        }

        // Убираем прелоадер сразу при старте загрузки
        if (operatingMode == AppOperatingMode.OFFLINE) {
            // This is the first of three runs of the same purge script: here, when the page is
            // first drawn, and when loading finishes.
            view?.evaluateJavascript(com.example.util.OfflineSiteManager.getPreloaderPurgeJs(), null)
        }
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        // Повторная зачистка прелоадера при отрисовке страницы
        if (operatingMode == AppOperatingMode.OFFLINE) {
            view?.evaluateJavascript(com.example.util.OfflineSiteManager.getPreloaderPurgeJs(), null)
        }
    }

    override fun onPageFinished(
        view: WebView?,
        url: String?
    ) {
        val curUrl = url ?: ""
        isLoadingState.value = false
        // Progress is forced to 1f and any pull-started refresh spinner is stopped, whatever
        // earlier progress updates reported.
        loadingProgressState.floatValue = 1f
        swipeRefreshState.value?.isRefreshing = false
        canGoBackState.value = view?.canGoBack() == true

        // Если мы в игре — блокируем Swipe Refresh системы тут же
        val isGame = curUrl.contains("pawplay") || curUrl.contains("game=")
        // The game check is repeated with the finished URL, which after a redirect can differ from
        // the one seen in onPageStarted.
        swipeRefreshState.value?.isEnabled = !isGame
        swipeRefreshState.value?.disableInterception = isGame

        // Сохраняем cookies на диск
        CookieManager.getInstance().flush()

        // Убираем горизонтальный скролл через overflow-x:clip на html/body.
        // Стиль вставляется через <style>-тег с защитой от двойной вставки.
        view?.evaluateJavascript("(function(){if(document.getElementById('pw-nox'))return;var s=document.createElement('style');s.id='pw-nox';s.textContent='html,body{overflow-x:clip!important;overscroll-behavior-x:none!important;max-width:100%!important}';(document.head||document.documentElement).appendChild(s)})();", null)

        // The version name is placed inside a JS string and the code as a number literal. For
        // example, name 1.2 and code 12 give pawyumeAppVersion = "1.2" and pawyumeAppVersionCode =
        // 12. The viewport meta is created if absent and always overwritten to disable zoom, and
        // any error in that step is swallowed.
        val currentVersionName = com.example.util.AppVersionHelper.getVersionName(ctx)
        val currentVersionCode = com.example.util.AppVersionHelper.getVersionCode(ctx)
        view?.evaluateJavascript(
            """
                                    (function() {
                                        window.isPawyumeApp = true;
                                        window.pawyumeAppVersion = "$currentVersionName";
                                        window.pawyumeAppVersionCode = $currentVersionCode;
                                        document.documentElement.classList.add('is-pawyume-app');
                                        try {
                                            var meta = document.querySelector('meta[name="viewport"]');
                                            if (!meta) {
                                                meta = document.createElement('meta');
                                                meta.name = 'viewport';
                                                document.head.appendChild(meta);
                                            }
                                            meta.setAttribute('content', 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no');
                                        } catch (e) {}
                                    })();
                                    """.trimIndent(), null
        )

        // Page scripts, the same in both modes
        val isOffline = operatingMode == AppOperatingMode.OFFLINE
        injectPageScripts(view, isOffline)

        // Финальная зачистка preloader на финише загрузки
        if (isOffline) {
            view?.evaluateJavascript(com.example.util.OfflineSiteManager.getPreloaderPurgeJs(), null)
        }

        // Offline cache work when ONLINE
        if (operatingMode == AppOperatingMode.ONLINE && view != null && url != null) {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                val isHomePage = url.removeSuffix("/").endsWith("site.example") || url.endsWith("/feed")
                // Both values passed to the save callback are ignored.
                if (isHomePage) {
                    // Save the home page archive
                    com.example.util.OfflineSiteManager.saveSiteArchive(view, ctx) { _, _ -> }
                }
                // Background task after page load
                kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                    // This runs on the IO dispatcher for every finished online web page, not only
                    // home pages, in a new scope that is not tied to this client.
                    checkNotificationsAfterPageFinished(ctx)
                }
            }
        }
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
    ) {
        // Every SSL error cancels the load, so a page with a certificate problem is never shown.
        handler?.cancel()
    }

    @Suppress("DEPRECATION")
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // These are cleared only for a main-frame error; a failed image or script leaves the page
        // loading.
        if (request?.isForMainFrame == true) {
            isLoadingState.value = false
            swipeRefreshState.value?.isRefreshing = false
        }

        // Если мы находимся в ONLINE режиме и возникла ошибка для основного фрейма,
        // перенаправляем пользователя на локальный экран connection.html
        if (operatingMode == AppOperatingMode.ONLINE && request?.isForMainFrame == true) {
            // A missing error object yields code 0.
            val errorCode = error?.errorCode ?: 0
            android.util.Log.w("PawyumeWebView", "Navigation error in Online mode: code=$errorCode, desc=${error?.description}")

            // Пропускаем локальные файлы и ошибки схемы, адреса и файлов
            val requestUrl = request.url?.toString() ?: ""
            if (!requestUrl.startsWith("file://") && errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME && errorCode != WebViewClient.ERROR_BAD_URL && errorCode != WebViewClient.ERROR_FILE && errorCode != WebViewClient.ERROR_FILE_NOT_FOUND) {
                val encodedUrl = Uri.encode(requestUrl)
                val errDesc = Uri.encode(error?.description?.toString() ?: "")
                val connectionUrl = "file:///android_asset/connection.html?u=$encodedUrl&c=$errorCode&d=$errDesc"
                view?.let {
                    // Posting to the view's queue makes loadUrl run after this error callback
                    // returns rather than inside it.
                    it.post {
                        it.loadUrl(connectionUrl)
                    }
                }
            }
        }
    }
}
