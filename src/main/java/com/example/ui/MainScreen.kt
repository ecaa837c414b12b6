/*
 * Hosts the app's main WebView screen in Compose and turns the WebView's requests into Compose
 * state and Activity Result launchers. Those requests are file picking, fullscreen video,
 * JavaScript alert and confirm, and downloads. Each pending request is kept in a remembered state
 * variable; the UI further down reads that state to show an overlay or dialog, then clears it once
 * the waiting callback or JsResult has been answered. On entering composition it asks for
 * notification permission on Android 13+ and, in online mode, runs update and notification checks.
 * It loads later http(s) target URLs into the existing WebView and shows an update dialog when the
 * published version name differs from the installed one.
 */
package com.example.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.example.util.AppOperatingMode
import com.example.util.AppSession
import com.example.util.AppUpdateManager
import com.example.util.AppVersionHelper
import com.example.util.NotificationSyncManager

import kotlinx.coroutines.launch

private fun isWebUrl(url: String?): Boolean {
    if (url.isNullOrBlank()) return false
    val scheme = Uri.parse(url.trim()).scheme ?: return false
    return scheme.equals("https", ignoreCase = true) || scheme.equals("http", ignoreCase = true)
}

@Composable
fun MainScreen(
    initialTargetUrl: String? = null
) {
    // The update flows are collected with the lifecycle, so collection pauses while the screen is
    // below STARTED and resumes with the latest value.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val updateInfo by AppUpdateManager.updateInfo.collectAsStateWithLifecycle()
    val downloadState by AppUpdateManager.downloadState.collectAsStateWithLifecycle()

    // WebView instance reference for navigation
    var webViewInstance by remember { mutableStateOf<WebView?>(null) }

    // JavaScript Dialog State
    var jsAlertState by remember { mutableStateOf<Pair<String, JsResult>?>(null) }
    // Each pair holds the page's message and its JsResult; the page's script stays blocked until
    // confirm() or cancel() is called on that result.
    var jsConfirmState by remember { mutableStateOf<Pair<String, JsResult>?>(null) }

    // Fullscreen custom video view overlay state
    var customView by remember { mutableStateOf<View?>(null) }
    // Kept so the WebView can be told through onCustomViewHidden() when the fullscreen view is
    // dismissed.
    var customViewCallback by remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }

    // File chooser callback state for Uri selection results
    var filePathCallback by remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }

    // File Chooser launcher Activity Result
    val fileChooserLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        val callback = filePathCallback
        // A null callback means no chooser request is pending, so a stray result is ignored.
        if (callback != null) {
            val data = result.data
            val uris = if (result.resultCode == Activity.RESULT_OK) {
                // A single data Uri wins over clipData, so a multi-select result is only read when
                // data.data is null. For example, three picked files yield an array of three Uris
                // from clip items 0 to 2.
                val uri = data?.data
                when {
                    uri != null -> arrayOf(uri)
                    data?.clipData != null -> {
                        val clip = data.clipData!!
                        Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
                    }
                    else -> null
                }
            } else null
            // The callback gets exactly one answer per request, and null on cancel or an empty
            // result, so the WebView can start another chooser later.
            callback.onReceiveValue(uris)
            // Cleared so the next request's cleanup does not answer this already-used callback a
            // second time.
            filePathCallback = null
        }
    }

    // Notification request permission launcher (Android 13+)
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // After granting POST_NOTIFICATIONS, perform the instant check
            scope.launch {
                // Runs only after the user grants the permission; a denial does nothing here.
                NotificationSyncManager.performNotificationCheck(context)
            }
        }
    }

    // Keyed on Unit, so it runs once each time MainScreen enters composition, not on
    // recompositions, and is cancelled if the screen leaves composition.
    LaunchedEffect(Unit) {
        // 1. Request notification permission if Android 13+ and not granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip
            // the request entirely.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // 2. Update check and notification check in online mode
        if (AppSession.getOperatingMode(context) == AppOperatingMode.ONLINE) {
            // The update check and the notification check both start one second after entry and
            // run in sequence.
            kotlinx.coroutines.delay(1000) // wait a sec
            // Force background update check on entry
            AppUpdateManager.checkForUpdates(context, forceCheck = true)
            // Perform instant notification check on main screen start
            NotificationSyncManager.performNotificationCheck(context)
        }
    }

    // Load a later externally supplied target URL in the existing WebView (the first one is the
    // page the WebView starts with, or its offline archive)
    var firstTargetSeen by remember { mutableStateOf(false) }
    // The first run only marks the URL as seen because the WebView is created with it as its start
    // page. If the screen starts with URL A and later receives B, A is skipped and B is loaded in
    // place.
    LaunchedEffect(initialTargetUrl) {
        if (!firstTargetSeen) {
            firstTargetSeen = true
        } else if (initialTargetUrl != null && isWebUrl(initialTargetUrl) && webViewInstance != null) {
            webViewInstance?.loadUrl(initialTargetUrl)
        }
    }

    // Screen scaffold with snackbar host and themed background
    androidx.compose.material3.Scaffold(
        modifier = Modifier.fillMaxSize(),
        snackbarHost = { androidx.compose.material3.SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
        content = { innerPadding ->
            Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                // Use the supplied target URL if present, otherwise the start page
                val targetUrl = if (initialTargetUrl != null && isWebUrl(initialTargetUrl)) {
                    // Any null, blank or non-http(s) target falls back to the fixed start page.
                    initialTargetUrl
                } else {
                    "https://webapp.example"
                }

                // Pawyume WebView view implementation component
                PawyumeWebView(
                    modifier = Modifier.fillMaxSize(),
                    initialUrl = targetUrl,
                    onWebViewCreated = { view -> webViewInstance = view },
                    onFileChooserRequested = { callback, params ->
                        filePathCallback?.onReceiveValue(null) // Clear previous callbacks safely
                        filePathCallback = callback
                        
                        val intent = params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                            // Fallback intent used when the WebView supplies no chooser params:
                            // any openable file of any MIME type.
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "*/*"
                        }
                        try {
                            // The lambda returns true once the picker is launched. If the launch
                            // throws, for example when no activity can handle the intent, the
                            // pending callback gets null, is cleared, and false is returned.
                            fileChooserLauncher.launch(intent)
                            true
                        } catch (e: Exception) {
                            filePathCallback?.onReceiveValue(null)
                            filePathCallback = null
                            false
                        }
                    },
                    onCustomViewShow = { view, callback ->
                        customView = view
                        customViewCallback = callback
                    },
                    onCustomViewHide = {
                        customViewCallback?.onCustomViewHidden()
                        customView = null
                        customViewCallback = null
                    },
                    onJsAlert = { message, result ->
                        jsAlertState = Pair(message, result)
                    },
                    onJsConfirm = { message, result ->
                        jsConfirmState = Pair(message, result)
                    },
                    onDownloadStarted = { fileName ->
                        scope.launch {
                            // showSnackbar suspends until the snackbar goes away, so it runs in
                            // the screen's coroutine scope rather than blocking the download
                            // callback.
                            snackbarHostState.showSnackbar("Загрузка: $fileName")
                        }
                    }
                )

                // Render fullscreen custom view over the WebView
                if (customView != null) {
                    // A black backdrop fills the screen behind the fullscreen view and covers the
                    // WebView while it is shown.
                    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                        AndroidView(
                            factory = { ctx ->
                                val frame = FrameLayout(ctx)
                                frame.layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                                // Detach from any previous parents safely
                                val view = customView
                                val parent = view?.parent
                                if (parent is ViewGroup) {
                                    // A View can have only one parent, so the custom view is
                                    // detached from any earlier container before it is added to
                                    // the new frame.
                                    parent.removeView(customView)
                                }
                                frame.addView(customView, ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                ))
                                frame
                            },
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
            }
        }
    )

    // JavaScript alert dialog
    jsAlertState?.let { (message, result) ->
        val isAuthErr = message.contains("ошибка соединения", true) || 
                        message.contains("connection error", true)
        // Messages containing either connection-error phrase, in any case, are replaced by a fixed
        // sign-in prompt; all other messages are shown as given.
        val displayMsg = if (isAuthErr) "Авторизуйтесь, чтобы оценивать посты" else message
        
        // Dismissing by back or outside tap cancels the alert, the button confirms it, and both
        // paths null the state to remove the dialog.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = {
                result.cancel()
                jsAlertState = null
            },
            confirmButton = {
                androidx.compose.material3.TextButton(
                    onClick = {
                        result.confirm()
                        jsAlertState = null
                    }
                ) { Text("Ок") }
            },
            title = { Text("Системное оповещение") },
            text = { Text(displayMsg) }
        )
    }

    // Confirm maps to a true result for the page's confirm() call; both the cancel button and
    // dismissal map to false.
    jsConfirmState?.let { (message, result) ->
        androidx.compose.material3.AlertDialog(
            onDismissRequest = {
                result.cancel()
                jsConfirmState = null
            },
            confirmButton = {
                androidx.compose.material3.TextButton(
                    onClick = {
                        result.confirm()
                        jsConfirmState = null
                    }
                ) { Text("Да") }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(
                    onClick = {
                        result.cancel()
                        jsConfirmState = null
                    }
                ) { Text("Отмена") }
            },
            title = { Text("Подтвердите действие") },
            text = { Text(message) }
        )
    }

    // Pop-up version update manager dialog if there is an active update
    val info = updateInfo
    if (info != null) {
        // Both version lookups are cached per context, so recompositions while the dialog is up do
        // not read them again.
        val currentVersionName = remember(context) { AppVersionHelper.getVersionName(context) }
        val currentVersionCode = remember(context) { AppVersionHelper.getVersionCode(context) }
        
        // A leading "v" or "V" and outer spaces are stripped before comparing, so "v1.4.0" and
        // "1.4.0 " count as the same version.
        val normalizedLatest = info.latestVersionName.trim().removePrefix("v").removePrefix("V").trim()
        val normalizedCurrent = currentVersionName.trim().removePrefix("v").removePrefix("V").trim()
        val versionsDiffer = !normalizedLatest.equals(normalizedCurrent, ignoreCase = true)
        
        val isDifferentVersion = versionsDiffer && (info.latestVersionCode > currentVersionCode || versionsDiffer)
        
        if (isDifferentVersion) {
            // Dismissing passes the offered version code to AppUpdateManager.dismissUpdate; the
            // dialog stays composed for as long as updateInfo is non-null and the versions differ.
            AppUpdateDialog(
                updateInfo = info,
                downloadState = downloadState,
                onDismissRequest = {
                    AppUpdateManager.dismissUpdate(context, info.latestVersionCode)
                }
            )
        }
    }
}
