/*
 * Drives the delivery-duty module and its service together under Robolectric. Each test queues
 * status-and-body replies for a loopback HTTPS server. It calls the module through a Promise proxy
 * that records the answer, then feeds the intent the module started into one service controller.
 * It waits for polls and checks the posted notifications, their channels and their deep links. The
 * service's static flags and delivered set outlive each test, so reset clears them first, and end
 * destroys any built service and stops the server. Alerts are checked only after served has seen
 * the expected polls.
 */
package com.quaberio.delivery;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.Promise;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Runs the module as React Native joins it and the service as Android starts it, against an HTTPS
 * alert server on localhost whose replies each test queues.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryDutyTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final BridgeReactContext context = new BridgeReactContext(app);
  /**
   * The module is whichever native module the package lists first; the cast throws if that element
   * is not a DutyModule.
   */
  private final DeliveryDutyPackage.DutyModule duty =
      (DeliveryDutyPackage.DutyModule) new DeliveryDutyPackage().createNativeModules(context).get(0);
  private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  /**
   * Each reply is written as a three-digit status, one space, then the body; an empty queue makes
   * the server answer 204 with no body.
   */
  private final Queue<String> replies = new ConcurrentLinkedQueue<>();
  /**
   * Each entry is the request URI, a space, and the Authorization header, in arrival order. A
   * copy-on-write list is used because the server thread appends while the test thread reads the
   * size and the entries.
   */
  private final List<String> requests = new CopyOnWriteArrayList<>();
  private HttpsServer server;
  private String base;
  /**
   * Built on the first start call and reused by later ones, so a relogin reaches the service that
   * is already running; end destroys it.
   */
  private ServiceController<DeliveryDutyService> service;

  /** The JS side's part: a promise that records what the module answered. */
  static List<Object> call(Consumer<Promise> method) {
    // The proxy answers every Promise method by recording its name and then its arguments, so
    // resolve(true) yields [resolve, true] and reject(code, message) yields [reject, code,
    // message]. The list is returned as soon as accept returns, so an answer given later on
    // another thread would be missing when the test compares it.
    List<Object> answer = new ArrayList<>();
    method.accept((Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
        (proxy, invoked, args) -> {
          answer.add(invoked.getName());
          answer.addAll(Arrays.asList(args));
          return null;
        }));
    return answer;
  }

  /** Runs a step while the service posts an alert, as if JS called it at that moment. */
  @Implements(NotificationManager.class)
  public static class DuringNotify extends ShadowNotificationManager {
    /**
     * Volatile because the test thread sets it and it is read wherever the service calls notify.
     */
    static volatile Runnable step;

    @Implementation
    @Override
    protected void notify(int id, Notification notification) {
      super.notify(id, notification);
      // Reading and clearing step before running it makes a step fire once, on the first notify
      // after it is set. A notify triggered from inside the step does not run it again.
      Runnable next = step;
      step = null;
      if (next != null) next.run();
    }
  }

  @Before
  public void reset() throws Exception {
    // These statics survive from one test to the next, so ids delivered earlier could otherwise
    // make wasDelivered answer true here.
    DeliveryDutyService.running = false;
    DeliveryDutyService.foreground = false;
    DeliveryDutyService.muted = false;
    DeliveryDutyService.delivered.clear();
    // Port 0 makes the system choose a free port, which base reads back; binding to loopback keeps
    // the server on this machine.
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/service/alerts", exchange -> {
      requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
      String reply = replies.isEmpty() ? "204 " : replies.remove();
      byte[] body = reply.substring(4).getBytes(UTF_8);
      // For a reply such as "204 " or "401 " the body is empty, so the length is sent as -1, which
      // tells HttpServer that no body follows. Every queued reply therefore needs exactly three
      // status digits and a space before its body.
      exchange.sendResponseHeaders(Integer.parseInt(reply.substring(0, 3)), body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    // The scheme must be https: startRejectsAnInsecureLogin shows the module refusing an http
    // base.
    base = "https://localhost:" + server.getAddress().getPort();
  }

  @After
  public void end() {
    if (service != null) service.destroy();
    server.stop(0);
  }

  /** Starts duty as JS does, then hands the intent that start sent to the service, as Android does. */
  private DeliveryDutyService start(String token) {
    // start must resolve true before it returns. Its only other effect the test sees is the next
    // started-service intent, which carries base and token as extras.
    assertEquals(List.of("resolve", true), call(promise -> duty.start(base, token, promise)));
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(base, intent.getStringExtra("base"));
    assertEquals(token, intent.getStringExtra("token"));
    if (service == null) service = Robolectric.buildService(DeliveryDutyService.class, intent).create();
    // onCreate runs once per controller. Each start then delivers its intent to onStartCommand
    // with flags 0 and start id 1.
    return service.withIntent(intent).startCommand(0, 1).get();
  }

  /** Waits until the server has answered this many polls and the service has handled the last. */
  private void served(int polls) throws InterruptedException {
    // Checks every 100 ms for up to 300 tries, about 30 seconds. The extra half second lets the
    // service finish handling the last reply. The final assert also catches any poll beyond the
    // expected count that arrived during that wait.
    for (int wait = 0; wait < 300 && requests.size() < polls; wait += 1) Thread.sleep(100);
    Thread.sleep(500);
    assertEquals(polls, requests.size());
  }

  private List<Notification> alerts() {
    // The ongoing duty notice is dropped by its channel, so only notifications posted for server
    // alerts and events remain.
    return shadowOf(manager).getAllNotifications().stream()
        .filter(notification -> !"tbill-delivery-duty".equals(notification.getChannelId()))
        .collect(Collectors.toList());
  }

  private Notification shown(String title) {
    return alerts().stream().filter(notification -> title.equals(notification.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
  }

  private String link(Notification notification) {
    // Every alert must open MainActivity with ACTION_VIEW; the returned string is the deep link
    // each test compares.
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals("pos.pharmi.in.MainActivity", open.getComponent().getClassName());
    return open.getDataString();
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
    // A refused start queues no service intent, so nothing ever reaches the service.
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void postsEachNewAlertWithItsDeepLink() throws Exception {
    // One reply carries two events and three alerts, and exactly three notifications appear: the
    // alert with an empty id and the second item with id b are not posted. a:1 takes billId,
    // tableId and module.key from target.params, and its colon is encoded as %3A. b has no title,
    // so it shows Pharmi alert; its link has route KOT although its target says Admin, and it
    // takes bill_id, table_id and target.module. kot:42 of type delivery_ready routes to Delivery
    // with billId 42, and its silent sound profile selects the silent channel.
    replies.add("200 {\"events\":["
        + "{\"id\":\"a:1\",\"type\":\"kot_new\",\"title\":\"New KOT\",\"message\":\"Table 2\","
        + "\"target\":{\"route\":\"Bills\",\"params\":{\"billId\":7,\"tableId\":2,\"module\":{\"key\":\"kitchen\"}}}},"
        + "{\"id\":\"b\",\"type\":\"kot_new\",\"bill_id\":8,\"table_id\":3,\"target\":{\"route\":\"Admin\",\"module\":\"pharmacy\"}}],"
        + "\"alerts\":[{\"id\":\"kot:42\",\"type\":\"delivery_ready\",\"title\":\"Ready\",\"sound_profile\":\"silent\"},"
        + "{\"id\":\"\",\"title\":\"No id\"},{\"id\":\"b\",\"title\":\"Again\"}],\"cursor\":4}");
    start("token-1");
    served(1);
    assertEquals(3, alerts().size());
    Notification kot = shown("New KOT");
    assertEquals("Table 2", kot.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Table 2", kot.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    assertEquals("tbill-delivery-events-v1", kot.getChannelId());
    assertEquals("pharmi://service-alert?route=Bills&alertId=a%3A1&billId=7&tableId=2&module=kitchen", link(kot));
    assertEquals("pharmi://service-alert?route=KOT&alertId=b&billId=8&tableId=3&module=pharmacy", link(shown("Pharmi alert")));
    Notification ready = shown("Ready");
    assertEquals("tbill-delivery-events-silent", ready.getChannelId());
    assertEquals("pharmi://service-alert?route=Delivery&alertId=kot%3A42&billId=42", link(ready));
    assertEquals(List.of("resolve", true), call(promise -> duty.wasDelivered("kot:42", promise)));
    assertEquals(List.of("resolve", false), call(promise -> duty.wasDelivered("c", promise)));
    assertEquals(List.of("resolve", true), call(duty::running));
  }

  @Test
  public void holdsAlertsWhileTheAppIsOnScreen() throws Exception {
    String alert = "200 {\"alerts\":[{\"id\":\"x\",\"title\":\"Ready\"}],\"cursor\":5}";
    replies.addAll(List.of(alert, alert));
    // onHostResume marks the app as on screen, so the first poll's alert is neither posted nor
    // counted as delivered. After onHostPause, the next poll sends cursor 5 from the first reply
    // and gets the same alert again, which is now shown.
    context.onHostResume(null);
    start("token-1");
    served(1);
    assertTrue(alerts().isEmpty());
    assertEquals(List.of("resolve", false), call(promise -> duty.wasDelivered("x", promise)));
    context.onHostPause();
    served(2);
    assertEquals("/service/alerts?cursor=5 Bearer token-1", requests.get(1));
    assertEquals("Ready", alerts().get(0).extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void muteSendsAlertsToTheSilentChannel() throws Exception {
    replies.add("200 {\"alerts\":[{\"id\":\"x\",\"title\":\"Ready\"}]}");
    // mute is called before start, yet it still takes effect for the first poll's alert.
    duty.mute(true);
    start("token-1");
    served(1);
    assertEquals("tbill-delivery-events-silent", shown("Ready").getChannelId());
  }

  @Test
  public void stopEndsDutyAndClearsItsAlerts() throws Exception {
    replies.add("200 {\"alerts\":[{\"id\":\"x\",\"title\":\"Ready\"}]}");
    DeliveryDutyService started = start("token-1");
    served(1);
    assertEquals(1, alerts().size());
    // The Stop duty action's saved intent is passed straight to onStartCommand, as a tap would
    // deliver it, and the service stops itself. The module's stop then also asks Android to stop
    // the service.
    Intent stopAction = shadowOf(shadowOf(started).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
    started.onStartCommand(stopAction, 0, 2);
    assertTrue(shadowOf(started).isStoppedBySelf());
    assertEquals(List.of("resolve", true), call(duty::stop));
    assertEquals(DeliveryDutyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // Clearing the field after destroying the service keeps end from destroying it a second time.
    // Only after destruction are the alerts gone and the wake lock released.
    service.destroy();
    service = null;
    assertTrue(alerts().isEmpty());
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertEquals(List.of("resolve", false), call(duty::running));
  }

  @Test
  @Config(shadows = DuringNotify.class)
  public void sessionChangesResetAndRejectionsStop() throws Exception {
    // The replies are an alert with cursor 4 for token-1, the same alert for token-2, then a 401.
    // The token-2 start clears the shown alert and the delivered ids at once, and its poll carries
    // no cursor. The token-3 relogin arrives during notify for token-2's alert, so token-3's poll
    // has no cursor either. That poll gets the 401, and the service stops itself.
    String alert = "200 {\"alerts\":[{\"id\":\"x\",\"title\":\"Ready\"}],\"cursor\":4}";
    replies.addAll(List.of(alert, alert, "401 "));
    start("token-1");
    served(1);
    assertEquals(1, alerts().size());
    DeliveryDutyService started = start("token-2");
    assertTrue(alerts().isEmpty());
    assertEquals(List.of("resolve", false), call(promise -> duty.wasDelivered("x", promise)));
    // A new login while token-2's alert is being posted drops that alert and its cursor.
    call(promise -> duty.start(base, "token-3", promise));
    // start only queues the relogin intent here; DuringNotify hands it to the service later.
    Intent relogin = shadowOf(app).getNextStartedService();
    DuringNotify.step = () -> started.onStartCommand(relogin, 0, 3);
    served(3);
    assertEquals("/service/alerts Bearer token-2", requests.get(1));
    assertTrue(alerts().isEmpty());
    assertEquals(List.of("resolve", false), call(promise -> duty.wasDelivered("x", promise)));
    assertEquals("/service/alerts Bearer token-3", requests.get(2));
    assertTrue(shadowOf(started).isStoppedBySelf());
    ServiceController<DeliveryDutyService> restarted = Robolectric.buildService(DeliveryDutyService.class).create();
    // A fresh service given a null intent, as Android passes when it recreates a service without
    // redelivering an intent, has no login and stops itself.
    restarted.get().onStartCommand(null, 0, 1);
    assertTrue(shadowOf(restarted.get()).isStoppedBySelf());
    restarted.destroy();
  }

  @Test
  public void failedOrOversizedRepliesPostNothingAndKeepTheCursor() throws Exception {
    String alert = "{\"alerts\":[{\"id\":\"x\",\"title\":\"Ready\"}],\"cursor\":3";
    // The first reply is a 500 and the second a 200 whose padding runs past two million
    // characters; neither posts anything. The third poll hits the empty queue and gets a 204, and
    // its URI still carries no cursor, so neither reply's cursor 3 was kept.
    replies.addAll(List.of("500 " + alert + "}", "200 " + alert + ",\"pad\":\"" + "x".repeat(2_000_001) + "\"}"));
    start("token-1");
    served(3);
    assertTrue(alerts().isEmpty());
    assertEquals("/service/alerts Bearer token-1", requests.get(2));
  }
}
