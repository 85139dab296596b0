package com.ellarex.androidapp.deviceinfo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.ellarex.androidapp.utils.Constant;
import com.ellarex.androidapp.utils.MSharedPreferencesUtils;
import com.ellarex.androidapp.utils.Util;

/** Looks for an installed banned app and stores whether one is present. */
public class BannedAppsCheckIService extends Service {
  public static void startCheck(Context context) {
    context.startService(new Intent(context, BannedAppsCheckIService.class));
  }

  public static void scheduleCheck(Context context) {
    PendingIntent check = PendingIntent.getService(context, 0, new Intent(context, BannedAppsCheckIService.class),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
        + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, check);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    boolean present = false;
    for (String packageName : Constant.BANNED_APPS) {
      present |= Util.isPackageInstalled(this, packageName);
    }
    MSharedPreferencesUtils.setGameTamperedAppPresent(present);
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }
}
