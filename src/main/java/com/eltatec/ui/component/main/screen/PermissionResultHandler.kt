/*
 * Turns a map of permission results into updates of the screen's granted flags, and runs follow-up
 * work for some grants. Location grants trigger a callback and a location refresh. Camera and
 * microphone grants trigger the media callback. The phone-state result resolves a pending call
 * either way.
 */
package com.eltatec.ui.component.main.screen

import android.Manifest
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.location.AppLocationManager
import com.dalbenex.eltatec.ui.component.chat.ChatViewModel
import com.dalbenex.eltatec.ui.component.main.MainViewModel

/** Applies permission request results to the screen's state holders. */
class PermissionResultHandler(private val onLocationGranted: ScreenActionHandler, private val locationManager: AppLocationManager, private val onMediaGranted: () -> Unit, private val mainViewModel: MainViewModel, private val chatViewModel: ChatViewModel, private val locationGranted: MutableState<Boolean>, private val bluetoothGranted:
MutableState<Boolean>, private val microphoneGranted: MutableState<Boolean>, private val cameraGranted: MutableState<Boolean>, private val phoneStateGranted: MutableState<Boolean>, private val notificationGranted: MutableState<Boolean>,) : (Map<String, Boolean>) -> Unit {
    /**
     * Entries run in the map's iteration order, and permissions not matched below are ignored.
     */
    override fun invoke(permissions: Map<String, Boolean>) { // Each permission result updates its state holder.
        permissions.forEach { (permission,
            granted,) ->
            when (permission) {
                // A denial only stores false, while a grant runs the callback before the location
                // manager refreshes.
                Manifest.permission.ACCESS_FINE_LOCATION -> {
                    locationGranted.value = granted
                    if (granted) {
                        onLocationGranted()
                        locationManager.refreshState()
                    }
                }
                // Camera and microphone each call onMediaGranted, so a result granting both calls
                // it twice.
                Manifest.permission.CAMERA -> {
                    cameraGranted.value = granted
                    if (granted) {
                        onMediaGranted()
                    }
                }
                Manifest.permission.RECORD_AUDIO -> {
                    microphoneGranted.value = granted
                    if (granted) {
                        onMediaGranted()
                    }
                }
                // Without a pending call only the flag changes. With one, a grant shows the
                // overlay and an unminimized active call, while a denial clears the remote video
                // and cancels the call. Both cases end on the Circles screen.
                Manifest.permission.READ_PHONE_STATE -> {
                    phoneStateGranted.value = granted
                    if (granted) {
                        if (mainViewModel.hasPendingCall()) {
                            mainViewModel.setOverlayVisible(true,)
                            mainViewModel.setCallActive(true,)
                            mainViewModel.setCallMinimized(false,)
                            mainViewModel.selectScreen(MainScreen.Circles,)
                        }
                    } else if (mainViewModel.hasPendingCall()) {
                        chatViewModel.clearRemoteVideo()
                        mainViewModel.cancelPendingCall()
                        mainViewModel.selectScreen(MainScreen.Circles,)
                    }
                }
                Manifest.permission.POST_NOTIFICATIONS -> notificationGranted.value = granted
                // All three share one flag, so the last entry iterated wins; CONNECT granted and
                // then SCAN denied leaves it false.
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE ->
                    bluetoothGranted.value = granted
            }
        }
    }
}
