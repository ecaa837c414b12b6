/*
 * Hosts the site in a Compose screen: a WebView inside a pull-to-refresh layout, a thin progress
 * bar while online pages load, and a banner the user can close in offline mode. The operating mode
 * is read once. It then sets the cache policy, which URLs the JavaScript bridge may load, whether
 * downloads run, what loads first and what a pull-to-refresh does. Progress, loading status, back
 * availability and the swipe layout live in Compose state holders. The chrome and page clients
 * write them and the overlays and back handler read them. A camera permission launcher answers
 * whatever WebView permission request was parked in state. injectPageScripts separately runs a
 * script of page tweaks in a given WebView.
 */
package com.example.ui

import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.util.AppOperatingMode
import com.example.util.AppSession
import com.example.util.AppVersionHelper
import com.example.util.DownloadHelper
import com.example.util.LinkRouter
import com.example.util.OfflineSiteManager
import com.example.util.PawyumeWebAppInterface

/**
 * Start page when no initialUrl is passed. Online it is loaded as is; offline it is first passed
 * through OfflineSiteManager.getOfflineStartupUri.
 */
const val DEFAULT_HOME_URL = "https://home.example"

/**
 * Tag for the Log.e calls in the camera permission callback.
 */
private const val TAG = "PawyumeWebView"

/**
 * The WebView is built once in AndroidView's factory, so the URL and callbacks it captures are
 * those of the first composition. Passing a different initialUrl or different callbacks on a later
 * recomposition does not reach the WebView that already exists.
 */
