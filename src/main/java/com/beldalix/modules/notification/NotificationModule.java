/*
 * Exposes a React Native module, registered under the name NotificationModule, whose send method
 * turns a JSON string holding nickname and message into a local Android notification. Each call
 * bumps a per-module counter and uses it both as the notification id and as the PendingIntent
 * request code, so notifications stack instead of replacing one another. Each notification also
 * keeps its own tap intent, which opens MainActivity with the raw JSON attached as an extra.
 */
package com.beldalix.modules.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.gson.Gson;
import com.beldalix.MainActivity;
import com.beldalix.R;

import java.util.Map;

import javax.annotation.Nonnull;

public class NotificationModule extends ReactContextBaseJavaModule {

    private static final String TAG = "NotificationModule";
    /**
     * Starts at 0 and is incremented before use, so the first notification gets id 1; a new module
     * instance starts counting again from 1.
     */
    private int notifyId;
    private ReactApplicationContext mReactContext;

    public NotificationModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        notifyId = 0;
        mReactContext = reactContext;
    }

    @Nonnull
    @Override
    public String getName() {
        return TAG;
    }

    @ReactMethod
    public void send(String message_json, Promise promise) {
        //解析json数据
        Gson gson = new Gson();

        // Gson maps a JSON object to a Map; nickname and message must be JSON strings or the casts
        // below throw, and a missing key yields a null title or text.
        Map message = gson.fromJson(message_json, Map.class);
        String nickname = (String) message.get("nickname");
        String msg = (String) message.get("message");

        notifyId++;

        //点击跳转
        Intent intent = new Intent(mReactContext, MainActivity.class);
        intent.putExtra("message_json", message_json);
        // The request code differs on every call, so FLAG_UPDATE_CURRENT finds no earlier matching
        // PendingIntent to overwrite and older notifications keep their own message_json extra.
        PendingIntent pending = PendingIntent.getActivity(mReactContext, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //1. 创建一个NotificationCompat.Builder对象
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mReactContext,"default");

        builder.setContentTitle(nickname)
                .setContentText(msg)
                .setTicker(nickname)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT) //设置该通知优先级
                .setAutoCancel(true) //点击后自动取消
                .setOngoing(false)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pending);
        Notification notification = builder.build();

        notification.flags = Notification.FLAG_AUTO_CANCEL; // 点击后自动取消

        NotificationManager manager = (NotificationManager) mReactContext.getSystemService(Context.NOTIFICATION_SERVICE);

        //创建通知渠道；
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // On API 26 and later a notification is shown only if its channel exists, so this id
            // must match the "default" channel id given to the builder; creating a channel whose
            // id already exists leaves the existing channel in place.
            NotificationChannel notificationChannel = new NotificationChannel("default",
                    "default",
                    NotificationManager.IMPORTANCE_HIGH);

            manager.createNotificationChannel(notificationChannel);
        }

        //发送通知
        manager.notify(notifyId, notification);

        // Resolves true once the notification has been handed to the manager; this method never
        // rejects the promise.
        promise.resolve(true);
    }
}
