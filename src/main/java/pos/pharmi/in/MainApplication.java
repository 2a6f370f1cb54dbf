/*
 * Builds React Native's host once per application object and returns that same host from every
 * getReactNativeHost call. The host lists the two packages whose native modules the JS bundle can
 * reach, names index as the bundle's entry module, and turns developer support off.
 */
package pos.pharmi.in;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.shell.MainReactPackage;
import com.quaberio.delivery.DeliveryDutyPackage;

import java.util.Arrays;
import java.util.List;

/**
 * Hands React Native the packages whose native modules the JS bundle calls, DeliveryDuty among them.
 */
public final class MainApplication extends Application implements ReactApplication {
  private final ReactNativeHost host = new DefaultReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.asList(new MainReactPackage(), new DeliveryDutyPackage());
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }

    @Override
    public boolean getUseDeveloperSupport() {
      return false;
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return host;
  }
}
