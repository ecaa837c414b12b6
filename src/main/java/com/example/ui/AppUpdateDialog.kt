/*
 * Renders a modal Jetpack Compose update prompt from an AppUpdateInfo and the caller's current
 * UpdateDownloadState. The dialog keeps no download progress of its own: each recomposition reads
 * downloadState and picks one status block and one main action for Downloading, ReadyToInstall or
 * Error, treating any other state as idle. The caller must therefore pass new states for the view
 * to advance. Button taps go to AppUpdateManager or launch downloadUpdateFromDialog in a coroutine
 * tied to this composition. The only local state is the install-permission warning flag, plus an
 * endless animation that moves a gradient along the outer and icon borders.
 */
package com.example.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.example.R
import com.example.util.AppUpdateInfo
import com.example.util.AppUpdateManager
import com.example.util.AppVersionHelper
import com.example.util.UpdateDownloadState

import java.text.DecimalFormat

import kotlinx.coroutines.launch

/**
 * Accent used for the tag label, arrow, progress bar, main buttons and both ends of the border
 * gradient, which keeps the repeated gradient tiles joining without a seam.
 */
private val PurplePrimary = Color(0xFF7C3AED)
private val PurpleGradientEnd = Color(0xFF6D28D9)
/**
 * Unfilled track behind the progress bar, for both the determinate and the indeterminate variant.
 */
private val PurpleTrack = Color(0xFFEDE9FE)
/**
 * Shared background for the icon box and the changelog card, so both read as one palette.
 */
private val PurpleSoftBg = Color(0xFFF7F5FE)
private val PurpleBorder = Color(0xFFDDD6FE)
/**
 * Appears as a gradient stop and as the colour of the non-forced notice text; forced updates use a
 * red instead.
 */
private val PurpleNotice = Color(0xFF8B5CF6)
private val TextDark = Color(0xFF1E1B4B)
private val TextBody = Color(0xFF334155)
private val TextMuted = Color(0xFF64748B)

/**
 * The "later" button uses these flat colours with zero elevation so that it looks secondary next
 * to the accent-coloured main action.
 */
private val LaterButtonBg = Color(0xFFF1F5F9)
private val LaterButtonText = Color(0xFF334155)

/**
 * Dialog showing an available update together with download progress and install actions.
 *
 * It can be dismissed only when the update is not forced and no download is running.
 */
