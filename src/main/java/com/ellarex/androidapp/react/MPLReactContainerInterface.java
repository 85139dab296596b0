package com.ellarex.androidapp.react;

import com.ellarex.androidapp.updater.repo.DownloadProgressReceiver;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.onesignal.OSPermissionObserver;
import com.onesignal.OSSubscriptionObserver;

/** What the React container answers to: React, download progress and OneSignal. */
public interface MPLReactContainerInterface extends DefaultHardwareBackBtnHandler,
    ReactInstanceManager.ReactInstanceEventListener, PermissionAwareActivity,
    DownloadProgressReceiver.Receiver, OSSubscriptionObserver, OSPermissionObserver {
}
