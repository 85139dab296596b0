package com.ellarex.androidapp.updater.job;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.TimeUnit;

public final class UpdateJobScheduler {
  static final int JOB_ID = 1001;

  private UpdateJobScheduler() {
  }

  /** A periodic background look for a newer bundle or app (UpdateJobService). */
  public static void schedule(Context context) {
    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, UpdateJobService.class))
        .setPeriodic(TimeUnit.HOURS.toMillis(6))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .build());
  }
}
