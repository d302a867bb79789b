// Stand-in for the native part of Agora's RTC engine (libagora-rtc-sdk), which the JVM under
// Robolectric cannot load: Agora's classes are instrumented (robolectric.properties), so loading its
// libraries and its native calls do nothing, and this shadow makes the native engine object that
// RtcEngineImpl's constructor asks for: no error, and a handle of its own per engine.
package com.dalbenex.eltatec.stub.agora

import io.agora.rtc2.RtcEngineConfig
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "io.agora.rtc2.internal.RtcEngineImpl", isInAndroidSdk = false)
class ShadowAgoraRtcEngineImpl {
    @Implementation
    protected fun nativeObjectInit(config: RtcEngineConfig): Any =
        Class.forName("io.agora.rtc2.internal.RtcEngineImpl\$InitResult")
            .getConstructor(Int::class.javaPrimitiveType, Long::class.javaPrimitiveType)
            .newInstance(0, handles.incrementAndGet())

    private companion object {
        val handles = AtomicLong()
    }
}
