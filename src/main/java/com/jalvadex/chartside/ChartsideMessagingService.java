/*
 * Turns each incoming push message into a system notification on the channel that createChannel
 * registers. The message's title and body become the notification text, and a tap starts
 * MainActivity with the message's notification_path as an extra.
 */
package com.jalvadex.chartside;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class ChartsideMessagingService extends FirebaseMessagingService {
    static final String CHANNEL="chartside";
    /**
     * Android treats creating a channel that already exists under this id as an update, so calling
     * this more than once does no harm.
     */
    static void createChannel(Context c){c.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL,"Chartside updates",NotificationManager.IMPORTANCE_DEFAULT));}
    @Override public void onMessageReceived(RemoteMessage message){
        // A key missing from the data comes back as null, which leaves that title, text or extra
        // unset instead of failing.
        Map<String,String> d=message.getData();
        // Each message gets its own id, so an earlier notification keeps its own path.
        int id=(int)System.currentTimeMillis();
        // MainActivity's notificationPath() decides which targets are honoured.
        Intent open=new Intent(this,MainActivity.class).putExtra("notification_path",d.get("notification_path"));
        Notification n=new Notification.Builder(this,CHANNEL).setSmallIcon(R.drawable.chartside_mark).setContentTitle(d.get("title")).setContentText(d.get("body")).setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(this,id,open,PendingIntent.FLAG_IMMUTABLE)).build();
        getSystemService(NotificationManager.class).notify(id,n);
    }
}
