/*
 * Robolectric tests start the launcher through Host and check the integrity-failure screen, how
 * referral links and clipboard codes are stored, how push ids reach the React start props, and the
 * screen each integrity status shows. Results are read from preferences, from the CleverTap and
 * ReactNative log tags, and from the activity's views. Host.launch resets the status list, so
 * Host.statuses only holds what the current launch sent.
 */
package com.ellarex.androidapp.react;

import static com.ellarex.androidapp.updater.model.IntegrityStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ellarex.androidapp.IntegrityNavigator;
import com.ellarex.androidapp.MPLApplication;
import com.ellarex.androidapp.updater.model.IntegrityStatus;
import com.ellarex.androidapp.utils.MSharedPreferencesUtils;
import com.ellarex.securepreferences.MPreferences;
import com.onesignal.OneSignal;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AttributionAndScreensTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Each test begins with the update URL on port 1 of loopback, so the update check reaches no
   * source unless the test writes its own URL; eachStatusShowsItsOwnScreen relies on this to reach
   * INTERNET_ABSENT.
   */
  @Before public void noUpdateSource() {
    MPreferences.putString("update_url", "http://127.0.0.1:1/update.json", false);
  }

  /**
   * This is a prefix match, so an event line that goes on with properties after the given text
   * still counts.
   */
  boolean analytics(String line) {
    return ShadowLog.getLogsForTag("CleverTap").stream().anyMatch(item -> item.msg.startsWith(line));
  }

  /**
   * The served update.json gives only a download page, and the test waits up to about 10 s for
   * INSTALLED_APK_INTEGRITY_FAIL before it stops the server.
   */
  @Test public void integrityScreenOpensDownloadPageAndLogsClick() throws Exception {
    HttpServer server = Host.serve(folder.getRoot());
    Files.writeString(new File(folder.getRoot(), "update.json").toPath(), "{\"download_page\":\"http://127.0.0.1/get\"}");
    MPreferences.putString("update_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/update.json", false);
    MPLReactContainerActivity activity = Host.launch(null).get();
    assertTrue(Host.runUntil(() -> Host.statuses.contains(INSTALLED_APK_INTEGRITY_FAIL)));
    server.stop(0);
    assertEquals("App not genuine", activity.titleText.getText().toString());
    // No "start" line means React was never started once integrity failed.
    assertTrue(Host.react("start").isEmpty());
    assertTrue(analytics("event Integrity Failed"));
    activity.actionButton.performClick();
    // The action button opens the download_page URL from update.json as the data of the next
    // started activity.
    assertEquals("http://127.0.0.1/get", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    assertTrue(analytics("event Button Clicked {CTA=Integrity Download}"));
  }

  /**
   * The mplReferrerCode query value is saved as the referral, and the link's other parameters are
   * kept as JSON under branch_referral_data.
   */
  @Test public void linkWithReferrerCodeIsStoredAndReported() throws Exception {
    Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("ellarex://app/open?mplReferrerCode=ABC&campaign=x")));
    assertEquals("ABC", MSharedPreferencesUtils.getRefferreral());
    assertTrue(MPreferences.getString("branch_referral_data", null, false).contains("\"campaign\":\"x\""));
    assertTrue(analytics("event Attribution Detected"));
  }

  /**
   * A launch with no link leaves the clipboard code unused; only the later link without
   * mplReferrerCode takes CLIP7 from the clipboard.
   */
  @Test public void noLinkStoresNothingAndLinkWithoutCodeTakesClipboard() throws Exception {
    MPLApplication app = MPLApplication.getInstance();
    app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("code", "CLIP7"));
    Host.launch(null);
    assertNull(MSharedPreferencesUtils.getRefferreral());
    assertNull(MPreferences.getString("branch_referral_data", null, false));
    Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("ellarex://app/open")));
    assertEquals("CLIP7", MSharedPreferencesUtils.getRefferreral());
  }

  @Test public void pushIdsAreStoredOnNewSubscriptionAndReachReact() throws Exception {
    Host.launch(null);
    // The first subscription stores token1 because no token has been saved yet.
    OneSignal.onSubscribed("token1");
    assertEquals("token1", MSharedPreferencesUtils.getOneSignalPushToken());
    MPreferences.putString("one_signal_push_token", "kept", false);
    OneSignal.onSubscribed("token2");
    assertEquals("kept", MSharedPreferencesUtils.getOneSignalPushToken());

    HttpServer server = Host.serve(folder.getRoot());
    Files.writeString(new File(folder.getRoot(), "update.json").toPath(), "{}");
    MPreferences.putString("update_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/update.json", false);
    // Integrity checking is turned off so that the empty update.json lets React start and log its
    // "start" line.
    MPreferences.putBoolean("is_integrity_check_required", false, false);
    Host.launch(null);
    assertTrue(Host.runUntil(() -> !Host.react("start").isEmpty()));
    server.stop(0);
    String userId = OneSignal.getPermissionSubscriptionState().subscriptionStatus.userId;
    assertTrue(Host.react("start").get(0).contains("one_signal_id=" + userId));
    assertTrue(Host.react("start").get(0).contains("one_signal_push_token=token2"));
  }

  /**
   * With the unreachable default URL the first status is INTERNET_ABSENT; every later status is
   * sent straight through IntegrityNavigator, and runFor(20) lets the broadcast reach the screen.
   * Map.of has no fixed order, but each entry is checked on its own.
   */
  @Test public void eachStatusShowsItsOwnScreen() throws Exception {
    MPreferences.putString("root_status_msg", "Rooted phones are not supported", false);
    MPLReactContainerActivity activity = Host.launch(null).get();
    assertTrue(Host.runUntil(() -> Host.statuses.contains(INTERNET_ABSENT)));
    Map<IntegrityStatus, String> titles = Map.of(NO_STORAGE, "Not enough storage",
        INSTALL_APK_LOW_STORAGE, "Not enough space to install", PLAY_STORE_DOWNLOAD_CRITICAL, "Update required",
        ROOT_STATUS, "Device not supported", DOWNLOADING, "Downloading update", INSTALL, "Update ready");
    for (Map.Entry<IntegrityStatus, String> screen : titles.entrySet()) {
      IntegrityNavigator.sendStatus(activity, screen.getKey());
      Host.runFor(20);
      assertEquals(screen.getValue(), activity.titleText.getText().toString());
      assertEquals(View.VISIBLE, activity.errorView.getVisibility());
    }
    // The root screen's body comes from the root_status_msg preference set at the start of the
    // test.
    IntegrityNavigator.sendStatus(activity, ROOT_STATUS);
    Host.runFor(20);
    assertEquals("Rooted phones are not supported", activity.messageText.getText().toString());
    IntegrityNavigator.sendStatus(activity, NO_STORAGE);
    Host.runFor(20);
    assertEquals(View.VISIBLE, activity.storageText.getVisibility());
    // CHECKING_UPDATE hides the error view that every earlier status left visible.
    IntegrityNavigator.sendStatus(activity, CHECKING_UPDATE);
    Host.runFor(20);
    assertEquals(View.GONE, activity.errorView.getVisibility());
  }
}
