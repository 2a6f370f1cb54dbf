package com.quaberio.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.Promise;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Runs the module as React Native joins it and the service as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryDutyTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final BridgeReactContext context = new BridgeReactContext(app);
  private final DeliveryDutyPackage.DutyModule duty =
      (DeliveryDutyPackage.DutyModule) new DeliveryDutyPackage().createNativeModules(context).get(0);
  private final String base = "https://localhost:8443";
  private ServiceController<DeliveryDutyService> service;

  /** The JS side's part: a promise that records what the module answered. */
  static List<Object> call(Consumer<Promise> method) {
    List<Object> answer = new ArrayList<>();
    method.accept((Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
        (proxy, invoked, args) -> {
          answer.add(invoked.getName());
          answer.addAll(Arrays.asList(args));
          return null;
        }));
    return answer;
  }

  @Before
  public void reset() {
    DeliveryDutyService.running = false;
    DeliveryDutyService.foreground = false;
    DeliveryDutyService.muted = false;
    DeliveryDutyService.delivered.clear();
  }

  @After
  public void end() {
    if (service != null) service.destroy();
  }

  /** Starts duty as JS does, then hands the intent that start sent to the service, as Android does. */
  private DeliveryDutyService start(String token) {
    assertEquals(List.of("resolve", true), call(promise -> duty.start(base, token, promise)));
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(base, intent.getStringExtra("base"));
    assertEquals(token, intent.getStringExtra("token"));
    if (service == null) service = Robolectric.buildService(DeliveryDutyService.class, intent).create();
    return service.withIntent(intent).startCommand(0, 1).get();
  }

  @Test
  public void startPutsUpTheDutyNotice() {
    DeliveryDutyService started = start("token-1");
    Notification notice = shadowOf(started).getLastForegroundNotification();
    assertEquals("tbill-delivery-duty", notice.getChannelId());
    assertEquals("Pharmi delivery duty is on", notice.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Stop duty", notice.actions[0].title);
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertEquals(List.of("resolve", true), call(duty::running));
  }

  @Test
  public void startRejectsAnInsecureLogin() {
    for (String[] login : new String[][] {{"http://localhost", "token-1"}, {base, ""}}) {
      assertEquals(List.of("reject", "DUTY", "A secure online login is required."),
          call(promise -> duty.start(login[0], login[1], promise)));
    }
    assertNull(shadowOf(app).getNextStartedService());
  }
}
