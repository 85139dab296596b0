package com.ellarex.androidapp.updater.job;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ellarex.Logger;
import com.ellarex.androidapp.updater.UpdateChecker;
import com.ellarex.androidapp.updater.bundle.BundleChecker;
import com.ellarex.androidapp.updater.repo.BundleUpdater;
import com.ellarex.androidapp.utils.Util;

import org.json.JSONObject;

/**
 * Looks for a newer bundle or app in the background. A newer bundle is downloaded and offered through
 * "react_bundle_downloaded"; a newer app is left to the next start. It never re-runs the start.
 */
public class UpdateJobService extends JobService {
  @Override public boolean onStartJob(JobParameters params) {
    new Thread(() -> {
      try {
        JSONObject info = UpdateChecker.fetchUpdateInfo(this);
        if (info.optInt("app_version") > Util.getVersionCode(this)) {
          Logger.info("UpdateJob", "newer app", info.optInt("app_version"), "waits for the next start");
        }
        if (info.optInt("bundle_version") > BundleChecker.getSavedVersion() && BundleUpdater.downloadBundle(this, null)) {
          LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("react_bundle_downloaded"));
        }
      } catch (Exception e) {
        Logger.info("UpdateJob", "update check failed", e);
      }
      jobFinished(params, false);
    }, "UpdateJob").start();
    return true;
  }

  @Override public boolean onStopJob(JobParameters params) {
    return true;
  }
}
