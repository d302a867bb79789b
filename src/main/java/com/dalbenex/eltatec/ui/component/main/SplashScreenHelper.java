/*
 * Sets the theme id of the platform SplashScreen it is given to 0.
 */
package com.dalbenex.eltatec.ui.component.main;

import android.window.SplashScreen;

public final class SplashScreenHelper {

    public static void applySplashTheme(SplashScreen splashScreen) {
        splashScreen.setSplashScreenTheme(0);
    }
}
