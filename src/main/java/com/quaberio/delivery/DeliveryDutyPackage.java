/*
 * Exposes one React Native module, "DeliveryDuty", that lets the JavaScript side start, stop and
 * query the delivery duty service. It communicates with that service in two ways: through start
 * intents carrying a base URL and token, and through the service's public static fields. It writes
 * the mute and foreground flags, which the service reads on each poll, and it reads the running
 * flag and the set of posted alert ids. While the host activity is resumed, the service posts no
 * alert notifications.
 */
package com.quaberio.delivery;

import android.content.Intent;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public final class DeliveryDutyPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext context) {
    // Registers exactly one native module and no view managers.
    return Collections.singletonList(new DutyModule(context));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext context) {
    return Collections.emptyList();
  }

  /**
   * Registers itself as a lifecycle listener in the constructor, so the foreground flag follows
   * the host activity from the moment the module exists.
   */
  static final class DutyModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    DutyModule(ReactApplicationContext context) {
      super(context);
      context.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
      return "DeliveryDuty";
    }

    @ReactMethod
    public void start(String base, String token, Promise promise) {
      if (!base.startsWith("https://") || token.isEmpty()) {
        promise.reject("DUTY", "A secure online login is required.");
        return;
      }
      // Any exception from building or starting the intent becomes a promise rejection instead of
      // propagating to the bridge.
      try {
        Intent intent = new Intent(getReactApplicationContext(), DeliveryDutyService.class);
        intent.putExtra("base", base);
        intent.putExtra("token", token);
        getReactApplicationContext().startForegroundService(intent);
        promise.resolve(true);
      } catch (Exception error) {
        promise.reject("DUTY", "Unable to start delivery duty. Open the app and retry.");
      }
    }

    @ReactMethod
    public void stop(Promise promise) {
      // Resolves true whether or not the service was running.
      getReactApplicationContext().stopService(new Intent(getReactApplicationContext(), DeliveryDutyService.class));
      promise.resolve(true);
    }

    @ReactMethod
    public void running(Promise promise) {
      // Mirrors the static flag that onStartCommand sets and onDestroy clears.
      promise.resolve(DeliveryDutyService.running);
    }

    @ReactMethod
    public void wasDelivered(String id, Promise promise) {
      // Reports whether this alert id was posted as a notification in the current session; the set
      // is cleared when the session changes.
      promise.resolve(DeliveryDutyService.delivered.contains(id));
    }

    @ReactMethod
    public void mute(boolean muted) {
      // Takes effect on the next alert posted, which then goes to the silent channel.
      DeliveryDutyService.muted = muted;
    }

    @Override
    public void onHostResume() {
      // While true, poll skips every alert without recording it as delivered.
      DeliveryDutyService.foreground = true;
    }

    @Override
    public void onHostPause() {
      DeliveryDutyService.foreground = false;
    }

    @Override
    public void onHostDestroy() {
      DeliveryDutyService.foreground = false;
    }
  }
}
