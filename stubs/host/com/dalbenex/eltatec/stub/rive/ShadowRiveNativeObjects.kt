// Stand-in for the C++ side of Rive's native library (librive-android), which the JVM under Robolectric
// cannot load. A RiveAnimationView builds an asset loader and a renderer: each native constructor hands
// out a fresh handle that no C++ object stands behind, so the Java side of the view is built, and the
// native calls on it do nothing (their packages are instrumented), so nothing is drawn. Reading a .riv
// file is the native runtime's work: with none here, every import ends as a file it cannot read.
package com.dalbenex.eltatec.stub.rive

import app.rive.runtime.kotlin.core.errors.MalformedFileException
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

private val handles = AtomicLong()

@Implements(className = "app.rive.runtime.kotlin.core.FileAssetLoader", isInAndroidSdk = false)
class ShadowRiveFileAssetLoader {
    @Implementation
    protected fun `constructor`(): Long = handles.incrementAndGet()
}

@Implements(className = "app.rive.runtime.kotlin.renderers.Renderer", isInAndroidSdk = false)
class ShadowRiveRenderer {
    @Implementation
    protected fun `constructor`(trace: Boolean, type: Int): Long = handles.incrementAndGet()
}

@Implements(className = "app.rive.runtime.kotlin.core.File", isInAndroidSdk = false)
class ShadowRiveFile {
    @Implementation
    protected fun `import`(bytes: ByteArray, length: Int, rendererType: Int, assetLoader: Long): Long =
        throw MalformedFileException("No native Rive runtime on this host to read the file")
}
