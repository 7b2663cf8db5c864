package in.nordalix.app;

import android.graphics.Insets;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void startShowsReloadAboveTheSiteLogin() throws Exception {
    ViewGroup root = Start.root(Start.launch().get());
    WebView web = (WebView) root.getChildAt(1);
    assertEquals("Reload", ((Button) root.getChildAt(0)).getText().toString());
    assertEquals(BuildConfig.SITE_URL + "/login", shadowOf(web).getLastLoadedUrl());
    WebSettings s = web.getSettings();
    assertTrue(s.getUserAgentString().endsWith(" NordalixAndroid/1.1"));
    assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled());
    assertFalse(s.getAllowFileAccess() || s.getAllowContentAccess());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
    root.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(1, 2, 3, 4)).build());
    assertArrayEquals(new int[] {1, 2, 3, 4}, new int[] {root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()});
  }
}
