/*
 * Checks startup and push notifications: the first page, the user agent, the channel and the
 * permission request at launch; which notification paths are followed; what a push message posts;
 * and token registration once a page on the app's own site finishes.
 */
package com.jalvadex.chartside;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends ChartsideTest {
    @Test public void launchOpensSocialWithChannelAndPermissionRequest(){
        launch();
        assertEquals(BASE+"/social",sw.getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" ChartsideAndroid/0.7"));
        assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel(ChartsideMessagingService.CHANNEL));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    @Test public void notificationPathOpensOnlyItsTargets(){
        launch(new Intent().putExtra("notification_path","/mentor-analysis"));
        assertEquals(BASE+"/mentor-analysis",sw.getLastLoadedUrl());
        // /admin is not an accepted target, so the new intent lands on /social instead.
        controller.newIntent(new Intent().putExtra("notification_path","/admin"));
        assertEquals(BASE+"/social",sw.getLastLoadedUrl());
    }

    @Test public void pushMessageShowsNotificationWhoseTapOpensItsPath(){
        Intent push=new Intent().putExtra("title","BTC alarm").putExtra("body","Crossed 90k").putExtra("notification_path","/scanner-alarms");
        // Starting the service with these string extras delivers them to onMessageReceived as the
        // message data.
        ChartsideMessagingService service=Robolectric.buildService(ChartsideMessagingService.class,push).create().startCommand(0,1).get();
        Notification n=shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(ChartsideMessagingService.CHANNEL,n.getChannelId());
        assertEquals("BTC alarm",n.extras.getString(Notification.EXTRA_TITLE));
        // The saved intent is the one the notification's tap starts, so launching it checks the
        // whole route from push to page.
        Intent tap=shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(),tap.getComponent().getClassName());
        launch(tap);
        assertEquals(BASE+"/scanner-alarms",sw.getLastLoadedUrl());
    }

    @Test public void finishedOwnPageRegistersTokenButForeignPageDoesNot(){
        launch();
        sw.getWebViewClient().onPageFinished(web,"https://elsewhere.example/social");
        // The token is delivered later on the main looper, so the looper must run before the
        // script is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // A finished page on another host gets no script, so the token is never posted to that
        // site.
        assertNull(sw.getLastEvaluatedJavascript());
        sw.getWebViewClient().onPageFinished(web,BASE+"/social");
        shadowOf(Looper.getMainLooper()).idle();
        String token=a.getSharedPreferences("push",0).getString("token",null);
        assertNotNull(token);
        assertTrue(sw.getLastEvaluatedJavascript().contains("fetch('/api/push-devices'"));
        assertTrue(sw.getLastEvaluatedJavascript().contains(token));
    }
}
