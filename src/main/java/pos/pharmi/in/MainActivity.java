package pos.pharmi.in;

import com.facebook.react.ReactActivity;

/**
 * The launcher screen. An alert's tap opens it with the pharmi://service-alert deep link.
 */
public final class MainActivity extends ReactActivity {
  @Override
  protected String getMainComponentName() {
    return "main";
  }
}
