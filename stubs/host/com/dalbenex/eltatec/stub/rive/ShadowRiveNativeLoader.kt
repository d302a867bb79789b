// Stand-in for the loading of Rive's native library (librive-android), which the JVM under
// Robolectric cannot load: a Robolectric shadow whose loadLibrary loads nothing. Rive's classes are
// instrumented (robolectric.properties), so its native methods do nothing and Rive.init completes.
package com.dalbenex.eltatec.stub.rive

import android.content.Context
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "app.rive.runtime.kotlin.core.Rive\$NativeLoader", isInAndroidSdk = false)
class ShadowRiveNativeLoader {
    @Implementation
    protected fun loadLibrary(context: Context, libraryName: String, useReLinker: Boolean) = Unit
}
