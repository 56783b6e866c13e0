/*
 * Turns incoming push data messages into system notifications for the signed-in user. A message is
 * dropped when pushes are set to "false", when its receiver id differs from the current user's id,
 * or when the setting for its type is off. The payload's module and activity names pick the screen
 * to open, falling back to the main screen. Chat notifications share one id per contact, update
 * the launcher badge and are skipped while that chat is open. Profile-view notifications share one
 * id per viewer and are suppressed within five minutes of the last one.
 */
package com.tordefen.datingpro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tordefen.application.Base;
import com.tordefen.application.models.Settings;
import com.tordefen.datingpro.modules.im.ChatActivity;
import com.tordefen.datingpro.modules.users.ProfileActivity;
import com.tordefen.datingpro.modules.users.models.AuthUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.commons.lang3.StringEscapeUtils;

public class MessagingService extends FirebaseMessagingService {
  private static final String TAG = "MessagingService";

  /**
   * Offsets split notification ids by type. A chat uses 10000000 plus the contact id and a profile
   * view uses 100000000 plus the viewer id, so each contact or viewer reuses and replaces one
   * notification.
   */
  private static final int notifyStartIdsForMain = 0;
  private static final int notifyStartIdsForMessages = 10000000;
  private static final int notifyStartIdsForProfile = 100000000;

  /**
   * 5 * 60 * 1000 = 300000 ms.
   */
  private static final long ALERT_TIME = 5 * 60 * 1000; // 5 minutes interval

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Log.d(TAG, "Message received!");
    // The shared static collections are created on first use, because sendPushNotification writes
    // into them.
    if (ChatActivity.dialogUserIdsForNotify == null) {
      ChatActivity.dialogUserIdsForNotify = new ArrayList<>();
    }
    if (ProfileActivity.profileIdsForNotify == null) {
      ProfileActivity.profileIdsForNotify = new HashMap<>();
    }

    String pushNotificationFromSettings = Settings.getInstance().getPushNotification();
    // A null setting counts as enabled; only the exact string "false" blocks delivery.
    if (pushNotificationFromSettings != null) {
      if (pushNotificationFromSettings.equals("false")) return;
    }