@Composable
fun PawyumeWebView(
    modifier: Modifier = Modifier,
    initialUrl: String = DEFAULT_HOME_URL,
    onWebViewCreated: ((WebView) -> Unit)? = null,
    onFileChooserRequested: ((filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?) -> Boolean)? = null,
    onCustomViewShow: ((view: View, callback: WebChromeClient.CustomViewCallback) -> Unit)? = null,
    onCustomViewHide: (() -> Unit)? = null,
    onJsAlert: ((message: String, result: JsResult) -> Unit)? = null,
    onJsConfirm: ((message: String, result: JsResult) -> Unit)? = null,
    onDownloadStarted: ((filename: String) -> Unit)? = null
) {
    val context = LocalContext.current
    // Remembered, so the mode is fixed for the life of this composable. Every mode check below,
    // including those inside the WebView's listeners, uses this one value, so a mode change
    // elsewhere takes effect only when the composable is recreated.
    val operatingMode = remember { AppSession.getOperatingMode(context) }
    // Set from inside the factory once the WebView is configured, so that the back handler and the
    // dispose block can reach it.
    var webView: WebView? by remember { mutableStateOf(null) }
    // Kept as a State object as well as a delegate because the holder itself goes to
    // PawyumeWebViewClient, while the chrome client gets a getter. Both then see the same layout
    // once the factory stores it.
    val swipeRefreshLayoutState = remember { mutableStateOf<CustomSwipeRefreshLayout?>(null) }
    var swipeRefreshLayout by swipeRefreshLayoutState
    // Progress as a fraction, where 1 means done and hides the bar. The holder goes to the page
    // client, while the chrome client writes through a lambda.
    val progressState = remember { mutableFloatStateOf(0f) }
    var progress by progressState
    // Starts true so the bar can show during the first load, before any client reports a status.
    val isLoadingState = remember { mutableStateOf(true) }
    var isLoading by isLoadingState
    // Drives BackHandler's enabled flag. While it is false the back press is not intercepted here
    // and passes to the next handler in line.
    val canGoBackState = remember { mutableStateOf(false) }
    var canGoBack by canGoBackState
    // Lives only in this composition: once closed, the banner stays hidden until the composable is
    // recreated.
    var isOfflinePromptDismissed by remember { mutableStateOf(false) }
    // Computed once, so the banner keeps this text even if an archive is saved while the screen is
    // open.
    val formattedTimestamp = remember { OfflineSiteManager.getLastArchiveTimestampFormatted(context) }

    // Permission launcher for Camera permission
    var pendingPermissionRequest by remember { mutableStateOf<PermissionRequest?>(null) }
    // The result arrives after the system dialog closes, so the chrome client parks the WebView
    // request in pendingPermissionRequest before launching. If nothing is parked when the result
    // comes, it is ignored.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        pendingPermissionRequest?.let { req ->
            if (isGranted) {
                try {
                    // A request with a null resource list is granted video capture instead.
                    val reqResources = req.resources ?: arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                    req.grant(reqResources)
                } catch (e: Exception) {
                    // A failed grant is logged and swallowed so the callback never throws. The
                    // parked request is still cleared below.
                    Log.e(TAG, "Failed to grant permission request", e)
                }
            } else {
                try {
                    // The page is told no when the user declines the system permission.
                    req.deny()
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to deny permission request", e)
                }
            }
            // Cleared in both branches, so a later launcher result cannot answer the same request
            // a second time.
            pendingPermissionRequest = null
        }
    }

    // Setup Android back button press Handler
    BackHandler(enabled = canGoBack) {
        // canGoBack is reported by the clients and may lag behind the WebView's real history, so
        // it is checked again here. If the WebView cannot go back, the press is consumed and
        // nothing happens.
        webView?.let { view ->
            if (view.canGoBack()) {
                view.goBack()
            }
        }
    }

    // The Box stacks the WebView under the two top-aligned overlays. Its background matches the
    // WebView's, so no other color shows before the first paint.
    Box(modifier = modifier.fillMaxSize().background(Color(0xFF121214))) {
        // The factory runs once per composable instance. Everything set up inside it stays bound
        // to the values captured at that time.
        AndroidView(
            factory = { ctx ->
                val swipeLayout = CustomSwipeRefreshLayout(ctx).apply {
                    // The swipe layout fills the Box; the WebView added to it below fills the
                    // layout.
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // The refresh spinner cycles through these colors while spinning.
                    setColorSchemeColors(
                        android.graphics.Color.parseColor("#D0BCFF"),
                        android.graphics.Color.parseColor("#EFB8C8"),
                        android.graphics.Color.parseColor("#4F378B")
                    )
                    // Fill of the circle behind the spinner.
                    setProgressBackgroundColorSchemeColor(android.graphics.Color.parseColor("#2B2930"))
                }

                val wv = WebView(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // Matches the Box background so pages without their own background do not
                    // flash white.
                    setBackgroundColor(android.graphics.Color.parseColor("#121214"))

                    // 1. Configure CookieManager
                    val cookieManager = CookieManager.getInstance()
                    // Cookies are on for this process-wide manager, and third-party cookies are
                    // allowed for this WebView only.
                    cookieManager.setAcceptCookie(true)
                    cookieManager.setAcceptThirdPartyCookies(this, true)
                    // Mark requests to the site as coming from the app
                    try {
                        // Sets the marker cookie on the home origin before any load, so the very
                        // first request already carries it. An exception is swallowed and loading
                        // goes on without the cookie.
                        cookieManager.setCookie("https://home.example", "pawyume_in_app=1; Path=/; Max-Age=31536000")
                    } catch (e: Exception) { }

                    // 2. WebSettings
                    settings.apply {
                        // JavaScript must be on for the bridge and the injected scripts to work at
                        // all.
                        javaScriptEnabled = true
                        // Local storage for pages that keep state between visits.
                        domStorageEnabled = true
                        databaseEnabled = true
                        allowFileAccess = true
                        @Suppress("DEPRECATION")
                        allowContentAccess = true
                        @Suppress("DEPRECATION")
                        allowFileAccessFromFileURLs = false
                        @Suppress("DEPRECATION")
                        allowUniversalAccessFromFileURLs = false
                        
                        // Follow the page's viewport meta tag instead of an overview zoom; no zooming
                        loadWithOverviewMode = false
                        // With overview mode off and the wide viewport on, the page's viewport
                        // meta tag sets the layout width.
                        useWideViewPort = true
                        // All zoom is off: no pinch, no built-in controls, no on-screen buttons.
                        setSupportZoom(false)
                        builtInZoomControls = false
                        displayZoomControls = false
                        
                        // Load images automatically
                        loadsImagesAutomatically = true
                        // Network images load along with the page rather than being held back.
                        blockNetworkImage = false
                        
                        // Prefer the cache in offline mode
                        cacheMode = if (operatingMode == AppOperatingMode.ONLINE) {
                            // Online, normal HTTP caching rules decide.
                            WebSettings.LOAD_DEFAULT
                        } else {
                            // Offline, any cached copy is used, even an expired one. The network
                            // is tried only when nothing is cached.
                            WebSettings.LOAD_CACHE_ELSE_NETWORK
                        }
                        
                        // Mixed content handled as in a modern browser
                        mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                        // Media may start playing without a tap.
                        mediaPlaybackRequiresUserGesture = false
                        
                        // GEOLOCATION SUPPORT
                        setGeolocationEnabled(true)
                        
                        // Allow pop-up windows
                        javaScriptCanOpenWindowsAutomatically = true
                        // With multiple windows supported, window.open and target=_blank links go
                        // to the chrome client's onCreateWindow instead of replacing the current
                        // page.
                        setSupportMultipleWindows(true)
                        
                        // Strip the WebView markers and append the app tag to the User Agent
                        val defaultAgent = userAgentString.replace("; wv", "").replace("Version/4.0 ", "")
                        // Appends the app tag. For example, version name 1.2 with code 12 adds "
                        // PawyumeApp/1.2 (12)" to the end.
                        userAgentString = "$defaultAgent PawyumeApp/${AppVersionHelper.getVersionName(ctx)} (${AppVersionHelper.getVersionCode(ctx)})"
                    }

                    // Only the vertical scrollbar, no overscroll effect
                    isHorizontalScrollBarEnabled = false
                    // Only vertical scrolling shows a scrollbar.
                    isVerticalScrollBarEnabled = true
                    setScrollContainer(true)
                    // No glow or stretch at the scroll edges.
                    overScrollMode = View.OVER_SCROLL_NEVER

                    // 3. Register Pawyume Javascript Interface Hook Bridge
                    addJavascriptInterface(
                        PawyumeWebAppInterface(ctx) { request ->
                            post {
                                // Only the site's own pages load here, and offline only its saved archives
                                if (operatingMode == AppOperatingMode.ONLINE) {
                                    // Bridge methods run on a background thread, so loading is
                                    // posted to the WebView's thread. Online, only URLs that
                                    // LinkRouter.isOwn accepts are loaded; any other request is
                                    // dropped without feedback.
                                    if (LinkRouter.isOwn(Uri.parse(request))) loadUrl(request)
                                } else {
                                    val archivedFileUri = OfflineSiteManager.getSavedArchiveForUrl(ctx, request)
                                    if (archivedFileUri != null) {
                                        loadUrl(archivedFileUri)
                                    } else if (request.startsWith("file://") && OfflineSiteManager.isSavedArchiveFile(ctx, request)) {
                                        loadUrl(request)
                                    } else {
                                        // Anything else offline shows a short toast and leaves the
                                        // current page as it is.
                                        Toast.makeText(ctx, "Страница недоступна в офлайн-режиме", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        },
                        "AndroidNotifications"
                    )

                    // 4. Download listener, active only online
                    setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
                        if (operatingMode == AppOperatingMode.ONLINE) {
                            // Online only: offline, download requests are ignored. The start
                            // callback is passed along even when it is null.
                            DownloadHelper.downloadFile(ctx, url, userAgent, contentDisposition, mimetype, onDownloadStarted)
                        }
                    }

                    // 5. Register WebChrome Client
                    webChromeClient = WebViewChromeClient(
                        appOperatingMode = operatingMode,
                        onLoadingProgressChanged = { progress = it },
                        onLoadingStatusChanged = { isLoading = it },
                        getSwipeRefresh = { swipeRefreshLayout },
                        onCanGoBackChanged = { canGoBack = it },
                        context = ctx,
                        onDownloadFile = onDownloadStarted,
                        onShowFileChooser = onFileChooserRequested,
                        onShowCustomView = onCustomViewShow,
                        onHideCustomView = onCustomViewHide,
                        cameraPermissionLauncher = cameraPermissionLauncher,
                        getPendingPermissionRequest = { pendingPermissionRequest },
                        onSetPendingPermissionRequest = { pendingPermissionRequest = it },
                        nativeOnJsAlert = onJsAlert,
                        nativeOnJsConfirm = onJsConfirm
                    )

                    // 6. Register WebView Client
                    webViewClient = PawyumeWebViewClient(
                        operatingMode = operatingMode,
                        ctx = ctx,
                        onDownloadStarted = onDownloadStarted,
                        cameraPermissionLauncher = cameraPermissionLauncher,
                        isLoadingState = isLoadingState,
                        canGoBackState = canGoBackState,
                        swipeRefreshState = swipeRefreshLayoutState,
                        loadingProgressState = progressState
                    )

                    // Initial launch loading
                    if (operatingMode == AppOperatingMode.ONLINE) {
                        // Launch dynamic startup URL or default Home
                        loadUrl(initialUrl)
                    } else {
                        // Offline, the WebView loads whatever start URI OfflineSiteManager
                        // resolves from initialUrl instead of the live URL.
                        val offlineTarget = OfflineSiteManager.getOfflineStartupUri(ctx, initialUrl)
                        loadUrl(offlineTarget)
                    }

                    // Set after the first loadUrl call. The caller's onWebViewCreated below
                    // receives this same instance.
                    webView = this
                    onWebViewCreated?.invoke(this)

                    // Let the swipe layout check the WebView's scroll position
                    swipeLayout.targetWebView = this
                    // The WebView must be the swipe layout's child for pull-to-refresh to wrap it.
                    // The direct reference above is what the layout uses for its scroll check.
                    swipeLayout.addView(this)
                    
                    // Each pull runs this listener; what it does depends on the fixed operating
                    // mode.
                    swipeLayout.setOnRefreshListener {
                        if (operatingMode == AppOperatingMode.ONLINE) {
                            // Online, a plain reload. The spinner is not stopped here and stays on
                            // until something else clears it.
                            reload()
                        } else {
                            // Before the first load the url is null. It is treated as empty, so it
                            // falls to the refreshOfflineData branch.
                            val url = this.url ?: ""
                            if (url.startsWith("file://") && url.endsWith(".mht")) {
                                reload()
                                // The purge script is sent right after the reload call, against
                                // whatever page is current when it runs.
                                evaluateJavascript(OfflineSiteManager.getPreloaderPurgeJs(), null)
                            } else {
                                // Other offline pages are asked to refresh their own data, but
                                // only if the page defines window.refreshOfflineData. Otherwise
                                // nothing happens.
                                evaluateJavascript("if (window.refreshOfflineData) window.refreshOfflineData();", null)
                            }
                            // Offline, the spinner is stopped at once rather than waiting for any
                            // load to report back.
                            swipeRefreshLayout?.isRefreshing = false
                        }
                    }

                    // Stored last, after the listener is attached, so the chrome client's getter
                    // and the page client's holder only ever see a fully set-up layout.
                    swipeRefreshLayout = swipeLayout
                }

                swipeLayout
            },
            modifier = Modifier.fillMaxSize()
        )

        // Show top-aligned Material linear loading indicator during start loads
        AnimatedVisibility(
            visible = operatingMode == AppOperatingMode.ONLINE && isLoading && progress < 1f,
            modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // Tapping the 3 dp strip forces loading off and progress to 1. This hides the bar
            // until a client reports a new load.
            Box(modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Tapping the bar ends the loading state
                    isLoading = false
                    progress = 1f
                })
            {
                // The progress lambda reads the state at draw time, so updates move the bar
                // without rebuilding this block.
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = Color.Transparent
                )
            }
        }

        // Offline mode banner
        AnimatedVisibility(
            visible = operatingMode == AppOperatingMode.OFFLINE && !isOfflinePromptDismissed,
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut()
        ) {
            // The banner floats over the page with slight transparency and a shadow. It does not
            // push the WebView content down.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.95f),
                shadowElevation = 4.dp
            ) {
                // The text side takes the remaining width through its weight, and the close button
                // keeps its fixed 28 dp.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Left text side
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Small round status dot in the same amber as the label.
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(Color(0xFFFFA000))
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // The mode label sits above the last archive time.
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text(
                                text = "АВТОНОМНЫЙ РЕЖИМ",
                                color = Color(0xFFFFA000),
                                style = MaterialTheme.typography.labelSmall.copy(
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = 0.5.sp
                                )
                            )
                            // Cut to one line with an ellipsis, so a long timestamp cannot push
                            // the close button off the row.
                            Text(
                                text = formattedTimestamp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp)
                            )
                        }
                    }
                    // Dismisses the banner
                    IconButton(
                        onClick = { isOfflinePromptDismissed = true },
                        modifier = Modifier.size(28.dp)
                    ) {
                        // The icon only; the click is handled by the enclosing IconButton.
                        Icon(imageVector = Icons.Filled.Close, contentDescription = null)
                    }
                }
            }
        }
    }

    // Bind clean-up callbacks
    DisposableEffect(Unit) {
        // Keyed on Unit, so this runs only when the composable leaves composition, not on
        // recomposition.
        onDispose {
            // Runs only if a WebView was created. Loading stops first so no callback fires into a
            // view that is being torn down.
            webView?.apply {
                stopLoading()
                removeAllViews()
                // Inside apply this still clears the Compose state variable, because WebView has
                // no property of that name.
                webView = null
                // destroy comes last. No call may be made on the WebView after it.
                destroy()
            }
        }
    }
}

