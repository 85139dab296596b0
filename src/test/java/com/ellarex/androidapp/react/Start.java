/*
 * Runs the app under Robolectric from system properties: pref.* entries seed the plain
 * preferences, link gives a start link, starts sets how many launches, click how many action
 * button presses, dialog which button to press, and wait how long to settle. A lifecycle callback
 * tracks the current activity, and the status listener snapshots a screen just before the next
 * status replaces it. Each snapshot prints the visible text, any dialog, the opened activities and
 * the new React lines, then saves a PNG under target.
 */
package com.ellarex.androidapp.react;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellarex.androidapp.MPLApplication;
import com.ellarex.securepreferences.MPreferences;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test (the plain test run leaves it out): runs the app under Robolectric the way Android
 * starts it, prints what each screen shows and saves it as target/screen-N.png. See README for its options.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  /**
   * How many React lines were already printed, so each snapshot prints only the new ones.
   */
  int reactLines;
  Activity current;
  String shown;

  @Test public void start() throws Exception {
    for (String key : System.getProperties().stringPropertyNames()) {
      String value = System.getProperty(key);
      if (!key.startsWith("pref.")) continue;
      // The five-character "pref." prefix is cut off; "true" or "false" is stored as a boolean and
      // anything else as a string, so -Dpref.is_integrity_check_required=false becomes
      // putBoolean("is_integrity_check_required", false), while numbers stay strings.
      if (value.matches("true|false")) MPreferences.putBoolean(key.substring(5), Boolean.parseBoolean(value), false);
      else MPreferences.putString(key.substring(5), value, false);
    }
    // The proxy implements the callback interface and returns null from every method, which suits
    // its void methods; only onActivityPreCreated records the activity being created.
    MPLApplication.getInstance().registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
          if (method.getName().equals("onActivityPreCreated")) current = (Activity) args[0];
          return null;
        }));
    Host.statusListener = status -> {
      // A new status arrives while the screen still shows the previous one, so that screen is
      // saved under the previous status's name first; nothing is saved for the first status.
      if (shown != null) snapshot(shown);
      shown = status.toString();
    };
    String link = System.getProperty("link");
    // starts defaults to 1; each start goes through Host.launch, which resets the shared state as
    // a new process would.
    for (int n = 1; n <= Integer.getInteger("starts", 1); n++) {
      prefix = "start " + n;
      shown = null;
      ActivityController<MPLReactContainerActivity> app =
          Host.launch(link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
      show();
      for (int click = 1; click <= Integer.getInteger("click", 0); click++) {
        app.get().actionButton.performClick();
        prefix = "start " + n + ", button pressed " + click + "x";
        show();
      }
      Dialog dialog = ShadowDialog.getLatestDialog();
      String answer = System.getProperty("dialog");
      // A dialog is answered only when one is showing and the dialog property is set; "ok" presses
      // the positive button and any other value the negative one.
      if (dialog != null && dialog.isShowing() && answer != null) {
        if (Host.pressBlockingExit((android.support.v7.app.AlertDialog) dialog,
            "ok".equals(answer) ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE)) {
          System.out.println("the app exits to restart");
        }
        prefix = "start " + n + ", dialog " + answer;
        show();
      }
    }
  }

  String prefix;

  /** Lets the app settle, then shows the screen. */
  void show() throws Exception {
    // wait defaults to 3000 ms and is bounded by runUntil's limit of about 10 s.
    Host.runFor(Long.getLong("wait", 3000));
    snapshot(shown == null ? "settled" : shown);
  }

  /** Prints and saves what the screen shows now. */
  void snapshot(String status) {
    String name = prefix + ": " + status;
    System.out.println("--- " + name + " ---");
    View screen = current.getWindow().getDecorView();
    // A decor view that was never laid out has width 0, and a bitmap cannot be made with that
    // size, so it is laid out at 320 by 470.
    if (screen.getWidth() == 0) {
      screen.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
      screen.layout(0, 0, 320, 470);
    }
    print(screen);
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("  dialog:");
      print(dialog.getWindow().getDecorView());
    }
    // Taking each started activity removes it from the queue, so it is printed only once.
    for (Intent opened; (opened = shadowOf(MPLApplication.getInstance()).getNextStartedActivity()) != null; ) {
      System.out.println("  opened: " + opened.getAction() + " " + opened.getData() + " " + opened.getType());
    }
    java.util.List<String> react = Host.react("");
    for (String line : react.subList(reactLines, react.size())) System.out.println("  React: " + line);
    reactLines = react.size();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    // Each run of non-word characters becomes a dash, so "start 1: INSTALL" saves as
    // target/screen-start-1-INSTALL.png; the target folder must already exist.
    String file = "target/screen-" + name.replaceAll("\\W+", "-") + ".png";
    try (OutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (java.io.IOException e) {
      throw new RuntimeException(e);
    }
    System.out.println("  saved " + file);
  }

  /**
   * Walks visible views depth first: hidden subtrees are skipped, non-empty text is printed with
   * buttons marked, and a progress bar prints as a spinner or as its percentage.
   */
  static void print(View view) {
    if (!view.isShown()) return;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println((view instanceof Button ? "  [button] " : "  ") + ((TextView) view).getText());
    } else if (view instanceof ProgressBar) {
      ProgressBar bar = (ProgressBar) view;
      System.out.println(bar.isIndeterminate() ? "  (spinner)" : "  (progress " + bar.getProgress() + "%)");
    }
  }
}
