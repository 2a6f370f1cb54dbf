/*
 * Drives one delivery-duty session against the server that -Dbase names and prints each step. It
 * starts duty with -Dtoken and hands the started intent to a Robolectric service. It marks the
 * host paused, waits the given seconds, then prints every notification that has a content intent,
 * with its channel and deep link. For each one it asks wasDelivered about the link's alertId.
 * Finally it stops duty and reports how many such notifications are still shown.
 */
package com.quaberio.delivery;

import static com.quaberio.delivery.DeliveryDutyTest.call;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.BridgeReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Example, not a test: plays the JS app's and React Native's part against a running alert server,
 * with Robolectric as the Android host. Run as the README says, with -Dbase, -Dtoken, and optionally
 * -Dseconds (of polling, default 3) and -Dmute=true.
 */
@RunWith(RobolectricTestRunner.class)
public class DutyExample {
  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    BridgeReactContext context = new BridgeReactContext(app);
    DeliveryDutyPackage.DutyModule duty =
        (DeliveryDutyPackage.DutyModule) new DeliveryDutyPackage().createNativeModules(context).get(0);
    // Boolean.getBoolean reads a system property and is true only for -Dmute=true; muting happens
    // before start.
    if (Boolean.getBoolean("mute")) duty.mute(true);
    System.out.println("start: " + call(promise -> duty.start(System.getProperty("base"), System.getProperty("token"), promise)));
    Intent intent = shadowOf(app).getNextStartedService();
    // A refused start queues no intent, so the run ends after printing the rejection.
    if (intent == null) return;
    ServiceController<DeliveryDutyService> service = Robolectric.buildService(DeliveryDutyService.class, intent).create().startCommand(0, 1);
    context.onHostPause();
    Thread.sleep(1000L * Integer.getInteger("seconds", 3));
    System.out.println("running: " + call(duty::running) + ", stopped itself: " + shadowOf(service.get()).isStoppedBySelf());
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification alert : shadowOf(manager).getAllNotifications()) {
      // Notifications without a content intent carry no deep link, so they are skipped.
      if (alert.contentIntent == null) continue;
      Uri link = shadowOf(alert.contentIntent).getSavedIntent().getData();
      System.out.println("alert: " + alert.extras.getString(Notification.EXTRA_TITLE) + " | " + alert.extras.getString(Notification.EXTRA_TEXT)
          + " | " + alert.getChannelId() + " | " + link);
      System.out.println("  wasDelivered: " + call(promise -> duty.wasDelivered(link.getQueryParameter("alertId"), promise)));
    }
    System.out.println("stop: " + call(duty::stop));
    // Destroying the controller plays Android's part once stop has asked for it. The last line
    // counts notifications that still carry a content intent.
    service.destroy();
    System.out.println("running: " + call(duty::running) + ", alerts shown: "
        + shadowOf(manager).getAllNotifications().stream().filter(alert -> alert.contentIntent != null).count());
  }
}
