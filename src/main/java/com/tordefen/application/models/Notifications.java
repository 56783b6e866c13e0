/*
 * Shows Android toasts and status-bar notifications through one lazily created singleton that
 * holds the NotificationManager. Each message carries a type string and an integer id. For each
 * type, the last shown id is kept in separate maps for pushes and for toasts. A call whose id is
 * not above that stored id shows nothing and returns the stored id. Toast overloads without an id
 * use the stored id plus one, so they always show. The static show helpers send raw or
 * language-keyed text to a toast of the default type.
 */
package com.tordefen.application.models;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.tordefen.application.Base;
import com.tordefen.application.util.Utils;

import java.util.HashMap;

public class Notifications {
    private static final String DEFAULT_TYPE = "default";
    private static Notifications instance;
    private NotificationManager manager;
    /**
     * Last id shown for each type of status-bar notification; a type with no entry counts as 0.
     */
    private HashMap<String, Integer> lastPushIds;
    private HashMap<String, Integer> lastToastIds;

    private Notifications() {
        lastPushIds = new HashMap<>();
        lastToastIds = new HashMap<>();
        manager = (NotificationManager) Base.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized Notifications getInstance() {
        if (instance == null) {
            instance = new Notifications();
        }
        return instance;
    }

    public static void show(String message) {
        Notifications.getInstance().toast(message);
    }
    public static void show(String message, Position position) {
        getInstance().toast(message,position);
    }

    /**
     * Looks up a language key by its code in the caller's table; an unknown code only logs an
     * error and shows nothing.
     */
    public static void show(int pos, HashMap<Integer, String> messages) {
        if (messages.containsKey(pos)) {
            showLang(messages.get(pos));
        } else {
            Log.e(Notifications.class.getName(), "Wrong show code (" + Utils.toString(pos) + ")");
        }
    }

    public static void showLang(String msgId) {
        String message = LanguagePages.getInstance().get(msgId);
        // An empty translation is logged, but the toast is still shown with the empty text.
        if (message.isEmpty()) {
            Log.e(Notifications.class.getName(), "Wrong lang (" + msgId + ")");
        }
        Notifications.getInstance().toast(message);
    }

    public int push(String message, String type, int id) {
        int lastId = getOldId(lastPushIds, type);
        // Example: if the last push of type "chat" had id 5, calling with id 3 or 5 returns 5
        // without notifying, while id 6 notifies and records 6.
        if (lastId >= id) {
            return lastId;
        }
        Context context = Base.getInstance().getApplicationContext();
        // Tapping the notification relaunches the app through its launcher intent; request code 7
        // with FLAG_UPDATE_CURRENT makes every push share and refresh one PendingIntent.
        Intent resultIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 7, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setTicker(message)
                .setContentText(message)
                .setContentTitle(Base.getInstance().getApplicationName())
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .build();
        // Posting with an id that is already in the tray replaces that notification.
        manager.notify(id, notification);
        lastPushIds.put(type, id);
        return id;
    }

    public int toast(String message) {
        return toast(message, DEFAULT_TYPE);
    }

    public int toast(String message, Position position) {
        return toast(message, DEFAULT_TYPE,position);
    }

    public int toast(String message, String type) {
        return toast(message, type, getLastId(lastToastIds, type),Position.DEFAULT);
    }

    public int toast(String message, String type, Position position) {
        return toast(message, type, getLastId(lastToastIds, type),position);
    }

    public int toast(String message, String type, int id) {
        return toast(message, type, id,Position.DEFAULT);
    }

    public int toast(String message, String type, int id,Position position) {
        int lastId = getOldId(lastToastIds, type);
        if (lastId >= id) {
            return lastId;
        }
        Toast toast = Toast.makeText(Base.getInstance().getApplicationContext(), message, Toast.LENGTH_LONG);
        // Only CENTER changes the gravity; DEFAULT keeps the system's toast position.
        if (position.equals(Position.CENTER)) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
        lastToastIds.put(type, id);
        return id;
    }

    /**
     * Next id for a type: 1 if none is recorded, otherwise the stored id plus one, e.g. a stored 4
     * gives 5.
     */
    private int getLastId(HashMap<String, Integer> messages, String type) {
        int ret = 1;
        if (messages.containsKey(type)) {
            ret += messages.get(type);
        }
        return ret;
    }

    private int getOldId(HashMap<String, Integer> messages, String type) {
        if (messages.containsKey(type)) {
            return messages.get(type);
        }
        return 0;
    }

    public enum Position {
        DEFAULT,
        CENTER
    }
}
