/*
 * Robolectric tests that launch MainActivity through an ActivityController and check the URL its
 * WebView last loaded, its two notification channels, deep-link handling, back navigation and
 * cookie flushing on pause, along with the static helpers isSafePath and isSignInPage. Every
 * launch goes through launch(), which runs setup and then drains the main looper so queued loads
 * have happened before any assertion. The two shadow classes at the bottom replace
 * ServiceWorkerController and CookieManager for every test. The flush counter they keep is static
 * and shared across tests.
 */
package bg.iska.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioAttributes;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Registering both shadows here means any call MainActivity makes to
 * ServiceWorkerController.getInstance() or CookieManager.getInstance() gets the stubs defined
 * below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MainActivityTest.InstalledServiceWorkerController.class, MainActivityTest.FlushCountingCookieManager.class })
public class MainActivityTest {

  // server.url in src/main/assets/capacitor.config.json
  private static final String SERVER_URL = "http://localhost:8080/";

  // Runs before every test, so the WebView package is already set when launch() builds the
  // activity.
  @Before
  public void installWebView() {
    // The host's WebView provider, which Robolectric leaves out.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.102";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  @Test
  public void startLoadsTheServerUrl() {
    MainActivity activity = launch(new Intent()).get();

    // With no deep-link extra, the only load expected is the configured server URL itself.
    assertEquals(SERVER_URL, lastLoadedUrl(activity));
  }

  @Test
  public void createMakesBothNotificationChannels() {
    MainActivity activity = launch(new Intent()).get();
    NotificationManager manager = activity.getSystemService(NotificationManager.class);

    // Channels are looked up by the ids "urgent" and "default", and each asserted property pins
    // one setting the activity gives that channel.
    NotificationChannel urgent = manager.getNotificationChannel("urgent");
    assertEquals(activity.getString(R.string.channel_urgent_name), urgent.getName());
    assertEquals(activity.getString(R.string.channel_urgent_description), urgent.getDescription());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, urgent.getImportance());
    assertTrue(urgent.shouldVibrate());
    assertArrayEquals(new long[] { 0, 300, 120, 300, 120, 300 }, urgent.getVibrationPattern());
    assertTrue(urgent.shouldShowLights());
    assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, urgent.getSound());
    assertEquals(AudioAttributes.USAGE_NOTIFICATION, urgent.getAudioAttributes().getUsage());
    assertEquals(Notification.VISIBILITY_PRIVATE, urgent.getLockscreenVisibility());

