/*
 * Finds the navigation bar height in pixels. It first uses the live insets of the Activity reached
 * by unwrapping ContextWrapper layers, and otherwise reads the platform dimension resource that
 * matches the orientation.
 */
package com.dalbenex.eltatec.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object SystemBars {
    fun getNavigationBarHeight(context: Context): Int {
        val insets = findWindowInsets(context)?.getInsets(WindowInsetsCompat.Type.navigationBars())
        insets?.let {
            return it.bottom
        }
        // This is the fallback when no insets are found. A missing resource id (0) gives a height
        // of 0.
        val orientation = context.resources.configuration.orientation
        val resourceName = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            "navigation_bar_height_landscape"
        } else {
            "navigation_bar_height"
        }
        val resourceId = context.resources.getIdentifier(resourceName, "dimen", "android")
        if (resourceId == 0) return 0
        return context.resources.getDimensionPixelSize(resourceId)
    }

    // 沿 ContextWrapper 链找到 Activity，取其根视图的 inset
    fun findWindowInsets(context: Context): WindowInsetsCompat? {
        var mContext = context
        while (true) {
            return when (mContext) {
                is Activity -> ViewCompat.getRootWindowInsets(mContext.window.decorView)
                is ContextWrapper -> {
                    // The loop stops when a wrapper's base is the wrapper itself. Any context that
                    // is neither an Activity nor a wrapper gives null.
                    if (mContext.baseContext !== mContext) {
                        mContext = mContext.baseContext
                        continue
                    } else null
                }
                else -> null
            }
        }
    }
}
