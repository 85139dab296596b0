/*
 * Each test serves a temporary folder over loopback as the update source with integrity checking
 * turned off, then drives MPLReactContainerActivity through Host and checks what the React layer
 * was given through its log lines. startReact writes an empty update.json and waits for React to
 * resume; the tests then cover the start props and the signed game score, notifications and deep
 * links, download progress, permissions, lifecycle calls, a return from the background and a
 * relaunch after destroy.
 */
package com.ellarex.androidapp.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.ellarex.androidapp.MPLApplication;
import com.ellarex.androidapp.crypto.PrivateDataCipher;
import com.ellarex.securepreferences.MPreferences;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReactBridgeTest {
  static final String SCORE = "{\"Score\":120,\"EndTime\":1700000000,\"SignatureGame\":\"SIG\"}";
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  HttpServer server;
  MPLReactContainerActivity activity;

  @Before public void serve() throws Exception {
    server = Host.serve(folder.getRoot());
    MPreferences.putString("update_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/update.json", false);
    MPreferences.putBoolean("is_integrity_check_required", false, false);
  }

  @After public void stop() {
    server.stop(0);
  }

  ActivityController<MPLReactContainerActivity> startReact(Intent intent) throws Exception {
    // An empty update.json lets startup go on to React; without it the app stops with its two
    // statuses and no React, as scoreBeforeReactIsReadyIsSentWhenReadyAndNoDataQuits shows.
    Files.writeString(new File(folder.getRoot(), "update.json").toPath(), "{}");
    ActivityController<MPLReactContainerActivity> controller = Host.launch(intent);
    activity = controller.get();
    // React must have resumed and exactly two statuses must have arrived; the extra 50 ms lets
    // work that is already posted finish.
    assertTrue(Host.runUntil(() -> !Host.react("onHostResume").isEmpty() && Host.statuses.size() == 2));
    Host.runFor(50);
    return controller;
  }

  static Intent score(String json) {
    return json == null ? null : new Intent().putExtra("gameScore", json);
  }

  void install(String packageName) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    // Installing through the shadow package manager makes the package visible to the app's package
    // queries.
    shadowOf(MPLApplication.getInstance().getPackageManager()).installPackage(info);
  }

  @Test public void reactStartsWithRealPropsAndBannedAppShowsInScoreFlags() throws Exception {
    install("com.whatsapp");
    install("com.lbe.parallel.intl");
    // privateData goes into the secure file, and the signature is built from it.
    MPreferences.putString("privateData", "secret", true);
    startReact(null);
    String start = Host.react("start").get(0);
    assertTrue(start.contains("is_whatsapp_present=true") && start.contains("is_facebook_present=false"));
    assertTrue(start.contains("clever_tap_id=" + MPLApplication.getAnalytics().getCleverTapId()));
    assertTrue(start.contains("packages=8"));
    // One alarm and one job scheduled shows that the React start also set up both schedulers, once
    // each.
    assertEquals(1, shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    assertEquals(1, activity.getSystemService(JobScheduler.class).getAllPendingJobs().size());

    // Request code 1002 with a gameScore extra is emitted to React as "emit gameScore " followed
    // by JSON with a gameSession object.
    activity.onActivityResult(1002, 0, score(SCORE));
    String event = Host.react("emit gameScore").get(0);
    JSONObject session = new JSONObject(event.substring("emit gameScore ".length())).getJSONObject("gameSession");
    // The expected Flags value is the one the test ties to the installed com.lbe.parallel.intl
    // package.
    assertEquals("-101", session.getString("Flags"));
    assertTrue(!session.has("SignatureGame"));
    // The signature is "V3/" plus Base64; substring(3) drops the prefix, and the decoded text is
    // the cipher output, a dash and the removed SignatureGame.
    String signed = new String(Base64.decode(session.getString("signature").substring(3), 0));
    // The time argument 1700000120 is EndTime 1700000000 plus Score 120 from SCORE.
    assertEquals(PrivateDataCipher.encrypt("secret", 1700000120L) + "-SIG", signed);
    assertTrue(session.getString("signature").startsWith("V3/") && !signed.startsWith("secret"));
  }

  /**
   * No update.json exists at first, so startup stops after two statuses and the score arrives
   * before React exists; once the file is written, the action button retries and the held score is
   * emitted when React is up. A later result without data is emitted as "Quit game", the second
   * gameScore line.
   */
  @Test public void scoreBeforeReactIsReadyIsSentWhenReadyAndNoDataQuits() throws Exception {
    activity = Host.launch(null).get();
    assertTrue(Host.runUntil(() -> Host.statuses.size() == 2));
    activity.onActivityResult(1002, 0, score(SCORE));
    Files.writeString(new File(folder.getRoot(), "update.json").toPath(), "{}");
    activity.actionButton.performClick();
    assertTrue(Host.runUntil(() -> !Host.react("emit gameScore {\"gameSession\"").isEmpty()));
    activity.onActivityResult(1002, 0, null);
    assertEquals("emit gameScore Quit game", Host.react("emit gameScore").get(1));
  }

  @Test public void notificationsAndDeepLinksReachReact() throws Exception {
    ActivityController<MPLReactContainerActivity> controller =
        startReact(new Intent(Intent.ACTION_VIEW, Uri.parse("ellarex://app/tournament/42")));
    assertTrue(Host.react("start").get(0).contains("is_notification_data_present=true"));
    // The deep link's numeric id arrives as escaped JSON inside a string prop, hence the
    // backslashes.
    assertTrue(Host.react("start").get(0).contains("\\\"id\\\":42}"));
    // An intent with these extras reaches React as notification_data carrying its title.
    controller.newIntent(new Intent().putExtra("wzrk_acct_id", "acct").putExtra("title", "Win"));
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ellarex://app/tournament/abc")));
    controller.newIntent(score(SCORE));
    assertTrue(Host.react("emit notification_data").get(0).contains("\"title\":\"Win\""));
    // The second deep link keeps "abc" as a string id rather than a number.
    assertTrue(Host.react("emit notification_data").get(1).contains("\\\"id\\\":\\\"abc\\\"}"));
    // Only the score sent through newIntent was emitted, so the earlier launch and links emitted
    // none.
    assertEquals(1, Host.react("emit gameScore").size());
  }

  @Test public void progressPermissionsBackAndLifecycleReachReact() throws Exception {
    ActivityController<MPLReactContainerActivity> controller = startReact(null);
    Bundle progress = new Bundle();
    progress.putString("data", "37");
    // Result code 3 with a "data" string in the bundle is forwarded as a game_download_progress
    // event, which the 50 ms run lets through.
    MPLReactContainerActivity.downloadProgressReceiver.send(3, progress);
    Host.runFor(50);
    assertEquals("emit game_download_progress 37", Host.react("emit").get(0));

    int[] calls = {0};
    // The listener returns true; the second result for code 7 does not reach it, so the count
    // stays at 1.
    activity.requestPermissions(new String[] {"android.permission.CAMERA"}, 7, (code, permissions, results) -> ++calls[0] > 0);
    activity.onRequestPermissionsResult(7, new String[0], new int[0]);
    activity.onRequestPermissionsResult(7, new String[0], new int[0]);
    assertEquals(1, calls[0]);

    activity.onActivityResult(5, 0, null);
    controller.pause().resume();
    // The result for request code 5 and the pause are each passed to React once.
    assertEquals(1, Host.react("onActivityResult 5").size());
    assertEquals(1, Host.react("onHostPause").size());
    activity.onBackPressed();
    // Back finishes the activity rather than staying on the screen.
    assertTrue(activity.isFinishing());
    controller.pause().stop().destroy();
    assertEquals(1, Host.react("destroy").size());
  }

  /**
   * The activity is stopped while startup still waits for update.json, and the file only appears
   * before the restart. Each init_react_content broadcast pauses and resumes it again, and React
   * must still end up attached.
   */
  @Test public void reactStartsAfterReturningFromBackgroundEvenIfPausedWhileStarting() throws Exception {
    ActivityController<MPLReactContainerActivity> controller = Host.launch(null);
    activity = controller.get();
    assertTrue(Host.runUntil(() -> Host.statuses.size() == 2));
    controller.pause().stop();
    Files.writeString(new File(folder.getRoot(), "update.json").toPath(), "{}");
    controller.restart().resume();
    LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        controller.pause().resume();
      }
    }, new IntentFilter("init_react_content"));
    assertTrue(Host.runUntil(() -> activity.reactRootView != null && activity.reactRootView.getParent() != null));
  }

  @Test public void relaunchAfterDestroyInTheSameProcessStartsAfresh() throws Exception {
    ActivityController<MPLReactContainerActivity> controller = startReact(null);
    controller.pause().stop().destroy();
    // sendBroadcast returns false when no receiver matches, so destroy unregistered the
    // bindservice receiver.
    assertFalse(LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.ellarex.androidapp.bindservice")));
    int resumes = Host.react("onHostResume").size();
    new File(folder.getRoot(), "update.json").delete();
    Intent launcher = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
    // The activity is built directly rather than through Host.launch, so the static React state of
    // the previous run is not reset by reflection.
    activity = Robolectric.buildActivity(MPLReactContainerActivity.class,
        launcher.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)).setup().get();
    assertFalse(activity.isFinishing());
    // With update.json deleted, no new onHostResume appears, so the new activity did not resume
    // the earlier React host.
    assertEquals(resumes, Host.react("onHostResume").size());
  }
}
