/*
 * Owns the objects an IntercomService works through: a main-thread handler, networking, audio
 * routing over the system AudioManager, and an encoder built with a callback tied to the service.
 * On Android O and later, the constructor registers a notification channel from CompatHelpers
 * before anything is posted. buildNotification produces the low-priority notification that reopens
 * MainActivity. close shuts down the audio router, then the encoder, then networking.
 */
package com.lanvelio.intercom

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat

import com.lanvelio.Intercom.R

class Notifier(private val service: IntercomService) : AutoCloseable {
    // Also used as the notification channel id
    private val packageName: String

    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val networking = Networking()
    @JvmField val audioRouter: AudioStreamManager = AudioStreamManager(service.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
    @JvmField val serverController = AacEncoder(MultiActionCallback(2, service))

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CompatHelpers.noop()
            val channel = CompatHelpers.createActivityChannel()
            CompatHelpers.setChannelDescription(channel)
            service.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }

        packageName = "com.lanvelio.intercom"
    }

    fun buildNotification(message: String): Notification {
        // The builder is given packageName as its channel id, so posting reaches the channel only
        // when that id matches the one created in init.
        return NotificationCompat.Builder(service, packageName)
            .setContentTitle(message)
            .setContentText("Tap to bring to front")
            .setSmallIcon(R.drawable.microphone)
            .setColor(service.resources.getColor(R.color.talk_button_color, null))
            .setContentIntent(PendingIntent.getActivity(service, 0,
                Intent(service, MainActivity::class.java).apply {
                    // With REORDER_TO_FRONT, a running MainActivity is moved to the front rather
                    // than started again.
                    flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                }, PendingIntent.FLAG_IMMUTABLE))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    override fun close() {
        audioRouter.close()
        serverController.close()
        networking.close()
    }

}
