/*
 * Hosts the Capacitor web app, registers two notification channels at creation, and lets an intent
 * extra steer the WebView to a path. Both onCreate and onNewIntent pass the intent to
 * handleDeepLink, which checks the path with isSafePath, joins it to the bridge's server URL and
 * loads it. The back callback walks WebView history but minimizes the task rather than return to a
 * page whose path ends in login. Cookies are flushed on every pause.
 */
package bg.iska.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  /**
   * Intent extra key that handleDeepLink reads and then removes once the path passes its checks.
   */
  static final String EXTRA_DEEP_LINK = "deep_link";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.createChannels();
    this.handleDeepLink(getIntent());

    // Navigate back within WebView history; minimize app when at root.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        // With no bridge or WebView there is no history to walk, so the task is sent to the
        // background.
        WebView webView = bridge != null ? bridge.getWebView() : null;
        if (webView == null) {
          MainActivity.this.moveTaskToBack(true);
          return;
        }
        WebBackForwardList history = webView.copyBackForwardList();
        int currentIndex = history.getCurrentIndex();
        // Example: history [A, B] at index 1 yields A's URL; at index 0 previousUrl stays null and
        // the app is minimized.
        String previousUrl = currentIndex > 0
          ? history.getItemAtIndex(currentIndex - 1).getUrl()
          : null;
        // Don't navigate back to the sign-in page; minimize the app instead.
        if (previousUrl == null || MainActivity.isSignInPage(previousUrl)) {
          MainActivity.this.moveTaskToBack(true);
        } else {
          webView.goBack();
        }
      }
    });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replace the stored intent so future reads see the latest extras.
    setIntent(intent);
    this.handleDeepLink(intent);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Persist cookies before the app leaves the foreground.
    CookieManager.getInstance().flush();
  }

  private void createChannels() {
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager == null) {
      return;
    }

    NotificationChannel urgent = new NotificationChannel(
      this.getString(R.string.channel_urgent_id),
      this.getString(R.string.channel_urgent_name),
      NotificationManager.IMPORTANCE_HIGH
    );
    urgent.setDescription(this.getString(R.string.channel_urgent_description));
    urgent.enableVibration(true);
    // Off and on durations in milliseconds: no delay, then three 300 ms buzzes separated by 120 ms
    // pauses.
    urgent.setVibrationPattern(new long[] { 0, 300, 120, 300, 120, 300 });
    urgent.enableLights(true);
    urgent.setSound(
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
      new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    );
    urgent.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    manager.createNotificationChannel(urgent);

    NotificationChannel defaultChannel = new NotificationChannel(
      this.getString(R.string.channel_default_id),
      this.getString(R.string.channel_default_name),
      NotificationManager.IMPORTANCE_DEFAULT
    );
    defaultChannel.setDescription(this.getString(R.string.channel_default_description));
    manager.createNotificationChannel(defaultChannel);
  }

  private void handleDeepLink(Intent intent) {
    // An intent without extras cannot carry the path, so nothing happens.
    if (intent == null || intent.getExtras() == null) {
      return;
    }

    String path = intent.getStringExtra(EXTRA_DEEP_LINK);
    // A rejected path leaves the extra in place; navigation is skipped.
    if (!MainActivity.isSafePath(path) || this.bridge == null) {
      return;
    }

    // Remove so orientation changes / re-creates don't re-navigate.
    intent.removeExtra(EXTRA_DEEP_LINK);

    String baseUrl = this.bridge.getServerUrl();
    if (baseUrl == null) {
      return;
    }
    if (baseUrl.endsWith("/")) {
      baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
    }

    WebView webView = this.bridge.getWebView();
    if (webView != null) {
      final String finalUrl = baseUrl + path;
      // Load on the WebView's thread.
      webView.post(() -> webView.loadUrl(finalUrl));
    }
  }

  static boolean isSignInPage(String url) {
    if (url == null) return false;
    String path = Uri.parse(url).getPath();
    return path != null && (path.endsWith("/login") || path.endsWith("/login/"));
  }

  /**
   * Needs exactly one leading slash and at most 512 characters, and rejects backslashes, "://" and
   * line breaks; "/inbox?id=3" passes, "//host/x" fails.
   */
  static boolean isSafePath(String path) {
    return path != null
      && path.length() <= 512
      && path.startsWith("/")
      && !path.startsWith("//")
      && !path.contains("\\")
      && !path.contains("://")
      && !path.contains("\n")
      && !path.contains("\r");
  }
}
