/*
 * Asks the accessibility service how long to keep text content on screen, starting from a default
 * of 3000 ms.
 */
package com.dalbenex.eltatec.utils;

import android.view.accessibility.AccessibilityManager;

public final class AccessibilityTimeouts {
    public static int getAccessibilityTimeout(AccessibilityManager accessibilityManager) {
        // The second argument 2 is AccessibilityManager's text-content flag. The service may
        // return a longer timeout than 3000 ms if the user has asked for more time.
        return accessibilityManager.getRecommendedTimeoutMillis(3000, 2);
    }
}
