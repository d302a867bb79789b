/*
 * Builds the process-wide MediaPlayerManager from an ExoMediaEngine, a TextToSpeechRenderer and a
 * failure-message lambda, and stores it in MediaPlayerManager.shared. It also registers an
 * activity lifecycle callback that counts started activities and calls releaseShared when that
 * count reaches zero outside a configuration change.
 */
package com.dalbenex.eltatec.ui.component.common.media

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.dalbenex.eltatec.R

/**
 * 业务入口：负责创建并持有全局 MediaPlayerManager。
 *
 * UI 不应直接 new 各种 engine/renderer，而是从这里取得 manager。
 */
internal object MediaPlayerHost {

    /** The Application the callback below is registered on; each Application gets it once. */
    private var lifecycleCallbacksApp: Application? = null

    /**
     * 获取（并缓存）全局 manager。
     */
    fun obtainManager(context: Context): MediaPlayerManager {

        // Once a manager is shared, the context passed on later calls is not used.
        MediaPlayerManager.shared?.let { return it }

        // The long-lived engine and renderer get the application context rather than the caller's.
        val appCtx = context.applicationContext

        val engine = ExoMediaEngine(appCtx)
        val renderer = TextToSpeechRenderer(appCtx)
        // The string is looked up only when the manager invokes the lambda, not here.
        val failureMessage = { appCtx.getString(R.string.media_speech_unavailable) }

        val manager = MediaPlayerManager(engine, renderer, failureMessage)

        manager.onStartPlaying = {

        }

        // App 退到后台时（已 started 的 Activity 计数归零）释放共享 manager；
        // 配置变更（旋转等）不算后台，否则旋转会中断播放。
        val app = appCtx as? Application
        // Comparing with the recorded Application keeps a second manager built in the same process
        // from adding another counting callback.
        if (app !== lifecycleCallbacksApp) app?.registerActivityLifecycleCallbacks(object :
            Application.ActivityLifecycleCallbacks {
            private var startedActivityCount = 0
            private val countedActivities = mutableSetOf<Int>()

            override fun onActivityStarted(activity: Activity) {
                // Keying on identity counts each activity once, even if it is started twice
                // without a stop in between.
                if (countedActivities.add(System.identityHashCode(activity))) startedActivityCount += 1
            }

            override fun onActivityStopped(activity: Activity) {
                // An activity started before registration was never added, so its stop does not
                // decrement; if the count is already 0, release still runs.
                if (countedActivities.remove(System.identityHashCode(activity))) startedActivityCount -= 1
                if (startedActivityCount < 0) {
                    startedActivityCount = 0
                }

                // On rotation the stopping activity reports isChangingConfigurations, so nothing
                // is released and the recreated activity brings the count back to 1.
                if (startedActivityCount == 0 && !activity.isChangingConfigurations) {
                    MediaPlayerManager.releaseShared()
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityResumed(activity: Activity) {
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }
        })
        if (app != null) lifecycleCallbacksApp = app

        MediaPlayerManager.shared = manager
        return manager
    }

}
