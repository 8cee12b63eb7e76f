/*
 * Turns incoming Firebase Cloud Messaging pushes into a status-bar notification and a broadcast
 * confined to this app. onMessageReceived fills the title and body fields, from the data keys or
 * from the notification payload when there is one, and then calls showNotification, which reads
 * those fields, so the two must run in that order. showNotification builds an inbox-style
 * notification that opens ActivityUserNoBoxMain. On Android O and later it uses the platform
 * builder with a channel, and before that the compat builder. A static counter gives each
 * notification an id in a fixed range, and the same id serves as the request code of its pending
 * intent.
 */
package com.box.satrizon.iotshomeplus.widget;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.box.satrizon.iotshomeplus.ActivityUserNoBoxMain;
import com.box.satrizon.iotshomeplus.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.util.AppLogger;
import app.util.NetworkUtils;
import app.util.PushRegistrar;

public class Receive_FCMMessage extends FirebaseMessagingService {
    private String title;
    private String body;
    /**
     * Static, so ids keep advancing across service instances within the same process.
     */
    private static int notificationCounter;
    /**
     * Static and taken from PushRegistrar on create; all notification building and posting goes
     * through it rather than the service itself.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = PushRegistrar.context;
    }

    @SuppressLint({"NewApi"})
    private void showNotification() {
        Intent intent;
        int notifyId;
        // Notification ids cycle through 200000..399999
        notifyId = notificationCounter + 200000;
        // For example, counter 5 gives id 200005 and moves to 6.
        if (notifyId >= 400000) {
            notificationCounter = 0;
            notifyId = 200000;
        }
        else
            notificationCounter++;
        intent = new Intent(context, ActivityUserNoBoxMain.class);
        // Together with SINGLE_TOP, a tap brings an existing instance of the activity to the front
        // instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent;
        // Android 12 and later require an explicit mutability flag on pending intents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            contentIntent = PendingIntent.getActivity(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        //通知訊息
        String title = this.title;
        // The first piece becomes the collapsed text, cut to 14 characters plus "......" when
        // longer. Every piece becomes one line of the expanded view. A first piece "Front door
        // camera" shows as "Front door cam......".
        String[] sDieces = NetworkUtils.splitIntoChunks(this.body, 20);
        String message = sDieces[0];
        if (sDieces[0].length() > 14)
            message = sDieces[0].substring(0, 14) + "......";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNM;
            mNM = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            Notification.InboxStyle in_styleN = new Notification.InboxStyle();
            in_styleN.setBigContentTitle(title);
            for (String messageN : sDieces) {
                in_styleN.addLine(messageN);
            }
            // On O and later a notification is only shown if a channel with this id already
            // exists.
            Notification.Builder builder = new Notification.Builder(context, "com.box.satrizonchannel.notify.normal");
            builder.setTicker(title);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setStyle(in_styleN);
            builder.setContentIntent(contentIntent);
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.drawable.ic_launcher_notify2);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
            mNM.notify(notifyId, builder.build());
        }
        else {
            NotificationCompat.InboxStyle in_styleB = new NotificationCompat.InboxStyle();
            in_styleB.setBigContentTitle(title);
            for (String messageB : sDieces) {
                in_styleB.addLine(messageB);
            }
            // Set the info for the views that show in the notification panel.
            NotificationCompat.Builder builderB = new NotificationCompat.Builder(context);
            builderB.setTicker(title);
            builderB.setContentTitle(title);
            builderB.setContentText((CharSequence) message);
            builderB.setStyle(in_styleB);
            builderB.setContentIntent(contentIntent);
            builderB.setWhen(System.currentTimeMillis());
            builderB.setAutoCancel(true);
            // Before Lollipop the full launcher icon is used as the small icon, and no large icon
            // is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builderB.setSmallIcon(R.drawable.ic_launcher_notify2);
                builderB.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
            }
            else {
                builderB.setSmallIcon(R.drawable.ic_launcher);
            }
            builderB.setDefaults(6);
            Uri notify;
            notify = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The sound is set only when the device has a default notification tone.
            if (notify != null) {
                builderB.setSound(notify);
            }
            // Send the notification.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notifyId, builderB.build());    }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String collapse_key = remoteMessage.getCollapseKey();
        Map<String,String> dataMap = remoteMessage.getData();
        String remotesender = remoteMessage.getFrom();
        String messageid = remoteMessage.getMessageId();
        String messagetype = remoteMessage.getMessageType();
        String remotetoken = remoteMessage.getTo();
        // Without a notification payload, the title and body come from the data keys "pushname"
        // and "camerauid".
        this.title = remoteMessage.getData().get("pushname");
        this.body = remoteMessage.getData().get("camerauid");
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // When a notification payload is present, its title and body replace both values, even
        // when they are null.
        if (notification != null) {
            this.title = notification.getTitle();
            String titleLoc = notification.getTitleLocalizationKey();
            String[] titleArg = notification.getTitleLocalizationArgs();
            this.body = notification.getBody();
            String bodyLoc = notification.getBodyLocalizationKey();
            String[] bodyArg = notification.getBodyLocalizationArgs();
            String icon = notification.getIcon();
            CharSequence sound = notification.getSound();
            String tag = notification.getTag();
            String color = notification.getColor();
            String action = notification.getClickAction();
        }
        String sFrom = "From: " + remoteMessage.getFrom();
        String sTitle = "Title: " + remoteMessage.getData().get("Title");
        String sData = "data: " + remoteMessage.getData().get("Content");
        // An empty or missing title is replaced by a fixed app title, so the notification always
        // has one.
        if (this.title == null || this.title.equals("")) {
            this.title = "智樂小家優";
        }
        // A screen in front shows it too, through its Receive_Foreground.
        sendBroadcast(new Intent(Receive_Foreground.ACTION).setPackage(getPackageName())
                .putExtra("TITLE", this.title).putExtra("BODY", this.body));
        showNotification();
    }

    @Override
    public void onNewToken(String token) {
        // The new token is only logged here, not stored or sent anywhere.
        super.onNewToken(token);
        AppLogger.logInfo("Receive_FCMMessage", "Refreshed token");
    }

}
