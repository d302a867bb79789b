// Stand-in for the native part of the Rive runtime (the real rive-android package is used): its C++ library
// cannot load in the JVM, so under Robolectric Rive.init loads no library (nothing is drawn by Rive there).
// Registered in src/test/resources/robolectric.properties, which the tests and the start share.
package com.dalbenex.eltatec.stub.rive

import android.content.Context
import app.rive.runtime.kotlin.core.RendererType
import app.rive.runtime.kotlin.core.Rive
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = Rive::class, isInAndroidSdk = false)
class ShadowRive {
    @Implementation
    fun init(context: Context, defaultRenderer: RendererType) = Unit
}
