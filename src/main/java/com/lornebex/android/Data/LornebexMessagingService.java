package com.lornebex.android.Data;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lornebex.android.Utilities.MapToBundleKt;

import java.util.Map;

/**
 * Service that receives new device tokens and notification messages from the Firebase Cloud
 * Messaging service.
 */
public class LornebexMessagingService extends FirebaseMessagingService {

  /**
   * Called when a new device token has been generated for the application. If push notifications
   * are enabled, registers the new device token.
   *
   * @param token The new device token.
   */
  @Override
  public void onNewToken(String token) {
    // Read on every token change, so a token issued while push is off is not registered here.
    boolean pushEnabled = LornebexPreferences.getPushNotificationsEnabled(this);
    if (pushEnabled) {
      sendRegistrationToServer(token);
    }
  }

  /**
   * Registers a new device token for push notifications.
   *
   * @param token The device token to register.
   */
  private void sendRegistrationToServer(String token) {
    // The stored token is passed along with the new one.
    String currentToken = LornebexPreferences.getDeviceToken(this);

    LornebexService.registerNewDeviceToken(getApplicationContext(), 123, token, currentToken);
  }

  /**
   * Called when a new notification message is received from the Firebase Cloud Messaging service.
   * If push notifications are disabled, nothing happens. Otherwise the message data is shown as a
   * system notification.
   *
   * @param remoteMessage The message received from the Firebase Cloud Messaging service.
   */
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    // Checked on each message, so turning push off stops display immediately.
    boolean pushEnabled = LornebexPreferences.getPushNotificationsEnabled(this);
    if (!pushEnabled) {
      return;
    }

    // Only the data payload is used; its string values are copied into a Bundle for the
    // notification manager.
    Map<String, String> data = remoteMessage.getData();
    Bundle bundle = new Bundle();
    MapToBundleKt.toBundle(data, bundle);
    LornebexNotificationManager.showNotification(this, bundle);
  }
}
