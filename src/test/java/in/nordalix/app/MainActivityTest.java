/*
 * Drives MainActivity under Robolectric by standing in for the web page: it calls the WebView's
 * client, chrome client and download listener directly, and feeds replies into the last
 * evaluateJavascript callback. Each test launches the app through Start, which takes the root
 * layout (Reload button at index 0, WebView at index 1). The page answers only after the app has
 * evaluated a script, so answer must follow the step that runs it. Started activities, toasts and
 * the shared cache file are then read back to check which branch the app took.
 */
package in.nordalix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/** Plays the page's part: calls the WebView's clients as a page would and answers its scripts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * SITE is the app's own origin, taken from the build config, so every URL built from it counts
   * as on-site; PNG is the small image data URL that the export tests use.
   */
  private static final String SITE = BuildConfig.SITE_URL, PNG = "data:image/png;base64,iVBORw0KGgo=";
  private ActivityController<MainActivity> app;
  private MainActivity a;
  private ViewGroup root;
  private WebView web;
  private ShadowWebView page;

  /**
   * Runs before every test, so each test starts from a freshly launched activity with an empty
   * FileProvider cache.
   */
  @Before public void launch() throws Exception {
    // FileProvider keeps each authority's roots for the process, and Robolectric gives each test a new cache dir.
    Field roots = FileProvider.class.getDeclaredField("sCache"); roots.setAccessible(true); ((Map<?, ?>) roots.get(null)).clear();
    app = Start.launch(); a = app.get(); root = Start.root(a); web = (WebView) root.getChildAt(1); page = shadowOf(web);
  }

  /**
   * Builds a GET request with a user gesture and no redirect; only the URL and the main-frame flag
   * differ between calls.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * True means the app took over the URL and the WebView will not load it; false lets the WebView
   * navigate as usual.
   */
  private boolean open(String url, boolean mainFrame) { return page.getWebViewClient().shouldOverrideUrlLoading(web, request(url, mainFrame)); }

  /**
   * Replies to the app's most recent evaluateJavascript call, so it fails if the app has not
   * evaluated any script yet.
   */
  private void answer(String json) { page.getLastEvaluatedJavascriptCallback().onReceiveValue(json); }

  private String export(String data, String target) { return "{\"data\":\"" + data + "\",\"target\":\"" + target + "\"}"; }

  private void download(String url) { page.getDownloadListener().onDownloadStart(url, "", "", "image/png", 0); }

  /**
   * Advances the main looper by 25 ms so that delayed retries posted by the app run.
   */
  private void poll() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)); }

  /**
   * Takes and removes the next activity started for a result, so calling it twice returns two
   * different starts.
   */
  private IntentForResult started() { return shadowOf(a).getNextStartedActivityForResult(); }

  private File shareFile() { return new File(a.getCacheDir(), "nordalix-story.png"); }

  @Test @Config(qualifiers = "xxhdpi") public void startShowsReloadAboveTheSiteLogin() {
    assertEquals("Reload", ((Button) root.getChildAt(0)).getText().toString());
    // xxhdpi scales by 3, so 144 px here is a height of 48 dp.
    assertEquals(144, root.getChildAt(0).getLayoutParams().height);
    assertEquals(SITE + "/login", page.getLastLoadedUrl());
    WebSettings s = web.getSettings();
    assertTrue(s.getUserAgentString().endsWith(" NordalixAndroid/1.1"));
    assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled());
    assertFalse(s.getAllowFileAccess() || s.getAllowContentAccess());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
    // Insets of 1, 2, 3 and 4 must come back as left, top, right and bottom padding on the root.
    root.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(1, 2, 3, 4)).build());
    assertArrayEquals(new int[] {1, 2, 3, 4}, new int[] {root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()});
  }

  @Test public void reloadButtonReloadsTheWebView() {
    root.getChildAt(0).performClick();
    assertEquals(1, page.getReloadInvocations());
  }

  @Test public void linksStayOnTheSiteOpenInABrowserOrAreBlocked() {
    web.loadUrl(SITE + "/stories");
    // A path on the same origin returns false, so the WebView itself navigates.
    assertFalse(open(SITE + "/stories/2", true));
    // The bare site root is taken over, and the app loads the login page in its place.
    assertTrue(open(SITE + "/", true));
    assertEquals(SITE + "/login", page.getLastLoadedUrl());
    // A different port is a different origin, so it goes out as an ACTION_VIEW intent.
    assertTrue(open(SITE + ":8443/", true));
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(SITE + ":8443/", view.getDataString());
    // Plain http, an off-site subframe and a mailto link are all taken over, yet none of them
    // starts an activity.
    assertTrue(open("http://site.example/", true));
    assertTrue(open("https://other.example/frame", false));
    assertTrue(open("mailto:a@site.example", true));
    assertNull(shadowOf(a).getNextStartedActivity());
    // With checkActivities on, starting an activity that nothing resolves throws, and the app
    // reports this as a toast.
    shadowOf(a.getApplication()).checkActivities(true);
    open("https://other.example/", true);
    assertEquals("Install a browser to open this link.", getTextOfLatestToast());
  }

  @Test public void onlyAFailedMainFrameAsksForReload() {
    // A failed subframe stays silent; only a main-frame failure shows a toast. The error argument
    // is null in both calls.
    page.getWebViewClient().onReceivedError(web, request(SITE + "/frame", false), null);
    assertNull(getTextOfLatestToast());
    page.getWebViewClient().onReceivedError(web, request(SITE + "/login", true), null);
    assertEquals("Check your internet connection and tap Reload.", getTextOfLatestToast());
  }

  @Test public void onlySitePagesGetTheAppFlag() {
    page.getWebViewClient().onPageFinished(web, "https://other.example/");
    assertNull(page.getLastEvaluatedJavascript());
    page.getWebViewClient().onPageFinished(web, SITE + "/home");
    // The flag script runs only once a site page has finished; finishing an off-site page
    // evaluates nothing.
    assertEquals("window.__nordalixAndroid=true", page.getLastEvaluatedJavascript());
  }

  @Test public void fileInputOnTheSitePicksAnImage() {
    List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>(), third = new ArrayList<>();
    assertTrue(page.getWebChromeClient().onShowFileChooser(web, first::add, null));
    IntentForResult pick = started();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
    assertEquals("image/*", pick.intent.getType());
    assertEquals(1, pick.requestCode);
    // Opening a second chooser answers the pending first callback with null before a new pick
    // starts.
    page.getWebChromeClient().onShowFileChooser(web, second::add, null);
    assertEquals(Collections.singletonList(null), first);
    Uri picked = Uri.parse("content://media/images/7");
    a.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
    assertArrayEquals(new Uri[] {picked}, second.get(0));
    page.getWebChromeClient().onShowFileChooser(web, third::add, null);
    // A cancelled result answers the pending callback with null rather than an empty array.
    a.onActivityResult(1, Activity.RESULT_CANCELED, null);
    assertEquals(Collections.singletonList(null), third);
    shadowOf(a).clearNextStartedActivities();
    web.loadUrl("https://other.example/");
    // Once the WebView is on another origin, the chooser is refused and no picker is started.
    assertFalse(page.getWebChromeClient().onShowFileChooser(web, first::add, null));
    assertNull(shadowOf(a).getNextStartedActivity());
  }

  @Test public void sitePngDownloadIsSharedThroughTheChooser() throws Exception {
    // A same-site blob makes the app run an export script; null, then the string "null", count as
    // not ready and each is followed by a poll until real JSON arrives.
    download("blob:" + SITE + "/1");
    answer(null);
    poll();
    answer("null");
    poll();
    answer(export(PNG, ""));
    IntentForResult share = started();
    assertEquals(2, share.requestCode);
    assertEquals(Intent.ACTION_CHOOSER, share.intent.getAction());
    assertEquals("Share Nordalix story", share.intent.getStringExtra(Intent.EXTRA_TITLE));
    // Checks the bytes that were written to the cache file the chooser shares.
    assertArrayEquals(new byte[] {-119, 'P', 'N', 'G', 13, 10, 26, 10}, Files.readAllBytes(shareFile().toPath()));
  }

  @Test public void downloadGivesUpAfterTheLastPoll() {
    download("blob:" + SITE + "/1");
    answer(null);
    // The app is given 81 checks, and after each of them no toast may be shown yet; only the reply
    // after the 81st poll brings the failure toast.
    for (int check = 1; check <= 81; check++) {
      assertNull(getTextOfLatestToast());
      poll();
      answer("null");
    }
    assertEquals("Export failed. Try again.", getTextOfLatestToast());
  }

  @Test public void otherDownloadsOpenInABrowserOrAreIgnored() {
    // Off-site URLs and off-site blobs are dropped without any script or activity; a same-site
    // non-blob URL opens in a browser.
    download("https://other.example/a.png");
    download("blob:https://other.example/1");
    assertNull(page.getLastEvaluatedJavascript());
    assertNull(shadowOf(a).getNextStartedActivity());
    download(SITE + "/a.pdf");
    assertEquals(SITE + "/a.pdf", shadowOf(a).getNextStartedActivity().getDataString());
  }

  @Test public void storyAndPostGoStraightToInstagram() {
    for (String target : new String[] {"story", "post"}) {
      // A nordalix share link is taken over and triggers an export script; the reply's target
      // decides which Instagram action is used.
      assertTrue(open("nordalix://share/" + target, true));
      answer(export(PNG, target));
      IntentForResult share = started();
      assertEquals(2, share.requestCode);
      assertEquals("story".equals(target) ? "com.instagram.share.ADD_TO_STORY" : "com.instagram.share.ADD_TO_FEED", share.intent.getAction());
      assertEquals("com.instagram.android", share.intent.getPackage());
      // The stream must be the FileProvider URI of the cache file, and the read grant lets
      // Instagram open it.
      assertEquals(Uri.parse("content://in.nordalix.app.fileprovider/cache/nordalix-story.png"), share.intent.getParcelableExtra(Intent.EXTRA_STREAM));
      assertNotEquals(0, share.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
  }

  @Test public void storyExportErrorsAreShown() {
    open("nordalix://share/story", true);
    // An oversized payload, a "null" reply and a non-PNG data URL each end in a toast with no
    // share started.
    answer(export("data:image/png;base64," + "A".repeat(16_000_079), "story"));
    assertEquals("Could not export this image.", getTextOfLatestToast());
    assertNull(shadowOf(a).getNextStartedActivity());
    open("nordalix://share/story", true);
    answer("null");
    assertEquals("Export failed. Try again.", getTextOfLatestToast());
    open("nordalix://share/story", true);
    answer(export("data:image/jpeg;base64,AAAA", "story"));
    assertEquals("Could not export this image.", getTextOfLatestToast());
    shadowOf(a.getApplication()).checkActivities(true);
    open("nordalix://share/story", true);
    answer(export(PNG, "story"));
    assertEquals("No sharing app could open this image.", getTextOfLatestToast());
    // When no app resolves the share intent, the cache file is removed again.
    assertFalse(shareFile().exists());
  }

  @Test public void shareResultDeletesTheCacheFile() {
    open("nordalix://share/post", true);
    answer(export(PNG, "post"));
    assertTrue(shareFile().exists());
    // Request code 2 is the share result; any result code deletes the file.
    a.onActivityResult(2, Activity.RESULT_OK, null);
    assertFalse(shareFile().exists());
  }

  @Test public void backGoesBackInTheWebViewThenLeaves() {
    page.setCanGoBack(true);
    a.onBackPressed();
    assertEquals(1, page.getGoBackInvocations());
    assertFalse(a.isFinishing());
    page.setCanGoBack(false);
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  @Test public void closeAnswersTheChooserAndDestroysTheWebView() {
    List<Uri[]> chooser = new ArrayList<>();
    page.getWebChromeClient().onShowFileChooser(web, chooser::add, null);
    open("nordalix://share/story", true);
    answer(export(PNG, "story"));
    // Destroying the activity answers the open chooser with null, destroys the WebView and deletes
    // the pending share file.
    app.destroy();
    assertEquals(Collections.singletonList(null), chooser);
    assertTrue(page.wasDestroyCalled());
    assertFalse(shareFile().exists());
  }
}
