package com.ellarex.androidapp;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ellarex.androidapp.updater.model.IntegrityStatus;

/** Tells the launcher what to show, through local broadcasts. */
public final class IntegrityNavigator {
  private IntegrityNavigator() {
  }

  public static void sendStatus(Context context, IntegrityStatus status) {
    Intent intent = new Intent("com.ellarex.androidapp.integrity").putExtra("integrity_status", status);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public static void onReactReady(Context context) {
    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("set_react_content"));
  }
}
