package com.ellarex.androidapp.updater.repo;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/** Hands download results to its receiver. */
public class DownloadProgressReceiver extends ResultReceiver {
  public interface Receiver {
    void onReceiveResult(int state, Bundle data);
  }

  public Receiver receiver;

  public DownloadProgressReceiver(Handler handler) {
    super(handler);
  }

  @Override protected void onReceiveResult(int resultCode, Bundle resultData) {
    if (receiver != null) receiver.onReceiveResult(resultCode, resultData);
  }
}
