package com.ellarex.androidapp.updater.repo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;

import com.ellarex.Logger;
import com.ellarex.androidapp.updater.UpdateChecker;
import com.ellarex.androidapp.updater.model.IntegrityStatus;
import com.ellarex.androidapp.utils.FileUtils;
import com.ellarex.securepreferences.MPreferences;

import java.io.File;

import org.json.JSONObject;

/** Downloads the newer React bundle zip named by the update answer, checks and unpacks it. */
public class BundleUpdater extends Service {
  public static String getTag() {
    return "BundleUpdater";
  }

  public class LocalBinder extends Binder {
    public void startDownloadProcess(Messenger messenger) {
      new Thread(() -> update(messenger), getTag()).start();
    }
  }

  @Override public IBinder onBind(Intent intent) {
    return new LocalBinder();
  }

  void update(Messenger messenger) {
    if (!downloadBundle(this, messenger)) {
      UpdateChecker.report(this, IntegrityStatus.INTEGRITY_BUNDLE_RESOURCE_FAIL);
    } else if (UpdateChecker.getUpdateState(this) != IntegrityStatus.PROCEED) {
      UpdateChecker.report(this, IntegrityStatus.PROCEED);
    } else {
      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("react_bundle_downloaded"));
    }
  }

  /** Downloads, checks and unpacks the bundle, then saves its version; false when it fails. */
  public static boolean downloadBundle(Context context, Messenger messenger) {
    JSONObject info = UpdateChecker.getUpdateInfo();
    int version = info.optInt("bundle_version");
    File zip = new File(context.getCacheDir(), "bundle-" + version + ".zip");
    try {
      String sha = FileUtils.download(info.getString("bundle_url"), zip, messenger, 2);
      if (sha != null && sha.equalsIgnoreCase(info.getString("bundle_sha256"))) {
        File dir = new File(FileUtils.getRNExtractOrDownloadDirPath(context, version));
        FileUtils.unzip(zip, dir);
        String bundleSha = FileUtils.sha256(new File(dir, "reactapp" + File.separator + "app.bundle"));
        if (bundleSha != null) {
          MPreferences.putString("bundle_sha256", bundleSha, false);
          MPreferences.putInt("shared_pref_react_bundle_version_code", version, false);
          return true;
        }
      }
      Logger.info(getTag(), "downloaded bundle does not match its SHA-256 or holds no reactapp/app.bundle");
    } catch (Exception e) {
      Logger.error(getTag(), "bundle download failed", e);
    } finally {
      zip.delete();
    }
    return false;
  }
}
