/*
 * Base for services that run in the foreground with one ongoing notification. onStartCommand reads
 * the icon and notification ids from the start intent and posts an Idle notification. Subclasses
 * then call updateNotification to change its text and hideNotification to leave the foreground.
 * Both of those methods are synchronized on the instance and share mStopping, so once the
 * notification is hidden, no later update can repost it.
 */
package com.lansalor.client.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService

import com.lansalor.client.activities.MainActivity

public abstract class StickyService : LifecycleService()
{
    val NOTIFICATION_CHANNEL_ID = "lansalor_recorder_channel_id_01"

    /**
     * Set by hideNotification and never cleared for this instance.
     */
    private var mStopping : Boolean = false
    private var mIconId : Int = 0
    private var mNotificationId : Int = 0


    override fun onCreate() {
        super.onCreate()

        mNotificationId = 0
        mIconId = 0
    }

    /**
     * START_STICKY lets the system restart the service, possibly with a null intent. A fresh
     * instance then posts no notification, and its ids stay 0 from onCreate, so updateNotification
     * does nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        super.onStartCommand(intent, flags, startId)

        LogManager.log(LogManager.LEVEL.DEBUG, "StickyService", "onStartCommand", "Intent=" + intent)

        if (null != intent) {
            mIconId = intent.getIntExtra("iconId", 0)
            mNotificationId = intent.getIntExtra("notificationId", 0)

            startForeground(mNotificationId, createNotification("Idle", ""))
        }
        return Service.START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()

        LogManager.log(LogManager.LEVEL.DEBUG, "StickyService", "onDestroy", "")
    }

    /**
     * Tapping the notification opens MainActivity in a cleared new task. On O and later the
     * channel is registered before building, since the builder's channel id must exist there. The
     * channel has no sound and no badge.
     */
    private fun createNotification(title : String, text : String) : Notification
    {
        LogManager.log(LogManager.LEVEL.DEBUG, "StickyService", "createNotification", "")

        var notificationIntent = Intent(this, MainActivity::class.java)
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        var pendingIntent : PendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)

        var notificationManager : NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var notificationChannel : NotificationChannel =
                NotificationChannel(NOTIFICATION_CHANNEL_ID, "Status", NotificationManager.IMPORTANCE_DEFAULT)

            notificationChannel.setDescription("LansaLor Recorder")
            notificationChannel.setSound(null, null)
            notificationChannel.setShowBadge(false)

            notificationManager.createNotificationChannel(notificationChannel)
        }

        var notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)

        var notification : Notification = notificationBuilder.setAutoCancel(false)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setContentTitle(title)
                .setStyle(NotificationCompat.BigTextStyle()
                    .bigText(text))
                .setSmallIcon(mIconId)
                .setContentIntent(pendingIntent)
                .setOngoing(true).setPriority(NotificationCompat.PRIORITY_MAX)
                .setSound(null)
                .build()

            return notification
    }

    /**
     * Skipped when either id is 0, that is before a start intent has supplied both. notify with
     * the id used by startForeground replaces that same notification.
     */
    @Synchronized
    public fun updateNotification(title : String, text : String)
    {
        LogManager.log(LogManager.LEVEL.DEBUG, "StickyService", "updateNotification", "")

        if (mStopping)
        {
            return
        }

        if ((0 != mIconId) && (0 != mNotificationId))
        {
            var notification : Notification = createNotification(title, text)

            var notificationManager : NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(mNotificationId, notification)
        }
    }

    /**
     * Sets mStopping before removing the notification, so a waiting or later updateNotification
     * can't repost it. The explicit cancel also clears a notification posted under that id through
     * notify.
     */
    @Synchronized
    public fun hideNotification()
    {
        LogManager.log(LogManager.LEVEL.DEBUG, "StickyService", "hideNotification", "")

        mStopping = true
        // A foreground service's notification can only be removed by leaving the foreground.
        stopForeground(Service.STOP_FOREGROUND_REMOVE)
        var notificationManager : NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(mNotificationId)
    }
}