@Composable
fun AppUpdateDialog(
    updateInfo: AppUpdateInfo,
    downloadState: UpdateDownloadState,
    onDismissRequest: () -> Unit
) {
    // Passed to every AppUpdateManager call and to downloadUpdateFromDialog, so those calls run
    // against the hosting context.
    val context = LocalContext.current
    // This scope is cancelled when the dialog leaves composition, so a download launched from here
    // stops with it.
    val scope = rememberCoroutineScope()
    // Set only by the install button. It is true after a failed install-permission check and false
    // once installation goes ahead. It survives recomposition but resets when the dialog is
    // recreated.
    var permissionWarningPrompt by remember { mutableStateOf(false) }

    // Cache version name
    val currentVersionName = remember(context) { AppVersionHelper.getVersionName(context) }

    // Drives three things: the guarded dismiss callback, the back-press and outside-click flags,
    // and the presence of the "later" button. For example, forceUpdate=false while Downloading
    // gives false, so the dialog is locked until the state changes.
    val canDismiss = !updateInfo.forceUpdate && downloadState !is UpdateDownloadState.Downloading

    // Animated shimmer gradient used for the dialog and icon borders
    val infiniteTransition = rememberInfiniteTransition(label = "dialog_border_shimmer")
    // Runs linearly from 0 to 1800 over 4000 ms and then jumps back to 0, which is about 0.45
    // units per millisecond. Reading it here recomposes the dialog on every frame.
    val shimmerOffset by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1800f,
        animationSpec = infiniteRepeatable(
            animation = tween(4000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "shimmer_offset"
    )
    // The gradient spans 800 units on each axis, starting at (s, 0.6s). At s=900 it runs from
    // (900,540) to (1700,1340). TileMode.Repeated fills everything outside that span, so the
    // moving start point looks like a continuous sweep.
    val animatedGradientBrush = Brush.linearGradient(
        colors = listOf(
            PurplePrimary,
            Color(0xFF38BDF8),
            Color(0xFF06B6D4),
            Color(0xFF2563EB),
            PurpleNotice,
            Color(0xFF0EA5E9),
            PurplePrimary
        ),
        start = Offset(shimmerOffset, shimmerOffset * 0.6f),
        end = Offset(shimmerOffset + 800f, shimmerOffset * 0.6f + 800f),
        tileMode = TileMode.Repeated
    )

    // The callback is checked against canDismiss even though the properties already block back and
    // outside taps. This keeps the caller from being notified while the dialog is locked.
    Dialog(
        onDismissRequest = {
            if (canDismiss) {
                onDismissRequest()
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = canDismiss,
            dismissOnClickOutside = canDismiss,
            usePlatformDefaultWidth = false
        )
    ) {
        // With the platform default width turned off, the card sets its own width at 92% of the
        // window. The vertical padding keeps it clear of the screen edges.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .padding(vertical = 24.dp)
                .testTag("app_update_dialog"),
            shape = RoundedCornerShape(32.dp),
            color = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = 20.dp,
            border = BorderStroke(2.5.dp, animatedGradientBrush)
        ) {
            // Every section below stacks in this column in a fixed order: header, changelog card,
            // optional status block, optional permission warning, then buttons.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 26.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Header Row: App Icon Box + Versions Info Column
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Modern Square Rounded Icon Box with shimmer gradient border
                    Box(
                        modifier = Modifier
                            .size(68.dp)
                            .clip(RoundedCornerShape(22.dp))
                            .border(
                                BorderStroke(2.dp, animatedGradientBrush),
                                RoundedCornerShape(22.dp)
                            )
                            .background(PurpleSoftBg),
                        contentAlignment = Alignment.Center
                    ) {
                        // The image is clipped to the same 22 dp shape as its box, so the cropped
                        // picture stays inside the rounded border.
                        Image(
                            painter = painterResource(id = R.drawable.ic_pawyume_avatar),
                            contentDescription = "PAWYUME App Icon",
                            modifier = Modifier
                                .size(68.dp)
                                .clip(RoundedCornerShape(22.dp)),
                            contentScale = ContentScale.Crop
                        )
                    }

                    // The weight makes this column take whatever width the 68 dp icon and the 16
                    // dp gap leave, so the ellipsized title shrinks first on narrow screens.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // Small uppercase tag in the accent colour, placed above the title.
                        Text(
                            text = "ОБНОВЛЕНИЕ",
                            color = PurplePrimary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.8.sp
                        )
                        // The title is limited to one line so that a long string cannot push the
                        // version row down.
                        Text(
                            text = "Новая версия PAWYUME",
                            color = TextDark,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        
                        // Shows the installed version, an arrow and the offered version side by
                        // side.
                        Row(
                            modifier = Modifier.padding(top = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // Uses the cached name from AppVersionHelper, so the installed version
                            // is not looked up again on each shimmer frame.
                            Text(
                                text = "Текущая: $currentVersionName",
                                color = TextMuted,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Normal
                            )
                            Text(
                                text = "→",
                                color = PurplePrimary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // Printed exactly as latestVersionName arrives, with no comparison
                            // against the installed version.
                            Text(
                                text = updateInfo.latestVersionName,
                                color = TextDark,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                // Separates the header from the changelog card.
                Spacer(modifier = Modifier.height(20.dp))

                // Changelog display block
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    color = PurpleSoftBg,
                    border = BorderStroke(1.dp, PurpleBorder)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp)
                    ) {
                        // A changelog that is blank, or only whitespace, falls back to a fixed
                        // generic message, so the card is never empty.
                        val changelog = if (updateInfo.changelog.isNotBlank()) {
                            updateInfo.changelog
                        } else {
                            "Улучшения стабильности и новые функции."
                        }
                        
                        // Caps the changelog at 130 dp and scrolls past that, so a long changelog
                        // cannot push the buttons off screen.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 130.dp)
                                .verticalScroll(rememberScrollState())
                        ) {
                            Text(
                                text = changelog,
                                style = TextStyle(
                                    color = TextBody,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Normal,
                                    lineHeight = 20.sp
                                )
                            )
                        }
                        
                        // Separates the scrollable changelog from the notice, which stays visible
                        // below it.
                        Spacer(modifier = Modifier.height(10.dp))
                        
                        // Notice text
                        Text(
                            text = if (updateInfo.forceUpdate) {
                                "Для продолжения работы требуется обязательное обновление."
                            } else {
                                "Рекомендуется установить актуальную версию."
                            },
                            style = TextStyle(
                                color = if (updateInfo.forceUpdate) Color(0xFFDC2626) else PurpleNotice,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 18.sp
                            )
                        )
                    }
                }

                // Download and Installation Status Area
                if (downloadState is UpdateDownloadState.Downloading) {
                    // Download status: this branch is shown only while downloadState is
                    // Downloading, and it is the only branch that shows a progress bar.
                    Spacer(modifier = Modifier.height(18.dp))
                    
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // A negative progress means the fraction is unknown. Zero or more is drawn
                        // as a filled fraction of the bar.
                        if (downloadState.progress >= 0f) {
                            // The progress is passed as a lambda, so the bar reads the value when
                            // it draws.
                            LinearProgressIndicator(
                                progress = { downloadState.progress },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(6.dp)
                                    .clip(RoundedCornerShape(3.dp)),
                                color = PurplePrimary,
                                trackColor = PurpleTrack
                            )
                        } else {
                            // Material3 Indeterminate Progress indicator
                            LinearProgressIndicator(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(6.dp)
                                    .clip(RoundedCornerShape(3.dp)),
                                color = PurplePrimary,
                                trackColor = PurpleTrack
                            )
                        }
                        
                        // toInt truncates, so 0.456 shows as 45 and 0.999 shows as 99. An unknown
                        // (negative) progress shows 0 while the bar animates indeterminately.
                        val progressPercent = if (downloadState.progress >= 0f) {
                            (downloadState.progress * 100).toInt()
                        } else {
                            0
                        }
                        
                        // Bytes are divided by 1024², so 5,242,880 bytes gives 5.0 and 1,572,864
                        // bytes gives 1.5.
                        val downloadedMb = downloadState.downloadedBytes / (1024.0 * 1024.0)
                        // A total of zero or less counts as unknown and becomes null instead of
                        // dividing into a misleading size.
                        val totalMb = if (downloadState.totalBytes > 0) {
                            downloadState.totalBytes / (1024.0 * 1024.0)
                        } else {
                            null
                        }
                        
                        // Formatted megabyte sizes
                        val formattedDownloaded = DecimalFormat("#.#").format(downloadedMb)
                        // "#.#" keeps at most one decimal and drops a trailing zero, so 5.0 prints
                        // as "5" and 1.5 as "1.5". A null total prints "?", giving for example
                        // "1.5 / ? MB". The decimal separator follows the default locale.
                        val formattedTotal = totalMb?.let { DecimalFormat("#.#").format(it) } ?: "?"

                        // Places the percentage at the left edge and the byte counts at the right.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Загрузка... $progressPercent%",
                                color = TextMuted,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium
                            )
                            // Both sizes share the single "MB" suffix at the end.
                            Text(
                                text = "$formattedDownloaded / $formattedTotal MB",
                                color = TextMuted,
                                fontSize = 12.sp
                            )
                        }
                    }
                } else if (downloadState is UpdateDownloadState.ReadyToInstall) {
                    // Once the download has finished, this green notice points the user at the
                    // install button rendered below.
                    Spacer(modifier = Modifier.height(14.dp))
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = Color(0xFFF0FDF4),
                        border = BorderStroke(1.dp, Color(0xFFBBF7D0))
                    ) {
                        Text(
                            text = "✅ Загрузка завершена. Нажмите «Установить обновление».",
                            modifier = Modifier.padding(12.dp),
                            color = Color(0xFF166534),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                } else if (downloadState is UpdateDownloadState.Error) {
                    // Error state: shows the state's message as it is and leaves the recovery
                    // choices to the button row.
                    Spacer(modifier = Modifier.height(14.dp))
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = Color(0xFFFEF2F2),
                        border = BorderStroke(1.dp, Color(0xFFFECACA))
                    ) {
                        Text(
                            text = "Ошибка: ${downloadState.message}",
                            modifier = Modifier.padding(12.dp),
                            color = Color(0xFFB91C1C),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Normal
                        )
                    }
                }

                // Permission Warning prompt row
                if (permissionWarningPrompt) {
                    // Appears after a failed permission check and sits between the status area and
                    // the buttons.
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = "Включите разрешение на установку приложений из внешних источников в настройках Android.",
                        color = Color(0xFFDC2626),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                }

                // Fixed gap before the action row, whichever status block, if any, was drawn
                // above.
                Spacer(modifier = Modifier.height(24.dp))

                // Buttons layout Row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With the "later" button present, weights 1 and 2 split the row into about
                    // 1/3 and 2/3, less the 12 dp gap. Without it, the single action takes the
                    // whole row.
                    val buttonWeight = if (canDismiss) 2f else 1f

                    // The "later" button records a dismissal for latestVersionCode through
                    // AppUpdateManager before it calls onDismissRequest. Its click handler calls
                    // onDismissRequest directly instead of going through the guarded Dialog
                    // callback.
                    if (canDismiss) {
                        // Later button (Позже) - only shown when dismissal is allowed
                        Button(
                            onClick = {
                                AppUpdateManager.dismissUpdate(
                                    context = context,
                                    versionCode = updateInfo.latestVersionCode
                                )
                                onDismissRequest()
                            },
                            modifier = Modifier
                                .weight(1f)
                                .height(52.dp)
                                .testTag("update_later_button"),
                            shape = RoundedCornerShape(26.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = LaterButtonBg,
                                contentColor = LaterButtonText
                            ),
                            elevation = ButtonDefaults.buttonElevation(
                                defaultElevation = 0.dp,
                                pressedElevation = 0.dp
                            )
                        ) {
                            Text(
                                text = "Позже",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    // Exactly one action branch renders, and it mirrors the status branches above.
                    // Any state other than these three falls through to the idle download button.
                    if (downloadState is UpdateDownloadState.Downloading) {
                        // Locked Downloading state button
                        Button(
                            onClick = { },
                            enabled = false,
                            modifier = Modifier
                                .weight(buttonWeight)
                                .height(52.dp)
                                .testTag("downloading_button"),
                            shape = RoundedCornerShape(26.dp),
                            colors = ButtonDefaults.buttonColors(
                                disabledContainerColor = PurplePrimary.copy(alpha = 0.85f),
                                disabledContentColor = Color.White
                            )
                        ) {
                            // The button stays disabled while downloading, so the disabled colours
                            // are set explicitly to keep it in the accent colour and readable.
                            Text(
                                text = "Скачивается...",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    } else if (downloadState is UpdateDownloadState.ReadyToInstall) {
                        // Install state button
                        Button(
                            onClick = {
                                if (!AppUpdateManager.canInstallPackages(context)) {
                                    // The flag is set before the settings screen opens, so the
                                    // warning is already showing when the user returns. The user
                                    // must then tap install again.
                                    permissionWarningPrompt = true
                                    AppUpdateManager.openInstallPermissionSettings(context)
                                } else {
                                    // The flag is cleared on a successful check, so a stale
                                    // warning disappears as soon as installation is attempted.
                                    permissionWarningPrompt = false
                                    // downloadState is a function parameter, so its smart cast to
                                    // ReadyToInstall still holds inside this lambda and apkFile
                                    // can be read directly.
                                    AppUpdateManager.installApk(context, downloadState.apkFile)
                                }
                            },
                            modifier = Modifier
                                .weight(buttonWeight)
                                .height(52.dp)
                                .testTag("install_update_button"),
                            shape = RoundedCornerShape(26.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = PurplePrimary,
                                contentColor = Color.White
                            )
                        ) {
                            // The label uses a smaller font than the other main actions, which
                            // suits its longer text.
                            Text(
                                text = "Установить обновление",
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    } else if (downloadState is UpdateDownloadState.Error) {
                        // Error alternative options
                        Row(
                            modifier = Modifier.weight(buttonWeight),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Error state: the fallback button hands updateInfo.apkUrl to
                            // AppUpdateManager.openInBrowser, so it does not depend on the in-app
                            // download.
                            OutlinedButton(
                                onClick = {
                                    AppUpdateManager.openInBrowser(context, updateInfo.apkUrl)
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(52.dp)
                                    .testTag("open_browser_update_button"),
                                shape = RoundedCornerShape(26.dp)
                            ) {
                                Text(
                                    text = "В браузере",
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }

                            // Retry runs the same downloadUpdateFromDialog call as the idle
                            // button. Nothing here blocks repeated taps before the state leaves
                            // Error.
                            Button(
                                onClick = {
                                    scope.launch {
                                        // The call runs in the composition scope, so it is
                                        // cancelled if the dialog leaves composition before it
                                        // completes.
                                        downloadUpdateFromDialog(context, updateInfo)
                                    }
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(52.dp)
                                    .testTag("retry_update_button"),
                                shape = RoundedCornerShape(26.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = PurplePrimary,
                                    contentColor = Color.White
                                )
                            ) {
                                Text(
                                    text = "Повторить",
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    } else {
                        // Idle: Start Download
                        Button(
                            onClick = {
                                scope.launch {
                                    // Each tap launches a new coroutine. The button disappears
                                    // only once the caller supplies a Downloading state, so taps
                                    // made before that each start another call.
                                    downloadUpdateFromDialog(context, updateInfo)
                                }
                            },
                            modifier = Modifier
                                .weight(buttonWeight)
                                .height(52.dp)
                                .testTag("start_update_button"),
                            shape = RoundedCornerShape(26.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = PurplePrimary,
                                contentColor = Color.White
                            )
                        ) {
                            // Idle label, shown for any download state that is not Downloading,
                            // ReadyToInstall or Error.
                            Text(
                                text = "Скачать обновление",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}
