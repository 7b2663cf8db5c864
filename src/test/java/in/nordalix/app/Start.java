/*
 * Launches MainActivity the way the launcher would, by resolving the MAIN/LAUNCHER intent for the
 * app's package, and exposes the root layout so MainActivityTest can reuse both helpers. Its own
 * test prints the button label and the first URL the WebView loaded.
 */
package in.nordalix.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.Button;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android's launcher does, with Robolectric as the host, and prints what the
 * screen holds. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /** Resolves the launcher intent from the manifest, then creates, starts and shows that Activity. */
  @SuppressWarnings("unchecked")
  static ActivityController<MainActivity> launch() throws ClassNotFoundException {
    // Scoping the intent to the app's package keeps other launcher entries from matching.
    Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(BuildConfig.APPLICATION_ID);
    // Throws a NullPointerException if the manifest declares no launcher activity, since
    // resolveActivity then returns null.
    ActivityInfo a = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0).activityInfo;
    // The class comes from the manifest entry; setup then takes the activity through create, start
    // and resume and makes it visible.
    return Robolectric.buildActivity((Class<MainActivity>) Class.forName(a.name), i.setClassName(a.packageName, a.name)).setup();
  }

  /** The screen's root: the Reload button, then the WebView. */
  static ViewGroup root(Activity a) {
    // The content frame's first child is the layout that the activity set as its content.
    return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test public void main() throws Exception {
    ViewGroup root = root(launch().get());
    System.out.println("Button: " + ((Button) root.getChildAt(0)).getText());
    System.out.println("WebView loads: " + shadowOf((WebView) root.getChildAt(1)).getLastLoadedUrl());
  }
}
