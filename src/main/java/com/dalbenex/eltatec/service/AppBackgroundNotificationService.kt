/*
 * Keeps an ongoing foreground notification that opens MainActivity, and while the screen is
 * interactive it redraws a small four-bar speech waveform into a custom notification layout.
 * onCreate posts the plain notification through startForeground. It then launches a main-thread
 * coroutine that collects levels from callSpeechState through collectSpeechWaveform. Each batch of
 * levels rebuilds the notification with a freshly drawn bitmap under the same id, replacing the
 * previous one. onDestroy cancels that coroutine before removing the foreground notification.
 */
package com.dalbenex.eltatec.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.chat.callSpeechState
import com.dalbenex.eltatec.ui.component.chat.collectSpeechWaveform
import com.dalbenex.eltatec.ui.component.chat.styleForIndex
import com.dalbenex.eltatec.ui.component.main.MainActivity

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import kotlin.math.roundToInt

class AppBackgroundNotificationService : Service() {

    private val tag = "AppBackgroundNotificationService"

    /**
     * Decoded once on first use and reused as the large icon on every rebuild; it is null if the
     * resource cannot be decoded.
     */
    private val appIcon: Bitmap? by lazy { loadAppIcon(this) }

    private fun loadAppIcon(service: AppBackgroundNotificationService): Bitmap? {
        return BitmapFactory.decodeResource(
            service.resources,
            R.mipmap.ic_launcher_foreground
        )
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Return null because this service does not provide binding.
        return null
    }

