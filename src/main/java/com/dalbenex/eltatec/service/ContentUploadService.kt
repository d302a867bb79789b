/*
 * Promotes itself to a foreground data-sync service on each start command, then waits for the
 * upload transfer to move away from the requested operation before stopping. Each start launches
 * its own waiting coroutine in a scope that onDestroy cancels.
 */
package com.dalbenex.eltatec.service

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.dalbenex.eltatec.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Keeps the app in the foreground while the upload named by the "upload_operation" extra runs
 * (started by SerializationMapper kind 15); it stops once [UploadContinuationRuntime]'s transfer is
 * no longer that operation.
 */
class ContentUploadService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra gives null here.
        val operationId = intent?.getStringExtra("upload_operation")
        val notification = NotificationCompat.Builder(this, getString(R.string.push_productname))
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentTitle(getString(R.string.upload_content_starting))
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        scope.launch {
            // A null transfer has a null id, so with a null operationId the wait ends only at a
            // non-null transfer.
            UploadContinuationRuntime.coordinator.transfer.first { it?.id != operationId }
            // With startId, a later start command keeps the service alive.
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancelling drops any pending waits after the service is gone.
        scope.cancel()
        super.onDestroy()
    }
}