/**
 * Injects page scripts: orientation and fullscreen hooks for PawPlay, a Notification polyfill,
 * alert rewording, hiding of author-box edit links, capture of the current post for offline use,
 * and removal of custom like styling.
 */
fun injectPageScripts(webView: WebView?, isOffline: Boolean) {
    // With no WebView the call does nothing.
    if (webView == null) return
    
    // The script is a single self-invoking function with nested try blocks, so one failing tweak
    // does not stop the rest. Every bridge call first checks that window.AndroidNotifications and
    // the method exist. Orientation lock asks the bridge for the given orientation, or landscape;
    // unlock asks for portrait. On URLs containing "pawplay", fullscreen requests on .pyg-stage
    // elements, or inside .pyg-player or .pyg-stage, ask for landscape and are rejected; other
    // elements use the original method. Clicks on exit or close controls ask for portrait.
    // Notification and showNotification forward title, body and data.url to postNotification. They
    // fall back to "PAWYUME" and the current URL, and permission always reports granted.
    val jsFixes = """
(function() {
    try {
        var isPawPlay = window.location.href.indexOf('pawplay') !== -1;
        try {
            if (!window.screen) { window.screen = {}; }
            if (!window.screen.orientation) {
                window.screen.orientation = {
                    type: 'portrait-primary',
                    angle: 0
                };
            }
            window.screen.orientation.lock = function(orient) {
                try {
                    if (window.AndroidNotifications && window.AndroidNotifications.setOrientation) {
                        window.AndroidNotifications.setOrientation(orient || 'landscape');
                    }
                } catch(e) {}
                return Promise.resolve();
            };
            window.screen.orientation.unlock = function() {
                try {
                    if (window.AndroidNotifications && window.AndroidNotifications.setOrientation) {
                        window.AndroidNotifications.setOrientation('portrait');
                    }
                } catch(e) {}
                return Promise.resolve();
            };
            if (isPawPlay) {
                var origReq = Element.prototype.requestFullscreen || Element.prototype.webkitRequestFullscreen;
                var patchedReq = function(options) {
                    if (this.classList && (this.classList.contains('pyg-stage') || (this.closest && this.closest('.pyg-player, .pyg-stage')))) {
                        if (window.AndroidNotifications && window.AndroidNotifications.setOrientation) {
                            window.AndroidNotifications.setOrientation('landscape');
                        }
                        return Promise.reject(new Error('Use pseudo-fullscreen for iframe'));
                    }
                    return origReq ? origReq.call(this, options) : Promise.reject(new Error('Fullscreen not supported'));
                };
                if (Element.prototype.requestFullscreen) {
                    Element.prototype.requestFullscreen = patchedReq;
                }
                if (Element.prototype.webkitRequestFullscreen) {
                    Element.prototype.webkitRequestFullscreen = patchedReq;
                }
                document.addEventListener('click', function(e) {
                    if (e.target && (e.target.closest('.pyg-exit, .pyg-m-close, .pyg-m-backdrop'))) {
                        if (window.AndroidNotifications && window.AndroidNotifications.setOrientation) {
                            window.AndroidNotifications.setOrientation('portrait');
                        }
                    }
                }, true);
            }
        } catch(ePP) {}
        try {
            if (!window.Notification || window.Notification.__isPolyfill) {
                window.Notification = function(title, options) {
                    options = options || {};
                    var body = options.body || '';
                    var data = options.data || {};
                    var targetUrl = (data && data.url) || options.url || window.location.href;
                    if (window.AndroidNotifications && window.AndroidNotifications.postNotification) {
                        window.AndroidNotifications.postNotification(title || 'PAWYUME', body, targetUrl);
                    }
                    this.title = title;
                    this.body = body;
                    this.close = function() {};
                };
                window.Notification.permission = "granted";
                window.Notification.requestPermission = function(cb) {
                    if (cb) cb("granted");
                    return Promise.resolve("granted");
                };
                window.Notification.__isPolyfill = true;
            }
            if (typeof ServiceWorkerRegistration !== 'undefined' && ServiceWorkerRegistration.prototype) {
                ServiceWorkerRegistration.prototype.showNotification = function(title, options) {
                    options = options || {};
                    var body = options.body || '';
                    var data = options.data || {};
                    var targetUrl = (data && data.url) || options.url || window.location.href;
                    if (window.AndroidNotifications && window.AndroidNotifications.postNotification) {
                        window.AndroidNotifications.postNotification(title || 'PAWYUME', body, targetUrl);
                    }
                    return Promise.resolve();
                };
            }
        } catch(eNotif) {}
        // Intercept window.alert for unauthorized like feedback
        try {
            var origAlert = window.alert;
            window.alert = function(msg) {
                var str = String(msg || '');
                if (str.toLowerCase().indexOf('ошибка соединения') !== -1 || str.toLowerCase().indexOf('connection error') !== -1) {
                    str = 'Авторизуйтесь, чтобы оценивать посты';
                }
                return origAlert ? origAlert.call(window, str) : undefined;
            };
        } catch(eAlert) {}
        function removeAuthorBoxEditButton() {
            try {
                var authorBoxSelectors = [
                    '.author-box', '.post-author-box', '.author-bio', '.author-info',
                    '.author-profile', '.saboxplugin-wrap', '.entry-author'
                ];
                var boxes = document.querySelectorAll(authorBoxSelectors.join(','));
                for (var b = 0; b < boxes.length; b++) {
                    var box = boxes[b];
                    var editEls = box.querySelectorAll('a.post-edit-link, .edit-post-link, a.edit-link');
                    for (var e = 0; e < editEls.length; e++) {
                        var el = editEls[e];
                        el.style.setProperty('display', 'none', 'important');
                    }
                }
            } catch(e) {}
        }
        removeAuthorBoxEditButton();
        setTimeout(removeAuthorBoxEditButton, 1000);
        if (!window.location.href.startsWith('file://')) {
            function capturePostsForOffline() {
                try {
                    if (!window.AndroidNotifications || !window.AndroidNotifications.savePostToCache) return;
                    var article = document.querySelector('article, .post, .single-post, .entry-content');
                    if (article) {
                        var titleEl = document.querySelector('h1.entry-title, h1.post-title, h1');
                        var authorEl = document.querySelector('.author, .vcard, .author-name, .posted-by');
                        var excerptEl = document.querySelector('.entry-content p, .post-excerpt, p');
                        if (titleEl && titleEl.textContent.trim()) {
                            window.AndroidNotifications.savePostToCache(
                                window.location.pathname,
                                titleEl.textContent.trim(),
                                window.location.href,
                                authorEl ? authorEl.textContent.trim() : 'PAWYUME',
                                '',
                                excerptEl ? excerptEl.textContent.trim() : '',
                                new Date().toLocaleDateString(),
                                ''
                            );
                        }
                    }
                } catch(e) {}
            }
            setTimeout(capturePostsForOffline, 800);
        }
        try {
            ['paw-likes-styling', 'paw-like-zone-style', 'paw-likes-css', 'pawyume-heart-solid-sprite', 'pawplay-games-styling'].forEach(function(id) {
                var el = document.getElementById(id);
                if (el) el.remove();
            });
            var customEls = document.querySelectorAll('.paw-like-zone, .paw-custom-like, .paw-liked');
            for (var c = 0; c < customEls.length; c++) {
                customEls[c].classList.remove('paw-like-zone', 'paw-custom-like', 'paw-liked');
            }
        } catch(eClean) {}
    } catch(e) {
        console.error('PAWYUME JS enhancement error:', e);
    }
})();
""".trimIndent()
    // The script runs in the page that is current now, so it must be injected again after each
    // navigation; no result is awaited. It also swaps alerts that mention a connection error for a
    // fixed message. It hides edit links in author boxes right away and again after 1000 ms. On
    // non-file pages, after 800 ms, it saves the post through savePostToCache, but only if a post
    // element and a non-empty title exist. Finally it removes the custom like style elements by id
    // and strips their classes.
    webView.evaluateJavascript(jsFixes, null)
}