    private var notificationManager: NotificationManager? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and the whole scope is
     * cancelled in onDestroy.
     */
    private val notificationScope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())

    /**
     * Shared by notify, startForeground and the PendingIntent request code, so every update
     * replaces the same notification.
     */
    private val notificationId = 555

    override fun onCreate() {
        super.onCreate()
        // Must be assigned before showNotification runs, because that method dereferences it with
        // !!.
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Default arguments mean levels is null and initial is true, so this first post also
        // promotes the service to the foreground.
        showNotification()
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        notificationScope.launch {
            collectSpeechWaveform(
                callSpeechState.state,
                { powerManager.isInteractive },
                { levels ->
                    if (powerManager.isInteractive) {
                        showNotification(levels, initial = false)
                    }
                },
            )
        }
    }

    override fun onDestroy() {
        // Cancelling first stops the waveform callback from posting again before stopForeground
        // removes the notification.
        notificationScope.cancel()
        super.onDestroy()
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Fills the custom layout with the shared title, text and waveform bitmap; expanded lets the
     * text wrap to 10 lines, while collapsed keeps it to one.
     */
    private fun createContentView(
        service: AppBackgroundNotificationService,
        levels: Bitmap,
        expanded: Boolean
    ): RemoteViews =
        RemoteViews(service.packageName, R.layout.notification_layout).apply {
            setTextViewText(
                R.id.notification_title,
                service.getString(R.string.app_background_notification)
            )
            setTextViewText(
                R.id.notification_text,
                service.getString(R.string.background_notification_template)
            )
            setImageViewBitmap(R.id.notification_waveform, levels)
            // RemoteViews calls setMaxLines by name on the TextView when the notification is
            // inflated.
            setInt(
                R.id.notification_text,
                "setMaxLines",
                if (expanded) 10 else 1
            )
        }

    /**
     * Null levels give the plain big-text notification, and non-null levels switch to the custom
     * waveform views; initial also calls startForeground.
     */
    fun showNotification(
        levels: List<Double>? = null,
        initial: Boolean = true
    ) {
        // Built like a launcher tap, so an existing task is brought forward instead of stacking
        // another MainActivity.
        val notificationIntent = Intent(Intent.ACTION_MAIN)
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        notificationIntent.component = ComponentName(
            packageName,
            MainActivity::class.java.name
        )
        notificationIntent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        // From API 31 a mutability flag is required, and FLAG_UPDATE_CURRENT reuses the single
        // PendingIntent for this request code.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                EltaTecApplication.context,
                notificationId,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getActivity(
                EltaTecApplication.context,
                notificationId,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        }
        // setOnlyAlertOnce keeps the frequent waveform re-posts silent, and setOngoing prevents
        // the user from swiping the notification away.
        val notificationBuilder =
            NotificationCompat.Builder(
                this, getString(R.string.app_background_notification_id)
            )
                .setContentTitle(getString(R.string.app_background_notification))
                .setContentText(getString(R.string.background_notification_template))
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(getString(R.string.background_notification_template))
                )
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(appIcon)
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setOngoing(true)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        if (levels != null) {
            // Sizes are in dp scaled to pixels; for example, at density 2.0 the bitmap is 72 by 48
            // px.
            val density = resources.displayMetrics.density
            val width = 36f * density
            val height = 24f * density
            val waveformBitmap = Bitmap.createBitmap(
                width.roundToInt(),
                height.roundToInt(),
                Bitmap.Config.ARGB_8888
            ).apply {
                val canvas = Canvas(this)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.BLACK
                }
                // A corner radius of half the height gives a black pill background.
                canvas.drawRoundRect(0f, 0f, width, height, height / 2f, height / 2f, paint)
                // Uses the colours of the style for today's day of year, skipping the first one.
                // Each colour is made opaque, its saturation is capped at 0.6 and its value is set
                // to 1, so the tints stay light against black.
                val palette = styleForIndex(LocalDate.now().dayOfYear).rgbColors.drop(1).map { rgb ->
                    val hsv = FloatArray(3)
                    Color.colorToHSV(rgb.toInt() or 0xff000000.toInt(), hsv)
                    hsv[1] = hsv[1].coerceAtMost(0.6f)
                    hsv[2] = 1f
                    Color.HSVToColor(hsv)
                }.toIntArray()

                val barWidth = 3f * density
                val barSpacing = barWidth * 0.75f
                // Four bars and three gaps: at density 2, the bars are 6 px, the gaps 4.5 px and
                // the content 37.5 px, so startX = (72 − 37.5) / 2 = 17.25.
                val contentWidth = barWidth * 4 + barSpacing * 3
                val startX = (width - contentWidth) / 2f
                val centerY = height / 2f
                // The gradient spans only the bar area, so the whole palette sweeps across the
                // four bars, and CLAMP holds the end colours beyond them.
                paint.shader = LinearGradient(
                    startX,
                    0f,
                    startX + contentWidth,
                    0f,
                    palette,
                    null,
                    Shader.TileMode.CLAMP
                )
                // Only the first four levels are drawn. Each is clamped to 0..1 and scaled to at
                // most 16 dp, but never shorter than the bar width; at density 2, level 0.5 gives
                // 16 px and level 0 gives 6 px.
                levels.take(4).forEachIndexed { index, level ->
                    val barHeight = (16 * density * level.coerceIn(0.0, 1.0)).toFloat().coerceAtLeast(barWidth)
                    val left = startX + index * (barWidth + barSpacing)
                    canvas.drawRoundRect(left, centerY - barHeight / 2f, left + barWidth, centerY + barHeight / 2f, barWidth / 2f, barWidth / 2f, paint)
                }
            }
            // Replaces the BigTextStyle set above and keeps the system header around the custom
            // views.
            notificationBuilder
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(createContentView(this@AppBackgroundNotificationService, waveformBitmap, expanded = false))
                .setCustomBigContentView(createContentView(this@AppBackgroundNotificationService, waveformBitmap, expanded = true))
        }
        val notification = notificationBuilder.build()
        // Reposting under the same id updates the existing notification in place.
        notificationManager!!.notify(notificationId, notification)
        if (initial) {
            // Only the first post promotes the service to the foreground, and later updates go
            // through notify alone.
            startForeground(notificationId, notification)
        }
    }
}
