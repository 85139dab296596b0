package com.ellarex.androidapp.updater;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ellarex.Logger;
import com.ellarex.androidapp.IntegrityNavigator;
import com.ellarex.androidapp.MPLApplication;
import com.ellarex.androidapp.R;
import com.ellarex.androidapp.updater.bundle.BundleChecker;
import com.ellarex.androidapp.updater.model.IntegrityStatus;
import com.ellarex.androidapp.utils.FileUtils;
import com.ellarex.androidapp.utils.MBuildConfigUtils;
import com.ellarex.androidapp.utils.Util;
import com.ellarex.securepreferences.MPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the update source (preference "update_url", default in res/values) whose JSON answer gives
 * app_version, apk_url, apk_sha256, min_version, bundle_version, bundle_url, bundle_sha256 and download_page.
 */
public final class UpdateChecker {
  static final String TAG = "UpdateChecker";
  private static volatile IntegrityStatus updateState;

  private UpdateChecker() {
  }

  public static IntegrityStatus getUpdateState(Context context) {
    return updateState;
  }

  /** Records the status the update flow reached and shows it. */
  public static void report(Context context, IntegrityStatus status) {
    updateState = status;
    IntegrityNavigator.sendStatus(context, status);
  }

  public static void checkUpdateAvailable(Context context, IntegrityStatus status) {
    final Context app = context.getApplicationContext();
    if (status == IntegrityStatus.CHECKING_UPDATE) {
      report(app, status);
    } else {
      updateState = status;
    }
    new Thread(() -> check(app, status), TAG).start();
  }

  private static void check(Context context, IntegrityStatus status) {
    try {
      JSONObject info = fetchUpdateInfo(context);
      int installed = Util.getVersionCode(context);
      boolean bundleBroken = status == IntegrityStatus.INTEGRITY_BUNDLE_RESOURCE_FAIL;
      if (installed < info.optInt("min_version")) {
        report(context, MBuildConfigUtils.isCashApp() ? IntegrityStatus.MIN_ROOT_VERSION_FAILED
            : IntegrityStatus.PLAY_STORE_DOWNLOAD_CRITICAL);
      } else if ((MBuildConfigUtils.isCashApp() && info.optInt("app_version") > installed)
          || status == IntegrityStatus.DOWNLOADED_APK_INTEGRITY_FAIL) {
        if (fits(context, info.getString("apk_url"))) {
          report(context, IntegrityStatus.DOWNLOADING);
          bindUpdater(context, true);
        }
      } else if (bundleBroken || info.optInt("bundle_version") > BundleChecker.getSavedVersion()) {
        if (fits(context, info.getString("bundle_url"))) {
          bindUpdater(context, false);
          if (!bundleBroken) report(context, IntegrityStatus.PROCEED);
        }
      } else {
        report(context, IntegrityStatus.PROCEED);
      }
    } catch (IOException | JSONException e) {
      Logger.info(TAG, "update source unreachable", e);
      report(context, IntegrityStatus.INTERNET_ABSENT);
    }
  }

  /** Fetches the update answer and keeps it for the updaters. */
  public static JSONObject fetchUpdateInfo(Context context) throws IOException, JSONException {
    String url = MPreferences.getString("update_url", context.getString(R.string.update_url), false);
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(10000);
    try (InputStream in = connection.getInputStream()) {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int read; (read = in.read(buffer)) > 0; ) body.write(buffer, 0, read);
      JSONObject info = new JSONObject(body.toString("UTF-8"));
      MPreferences.putString("update_info", info.toString(), false);
      return info;
    } finally {
      connection.disconnect();
    }
  }

  public static JSONObject getUpdateInfo() {
    try {
      return new JSONObject(MPreferences.getString("update_info", "{}", false));
    } catch (JSONException e) {
      return new JSONObject();
    }
  }

  /** Whether the file at url fits in the free space; NO_STORAGE when it doesn't. */
  private static boolean fits(Context context, String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod("HEAD");
    long size = connection.getContentLengthLong();
    connection.disconnect();
    if (size <= context.getFilesDir().getUsableSpace()) return true;
    report(context, IntegrityStatus.NO_STORAGE);
    return false;
  }

  private static void bindUpdater(Context context, boolean isAppService) {
    LocalBroadcastManager.getInstance(context).sendBroadcast(
        new Intent("com.ellarex.androidapp.bindservice").putExtra("is_app_service", isAppService));
  }

  public static boolean isBundleValid(Context context) {
    if (BundleChecker.useAssetBundle(context)) return true;
    File bundle = new File(FileUtils.getRNExtractOrDownloadDirPath(context, BundleChecker.getSavedVersion()),
        "reactapp" + File.separator + "app.bundle");
    String sha = FileUtils.sha256(bundle);
    return sha != null && sha.equals(MPreferences.getString("bundle_sha256", null, false));
  }

  /** True only when the updater installed this version and the installed APK no longer matches it. */
  public static boolean isInstalledApkTampered(Context context) {
    int updaterVersion = MPreferences.getInt("downloaded_apk_version", 0, false);
    if (updaterVersion == 0 || updaterVersion != Util.getVersionCode(context)) return false;
    String sha = FileUtils.sha256(new File(context.getPackageCodePath()));
    return sha == null || !sha.equals(MPreferences.getString("downloaded_apk_sha256", null, false));
  }

  /** A downloaded APK newer than the installed app waits to be installed. */
  public static boolean isUpdatePending() {
    Context context = MPLApplication.getInstance();
    int version = MPreferences.getInt("downloaded_apk_version", 0, false);
    return version > Util.getVersionCode(context) && FileUtils.getApkFile(context, version).isFile();
  }

  public static void handlePendingUpdate(Context context) {
    report(context, IntegrityStatus.INSTALL);
  }
}
