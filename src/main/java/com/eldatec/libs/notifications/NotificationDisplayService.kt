/*
 * Builds and posts one notification for each queued job. onHandleWork reads the NotificationInfo
 * from the intent and makes sure a channel exists. It fills a NotificationCompat builder from the
 * info, and adds an optional big picture and an optional custom layout. It attaches a tap intent
 * and a dismiss intent, each carrying the original JSON, then posts the notification and sets the
 * launcher badge. The notification id is the code's hash, so a later notification with the same
 * code replaces the one shown.
 */
package com.eldatec.libs.notifications

import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.PowerManager
import android.widget.RemoteViews
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import com.eldatec.libs.core.Logger
import java.net.URL
import me.leolin.shortcutbadger.ShortcutBadger

/**
 * Shows a notification from the NotificationInfo in the intent (extra NotificationInfo.TAG), with
 * the id code.hashCode(); dismissing it tells NotificationBroadcastReceiver.
 */
class NotificationDisplayService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        // Without info there is nothing to show; the warning is logged and the job ends.
        val info = NotificationInfo.fromIntent(intent, this) ?: return Logger.warn(this, "Null Notification info")
        // The raw JSON is kept so that it goes unchanged into the tap and dismiss intents.
        val json = intent.getStringExtra(NotificationInfo.TAG)
        // A null code gives id 0, so all notifications without a code share one slot and replace
        // each other.
        val requestCode = info.code?.hashCode() ?: 0
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        val channelId = info.getChannelID() ?: DEFAULT_CHANNEL
        // Channels exist from Android O on; one is created only when missing, named after the app,
        // so an existing channel and its user settings are left as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(NotificationChannel(channelId,
                applicationInfo.loadLabel(packageManager), android.app.NotificationManager.IMPORTANCE_DEFAULT))
        }

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(info.smallIcon)
            .setContentTitle(info.title)
            .setContentText(info.text)
            .setTicker(info.getTicker())
            .setPriority(info.getPriority())
            .setVisibility(info.getVisibility())
            .setAutoCancel(info.isAutoCancel)
            .setGroup(info.getGroup())
        if (info.getLargeIcon() != 0) builder.setLargeIcon(BitmapFactory.decodeResource(resources, info.getLargeIcon()))
        info.getColorArgb()?.let { builder.setColor(it) }
        // A light color of 0 means no lights are set.
        if (info.lightColorArgb != 0) builder.setLights(info.lightColorArgb, info.lightOnMs, info.lightOffMs)
        info.getVibrationPattern()?.takeIf { it.isNotEmpty() }?.let { builder.setVibrate(it) }
        if (info.isSoundEnabled()) builder.setDefaults(NotificationCompat.DEFAULT_SOUND)

        bigPicture(info)?.let {
            builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(it)
                .setBigContentTitle(info.bigPictureTitle).setSummaryText(info.getBigPictureText()))
        }

        info.customNotification?.let { custom ->
            val views = RemoteViews(custom.packageName, custom.remoteViewId)
            for (property in custom.properties) {
                when (property.type) {
                    PropertyType.TEXT_VIEW_TEXT -> views.setTextViewText(property.viewId, property.data?.toString())
                    // The data must be a Number that holds a drawable id; any other value throws
                    // here and ends the job.
                    PropertyType.IMAGE_VIEW_RESOURCE -> views.setImageViewResource(property.viewId, (property.data as Number).toInt())
                }
            }
            builder.setCustomContentView(views)
        }

        // An explicit target activity comes first; otherwise the app's launch activity if
        // isTargetMain is set; otherwise tapping the notification opens nothing.
        val target = if (info.getTargetActivity() != null) {
            Intent().setClassName(this, info.getTargetActivity()!!)
        } else if (info.isTargetMain) {
            packageManager.getLaunchIntentForPackage(packageName)
        } else null
        target?.let {
            it.putExtra(NotificationInfo.TAG, json)
            builder.setContentIntent(PendingIntent.getActivity(this, requestCode, it, NotificationUtils.getPendingIntentFlag()))
        }
        val dismiss = Intent(NotificationBroadcastReceiver.DISMISS_ACTION)
            .setClass(this, NotificationBroadcastReceiver::class.java)
            .putExtra(NotificationInfo.TAG, json)
        builder.setDeleteIntent(PendingIntent.getBroadcast(this, requestCode, dismiss, NotificationUtils.getPendingIntentFlag()))

        // The wake lock turns the screen on and is released by its own timeout after
        // WAKE_UP_MILLIS, 3 seconds.
        if (info.shouldWakeUp()) {
            @Suppress("DEPRECATION")
            (getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "notifications:display")
                .acquire(WAKE_UP_MILLIS)
        }

        manager.notify(requestCode, builder.build())
        // Counted after posting, so the badge includes the notification just shown.
        ShortcutBadger.applyCount(this, manager.activeNotifications.size)
        Logger.log(this, "Notification shown: %s", info)
    }

    /**
     * A resource id is used before a URL; a download or decode that throws is logged, and the
     * notification is shown without the picture.
     */
    private fun bigPicture(info: NotificationInfo): Bitmap? = try {
        val resource = info.getBigPicture()
        when {
            resource != null && resource != 0 -> BitmapFactory.decodeResource(resources, resource)
            info.getBigPictureUrl() != null -> URL(info.getBigPictureUrl()).openStream().use { BitmapFactory.decodeStream(it) }
            else -> null
        }
    } catch (e: Exception) {
        Logger.warn(this, "Big picture unavailable", e)
        null
    }

    companion object {
        const val DEFAULT_CHANNEL = "notifications"
        /**
         * JobIntentService needs the same job id on every enqueue for this class.
         */
        private const val JOB_ID = 0x4e4f54
        private const val WAKE_UP_MILLIS = 3000L

        @JvmStatic
        fun enqueueWork(context: Context, intent: Intent) {
            enqueueWork(context, NotificationDisplayService::class.java, JOB_ID, intent)
        }
    }
}
