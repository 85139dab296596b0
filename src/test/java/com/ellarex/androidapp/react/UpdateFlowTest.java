/*
 * Drives the launch-time update flow of MPLReactContainerActivity end to end under Robolectric,
 * against a local HTTP server that serves the test's temporary folder. serve() fills that folder
 * with a 40000-byte APK and a bundle zip and points the update_url preference at it. Each test
 * then writes update.json through answer(), or leaves it absent, launches the activity through
 * Host and waits for statuses, views, dialogs or log lines. Host.statuses is compared with ordered
 * lists of IntegrityStatus values, so each test pins down the sequence of screens rather than
 * timings.
 */
package com.ellarex.androidapp.react;

import static com.ellarex.androidapp.updater.model.IntegrityStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;

import com.ellarex.androidapp.MPLApplication;
import com.ellarex.androidapp.utils.FileUtils;
import com.ellarex.securepreferences.MPreferences;
import com.facebook.react.ReactRootView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
  /**
   * A fresh folder for every test, so the served files and update.json never carry over between
   * tests.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  HttpServer server;
  String base;
  MPLReactContainerActivity activity;

  @Before public void serve() throws Exception {
    server = Host.serve(folder.getRoot());
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    // A test that never calls answer() serves no update.json at all, which
    // sourceDownShowsNoInternetAndRetryChecksAgain relies on.
    MPreferences.putString("update_url", base + "update.json", false);
    // Off for every test, yet apkTamperedSinceTheUpdaterInstalledItShowsIntegrityScreen still
    // reaches INSTALLED_APK_INTEGRITY_FAIL with it off.
    MPreferences.putBoolean("is_integrity_check_required", false, false);
    // The contents are all zeros: only the file's sha256, which answer() publishes, decides
    // whether a download passes.
    Files.write(folder.newFile("app.apk").toPath(), new byte[40000]);
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(folder.newFile("bundle.zip")))) {
      // The entry path and its first line are what newerBundleOffersRestartAndNextStartLoadsIt
      // later finds in the start log, under files/react/3/.
      zip.putNextEntry(new ZipEntry("reactapp/app.bundle"));
      zip.write("// bundle 3".getBytes());
    }
  }

  @After public void stop() {
    // A delay of 0 closes the port at once, before the next test starts its own server.
    server.stop(0);
  }

  /** Serves an answer naming the app and bundle versions; a wrong sha makes its download fail the check. */
  void answer(int app, int min, int bundle, boolean goodApkSha) throws Exception {
    // "00" is too short to match any sha256 hex digest, so a download with goodApkSha false always
    // fails the check.
    String apkSha = goodApkSha ? FileUtils.sha256(new File(folder.getRoot(), "app.apk")) : "00";
    // The bundle checksum is always correct, so only the APK can fail its check here.
    Files.writeString(new File(folder.getRoot(), "update.json").toPath(), String.format(
        "{\"app_version\":%d,\"min_version\":%d,\"bundle_version\":%d,\"apk_url\":\"%sapp.apk\",\"apk_sha256\":\"%s\","
            + "\"bundle_url\":\"%sbundle.zip\",\"bundle_sha256\":\"%s\",\"download_page\":\"%sdownload\"}",
        app, min, bundle, base, apkSha, base, FileUtils.sha256(new File(folder.getRoot(), "bundle.zip")), base));
  }

  boolean reactShown() {
    return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof ReactRootView;
  }

  Intent opened() {
    // Robolectric removes the intent it returns, so each call takes the next activity started
    // since the last call.
    return shadowOf(MPLApplication.getInstance()).getNextStartedActivity();
  }

  @Test public void launchChecksForUpdateThenStartsReact() throws Exception {
    answer(1, 1, 0, true);
    activity = Host.launch(null).get();
    // Returns true once a ReactRootView is the first child of the content view.
    assertTrue(Host.runUntil(this::reactShown));
    // Reaching PROCEED leaves the status text at the checking message.
    assertEquals("Checking for update…", activity.statusText.getText().toString());
    assertEquals(List.of(CHECKING_UPDATE, PROCEED), Host.statuses);
    // The bundle is read from assets because bundle_version 0 gives nothing to download, and
    // app_version 1 gives no APK download either.
    assertTrue(Host.react("start").get(0).startsWith("start reactapp bundle=assets://bundle/app.bundle"));
  }

  @Test public void newerAppIsDownloadedCheckedAndInstalled() throws Exception {
    // app_version 2 above min_version 1: a download that is offered, not forced.
    answer(2, 1, 0, true);
    activity = Host.launch(null).get();
    assertTrue(Host.runUntil(() -> Host.statuses.contains(INSTALL)));
    assertEquals(List.of(CHECKING_UPDATE, DOWNLOADING, INSTALL), Host.statuses);
    // A full progress bar once the 40000-byte APK has arrived.
    assertEquals(100, activity.progressBar.getProgress());
    assertEquals("Install", activity.actionButton.getText().toString());
    activity.actionButton.performClick();
    Intent installer = opened();
    // The APK file is named after its version (2.apk) and handed to the installer through the
    // app's FileProvider.
    assertEquals("content://com.ellarex.androidapp.fileprovider/apk/2.apk", installer.getDataString());
    assertEquals("application/vnd.android.package-archive", installer.getType());
  }

  @Test public void wrongApkChecksumShowsCriticalScreenAndChecksAgain() throws Exception {
    answer(2, 1, 0, false);
    activity = Host.launch(null).get();
    // lastIndexOf above 1 waits for the second DOWNLOADING, index 3 below; only the first four are
    // compared because each retry fails again and adds more.
    assertTrue(Host.runUntil(() -> Host.statuses.lastIndexOf(DOWNLOADING) > 1));
    assertEquals(List.of(CHECKING_UPDATE, DOWNLOADING, DOWNLOADED_APK_INTEGRITY_FAIL, DOWNLOADING), Host.statuses.subList(0, 4));
    assertEquals("Downloading update", activity.titleText.getText().toString());
  }

  @Test public void pendingUpdateShowsInstallAndInstalledApksAreRemoved() throws Exception {
    File installed = FileUtils.getApkFile(MPLApplication.getInstance(), 1);
    installed.getParentFile().mkdirs();
    installed.createNewFile();
    FileUtils.getApkFile(MPLApplication.getInstance(), 2).createNewFile();
    // Marks version 2 as already downloaded, so launch goes straight to INSTALL without
    // CHECKING_UPDATE; no update.json is served in this test.
    MPreferences.putInt("downloaded_apk_version", 2, false);
    activity = Host.launch(null).get();
    // Waits a fixed time because the assertions below include an absence, which there is no event
    // to wait for.
    Host.runFor(200);
    assertEquals(List.of(INSTALL), Host.statuses);
    // The APK for version 1 is deleted while the one for version 2 is kept for installing.
    assertFalse(installed.exists());
  }

  @Test public void apkTamperedSinceTheUpdaterInstalledItShowsIntegrityScreen() throws Exception {
    MPreferences.putInt("downloaded_apk_version", 1, false);
    // "00" cannot match the recorded APK, so launch stops at the integrity screen before any
    // update check.
    MPreferences.putString("downloaded_apk_sha256", "00", false);
    activity = Host.launch(null).get();
    Host.runFor(200);
    assertEquals(List.of(INSTALLED_APK_INTEGRITY_FAIL), Host.statuses);
  }

  @Test public void newerBundleOffersRestartAndNextStartLoadsIt() throws Exception {
    answer(1, 1, 3, true);
    activity = Host.launch(null).get();
    // The restart offer arrives as an AlertDialog, while React is already running from the
    // packaged assets.
    assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null));
    assertTrue(Host.react("start").get(0).contains("assets://bundle/app.bundle"));
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // Pressing the positive button must reach the exit and start an ACTION_MAIN intent to launch
    // the app again.
    assertTrue(Host.pressBlockingExit(dialog, AlertDialog.BUTTON_POSITIVE));
    assertEquals(Intent.ACTION_MAIN, opened().getAction());
    // Cleared so that Host.react("start") below sees only the second launch.
    ShadowLog.clear();
    activity = Host.launch(null).get();
    assertTrue(Host.runUntil(() -> !Host.react("start").isEmpty()));
    // The second launch loads the bundle extracted from bundle.zip into files/react/3, recognised
    // by its first line.
    assertTrue(Host.react("start").get(0).contains("files/react/3/reactapp/app.bundle first line=// bundle 3"));
  }

  @Test public void bundleChangedOnDiskIsDownloadedAfresh() throws Exception {
    answer(1, 1, 3, true);
    activity = Host.launch(null).get();
    assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null));
    File bundle = new File(FileUtils.getRNExtractOrDownloadDirPath(activity, 3), "reactapp/app.bundle");
    // Changing the extracted file makes its contents differ from bundle_sha256.
    Files.writeString(bundle.toPath(), "// changed");
    ShadowLog.clear();
    activity = Host.launch(null).get();
    assertTrue(Host.runUntil(() -> !Host.react("start").isEmpty()));
    // The second launch records only these two statuses, and the file is rewritten from the
    // download, shown by its restored first line.
    assertEquals(List.of(INTEGRITY_BUNDLE_RESOURCE_FAIL, PROCEED), Host.statuses);
    assertEquals("// bundle 3", Files.readString(bundle.toPath()));
  }

  @Test public void belowLowestVersionShowsFallbackThatOpensDownloadPage() throws Exception {
    // min_version 2 puts the running app below the lowest allowed version, whatever app_version
    // offers.
    answer(3, 2, 0, true);
    activity = Host.launch(null).get();
    assertTrue(Host.runUntil(() -> Host.statuses.contains(MIN_ROOT_VERSION_FAILED)));
    assertEquals("Update required", activity.titleText.getText().toString());
    activity.actionButton.performClick();
    // The button opens the download_page field of update.json.
    assertEquals(base + "download", opened().getDataString());
  }

  @Test public void sourceDownShowsNoInternetAndRetryChecksAgain() throws Exception {
    activity = Host.launch(null).get();
    // No update.json exists yet, which the flow reports as INTERNET_ABSENT.
    assertTrue(Host.runUntil(() -> Host.statuses.contains(INTERNET_ABSENT)));
    assertEquals("Retry", activity.actionButton.getText().toString());
    // Written before the click so that the retry finds an answer.
    answer(1, 1, 0, true);
    activity.actionButton.performClick();
    assertTrue(Host.runUntil(this::reactShown));
    assertEquals(List.of(CHECKING_UPDATE, INTERNET_ABSENT, CHECKING_UPDATE, PROCEED), Host.statuses);
    // The CleverTap stub logs each event as "event <name> <properties>" under this tag.
    assertTrue(ShadowLog.getLogsForTag("CleverTap").stream()
        .anyMatch(item -> item.msg.equals("event Button Clicked {CTA=Internet Fail Retry}")));
  }
}
