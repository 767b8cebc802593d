// Stand-in for Firebase's messaging service base. A start intent's string extras arrive as the
// message's data, the way a push reaches the real service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message){}
    @Override public int onStartCommand(Intent intent,int flags,int startId){
        Map<String,String> data=new HashMap<>();
        if(intent!=null&&intent.getExtras()!=null)for(String k:intent.getExtras().keySet()){String v=intent.getStringExtra(k);if(v!=null)data.put(k,v);}
        onMessageReceived(new RemoteMessage(data));stopSelf(startId);return START_NOT_STICKY;
    }
    @Override public IBinder onBind(Intent intent){return null;}
}
