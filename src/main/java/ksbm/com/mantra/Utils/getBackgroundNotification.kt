/*
 * Builds the app's "runs in background" notification off the main thread and moves the given music
 * service to the foreground with it. The task first makes sure the notification channel exists on
 * Android 8.0+, then builds a notification whose tap opens HomeActivity, picking the channel-based
 * or priority-based builder by platform version. With a service it calls startForeground; without
 * one the notification is built but never shown.
 */
package ksbm.com.mantra.Utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Build

import ksbm.com.mantra.R
import ksbm.com.mantra.activity.HomeActivity
import ksbm.com.mantra.service.MusicPlayerService

class getBackgroundNotification(private val context: Context, private var myService: MusicPlayerService?) : AsyncTask<Long, Void, Any?>() {

     private val mNotificationId = 1000
     private lateinit var mNotification: Notification

     override fun doInBackground(vararg params: Long?): Any? {
        // On Android 8.0+ the channel must be registered before a notification under CHANNEL_ID
        // can appear.
        createChannel(context)
        val mBuilder: Notification.Builder
        val intent = Intent(context, HomeActivity::class.java)
        val app_name = context.getString(R.string.app_name)
        // NEW_TASK lets the activity start from a context that is not an activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this intent and
        // replaces its extras on each build.
        val pendingIntent =
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = Notification.Builder(context, CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setContentTitle(app_name)
                .setStyle(Notification.BigTextStyle().bigText("Your App also run in Background"))
                .setContentText("Your App also run in Background")
            mNotification = mBuilder.build()
        } else {
            // Before Android 8.0 importance is set per notification, so PRIORITY_MAX plays the
            // role of the channel's IMPORTANCE_HIGH.
            mBuilder = Notification.Builder(context)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentTitle(app_name)
                .setStyle(Notification.BigTextStyle().bigText("Your App also run in Background"))
                .setContentText("Your App also run in Background")
            //android build below 26
            mNotification = mBuilder.build()

        }

        if(myService!=null)
            // ID 999 identifies this notification while the service stays in the foreground.
            myService?.startForeground(999, mNotification)
        return null;
    }
    private fun createChannel(context:Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel =
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance)
            // Configure the notification channel.
            mChannel.enableVibration(true)
            mChannel.setShowBadge(true)
            mChannel.enableLights(true)
            mChannel.lightColor = Color.parseColor("#e8334a")
            mChannel.description = "notification channel description"
            // VISIBILITY_PUBLIC shows the full notification on the lock screen.
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            mNotificationManager.createNotificationChannel(mChannel)
        }
    }
    companion object {
         const val CHANNEL_ID = "samples.notification.devdeeds.com.CHANNEL_ID"
         const val CHANNEL_NAME = "Sample Notification"
    }

}