    // Messages with an empty data payload are ignored here.
    if (message.getData().size() > 0) {
      Log.e(TAG, "Data Payload: " + message.getData().toString());

      try {
        sendPushNotification(message.getData());
      } catch (Exception e) {
        Log.e(TAG, "Exception: " + e.getMessage());
      }
    }
  }

  private void sendPushNotification(Map<String, String> json) {
    Log.e(TAG, "Notification JSON " + json.toString());
    int receiverId;
    try {
      // A missing or malformed receiver_id becomes 0, which passes only when the current user's id
      // is 0.
      receiverId = Integer.parseInt(json.get("receiver_id"));
    } catch (Exception e) {
      e.printStackTrace();
      receiverId = 0;
    }
    if (receiverId != AuthUser.getInstance().getId()) return;

    try {
      String title = json.get("title");
      // Turns escape sequences in the payload text, such as \n, into real characters.
      String message = StringEscapeUtils.unescapeJava(json.get("message"));
      String activityName = json.get("activity");
      String moduleName = json.get("module");
      if (activityName == null) activityName = "";
      int countMessages = 0;
      // Types other than chat and profile keep this id; those two branches replace it with an
      // offset id.
      int notificationId = Base.getRandomInteger(notifyStartIdsForMessages);
      Class cls = null;
      if (!activityName.equals("") && moduleName != null && !moduleName.equals("")) {
        String className = getPackageName() + ".modules." + moduleName + "." + activityName;
        // An unknown class name throws here, and the outer catch logs it, so no notification is
        // shown.
        cls = Class.forName(className);
        Log.d(TAG, "class name = " + className);
      }

      if (cls == null) {
        cls = MainActivity.class;
      }

      Intent intent = new Intent(this, cls);

      if (activityName.equals("ChatActivity")) {
        if (Settings.getInstance().getPushMessages() != null && Settings.getInstance().getPushMessages().equals("false")) {
          return;
        }
        try {
          int contactId = Integer.parseInt(json.get("contact_id"));
          notificationId = notifyStartIdsForMessages + contactId;
          String contactName = json.get("contact_name");
          // Each contact's notification id is recorded in the shared list only once.
          if (!ChatActivity.dialogUserIdsForNotify.contains(notificationId)) {
            ChatActivity.dialogUserIdsForNotify.add(notificationId);
          }
          countMessages = Integer.parseInt(json.get("msg_count"));

          int allCount = Integer.parseInt(json.get("all_msg_count"));
          // The badge shows the total count from the payload, not the per-contact count.
          ShortcutBadger.applyCount(this, allCount);

          Log.d(TAG, "Contact id = " + contactId);
          Log.d(TAG, "active = " + ChatActivity.active);
          Log.d(TAG, "ChatActivity.contactId = " + ChatActivity.contactId);
          Log.d(TAG, "All count = " + allCount);

          // Runs after the badge update, so an open conversation still refreshes the badge but
          // gets no notification.
          if (ChatActivity.active && ChatActivity.contactId == contactId) return;

          intent.putExtra("contact_id", contactId);
          intent.putExtra("contact_name", contactName);
          intent.putExtra("from_notification", true);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else if (activityName.equals("ProfileActivity")) {
        if (Settings.getInstance().getPushViewProfile() != null && Settings.getInstance().getPushViewProfile().equals("false")) {
          return;
        }
        try {
          int userId = Integer.parseInt(json.get("viewer_id"));
          notificationId = notifyStartIdsForProfile + userId;
          long currentTime = System.currentTimeMillis();
          // Example: last shown at 1000000 ms and now 1200000 gives 900000 < 1000000, so it is
          // suppressed. At 1400000 the result is 1100000, so it is shown and the timestamp is
          // replaced.
          if (ProfileActivity.profileIdsForNotify.containsKey(notificationId)
              && ((currentTime - ALERT_TIME) < ProfileActivity.profileIdsForNotify.get(notificationId))) {
            return;
          }
          // Removing and then putting simply overwrites the stored time with now.
          if (ProfileActivity.profileIdsForNotify.containsKey(notificationId)) {
            ProfileActivity.profileIdsForNotify.remove(notificationId);
          }
          if (!ProfileActivity.profileIdsForNotify.containsKey(notificationId)) {
            ProfileActivity.profileIdsForNotify.put(notificationId, currentTime);
          }
          intent.putExtra("id", userId);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      showNotification(activityName, title, message, intent, notificationId, countMessages);

    } catch (Exception e) {
      Log.e(TAG, "Exception: " + e.getMessage());
    }
  }

  public void showNotification(String activityName, String title, String messageBody, Intent intent, Integer notificationId, Integer countMessages) {
    // Passed to setDefaults, so only the default sound is used.
    final int defaults = Notification.DEFAULT_SOUND;
    // Using the notification id as the request code gives each notification its own PendingIntent.
    // FLAG_ONE_SHOT lets it fire only once.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
    Bitmap icon = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);
    builder.setTicker(title)
        .setWhen(0)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .setContentTitle(title)
        .setSmallIcon(R.drawable.ic_stat_name)
        .setLargeIcon(icon)
        .setContentText(messageBody)
        .setDefaults(defaults);

    // The count badge on the notification is set only for a positive message count.
    if (countMessages > 0) builder.setNumber(countMessages);

    // Replaces the generic small icon set above for chat and profile-view notifications.
    if (activityName.equals("ChatActivity")) {
      builder.setSmallIcon(R.drawable.ic_stat_message);
    } else if (activityName.equals("ProfileActivity")) {
      builder.setSmallIcon(R.drawable.ic_stat_user);
    }

    Notification notification = builder.build();
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    manager.notify(notificationId, notification);
  }

  public void closeNotificationById(Integer notificationId) {
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Cancels the notification posted with the same id, for example 10000000 plus a contact id for
    // a chat.
    manager.cancel(notificationId);
  }


}
