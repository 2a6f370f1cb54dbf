/*
 * Runs a foreground service that polls an HTTPS alerts endpoint with a bearer token and turns the
 * returned alert objects into notifications that open the app through a custom-scheme URI.
 * onStartCommand installs the session (base and token). When either one changes, it bumps
 * generation, resets the cursor, clears delivered and cancels posted notifications. Each poll
 * snapshots generation and checks it again after every blocking step, so results from an old
 * session are dropped. The service shares its static fields with the React module. It stops itself
 * after six hours, on a STOP action, on 401/402/403, or on a system timeout, and onDestroy clears
 * the session.
 */
package com.quaberio.delivery;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeliveryDutyService extends Service {
  private static final String DUTY_CHANNEL = "tbill-delivery-duty";
  private static final String ALERT_CHANNEL = "tbill-delivery-events-v1";
  private static final String SILENT_CHANNEL = "tbill-delivery-events-silent";
  private static final int DUTY_ID = 772001;
  /**
   * A single thread means polls never overlap.
   */
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
  public static volatile boolean running = false;
  public static volatile boolean foreground = true;
  public static volatile boolean muted = false;
  /**
   * Insertion order lets poll trim the oldest ids first once the set holds more than 1000.
   */
  public static final Set<String> delivered = Collections.synchronizedSet(new LinkedHashSet<>());
  private volatile String base = "";
  private volatile String token = "";
  // Bumped whenever the session changes so in-flight polls discard their results.
  private volatile long generation = 0;
  /**
   * -1 means no cursor yet, so the first request carries no query parameter.
   */
  private long cursor = -1;
  private NotificationManager manager;
  private PowerManager.WakeLock wakeLock;
  /**
   * Notifications posted in the current session, cancelled on a session change or on destroy.
   */
  private final Set<Integer> notificationIds = Collections.synchronizedSet(new HashSet<>());

  @Override
  public void onCreate() {
    super.onCreate();
    manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    manager.createNotificationChannel(new NotificationChannel(DUTY_CHANNEL, "Delivery duty", NotificationManager.IMPORTANCE_LOW));
    NotificationChannel alerts = new NotificationChannel(ALERT_CHANNEL, "Delivery updates", NotificationManager.IMPORTANCE_HIGH);
    AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
    Uri sound = Uri.parse("android.resource://" + getPackageName() + "/raw/service_alert");
    alerts.setSound(sound, attrs);
    alerts.enableVibration(true);
    manager.createNotificationChannel(alerts);
    NotificationChannel silent = new NotificationChannel(SILENT_CHANNEL, "Delivery updates (silent)", NotificationManager.IMPORTANCE_DEFAULT);
    silent.setSound(null, null);
    manager.createNotificationChannel(silent);
    // The STOP action comes back through onStartCommand, which stops the service.
    PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, DeliveryDutyService.class).setAction("STOP"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification notification = new Notification.Builder(this, DUTY_CHANNEL)
      .setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentTitle("Pharmi delivery duty is on")
      .setContentText("Waiting for delivery assignments and ready orders. Location starts only during delivery.")
      .setOngoing(true)
      .addAction(new Notification.Action.Builder(null, "Stop duty", stop).build())
      .build();
    startForeground(DUTY_ID, notification);
    wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Pharmi:DeliveryDuty");
    // 6 × 60 × 60 × 1000 = 21,600,000 ms, the same six hours after which the task scheduled below
    // stops the service.
    wakeLock.acquire(6 * 60 * 60 * 1000L);
    // The first poll runs after 1 s, then 10 s after each one finishes; a poll that waits through
    // both 8 s timeouts pushes the next run back by that much.
    executor.scheduleWithFixedDelay(this::poll, 1, 10, TimeUnit.SECONDS);
    executor.schedule(() -> stopSelf(), 6, TimeUnit.HOURS);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int id) {
    // A null intent or a STOP action ends the service without touching the session.
    if (intent == null || "STOP".equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    String nextToken = intent.getStringExtra("token");
    String nextBase = intent.getStringExtra("base");
    if (nextToken == null || nextBase == null || !nextBase.startsWith("https://")) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // The initial token and base are empty, so the first valid start always counts as a change;
    // repeating the same token and base keeps the cursor and delivered ids.
    if (!token.equals(nextToken) || !base.equals(nextBase)) {
      generation += 1;
      cursor = -1;
      delivered.clear();
      synchronized (notificationIds) {
        for (Integer notificationId : notificationIds) manager.cancel(notificationId);
        notificationIds.clear();
      }
    }
    token = nextToken;
    base = nextBase;
    running = true;
    return START_NOT_STICKY;
  }

  private void poll() {
    // Does nothing until onStartCommand has set running.
    if (!running || token.isEmpty()) return;
    long activeGeneration = generation;
    HttpURLConnection connection = null;
    try {
      URL url = new URL(base + "/service/alerts" + (cursor < 0 ? "" : "?cursor=" + cursor));
      connection = (HttpURLConnection) url.openConnection();
      // Redirects are not followed, so a 3xx response falls into the non-200 return below.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(8000);
      connection.setRequestProperty("Authorization", "Bearer " + token);
      int response = connection.getResponseCode();
      // The session may have changed while waiting for the response.
      if (activeGeneration != generation || !running) return;
      // 401, 402 and 403 end the service; any other non-200 code skips this round and the next
      // poll retries with the same cursor.
      if (response == HttpURLConnection.HTTP_UNAUTHORIZED || response == HttpURLConnection.HTTP_PAYMENT_REQUIRED || response == HttpURLConnection.HTTP_FORBIDDEN) { stopSelf(); return; }
      if (response != HttpURLConnection.HTTP_OK) return;
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
          body.write(buffer, 0, read);
          // A body over 2,000,000 bytes abandons the poll and leaves the cursor unchanged.
          if (body.size() > 2_000_000) return;
        }
      }
      // Malformed JSON throws into the catch below, which leaves the cursor unchanged.
      JSONObject payload = new JSONObject(body.toString("UTF-8"));
      if (activeGeneration != generation || !running) return;
      // Alerts under "events" are handled before those under "alerts", and the same id is posted
      // once.
      for (String key : new String[]{"events", "alerts"}) {
        JSONArray alerts = payload.optJSONArray(key);
        if (alerts == null) continue;
        for (int index = 0; index < alerts.length(); index += 1) {
          JSONObject alert = alerts.getJSONObject(index);
          String alertId = alert.optString("id");
          // Alerts skipped because the app is in the foreground are not added to delivered.
          if (alertId.isEmpty() || foreground || delivered.contains(alertId)) continue;
          if (activeGeneration != generation || !running) return;
          Uri destination = destinationUri(alert);
          Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
          if (open == null) continue;
          open.setAction(Intent.ACTION_VIEW).setData(destination).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          // Stable per-alert id so repeated alerts replace rather than stack.
          int notificationId = 800_000 + (alertId.hashCode() & 0x3fff_ffff);
          // Using the notification id as the request code gives each alert its own PendingIntent.
          // The mask keeps the hash non-negative, and the sum stays at most 1,074,541,823, below
          // Integer.MAX_VALUE.
          PendingIntent pending = PendingIntent.getActivity(this, notificationId, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
          // Muting overrides the alert; otherwise a sound_profile of "silent" or "none" selects
          // the silent channel.
          boolean silent = muted || "silent".equals(alert.optString("sound_profile")) || "none".equals(alert.optString("sound_profile"));
          manager.notify(notificationId, new Notification.Builder(this, silent ? SILENT_CHANNEL : ALERT_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(alert.optString("title", "Pharmi alert"))
            .setContentText(alert.optString("message"))
            .setStyle(new Notification.BigTextStyle().bigText(alert.optString("message")))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build());
          // A session change while posting has already run its reset, so this alert is withdrawn.
          if (activeGeneration != generation || !running) { manager.cancel(notificationId); return; }
          // Recorded only after posting, once the session is confirmed unchanged.
          notificationIds.add(notificationId);
          delivered.add(alertId);
          // Iteration needs the set's own lock; at 1001 entries, the id inserted first is removed.
          synchronized (delivered) {
            while (delivered.size() > 1000) delivered.remove(delivered.iterator().next());
          }
        }
      }
      // The cursor advances only after the whole payload is processed, and only in the same
      // session. If the response has no cursor, the old value stays.
      if (activeGeneration == generation) cursor = payload.optLong("cursor", cursor);
    } catch (Exception ignored) {
    } finally {
      // Runs on every exit path, including the early returns inside the loop.
      if (connection != null) connection.disconnect();
    }
  }

  private Uri destinationUri(JSONObject alert) {
    JSONObject target = alert.optJSONObject("target");
    JSONObject params = target == null ? null : target.optJSONObject("params");
    // The route taken from target must be on the allow-list; any other value falls back to one
    // chosen by the alert type.
    String route = safeRoute(target == null ? "" : target.optString("route"));
    if (route.isEmpty()) route = fallbackRoute(alert);
    Uri.Builder builder = new Uri.Builder()
      .scheme("pharmi")
      .authority("service-alert")
      .appendQueryParameter("route", route)
      .appendQueryParameter("alertId", alert.optString("id"));
    // The value from params takes precedence over bill_id, which takes precedence over the second
    // ':'-separated part of the id.
    int billId = firstPositive(params == null ? 0 : params.optInt("billId"), alert.optInt("bill_id"), idPart(alert.optString("id"), 1));
    int tableId = firstPositive(params == null ? 0 : params.optInt("tableId"), alert.optInt("table_id"));
    if (billId > 0) builder.appendQueryParameter("billId", String.valueOf(billId));
    if (tableId > 0) builder.appendQueryParameter("tableId", String.valueOf(tableId));
    String module = moduleKey(target);
    if (!module.isEmpty()) builder.appendQueryParameter("module", module);
    return builder.build();
  }

  private String safeRoute(String value) {
    return "Bills".equals(value) || "Service".equals(value) || "KOT".equals(value) || "More".equals(value) || "Delivery".equals(value)
      ? value
      : "";
  }

  private String fallbackRoute(JSONObject alert) {
    String type = alert.optString("type");
    if ("delivery_assigned".equals(type) || "delivery_ready".equals(type)) return "Delivery";
    if ("delivery_started".equals(type) || "delivery_delivered".equals(type) || "kot_served".equals(type) || "kot_ready".equals(type)) return "Bills";
    if ("kot_new".equals(type) || "kot_cancelled".equals(type) || "kot_urgent".equals(type)) return "KOT";
    if ("online_order_pending".equals(type) || "printer_failed".equals(type) || "stock_low".equals(type)) return "More";
    // An unknown or missing type maps to "Service".
    return "Service";
  }

  private int firstPositive(int... values) {
    // For (0, -3, 12) this returns 12; it returns 0 when no value is positive.
    for (int value : values) if (value > 0) return value;
    return 0;
  }

  private int idPart(String value, int index) {
    try {
      // For "x:57:2" and index 1 this returns 57; for "x" or "x:abc" it returns 0.
      String[] parts = value == null ? new String[0] : value.split(":");
      return parts.length > index ? Integer.parseInt(parts[index]) : 0;
    } catch (Exception ignored) {
      return 0;
    }
  }

  private String moduleKey(JSONObject target) {
    JSONObject params = target == null ? null : target.optJSONObject("params");
    JSONObject module = params == null ? null : params.optJSONObject("module");
    // The module object's "key" takes precedence over a plain "module" string on target. optString
    // yields "" for missing keys, so null arises only when target is null.
    String value = module == null ? (target == null ? null : target.optString("module")) : module.optString("key");
    return value == null ? "" : value;
  }

  @Override
  public void onTimeout(int startId, int fgsType) {
    // Called when the system's foreground-service time limit for this service type is reached.
    stopSelf();
  }

  @Override
  public void onDestroy() {
    // Clearing running and bumping generation first makes any in-flight poll discard its results
    // before the executor is interrupted.
    running = false;
    generation += 1;
    token = "";
    base = "";
    executor.shutdownNow();
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    synchronized (notificationIds) {
      for (Integer notificationId : notificationIds) manager.cancel(notificationId);
      notificationIds.clear();
    }
    // Removes the ongoing duty notification.
    stopForeground(true);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