    NotificationChannel general = manager.getNotificationChannel("default");
    assertEquals(activity.getString(R.string.channel_default_name), general.getName());
    assertEquals(activity.getString(R.string.channel_default_description), general.getDescription());
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT, general.getImportance());
  }

  @Test
  public void deepLinkLoadsItsPathOnTheServerAndIsRemoved() {
    ActivityController<MainActivity> controller = launch(deepLink("/orders/7?tab=2"));
    MainActivity activity = controller.get();
    assertEquals("http://localhost:8080/orders/7?tab=2", lastLoadedUrl(activity));
    // The extra is consumed once loaded, so a later re-read of the intent cannot load it again.
    assertFalse(activity.getIntent().hasExtra(MainActivity.EXTRA_DEEP_LINK));

    // newIntent delivers the second link to the already running activity, and the looper is
    // drained so the resulting load is recorded before the check.
    controller.newIntent(deepLink("/profile"));
    ShadowLooper.idleMainLooper();
    assertEquals("http://localhost:8080/profile", lastLoadedUrl(activity));
    assertFalse(activity.getIntent().hasExtra(MainActivity.EXTRA_DEEP_LINK));
  }

  @Test
  public void unsafeDeepLinkLoadsNothingAndStays() {
    ActivityController<MainActivity> controller = launch(new Intent());
    // "//evil.example/x" starts with two slashes, which isSafePath rejects, so the last load stays
    // SERVER_URL and the extra is left in the intent.
    controller.newIntent(deepLink("//evil.example/x"));
    ShadowLooper.idleMainLooper();

    MainActivity activity = controller.get();
    assertEquals(SERVER_URL, lastLoadedUrl(activity));
    assertEquals("//evil.example/x", activity.getIntent().getStringExtra(MainActivity.EXTRA_DEEP_LINK));
  }

  @Test
  public void backGoesBackInHistoryOrMovesTheTaskToTheBack() {
    MainActivity activity = launch(new Intent()).get();
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());

    // With one history entry there is nothing to go back to, so back moves the task instead of
    // calling goBack.
    webView.pushEntryToHistory(SERVER_URL);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    assertEquals(0, webView.getGoBackInvocations());

    // A second entry makes going back possible, so the same shadow's goBack count rises from 0 to
    // 1.
    webView.pushEntryToHistory("http://localhost:8080/orders");
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, webView.getGoBackInvocations());
  }

  @Test
  public void backBeforeTheSignInPageMovesTheTaskToTheBack() {
    MainActivity activity = launch(new Intent()).get();
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    // The entry before the current page is the sign-in page, so back moves the task rather than
    // returning to it.
    webView.pushEntryToHistory("http://localhost:8080/login/");
    webView.pushEntryToHistory("http://localhost:8080/orders");

    activity.getOnBackPressedDispatcher().onBackPressed();

    assertTrue(shadowOf(activity).isTaskMovedToBack());
    assertEquals(0, webView.getGoBackInvocations());
  }

  @Test
  public void pauseFlushesCookies() {
    ActivityController<MainActivity> controller = launch(new Intent());
    // The counter is static and may already be nonzero from setup or earlier tests, so the check
    // compares against this snapshot.
    int flushes = FlushCountingCookieManager.flushes;

    controller.pause();

    assertEquals(flushes + 1, FlushCountingCookieManager.flushes);
  }

  @Test
  public void safePathsAreSingleSlashPathsOfAtMost512Chars() {
    assertTrue(MainActivity.isSafePath("/a/b?c=d#e"));
    // "/" plus 511 characters is exactly 512 long and passes, and one more character fails.
    assertTrue(MainActivity.isSafePath("/" + "a".repeat(511)));
    assertFalse(MainActivity.isSafePath("/" + "a".repeat(512)));
    assertFalse(MainActivity.isSafePath(null));
    assertFalse(MainActivity.isSafePath("a/b"));
    assertFalse(MainActivity.isSafePath("//x"));
    assertFalse(MainActivity.isSafePath("/a\\b"));
    // The path starts with a single slash, but the "://" in its query still makes it fail.
    assertFalse(MainActivity.isSafePath("/a?next=http://x"));
    assertFalse(MainActivity.isSafePath("/a\nb"));
    assertFalse(MainActivity.isSafePath("/a\rb"));
  }

  @Test
  public void signInPageIsMatchedOnThePathAlone() {
    // Only the URL path is compared: "/login" and "/app/login/" match with or without a query,
    // "/login" inside a query does not, and "/login/help" does not.
    assertTrue(MainActivity.isSignInPage("http://localhost:8080/login"));
    assertTrue(MainActivity.isSignInPage("http://localhost:8080/app/login/?next=/orders"));
    assertFalse(MainActivity.isSignInPage("http://localhost:8080/orders?from=/login"));
    assertFalse(MainActivity.isSignInPage("http://localhost:8080/login/help"));
    assertFalse(MainActivity.isSignInPage(null));
  }

  private static ActivityController<MainActivity> launch(Intent intent) {
    // setup() drives create, start and resume in order, and idling afterwards runs anything those
    // callbacks posted to the main looper.
    ActivityController<MainActivity> controller =
      Robolectric.buildActivity(MainActivity.class, intent).setup();
    ShadowLooper.idleMainLooper();
    return controller;
  }

  private static Intent deepLink(String path) {
    // The intent carries only the deep-link extra, with no action or data.
    return new Intent().putExtra(MainActivity.EXTRA_DEEP_LINK, path);
  }

  private static String lastLoadedUrl(MainActivity activity) {
    WebView webView = activity.getBridge().getWebView();
    // Reads the URL recorded by the shadow WebView, which is the last loadUrl argument.
    return shadowOf(webView).getLastLoadedUrl();
  }

  /** The host's service worker controller, which Robolectric leaves out. */
  @Implements(ServiceWorkerController.class)
  public static class InstalledServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // Settings are returned as null, and any client passed to setServiceWorkerClient is ignored.
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** Counts flushes, which Robolectric's cookie manager drops. */
  @Implements(CookieManager.class)
  public static class FlushCountingCookieManager extends ShadowCookieManager {
    /**
     * Never reset in this class, so it counts flushes across every test that runs in the same
     * class loader.
     */
    static int flushes;
    /**
     * A single instance is returned on every getInstance call, so every flush the activity makes
     * lands on this counter.
     */
    private static final CookieManager COOKIES = new RoboCookieManager() {
      @Override
      public void flush() {
        // Replaces RoboCookieManager's flush with a counter increment.
        flushes++;
      }
    };

    @Implementation
    protected static CookieManager getInstance() {
      return COOKIES;
    }
  }
}
