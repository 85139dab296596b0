package com.ellarex.androidapp.updater.repo;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Messenger;

import com.ellarex.Logger;
import com.ellarex.androidapp.updater.UpdateChecker;
import com.ellarex.androidapp.updater.model.IntegrityStatus;
import com.ellarex.androidapp.utils.FileUtils;
import com.ellarex.securepreferences.MPreferences;

import java.io.File;

import org.json.JSONObject;

/** Downloads the newer APK named by the update answer and checks its SHA-256. */
public class AppUpdater extends Service {
  public static String getTag() {
    return "AppUpdater";
  }

  public class LocalBinder extends Binder {
    public void startDownloadProcess(Messenger messenger) {
      new Thread(() -> download(messenger), getTag()).start();
    }
  }

  @Override public IBinder onBind(Intent intent) {
    return new LocalBinder();
  }

  void download(Messenger messenger) {
    JSONObject info = UpdateChecker.getUpdateInfo();
    int version = info.optInt("app_version");
    File apk = FileUtils.getApkFile(this, version);
    try {
      String sha = FileUtils.download(info.getString("apk_url"), apk, messenger, 1);
      if (sha != null && sha.equalsIgnoreCase(info.getString("apk_sha256"))) {
        MPreferences.putInt("downloaded_apk_version", version, false);
        MPreferences.putString("downloaded_apk_sha256", sha, false);
        UpdateChecker.report(this, IntegrityStatus.INSTALL);
        return;
      }
      Logger.info(getTag(), "downloaded APK does not match its SHA-256");
    } catch (Exception e) {
      Logger.error(getTag(), "APK download failed", e);
    }
    apk.delete();
    UpdateChecker.report(this, IntegrityStatus.DOWNLOADED_APK_INTEGRITY_FAIL);
  }
}
