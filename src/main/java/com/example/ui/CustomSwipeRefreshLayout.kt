/*
 * Pull-to-refresh layout that checks whether an attached WebView is at its top and takes over only
 * clearly downward drags. Set targetWebView before touches arrive. disableInterception turns
 * interception off.
 */
package com.example.ui

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.webkit.WebView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class CustomSwipeRefreshLayout(context: Context) : SwipeRefreshLayout(context) {
    var targetWebView: WebView? = null
    var disableInterception = false
    private var initialDownX = 0f
    private var initialDownY = 0f
    /**
     * The slop is 2.2 times the system value, so a system slop of 8px gives 17.6px.
     */
    private val touchSlop by lazy { ViewConfiguration.get(context).scaledTouchSlop * 2.2f }

    override fun canChildScrollUp(): Boolean {
        // A value of -1 asks whether the content can still scroll up. With no WebView set, the
        // base check is used.
        return targetWebView?.canScrollVertically(-1) ?: super.canChildScrollUp()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val currentUrl = targetWebView?.url ?: ""
        // An empty URL matches neither pattern.
        val isGame = currentUrl.contains("pawplay") || currentUrl.contains("game=")

        if (disableInterception || isGame) {
            return false
        }

        if (canChildScrollUp()) {
            return false
        }

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                initialDownX = ev.x
                initialDownY = ev.y
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = Math.abs(ev.x - initialDownX)
                // dy keeps its sign, so upward moves never pass. For example, dx 10 and dy 20 with
                // a 17.6 slop is intercepted.
                val dy = ev.y - initialDownY

                // Only intercept a clearly downward, mostly vertical drag
                if (dy > touchSlop && dy > dx * 1.6f) {
                    return super.onInterceptTouchEvent(ev)
                }
                return false
            }
        }
        // DOWN and other actions reach the base class so it keeps its own gesture state.
        return super.onInterceptTouchEvent(ev)
    }
}
