/*
 * Hosts the React Native UI behind a splash screen that first runs update and integrity checks. On
 * create and on each restart, local broadcast receivers are registered and startInitialization
 * asks UpdateChecker for a verdict. Each outcome arrives as an IntegrityStatus on
 * integrityReceiver, which either drives the splash error panel or, for PROCEED, broadcasts
 * init_react_content. initReactReceiver then runs isIntegrityCheckFailed, builds the shared static
 * ReactInstanceManager and starts the root view, which a later set_react_content broadcast swaps
 * in. Game scores, notification payloads, deep links and download progress wait in fields until a
 * React context exists, then go to JavaScript as device events.
 */
package com.ellarex.androidapp.react;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionListener;
import com.facebook.react.shell.MainReactPackage;
import com.ellarex.Logger;
import com.ellarex.analytics.MPLAnalytics;
import com.ellarex.androidapp.BaseActivity;
import com.ellarex.androidapp.IntegrityNavigator;
import com.ellarex.androidapp.MPLApplication;
import com.ellarex.androidapp.R;
import com.ellarex.androidapp.crypto.PrivateDataCipher;
import com.ellarex.androidapp.deviceinfo.BannedAppsCheckIService;
import com.ellarex.androidapp.integrity.IntegrityLogger;
import com.ellarex.androidapp.updater.UpdateChecker;
import com.ellarex.androidapp.updater.bundle.BundleChecker;
import com.ellarex.androidapp.updater.job.UpdateJobScheduler;
import com.ellarex.androidapp.updater.model.IntegrityStatus;
import com.ellarex.androidapp.updater.repo.AppUpdater;
import com.ellarex.androidapp.updater.repo.BundleUpdater;
import com.ellarex.androidapp.updater.repo.DownloadProgressReceiver;
import com.ellarex.androidapp.utils.CommonUtils;
import com.ellarex.androidapp.utils.Constant;
import com.ellarex.androidapp.utils.FileUtils;
import com.ellarex.androidapp.utils.MBuildConfigUtils;
import com.ellarex.androidapp.utils.MSharedPreferencesUtils;
import com.ellarex.androidapp.utils.Util;
import com.ellarex.securepreferences.MPreferences;
import com.onesignal.OSPermissionStateChanges;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the host object handed to React: it is registered as the instance event
 * listener, it is the back-button handler passed to onHostResume, and it is the permission-request
 * target. It is also set as the receiver on DownloadProgressReceiver. Most of its state is
 * therefore reached through callbacks rather than direct calls, so changes to a field must respect
 * every receiver and callback that reads it.
 */
@SuppressWarnings("WeakerAccess")
public class MPLReactContainerActivity extends BaseActivity implements MPLReactContainerInterface {

  static final String TAG = MPLReactContainerActivity.class.getCanonicalName();
  /**
   * The manager is static, so it is shared by every instance and by the static ProgressHandler. It
   * stays null until init_react_content is handled and is set back to null in onDestroy. Many
   * paths check it for null and, when it is null, buffer or drop their work.
   */
  private static ReactInstanceManager reactInstanceManager;
  /**
   * A new receiver is built in every onCreate, on the thread that runs onCreate, and this activity
   * is stored as its target. Being static, it always points at the most recently created instance.
   */
  public static DownloadProgressReceiver downloadProgressReceiver;

  /**
   * Shared across instances so that a second onCreate can detect a live first instance. onDestroy
   * resets it, so a fresh launch after the old activity is gone is never finished early.
   */
  private static boolean isActivityCreated = false;
  /**
   * Static so the static ProgressHandler can update it without a reference to the activity.
   * setUpView rebinds it to the bar in the current splash layout each time that layout is
   * inflated.
   */
  static ProgressBar progressBar;
  ReactRootView reactRootView;
  MPLAnalytics analytics;

  TextView statusText, titleText, messageText, storageText;
  ImageView actionImage;
  Button actionButton;
  LinearLayout errorView;
  /**
   * Holds the last status the integrity receiver chose to remember. The action button's click
   * listener switches on it, so every status that shows the button must set it, or a click acts on
   * an earlier state.
   */
  IntegrityStatus integrityStatus;
  ProgressBar checkingUpdateProgress;
  private PermissionListener permissionListener;
  /**
   * Set true by registerIntegrityReceiver and false in onStop. onStart re-registers every receiver
   * and reruns the checks only while it is false. The first onStart after onCreate therefore skips
   * this work, because onCreate has already registered the receivers and started initialization.
   */
  static boolean isUpdateReceiverRegistered = false;

  /**
   * Handles set_react_content by replacing the splash layout with the React root view. Until
   * initReactReceiver has created the root view the field is null, so an early broadcast is
   * ignored rather than showing an empty view. The profile events are pushed just before the view
   * switch.
   */
  final BroadcastReceiver reactContentReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (intent == null) return;
      Logger.debug(TAG, "onReceive() called with: intent.getAction() = [" + intent.getAction() + "]");
      if (reactRootView != null) {
        Util.pushProfileEvent(new HashMap<String, Object>());
        Util.pushAppDataInProfileEvent();
        setContentView(reactRootView);
      }
    }
  };

  /**
   * Handles react_bundle_downloaded by offering a restart. OK relaunches the app's launcher
   * activity in a cleared task and ends the process, so the next process starts from scratch.
   * Cancel only dismisses the dialog, and the running UI stays as it is.
   */
  BroadcastReceiver bundleDownloadedReceiver = new BroadcastReceiver() {
    @Override public void onReceive(final Context context, Intent intent) {
      if (intent == null) return;
      Logger.debug(TAG, "onReceive() called mReactBundleDownloadedReceiver");
      AlertDialog.Builder builder = new AlertDialog.Builder(MPLReactContainerActivity.this);
      builder.setCancelable(true);
      builder.setTitle("New Update Found");
      builder.setMessage("We are updating our UI to make user experience easy.Please restart app to get new changes");
      DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          Logger.debug(TAG, "onClick() called with: dialog = [" + dialog + "], which = [" + which + "]");
          if (dialog != null) {
            dialog.dismiss();
          }
          Intent launchIntent = context.getPackageManager()
              .getLaunchIntentForPackage(context.getPackageName());
          if (launchIntent != null) {
            // makeRestartActivityTask builds an intent that clears the existing task before
            // starting the launcher component. exit(0) then stops this process, so no state from
            // the old bundle carries over into the restarted UI.
            Intent mainIntent = Intent.makeRestartActivityTask(launchIntent.getComponent());
            context.startActivity(mainIntent);
            Runtime.getRuntime().exit(0);
          }
        }
      };
      builder.setPositiveButton(android.R.string.ok, okListener);
      DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          Logger.debug(TAG, "onClick() called with: dialog = [" + dialog + "], which = [" + which + "]");
          if (dialog != null) {
            dialog.dismiss();
          }
        }
      };
      builder.setNegativeButton(android.R.string.cancel, cancelListener);
      final AlertDialog alert = builder.create();
      if (!alert.isShowing()) {
        alert.show();
      }
    }
  };

  /**
   * Passed to whichever updater service binds, so the service can post progress Messages back to
   * ProgressHandler on this thread. The handler holds the activity only weakly.
   */
  Messenger messenger = new Messenger(new ProgressHandler(this));
  /**
   * Tracks resume and pause. It is passed as the initial lifecycle state when a manager is built,
   * so a manager created while the activity is paused starts in the same state.
   */
  private LifecycleState lifecycleState = LifecycleState.BEFORE_RESUME;
  /**
   * Together with mScore, this buffers a game result that arrived before a React context existed.
   * onReactContextInitialized flushes it, and submitGameScore clears it once a context accepts the
   * event.
   */
  private boolean isSubmitScoreRequire = false;
  private String mScore = null;
  /**
   * Initial notification or deep-link payload, captured from the launch intent or a Branch
   * session. It is read only when the React app's initial props are built, so setting it after
   * React starts has no effect on them.
   */
  private String mNotificationData = null;
  /**
   * Guards unbindService in onStop, so unbinding happens only after a connection has actually been
   * established through serviceConnection.
   */
  private boolean isServiceBound = false;
  /**
   * Bound from serviceStartReceiver. The binder's concrete type tells which updater connected, and
   * each one is told to start downloading and to report progress through messenger.
   */
  ServiceConnection serviceConnection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName name, IBinder iBinder) {
      isServiceBound = true;
      if (iBinder instanceof AppUpdater.LocalBinder) {
        AppUpdater.LocalBinder appUpdaterBinder = (AppUpdater.LocalBinder) iBinder;
        Logger.debug(AppUpdater.getTag(), "*********************");
        Logger.debug(AppUpdater.getTag(), "App update service connected");
        Logger.debug(AppUpdater.getTag(), "*********************");
        appUpdaterBinder.startDownloadProcess(messenger);
      } else if (iBinder instanceof BundleUpdater.LocalBinder) {
        BundleUpdater.LocalBinder bundleUpdaterBinder = (BundleUpdater.LocalBinder) iBinder;
        Logger.debug(BundleUpdater.getTag(), "*********************");
        Logger.debug(BundleUpdater.getTag(), "Bundle update service connected");
        Logger.debug(BundleUpdater.getTag(), "*********************");
        bundleUpdaterBinder.startDownloadProcess(messenger);
      }
    }

    // Called only when the service process dies unexpectedly. Clearing the flag stops onStop from
    // unbinding a connection that no longer exists.
    @Override public void onServiceDisconnected(ComponentName name) {
      isServiceBound = false;
    }
  };

  /**
   * The order of steps matters. The duplicate-instance check runs before any registration, so a
   * finished duplicate leaves no receivers behind. The receivers, including the integrity
   * receiver, are registered before initializeApp starts the checks, so a status broadcast on
   * those actions during initialization finds a listener.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When an earlier instance is still alive and the launch intent carries
    // FLAG_ACTIVITY_REORDER_TO_FRONT, this new instance closes at once and leaves the existing one
    // in front.
    if (isActivityCreated && getIntent() != null
            && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
      finish();
      return;
    }
    isActivityCreated = true;
    OneSignal.addSubscriptionObserver(this);
    OneSignal.addPermissionObserver(this);
    registerReactContentReceiver(reactContentReceiver);
    LocalBroadcastManager.getInstance(this)
            .registerReceiver(initReactReceiver, new IntentFilter("init_react_content"));
    LocalBroadcastManager.getInstance(this)
            .registerReceiver(bundleDownloadedReceiver,
                    new IntentFilter("react_bundle_downloaded"));

    LocalBroadcastManager.getInstance(this)
            .registerReceiver(serviceStartReceiver, new IntentFilter("com.ellarex.androidapp.bindservice"));
    registerIntegrityReceiver(integrityReceiver);
    // The handler is created on the thread running onCreate, so results posted through the
    // receiver run on that thread.
    downloadProgressReceiver = new DownloadProgressReceiver(new Handler());
    downloadProgressReceiver.receiver = this;
    initializeApp();
    // fromNewIntent is false here because no React context exists yet. The payload is stored in
    // mNotificationData and later passed as initial props instead of being emitted.
    getDataFromNotification(getIntent(), false);
    analytics = MPLApplication.getAnalytics();
    // Reset so that only an init_react_content handled after this point marks React as freshly
    // started for onReactContextInitialized.
    isReactInitHappened = false;
  }

  /**
   * Every start announces itself through Util and opens a Branch session for the launch intent.
   * When returning from a stop that cleared the registration flag, it also re-registers the
   * receivers and reruns the update and integrity checks. OneSignal ids are refreshed on every
   * start.
   */
  @Override public void onStart() {
    super.onStart();
    Util.sendActivityStartedBroadcast(this);
    if (!isUpdateReceiverRegistered) {
      registerReactContentReceiver(reactContentReceiver);
      registerIntegrityReceiver(integrityReceiver);
      // The init receiver is re-registered only while no manager exists. Once React is running, a
      // stray init_react_content after a restart is not heard and cannot rebuild the instance.
      if (reactInstanceManager == null) {
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(initReactReceiver, new IntentFilter("init_react_content"));
      }
      LocalBroadcastManager.getInstance(this)
              .registerReceiver(bundleDownloadedReceiver, new IntentFilter("react_bundle_downloaded"));
      LocalBroadcastManager.getInstance(this)
              .registerReceiver(serviceStartReceiver, new IntentFilter("com.ellarex.androidapp.bindservice"));
      // Returning from the background repeats the full check chain, so a pending update or a
      // changed bundle is caught before the user continues.
      startInitialization();
    }
    Branch branch = Branch.getInstance();
    // On success, the listener stores the attribution id with Branch and keeps an OPEN_DEEP_LINK
    // action as the pending notification payload. For link clicks it records the referral and
    // saves the referrer code, taking it from the clipboard when the link carries none. Errors are
    // only logged.
    Branch.BranchReferralInitListener referralInitListener = new Branch.BranchReferralInitListener() {
      @Override public void onInitFinished(JSONObject referringParams, BranchError error) {
        Logger.debug(TAG, "onInitFinished() called with: referringParams = [" + referringParams + "], error = [" + error + "]");
        if (error == null) {
          Logger.info(TAG, "initSession: " + referringParams.toString());
          Branch.getInstance().setRequestMetadata("$clevertap_attribution_id",
                  MPLApplication.getAnalytics().getCleverTapAttributionIdentifier());
          boolean isFromBranchLink = referringParams.optBoolean("+clicked_branch_link");
          // Stored rather than emitted. It reaches React only when init_react_content runs after
          // this point, through the initial props.
          if (referringParams != null && referringParams.has("action") && "OPEN_DEEP_LINK".equalsIgnoreCase(referringParams.optString("action"))) {
            mNotificationData = referringParams.toString();
          }
          if (isFromBranchLink) {
            Util.pushProfileEventComingFromBranch(referringParams);
            Util.sendEvent("Attribution Detected", referringParams.toString());
            MSharedPreferencesUtils.putBranchReferralData(referringParams.toString());
            String mplReferrerCode = referringParams.optString("mplReferrerCode");
            // Fallback order: the mplReferrerCode link parameter first, then the clipboard text.
            // Nothing is saved when both are empty.
            if (TextUtils.isEmpty(mplReferrerCode)) {
              Logger.info(TAG, "Copy from clip board");
              mplReferrerCode = Util.getDataFromClipBoard(getApplicationContext());
            } else {
              Logger.info(TAG, "Getting from branch");
            }
            Logger.info(TAG, "referrer: ", mplReferrerCode);
            if (!TextUtils.isEmpty(mplReferrerCode)) {
              MSharedPreferencesUtils.putRefferreral(mplReferrerCode);
            } else {
              Logger.info(TAG, "Failed to get Referrer code");
            }
          }
        } else {
          Logger.info(TAG, "initSession: " + error);
        }
      }
    };
    branch.initSession(getIntent().getData(), this);
    branch.initSession(referralInitListener, this);
    Logger.debug(TAG, "onStart: ", true);

    // The ids are saved in preferences, not passed to React directly. initReactReceiver reads them
    // back into the initial props as one_signal_id and one_signal_push_token.
    OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
      @Override public void idsAvailable(String userId, String registrationId) {
        Logger.debug(" OneSingnal ", "User:", userId, "registrationId:", registrationId);
        MSharedPreferencesUtils.putOneSignalId(userId);
        MSharedPreferencesUtils.putOneSignalPushToken(registrationId);
      }
    });
    OSPermissionSubscriptionState deviceState = OneSignal.getPermissionSubscriptionState();
    if (deviceState != null) {
      if (deviceState.subscriptionStatus != null) {
        Logger.debug(" OneSingnal ", "onStart: ", deviceState.subscriptionStatus.toString());
      }
    }
  }

  /**
   * The first matching branch wins. A pending update in the cash flavor is handled before anything
   * else. Next come the installed-APK tamper check and the bundle validity check, each reporting a
   * failure status. Only when all pass does the update check begin with CHECKING_UPDATE, so every
   * outcome reaches the screen through an IntegrityStatus.
   */
  private void startInitialization() {
    if (UpdateChecker.isUpdatePending() && (MBuildConfigUtils.isCashApp())) {
      UpdateChecker.handlePendingUpdate(this);
    } else if (UpdateChecker.isInstalledApkTampered(this)) {
      IntegrityLogger.logFailure(3, "");
      IntegrityNavigator.sendStatus(this, IntegrityStatus.INSTALLED_APK_INTEGRITY_FAIL);
    } else if (!UpdateChecker.isBundleValid(this)) {
      IntegrityLogger.logFailure(1, "");
      IntegrityNavigator.sendStatus(this, IntegrityStatus.INTEGRITY_BUNDLE_RESOURCE_FAIL);
    } else {
      Logger.debug(TAG, "onStartInitialization() called: checkUpdateAvailableCall");
      UpdateChecker.checkUpdateAvailable(this, IntegrityStatus.CHECKING_UPDATE);
    }
  }

  private void registerReactContentReceiver(BroadcastReceiver receiver) {
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("set_react_content"));
  }

  /**
   * Setting the flag here, and not in onStart, is what lets onStart tell that onCreate already
   * registered the receivers and started initialization.
   */
  private void registerIntegrityReceiver(BroadcastReceiver receiver) {
    isUpdateReceiverRegistered = true;
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.ellarex.androidapp.integrity"));
  }

  /**
   * Every receiver registered in onCreate or onStart is removed, and the flag is cleared so the
   * next onStart registers them again and reruns the checks. A bound updater service is released,
   * and the flag is cleared before the unbind.
   */
  @Override public void onStop() {
    super.onStop();
    Util.sendActivityStopBroadcast(this);
    if (isServiceBound) {
      isServiceBound = false;
      unbindService(serviceConnection);
    }
    isUpdateReceiverRegistered = false;
    LocalBroadcastManager.getInstance(this).unregisterReceiver(reactContentReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(integrityReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(initReactReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(bundleDownloadedReceiver);
    if (serviceStartReceiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceStartReceiver);
    }
  }

  /**
   * The listener returns true when it has finished with the request. Only then is it dropped, so a
   * listener expecting further results stays attached.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    if (permissionListener != null &&
            permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
      permissionListener = null;
    }
  }

  /**
   * Also reached from the retry button after INTERNET_ABSENT. It deletes installed APK files left
   * from earlier updates, inflates a fresh splash layout, stores UpdateChecker's current state in
   * updateCheckState, and starts the check chain again.
   */
  private void initializeApp() {
    FileUtils.removeInstalledApkFiles(MPLReactContainerActivity.this);
    setUpView();
    updateCheckState = UpdateChecker.getUpdateState(this);
    startInitialization();
  }

  /**
   * Runs only when the preference says the check is required; otherwise it returns false at once.
   * The checks run in a fixed order, and the first one that fails logs a failure, sends
   * INSTALLED_APK_INTEGRITY_FAIL and returns true, so later checks never run. Returning false
   * means every check passed.
   */
  private boolean isIntegrityCheckFailed() {
    if (MSharedPreferencesUtils.isIntregityCheckRequired()) {
      try {
        // The encoded text is decoded at run time and then used as a substring test against this
        // class's fully qualified name.
        byte[] packageBytes = Base64.decode("Y29tLm1wbC5hbmRyb2lkYXBw", Base64.DEFAULT);
        String packageText = new String(packageBytes, "UTF-8");
        if (!MPLReactContainerActivity.class.getName().contains(packageText)) {
          IntegrityLogger.logFailure(3, "Class name does not have package");
          IntegrityNavigator.sendStatus(this, IntegrityStatus.INSTALLED_APK_INTEGRITY_FAIL);
          Logger.info("IntegrityCheck", "Class name does not have package");
          return true;
        } else if (getBaseContext() != null && getBaseContext().getPackageCodePath() != null) {
          String encodedPackage;
          if (MBuildConfigUtils.isCashApp()) {
            encodedPackage = "Y29tLm1wbC5hbmRyb2lkYXBw";
          } else {
            encodedPackage = "Y29tLm1wbC5hbmRyb2lkYXBwLnBz";
          }
          byte[] decodedPackage = Base64.decode(encodedPackage, Base64.DEFAULT);
          String codePathPackage = new String(decodedPackage);
          if (!getBaseContext().getPackageCodePath().contains(codePathPackage)) {
            IntegrityLogger.logFailure(3, "PackageCodePath does not have package");
            IntegrityNavigator.sendStatus(this, IntegrityStatus.INSTALLED_APK_INTEGRITY_FAIL);
            Logger.info("IntegrityCheck", "PackageCodePath does not have package");
            return true;
          }
        }
      } catch (UnsupportedEncodingException e) {
        Logger.error("IntegrityCheck", "isIntegrityCheckFail: ", e);
      }
      if (getBaseContext() != null && getBaseContext().fileList() != null) {
        Logger.debug(TAG, "isIntegrityCheckFail() called", getBaseContext().fileList().length);
      }
      ApplicationInfo appInfo = getApplicationInfo();
      // getReferrer identifies what launched the activity, and its authority is compared exactly
      // against Constant.BANNED_APPS. A null referrer or a null authority skips both referrer
      // checks.
      if (getReferrer() != null && getReferrer().getAuthority() != null &&
              Arrays.asList(Constant.BANNED_APPS).contains(getReferrer().getAuthority())) {
        Toast.makeText(this, "Can not run on virtual host", Toast.LENGTH_SHORT).show();
        Logger.info("IntegrityCheck", "Virtual Host Found true");
        IntegrityLogger.logFailure(3, "Starting From banned app");
        IntegrityNavigator.sendStatus(this, IntegrityStatus.INSTALLED_APK_INTEGRITY_FAIL);
        return true;
      }
      // These are substring matches, so any launcher whose authority contains one of the words
      // fails. For example, an authority containing "dualspace" is already caught by "dual".
      if (getReferrer() != null && getReferrer().getAuthority() != null &&
              (getReferrer().getAuthority().contains("virtual") ||
                      getReferrer().getAuthority().contains("multiple") ||
                      getReferrer().getAuthority().contains("parallel") ||
                      getReferrer().getAuthority().contains("clone") ||
                      getReferrer().getAuthority().contains("dual") ||
                      getReferrer().getAuthority().contains("dualspace") ||
                      getReferrer().getAuthority().contains("multiaccount") ||
                      getReferrer().getAuthority().contains("gameplugins") ||
                      getReferrer().getAuthority().contains("cloner"))) {
        Toast.makeText(this, "Can not run on virtual host", Toast.LENGTH_SHORT).show();
        Logger.info("IntegrityCheck", "Virtual Host Found true");
        IntegrityLogger.logFailure(3, "Virtual Host Found");
        IntegrityNavigator.sendStatus(this, IntegrityStatus.INSTALLED_APK_INTEGRITY_FAIL);
        return true;
      }
      String base64Text;
      if (MBuildConfigUtils.isCashApp()) {
        base64Text = "Y29tLm1wbC5hbmRyb2lkYXBw";
      } else {
        base64Text = "Y29tLm1wbC5hbmRyb2lkYXBwLnBz";
      }
      Logger.debug("IntegrityCheck", "isIntegrityCheckFail: ", appInfo.packageName);
      // The installed package name is Base64-encoded without line wrapping and compared with the
      // expected encoded text, so the two must match exactly, character for character.
      String packageName = Base64.encodeToString(appInfo.packageName.getBytes(), Base64.NO_WRAP);
      if (!base64Text.equals(packageName)) {
        IntegrityLogger.logFailure(3, "Package name  is Mocked");
        IntegrityNavigator.sendStatus(this, IntegrityStatus.INSTALLED_APK_INTEGRITY_FAIL);
        Logger.info("IntegrityCheck", "Package name  is Mocked");
        return true;
      }
      // A second, literal test: the package must be one of the two names listed here, whichever
      // flavor is running.
      if (!"com.ellarex.androidapp".equals(appInfo.packageName) && !"com.ellarex.androidapp.ps"
              .equals(appInfo.packageName)) {
        IntegrityLogger.logFailure(3, "Package name  is not same");
        IntegrityNavigator.sendStatus(this, IntegrityStatus.INSTALLED_APK_INTEGRITY_FAIL);
        Logger.info("IntegrityCheck", "Package name  is not same");
        return true;
      }
      if (isMetaTempered()) {
        IntegrityLogger.logFailure(3, "Meta is tempered");
        IntegrityNavigator.sendStatus(this, IntegrityStatus.INSTALLED_APK_INTEGRITY_FAIL);
        Logger.info("IntegrityCheck", "Meta is tempered");
        return true;
      }
      if (havingExtraPermissions(appInfo.packageName)) {
        IntegrityLogger.logFailure(3, "Having extra permissions");
        IntegrityNavigator.sendStatus(this, IntegrityStatus.INSTALLED_APK_INTEGRITY_FAIL);
        Logger.info("IntegrityCheck", "Having extra permissions");
        return true;
      }
      Logger.info("IntegrityCheck", "checking sensor permission");
      // Check if the calling process or this app holds the body sensors permission.
      if (checkPermission(android.Manifest.permission.BODY_SENSORS, Binder.getCallingPid(),
          Binder.getCallingUid()) == PackageManager.PERMISSION_GRANTED ||
          checkCallingOrSelfPermission("android.permission.BODY_SENSORS")
              == PackageManager.PERMISSION_GRANTED) {
        Logger.info("IntegrityCheck", "Having Sensor permission");
        IntegrityLogger.logFailure(3, "Having Sensor permission");
        IntegrityNavigator.sendStatus(this, IntegrityStatus.INSTALLED_APK_INTEGRITY_FAIL);
        return true;
      }

      // Three forms of the account-manager check are combined. From Android M onward,
      // GET_ACCOUNTS_PRIVILEGED is added, and any one grant fails the check.
      boolean havingAccounts =
          checkCallingOrSelfPermission("android.permission.ACCOUNT_MANAGER")
              == PackageManager.PERMISSION_GRANTED
              || checkCallingPermission("android.permission.ACCOUNT_MANAGER")
              == PackageManager.PERMISSION_GRANTED || checkPermission("android.permission.ACCOUNT_MANAGER",
              Binder.getCallingPid(), Binder.getCallingUid()) == PackageManager.PERMISSION_GRANTED;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        havingAccounts = havingAccounts || checkCallingOrSelfPermission("android.permission.GET_ACCOUNTS_PRIVILEGED")
            == PackageManager.PERMISSION_GRANTED;
      }
      if (havingAccounts) {
        Logger.info("IntegrityCheck", "Having Account permission");
        IntegrityLogger.logFailure(3, "Having Account permission");
        IntegrityNavigator.sendStatus(this, IntegrityStatus.INSTALLED_APK_INTEGRITY_FAIL);
        return true;
      }
      // Computed here but acted on only at the end, so the two directory checks below report their
      // failures first.
      boolean hasExtraPermissions = checkCallingOrSelfPermission("android.permission.WRITE_CONTACTS")
              == PackageManager.PERMISSION_GRANTED
              || checkCallingOrSelfPermission("android.permission.WRITE_SETTINGS")
              == PackageManager.PERMISSION_GRANTED
              || checkCallingOrSelfPermission("android.permission.READ_CALL_LOG")
              == PackageManager.PERMISSION_GRANTED || checkCallingOrSelfPermission(
              "android.permission.MOUNT_FORMAT_FILESYSTEMS") == PackageManager.PERMISSION_GRANTED
              || checkCallingOrSelfPermission("android.permission.CALL_PHONE")
              == PackageManager.PERMISSION_GRANTED
              || checkCallingOrSelfPermission("android.permission.WRITE_CALL_LOG")
              == PackageManager.PERMISSION_GRANTED
              || checkCallingOrSelfPermission("android.permission.READ_CALENDAR")
              == PackageManager.PERMISSION_GRANTED
              || checkCallingOrSelfPermission("android.permission.RECEIVE_WAP_PUSH")
              == PackageManager.PERMISSION_GRANTED
              || checkCallingOrSelfPermission("android.permission.SEND_SMS")
              == PackageManager.PERMISSION_GRANTED || checkCallingOrSelfPermission(
              "com.android.voicemail.permission.ADD_VOICEMAIL")
              == PackageManager.PERMISSION_GRANTED || checkCallingOrSelfPermission(
              "android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED;
      Logger.info("IntegrityCheck", "checkCallingOrSelfPermission:", hasExtraPermissions);
      // Applied to the code cache and cache directory paths with the same keyword list. When
      // getCodeCacheDir returns null, the whole test is skipped, including the cache directory
      // part.
      if (getCodeCacheDir() != null && !TextUtils.isEmpty(
          getCodeCacheDir().getAbsolutePath()) && (getCodeCacheDir().getAbsolutePath()
          .contains("virtual") || getCodeCacheDir().getAbsolutePath().contains("multiple")
          || getCodeCacheDir().getAbsolutePath().contains("parallel") || getCodeCacheDir()
          .getAbsolutePath()
          .contains("clone") || getCodeCacheDir().getAbsolutePath().contains("dualspace")
          || getCodeCacheDir().getAbsolutePath().contains("multiaccount")
          || getCodeCacheDir().getAbsolutePath().contains("gameplugins")
          || getCodeCacheDir().getAbsolutePath().contains("cloner")
          || getCacheDir().getAbsolutePath().contains("virtual") || getCacheDir()
          .getAbsolutePath()
          .contains("multiple") || getCacheDir().getAbsolutePath().contains("parallel")
          || getCacheDir().
          getAbsolutePath().contains("clone") || getCacheDir().getAbsolutePath().contains("dualspace")
          || getCacheDir().getAbsolutePath().contains("multiaccount")
          || getCacheDir().getAbsolutePath().contains("gameplugins")
          || getCacheDir().getAbsolutePath().contains("cloner"))) {
        IntegrityLogger.logFailure(3, "Not having proper data dir1");
        IntegrityNavigator.sendStatus(this, IntegrityStatus.INSTALLED_APK_INTEGRITY_FAIL);
        Logger.info("IntegrityCheck", "Not having proper data dir1");
        return true;
      }
      // Rebuilds the expected code cache path from the grandparent of the actual one. For example,
      // with a code cache dir of /data/user/0/P/code_cache, the grandparent is /data/user/0, so
      // the expected path is /data/user/0/<decoded package>/code_cache. It matches only when the
      // data directory is named after the decoded package.
      if (getCodeCacheDir() != null && getCodeCacheDir().getParentFile() != null) {
        String dataDir;
        if (MBuildConfigUtils.isCashApp()) {
          dataDir = getCodeCacheDir().getParentFile().getParent() + File.separator + new String(
              Base64.decode("Y29tLm1wbC5hbmRyb2lkYXBw", Base64.NO_WRAP)) + "/" + "code_cache";
        } else {
          dataDir = getCodeCacheDir().getParentFile().getParent() + File.separator + new String(
              Base64.decode("Y29tLm1wbC5hbmRyb2lkYXBwLnBz", Base64.NO_WRAP)) + "/" + "code_cache";
        }
        if (!getCodeCacheDir().getAbsolutePath().equals(dataDir)) {
          IntegrityLogger.logFailure(3, "Not having proper data dir2");
          IntegrityNavigator.sendStatus(this, IntegrityStatus.INSTALLED_APK_INTEGRITY_FAIL);
          Logger.info("IntegrityCheck", "Not having proper data dir2");
          return true;
        }
      }
      if (hasExtraPermissions) {
        Logger.info("IntegrityCheck", "Having Extra permissions");
        IntegrityLogger.logFailure(3, "Having Extra permissions");
        IntegrityNavigator.sendStatus(this, IntegrityStatus.INSTALLED_APK_INTEGRITY_FAIL);
        return true;
      }
    }
    return false;
  }

  /**
   * Two checks in order. First, the permissions the package itself declares: more than one fails,
   * and a single one must contain the package name and Base64-encode, ignoring case, to
   * ownPermission. Second, every requested permission that is granted must appear in
   * CommonUtils.requestedPermissions. Any exception is logged and the method returns the flag as
   * it stands. The finally block logs every granted permission collected, even after an early
   * return.
   */
  private boolean havingExtraPermissions(String installedPackageName) {
    String packageName;
    List<String> grantedPermissions = new ArrayList<>();
    boolean isHavingExtraPermissions = false;
    try {
      PackageInfo packageInfo =
          getPackageManager().getPackageInfo(installedPackageName, PackageManager.GET_PERMISSIONS);
      Logger.info("IntegrityCheck", "Total permission: ", packageInfo);

      if (packageInfo != null) {
        String ownPermission;

        if (MBuildConfigUtils.isCashApp()) {
          ownPermission = "Y29tLm1wbC5hbmRyb2lkYXBwLnBlcm1pc3Npb24uQzJEX01FU1NBR0U=";
          byte[] packageBytes = Base64.decode("Y29tLm1wbC5hbmRyb2lkYXBw", Base64.DEFAULT);
          packageName = new String(packageBytes, "UTF-8");
        } else {
          ownPermission = "Y29tLm1wbC5hbmRyb2lkYXBwLnBzLnBlcm1pc3Npb24uQzJEX01FU1NBR0U=";
          byte[] packageBytes = Base64.decode("Y29tLm1wbC5hbmRyb2lkYXBwLnBz", Base64.DEFAULT);
          packageName = new String(packageBytes, "UTF-8");
        }

        Logger.debug("IntegrityCheck", "havingExtraPermissions() called with: ownPermission = [" + ownPermission + "]", "packageName", packageName);
        if (packageInfo.permissions != null) {

          // Declaring more than one permission fails immediately. With zero declared permissions
          // the loop body never runs and this part passes.
          if (packageInfo.permissions.length > 1) {
            Logger.info("IntegrityCheck", "permission: ", packageInfo.permissions.length);
            return true;
          } else {
            for (int i = 0; i < packageInfo.permissions.length; i++) {
              if (!packageInfo.permissions[i].name.contains(packageName)) {
                Logger.info("IntegrityCheck", "require permission not having package name");
                return true;
              }
              if (!ownPermission.equalsIgnoreCase(
                      Base64.encodeToString(packageInfo.permissions[i].name.getBytes(), Base64.NO_WRAP))) {
                Logger.info("IntegrityCheck", "require permission not available");
                return true;
              }
            }
          }
        }

        if (packageInfo.requestedPermissions != null) {
          final int numPermissions = packageInfo.requestedPermissions.length;
          Logger.info("IntegrityCheck", "Total permission: ", numPermissions);
          Logger.info("IntegrityCheck", "Total permission: ",
                  CommonUtils.requestedPermissions.size());
          for (int i = 0; i < numPermissions; i++) {
            // requestedPermissionsFlags runs parallel to requestedPermissions. Only entries with
            // the GRANTED bit count, so a permission that is requested but not granted never fails
            // the check.
            if ((packageInfo.requestedPermissionsFlags[i] &
                    PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
              grantedPermissions.add(packageInfo.requestedPermissions[i]);
              if (!CommonUtils.requestedPermissions.contains(
                      packageInfo.requestedPermissions[i])) {
                // The first granted permission missing from the list ends the scan, so the log in
                // the finally block shows only the permissions seen up to that point.
                isHavingExtraPermissions = true;
                break;
              }
            }
          }
        }
      }
    } catch (Exception e) {
      Logger.info("IntegrityCheck", "Exception in permission check", e);
    } finally {
      for (int i = 0; i < grantedPermissions.size(); i++) {
        Logger.info("IntegrityCheck", "granted permissions: ", grantedPermissions.get(i));
      }
    }
    return isHavingExtraPermissions;
  }

  /**
   * Reads the application's manifest meta-data. More than 18 keys counts as tampered; otherwise
   * every key is scanned for clone-related words. A missing package is logged and treated as not
   * tampered.
   */
  private boolean isMetaTempered() {
    boolean isTempered = false;
    try {
      ApplicationInfo appinfo =
          getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
      Set<String> keys = appinfo.metaData.keySet();
      if (keys != null) {
        if (keys.size() > 18) {
          isTempered = true;
        } else {
          Logger.debug("IntegrityCheck", "isMetaTempered() called", keys.size());
          for (String key : keys) {
            if (key.contains("multiple") || key.contains("parallel") || key.contains("clone")
                    || key.contains("dualspace") || key.contains("multiaccount") || key
                    .contains("appcloner") || key.contains("applisto") || key.contains("dual")
                    || key.contains("gameplugins") || key.contains("cloner")) {
              isTempered = true;
              break;
            }
          }
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      Logger.error("IntegrityCheck", "isMetaTempered: ", e);
    }
    return isTempered;
  }

  /**
   * Inflates the splash layout and binds the widgets that integrityReceiver updates. The logo's
   * top margin is set to 120 dp converted to pixels for this display. The error panel starts
   * hidden, and the action button is wired to act on whatever integrityStatus holds when it is
   * clicked.
   */
  private void setUpView() {
    int containerMargin = (int) Util.convertDpToPixel(120, MPLReactContainerActivity.this);
    Logger.debug(TAG, "setUpView() called: ", containerMargin);
    setContentView(R.layout.splash_screen);
    errorView = findViewById(R.id.error_view);
    checkingUpdateProgress = findViewById(R.id.checking_update_progress);
    ImageView logoImageView = findViewById(R.id.imgLogo);
    actionButton = findViewById(R.id.btn_download);
    actionImage = findViewById(R.id.img_action);
    statusText = findViewById(R.id.status);
    titleText = findViewById(R.id.txtStatus);
    messageText = findViewById(R.id.txt_message);
    storageText = findViewById(R.id.storageTxt);
    progressBar = findViewById(R.id.progress);
    if (logoImageView != null) {
      FrameLayout.LayoutParams params =
          (FrameLayout.LayoutParams) logoImageView.getLayoutParams();
      params.topMargin = containerMargin;
      logoImageView.setLayoutParams(params);
    }
    errorView.setVisibility(View.GONE);
    slideDown(errorView);
    // The click is dispatched on integrityStatus. The three statuses with no action are ones for
    // which the integrity receiver hides the button. INTERNET_ABSENT logs a retry event and reruns
    // initializeApp, which inflates the splash layout again.
    actionButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {

        if (integrityStatus == IntegrityStatus.INSTALL) {
          Util.apkInstall(MPLReactContainerActivity.this);
        } else if (integrityStatus == IntegrityStatus.NO_STORAGE
            || integrityStatus == IntegrityStatus.DOWNLOADED_APK_INTEGRITY_FAIL
            || integrityStatus == IntegrityStatus.INTEGRITY_BUNDLE_RESOURCE_FAIL) {
          // No action for these states.
        } else if (integrityStatus == IntegrityStatus.INSTALLED_APK_INTEGRITY_FAIL) {
          if (MBuildConfigUtils.isCashApp()) {
            IntegrityLogger.logDownloadClicked();
            Util.openDownloadLinkInBrowser(MPLReactContainerActivity.this);
          } else {
            IntegrityLogger.logDownloadClicked();
            Util.openAppInPlayStore(MPLReactContainerActivity.this);
          }
        } else if (integrityStatus == IntegrityStatus.INTERNET_ABSENT) {
          HashMap<String, Object> hashMap = new HashMap<>();
          hashMap.put("CTA", "Internet Fail Retry");
          Util.sendEvent("Button Clicked", hashMap);

          initializeApp();
        } else if (integrityStatus == IntegrityStatus.MIN_ROOT_VERSION_FAILED) {
          if (MBuildConfigUtils.isCashApp()) {
            Util.openDownloadLinkInBrowser(MPLReactContainerActivity.this);
          } else {
            Util.openAppInPlayStore(MPLReactContainerActivity.this);
          }
        } else if (integrityStatus == IntegrityStatus.INSTALL_APK_LOW_STORAGE) {
          Util.apkInstall(MPLReactContainerActivity.this);
        } else if (integrityStatus == IntegrityStatus.PLAY_STORE_DOWNLOAD_CRITICAL) {
          Util.openAppInPlayStore(MPLReactContainerActivity.this);
        }
      }
    });
  }

  /**
   * Request code 1002 is the result of a game. It clears the playing flag, then either sends the
   * score at once when a React context exists or buffers it for onReactContextInitialized. Null
   * data counts as an empty score, which is emitted as "Quit game". Every result, whatever its
   * code, is also forwarded to the manager before super.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.debug(TAG,
        "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode
            + "], data = [" + data + "]");
    if (requestCode == 1002) {

      MSharedPreferencesUtils.setIsUserPlayingGame(false);
      if (data != null) {
        if (reactInstanceManager != null
                && reactInstanceManager.getCurrentReactContext() != null) {
          Logger.debug(TAG, "onActivityResult called without Context null, Calling Submit score ");
          submitGameScore(reactInstanceManager.getCurrentReactContext(),
                  data.getStringExtra("gameScore"));
        } else if (data != null && reactInstanceManager != null) {
          mScore = data.getStringExtra("gameScore");
          isSubmitScoreRequire = true;
          Logger.debug(TAG,
                  "onActivityResult called with Context null, onReactContextInitialized should called to Submit score ");
        } else if (data != null) {
          mScore = data.getStringExtra("gameScore");
          isSubmitScoreRequire = true;
          Logger.debug(TAG,
                  "onActivityResult called with Context null, onReactContextInitialized should called to Submit score ");
        }
      } else {
        if (reactInstanceManager != null && reactInstanceManager.getCurrentReactContext() != null) {
          Logger.debug(TAG, "onActivityResult called with null data, Calling submit data");
          submitGameScore(reactInstanceManager.getCurrentReactContext(), "");
        } else {
          Logger.debug(TAG, "onActivityResult called with null data, and null reactManager or context");
          mScore = "";
          isSubmitScoreRequire = true;
        }
      }
    }
    if (reactInstanceManager != null) {
      reactInstanceManager.onActivityResult(this, requestCode, resultCode, data);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * With a manager present, back presses go to React first. React calls invokeDefaultOnBackPressed
   * when JavaScript does not consume the press.
   */
  @Override public void onBackPressed() {
    if (reactInstanceManager != null) {
      reactInstanceManager.onBackPressed();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * The event listener is removed on pause and added again in onResume, so context-ready callbacks
   * reach this activity only while it is resumed.
   */
  @Override public void onPause() {
    super.onPause();
    lifecycleState = LifecycleState.BEFORE_RESUME;
    if (reactInstanceManager != null) {
      reactInstanceManager.onHostPause(this);
      reactInstanceManager.removeReactInstanceEventListener(this);
    }
  }

  /**
   * Unlike onCreate, a payload arriving here is emitted straight to JavaScript, because React may
   * already be running. A gameScore extra is sent now when a context exists, or buffered
   * otherwise. It is ignored completely when no manager exists or the score is empty.
   */
  @Override public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Bundle extras = null;
    Logger.debug(TAG, "onNewIntent() called with: intent = [" + intent + "]");
    if (reactInstanceManager != null) {
      Logger.debug(TAG, "onNewIntent() called with: intent = [" + intent + "]",
          " mReactInstanceManager: ", reactInstanceManager, " getCurrentReactContext() ",
          reactInstanceManager.getCurrentReactContext());
    }
    if (intent != null) {
      extras = intent.getExtras();
    }

    getDataFromNotification(intent, true);

    if (reactInstanceManager != null && extras != null && extras.containsKey("gameScore") && !TextUtils.isEmpty(
        extras.getString("gameScore"))) {
      if (reactInstanceManager.getCurrentReactContext() != null) {
        submitGameScore(reactInstanceManager.getCurrentReactContext(), extras.getString("gameScore"));
      } else {
        isSubmitScoreRequire = true;
        mScore = extras.getString("gameScore");
        Logger.debug(TAG, "called init react :score " + mScore);
      }
    } else {
      Logger.debug(TAG, "Some params are null");
    }
  }

  /**
   * Two payload sources. Push extras qualify when any of wzrk_acct_id, actionParams or
   * actionPayload is non-empty, and every extra is then copied into JSON through JSONObject.wrap.
   * A VIEW intent whose URI path has exactly two segments becomes an OPEN_DEEP_LINK action for the
   * TournamentDetails route. When both apply at launch, the deep link overwrites the stored push
   * payload.
   */
  private void getDataFromNotification(Intent intent, boolean fromNewIntent) {
    JSONObject payload = new JSONObject();
    try {
      Logger.debug(TAG, "Bundlellll ", getIntent().getExtras());
      if (intent != null && intent.getExtras() != null && (
          !TextUtils.isEmpty(intent.getExtras().getString("wzrk_acct_id")) || !TextUtils.isEmpty(
              intent.getExtras()
                  .getString("actionParams")) || !TextUtils.isEmpty(
              intent.getExtras().getString("actionPayload")))) {
        Bundle pushBundle = intent.getExtras();
        for (String key : pushBundle.keySet()) {
          payload.put(key, JSONObject.wrap(pushBundle.get(key)));
        }
        Logger.info(TAG, "notif json: " + payload);
        if (fromNewIntent) {
          emitNotificationData(payload.toString());
        } else {
          mNotificationData = payload.toString();
        }
      }
      if (intent != null && intent.getAction() != null && intent.getAction()
          .equalsIgnoreCase("android.intent.action.VIEW") && intent.getData() != null) {
        try {
          List<String> pathSegments = intent.getData().getPathSegments();
          // Any other segment count returns early. For example, /a/42 yields the segments [a, 42]
          // and continues, while /a/b/42 is ignored.
          if (pathSegments == null || pathSegments.size() != 2) {
            return;
          }
          String id = pathSegments.get(1);
          JSONObject journeyGame = new JSONObject();
          journeyGame.put("action", "OPEN_DEEP_LINK");
          JSONObject param = new JSONObject();
          param.put("id", deepLinkIdValue(id));
          JSONObject actionPayload = new JSONObject();
          actionPayload.put("route", "TournamentDetails");
          actionPayload.put("param", param);
          JSONObject actionParams = new JSONObject();
          actionParams.put("actionType", "nav");
          actionParams.put("actionPayload", actionPayload);
          // actionParams is stored as a JSON string inside journeyGame, not as a nested object, so
          // the receiving side must parse it a second time.
          journeyGame.put("actionParams", actionParams.toString());
          if (fromNewIntent) {
            emitNotificationData(journeyGame.toString());
          } else {
            mNotificationData = journeyGame.toString();
          }
        } catch (JSONException e) {
          Logger.debug(TAG, "getDataFromNotification() called with:Exception " + e);
        }
      }
    } catch (JSONException e) {
      Logger.info(TAG, e);
    }
  }

  /**
   * A numeric id becomes a Long so it is serialized as a JSON number. For example, "42" becomes 42
   * and "0123" becomes 123. Text such as "abc", or digits beyond the long range, stays a string.
   */
  private static Object deepLinkIdValue(String id) {
    try {
      return Long.parseLong(id);
    } catch (NumberFormatException e) {
      return id;
    }
  }

  /**
   * Re-adds the event listener and tells React that the host resumed, with this activity as the
   * back-button handler.
   */
  @Override public void onResume() {
    super.onResume();
    Logger.debug(TAG, "onResume() called");
    lifecycleState = LifecycleState.RESUMED;
    if (reactInstanceManager != null) {
      reactInstanceManager.addReactInstanceEventListener(this);
      reactInstanceManager.onHostResume(this, this);
    }
  }

  /**
   * The payload text is inserted raw as the value of notification_data, so it must already be
   * valid JSON. When no React context exists yet, the payload is not buffered.
   */
  private void emitNotificationData(String payload) {
    if (reactInstanceManager == null || payload == null) {
      Logger.debug(TAG, "Some params are null in emitDataToReact");
      return;
    }
    if (reactInstanceManager.getCurrentReactContext() != null) {
      reactInstanceManager.getCurrentReactContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("notification_data", "{\"notification_data\":" + payload + "}");
      mScore = null;
      isSubmitScoreRequire = false;
    }
  }

  /**
   * A non-empty score is signed and sent as {"gameSession": ...}; an empty or null score sends the
   * plain text "Quit game". The buffer is cleared only when a context was given, so a null context
   * leaves a pending score in place.
   */
  private void submitGameScore(ReactContext reactContext, String score) {
    Logger.info(TAG, "submitGameScore called with: " + score);
    if (reactContext != null) {
      if (!TextUtils.isEmpty(score)) {
        String signedGameSession = buildSignedGameSession(score);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("gameScore", "{\"gameSession\":" + signedGameSession + "}");
      } else {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("gameScore", "Quit game");
      }
      isSubmitScoreRequire = false;
      mScore = null;
    }
  }

  /**
   * Adds device flags and a signature to the game's JSON. If parsing or writing fails, the
   * original text is returned unchanged, so submitGameScore then sends the unsigned input.
   */
  private static String buildSignedGameSession(String json) {
    JSONObject jsonObject = null;
    try {
      jsonObject = new JSONObject(json);
      long Score = jsonObject.optInt("Score");
      long EndTime = jsonObject.optLong("EndTime");
      String SignatureGame = jsonObject.optString("SignatureGame");
      String flags = jsonObject.optString("Flags");
      // The Flags value gets "-1" appended, followed by one digit for rooted and one for
      // tampered-app presence. For example, empty Flags on a rooted phone with no tampered app
      // gives "-110", and Flags "7" on a clean phone gives "7-100".
      if (TextUtils.isEmpty(flags)) {
        flags = "-1";
      } else {
        flags = flags + "-1";
      }
      flags = flags
          + String.valueOf(MSharedPreferencesUtils.isPhoneRooted() ? 1 : 0)
          + String.valueOf(MSharedPreferencesUtils.isGameTamperedAppPresent() ? 1 : 0);
      jsonObject.put("Flags", flags);
      // The sum is used as the second argument to the cipher. For example, EndTime 1000 and Score
      // 50 give 1050.
      long TimeStamp = EndTime + Score;
      String sender =
              MPreferences.getString("privateData", "", true);
      if (TextUtils.isEmpty(sender)) sender = "";
      sender = PrivateDataCipher.encrypt(sender, TimeStamp);
      // The signature is "<encrypted data>-<SignatureGame>", Base64-encoded without wrapping and
      // prefixed with "V3/". SignatureGame itself is then removed, so only the combined signature
      // leaves the device.
      String signature = String.format("%s-%s", sender, SignatureGame);
      signature = Base64.encodeToString(signature.getBytes(), Base64.NO_WRAP);
      jsonObject.put("signature", "V3/" + signature);
      if (jsonObject.has("SignatureGame")) {
        jsonObject.remove("SignatureGame");
      }
      return jsonObject.toString();
    } catch (JSONException e) {
      if (jsonObject != null) {
        if (jsonObject.has("SignatureGame")) {
          jsonObject.remove("SignatureGame");
        }
      }
      Logger.info(TAG, e);
      return json;
    }
  }

  /**
   * Unmounts the root view and destroys the shared manager, then nulls it so the next instance
   * builds its own. Clearing isActivityCreated means the next launch is not finished as a
   * duplicate.
   */
  @Override public void onDestroy() {
    super.onDestroy();
    if (reactRootView != null) {
      reactRootView.unmountReactApplication();
    }
    reactRootView = null;
    isReactInitHappened = false;
    if (reactInstanceManager != null) {
      reactInstanceManager.removeReactInstanceEventListener(this);
      reactInstanceManager.destroy();
      reactInstanceManager = null;
    }
    isActivityCreated = false;
  }

  /**
   * Calls super directly, because this class's own onBackPressed would hand the press back to
   * React.
   */
  @Override public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }

  /**
   * Set after a new React application is started and read once in onReactContextInitialized, which
   * calls onReactReady and clears it. A context reload without a new init therefore does not
   * trigger onReactReady again.
   */
  private boolean isReactInitHappened = false;

  /**
   * Runs the integrity checks unless the build flavor is development_without_integrity, then
   * builds a new root view and manager. Initial props carry device flags, the pending
   * notification, referral, push ids, config and login state. After starting the app it resumes
   * the host and schedules the banned-app checks and the update job.
   */
  BroadcastReceiver initReactReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (intent == null) return;
      Logger.debug(TAG, "onReceive() called with: intent.getAction() = [" + intent.getAction() + "]");
      if ("init_react_content".equalsIgnoreCase(intent.getAction())) {
        if (!(MBuildConfigUtils.getBuildFlavor().equalsIgnoreCase("development_without_integrity")) &&
                isIntegrityCheckFailed()) {
          return;
        }
        Logger.debug(TAG, "React initialization called: isReactInitHappened",
            isReactInitHappened, " mNotificationData: ", mNotificationData);
        reactRootView = new ReactRootView(MPLReactContainerActivity.this);
        ReactInstanceManagerBuilder builder = ReactInstanceManager.builder();
        builder.setApplication((MPLApplication) getApplicationContext());
        // The bundle comes either from the APK assets or from the extracted download directory for
        // the stored bundle version code, which defaults to 0 when unset.
        if (BundleChecker.useAssetBundle(MPLReactContainerActivity.this)) {
          builder.setBundleAssetName("bundle/app.bundle");
        } else {
          builder.setJSBundleFile(
                  FileUtils.getRNExtractOrDownloadDirPath(MPLReactContainerActivity.this,
                          MPreferences.getInt("shared_pref_react_bundle_version_code", 0, false))
                          + File.separator + "reactapp" + File.separator + "app.bundle");
        }
        builder.setJSMainModulePath("index")
            .addPackage(new MainReactPackage())
            .addPackage(new com.smixx.fabric.FabricPackage())
            .addPackage(new com.zmxv.RNSound.RNSoundPackage())
            .addPackage(new com.BV.LinearGradient.LinearGradientPackage())
            .addPackage(new com.rnimmersive.RNImmersivePackage())
            .addPackage(new com.AlexanderZaytsev.RNI18n.RNI18nPackage())
            .addPackage(new com.reactnative.ivpusic.imagepicker.PickerPackage())
            .addPackage(new MPLReactPackage())
                .setUseDeveloperSupport(MBuildConfigUtils.isDebuggable())
                .setInitialLifecycleState(lifecycleState);
        reactInstanceManager = builder.build();
        if (reactInstanceManager != null) {
          reactInstanceManager.addReactInstanceEventListener(MPLReactContainerActivity.this);
        }
        Util.pushUserTagToOneSignal(MPLReactContainerActivity.this);
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_true_caller_present",
                Util.isTrueCallerPresent(getApplicationContext()));
        bundle.putString("clever_tap_id", analytics.getCleverTapId());
        bundle.putBoolean("is_whatsapp_present",
            Util.isWhatsappPresent(getApplicationContext()));
        bundle.putBoolean("is_facebook_present",
            Util.isFacebookPresent(getApplicationContext()));
        // This is the only route by which a payload stored before React starts reaches JavaScript.
        if (!TextUtils.isEmpty(mNotificationData)) {
          bundle.putBoolean("is_notification_data_present", true);
          bundle.putString("notification_data", mNotificationData);
        } else {
          bundle.putBoolean("is_notification_data_present", false);
        }
        bundle.putString("refferreral", MSharedPreferencesUtils.getRefferreral());
        bundle.putString("one_signal_id", MSharedPreferencesUtils.getOneSignalId());
        bundle.putString("one_signal_push_token", MSharedPreferencesUtils.getOneSignalPushToken());
        bundle.putString("configJson", MSharedPreferencesUtils.getConfigJson());
        // Logged in means the stored access token is not null.
        bundle.putBoolean("is_user_logged_in",
                MSharedPreferencesUtils.getAccessUserToken() != null);

        // "reactapp" must match the component name registered in the bundle. The root view is only
        // created here; it is shown later, by a set_react_content broadcast.
        reactRootView.startReactApplication(reactInstanceManager, "reactapp", bundle);
        if (reactInstanceManager != null) {
          reactInstanceManager.onHostResume(MPLReactContainerActivity.this,
              MPLReactContainerActivity.this);
        }
        isReactInitHappened = true;
        BannedAppsCheckIService.startCheck(getApplicationContext());
        BannedAppsCheckIService.scheduleCheck(getApplicationContext());
        UpdateJobScheduler.schedule(MPLReactContainerActivity.this);
      }
    }
  };

  /**
   * After a fresh init, the first context triggers onReactReady exactly once. A score buffered
   * while no context existed is then flushed through submitGameScore.
   */
  @Override public void onReactContextInitialized(ReactContext context) {
    Logger.info(TAG, "onReactContextInitialized: ",
        "Context: " + context,
        "isSubmitScoreRequire: " + isSubmitScoreRequire,
        "isReactInitHappened: " + isReactInitHappened,
        "mScore: " + mScore);
    if (isReactInitHappened) {
      IntegrityNavigator.onReactReady(this);
      isReactInitHappened = false;
    }
    if (isSubmitScoreRequire) {
      submitGameScore(context, mScore);
    }
  }

  /**
   * The status arrives as a Serializable extra. The spinner and status text are shown first, and
   * only INTERNET_ABSENT hides them again. Failure statuses that hide the action button ask
   * UpdateChecker again, passing the same status. PROCEED starts React through a local
   * init_react_content broadcast, and a null or unlisted status changes nothing beyond the
   * spinner.
   */
  public BroadcastReceiver integrityReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      IntegrityStatus status = (IntegrityStatus) intent.getSerializableExtra("integrity_status");
      MPLReactContainerActivity activity = MPLReactContainerActivity.this;
      if (activity.checkingUpdateProgress != null) {
        activity.checkingUpdateProgress.setVisibility(View.VISIBLE);
      }
      if (activity.statusText != null) {
        activity.statusText.setVisibility(View.VISIBLE);
      }

      if (status == IntegrityStatus.CRITICAL) {
        // Nothing to show for a critical status.
      } else if (status == IntegrityStatus.INTEGRITY_BUNDLE_RESOURCE_FAIL) {
        activity.slideUp(activity.errorView);
        activity.titleText.setText(getString(R.string.integrity_failed_res));
        activity.messageText.setText(getString(R.string.integrity_failed_res_message));
        activity.actionButton.setText(getString(R.string.download_button));
        activity.actionButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        activity.integrityStatus = IntegrityStatus.INTEGRITY_BUNDLE_RESOURCE_FAIL;
        activity.storageText.setVisibility(View.GONE);
        Logger.debug(TAG,
            "updateView() called:INTEGRITY_BUNDLE_RESOURCE_FAIL checkUpdateAvailableCall");
        UpdateChecker.checkUpdateAvailable(activity, IntegrityStatus.INTEGRITY_BUNDLE_RESOURCE_FAIL);
      } else if (status == IntegrityStatus.DOWNLOADED_APK_INTEGRITY_FAIL) {
        activity.slideUp(activity.errorView);
        activity.titleText.setText(getString(R.string.critical_download));
        activity.messageText.setText(getString(R.string.critical_download_message));
        activity.actionButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        activity.storageText.setVisibility(View.GONE);
        activity.integrityStatus = IntegrityStatus.DOWNLOADED_APK_INTEGRITY_FAIL;
        Logger.debug(TAG,
            "updateView() called:DOWNLOADED_APK_INTEGRITY_FAIL checkUpdateAvailableCall");
        UpdateChecker.checkUpdateAvailable(activity, IntegrityStatus.DOWNLOADED_APK_INTEGRITY_FAIL);
      } else if (status == IntegrityStatus.INSTALLED_APK_INTEGRITY_FAIL) {
        activity.slideUp(activity.errorView);
        activity.titleText.setText(getString(R.string.integrity_failed));
        activity.messageText.setText(getString(R.string.integrity_failed_message));
        String buttonText;
        if (MBuildConfigUtils.isCashApp()) {
          buttonText = activity.getString(R.string.integrity_download_apk);
        } else {
          buttonText = activity.getString(R.string.open_play_store);
        }
        activity.actionButton.setText(buttonText);
        activity.storageText.setVisibility(View.GONE);
        activity.integrityStatus = IntegrityStatus.INSTALLED_APK_INTEGRITY_FAIL;
      } else if (status == IntegrityStatus.INSTALL) {
        activity.slideUp(activity.errorView);
        activity.titleText.setText(getString(R.string.install));
        activity.messageText.setText(getString(R.string.install_message));
        activity.actionButton.setText(getString(R.string.install_button));
        progressBar.setVisibility(View.GONE);
        activity.actionButton.setVisibility(View.VISIBLE);
        activity.storageText.setVisibility(View.GONE);
        activity.integrityStatus = IntegrityStatus.INSTALL;
      } else if (status == IntegrityStatus.CHECKING_UPDATE) {
        activity.slideDown(activity.errorView);
        activity.storageText.setVisibility(View.GONE);
        activity.statusText.setText(activity.getString(R.string.update_checking));
      } else if (status == IntegrityStatus.DOWNLOADING) {
        activity.slideUp(activity.errorView);
        activity.titleText.setText(getString(R.string.critical_download));
        activity.messageText.setText(getString(R.string.critical_download_message));
        activity.actionButton.setVisibility(View.GONE);
        activity.storageText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
      } else if (status == IntegrityStatus.INIT_REACT) {
        activity.slideDown(activity.errorView);
        activity.storageText.setVisibility(View.GONE);
        IntegrityNavigator.onReactReady(activity);
      } else if (status == IntegrityStatus.PROCEED) {
        // Goes through the local broadcast instead of calling the receiver directly, so
        // initialization runs only while initReactReceiver is registered.
        Intent i = new Intent("init_react_content");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
      } else if (status == IntegrityStatus.NO_STORAGE) {
        activity.slideUp(activity.errorView);
        activity.titleText.setText(getString(R.string.no_storage));
        activity.messageText.setText(getString(R.string.no_storage_message));
        activity.storageText.setVisibility(View.VISIBLE);
        activity.actionButton.setText(getString(R.string.free_space));
        progressBar.setVisibility(View.GONE);
        activity.actionButton.setVisibility(View.GONE);
        activity.integrityStatus = IntegrityStatus.NO_STORAGE;
      } else if (status == IntegrityStatus.INTERNET_ABSENT) {
        activity.slideUp(activity.errorView);
        activity.storageText.setVisibility(View.GONE);
        activity.titleText.setText(getString(R.string.no_internet));
        activity.messageText.setText(getString(R.string.no_internet_msg));
        activity.actionButton.setVisibility(View.VISIBLE);
        activity.actionButton.setText(getString(R.string.no_internet_btn));
        progressBar.setVisibility(View.GONE);
        activity.integrityStatus = IntegrityStatus.INTERNET_ABSENT;
        if (activity.checkingUpdateProgress != null) {
          activity.checkingUpdateProgress.setVisibility(View.GONE);
        }
        if (activity.statusText != null) {
          activity.statusText.setVisibility(View.GONE);
        }
      } else if (status == IntegrityStatus.MIN_ROOT_VERSION_FAILED) {

        activity.slideUp(activity.errorView);
        activity.titleText.setText(getString(R.string.extreme_fallback_title));
        activity.messageText.setText(getString(R.string.extreme_fallback_message));
        String buttonText;
        if (MBuildConfigUtils.isCashApp()) {
          buttonText = getString(R.string.extreme_fallback_button);
        } else {
          buttonText = getString(R.string.open_play_store);
        }
        activity.actionButton.setText(buttonText);
        activity.storageText.setVisibility(View.GONE);
        activity.actionButton.setVisibility(View.VISIBLE);
        activity.integrityStatus = IntegrityStatus.MIN_ROOT_VERSION_FAILED;
      } else if (status == IntegrityStatus.INSTALL_APK_LOW_STORAGE) {
        activity.slideUp(activity.errorView);
        activity.titleText.setText(getString(R.string.try_again_install_title));
        activity.messageText.setText(getString(R.string.try_again_install_message));
        activity.actionButton.setText(getString(R.string.try_again_install_button));
        progressBar.setVisibility(View.GONE);
        activity.actionButton.setVisibility(View.VISIBLE);
        activity.storageText.setVisibility(View.GONE);
        activity.integrityStatus = IntegrityStatus.INSTALL_APK_LOW_STORAGE;
      } else if (status == IntegrityStatus.ROOT_STATUS) {
        activity.slideUp(activity.errorView);
        activity.titleText.setText(getString(R.string.root_status_title));
        // The message comes from preferences rather than a string resource, so its text is
        // whatever was stored last.
        activity.messageText.setText(MSharedPreferencesUtils.getRootStatusMsg());
        progressBar.setVisibility(View.INVISIBLE);
        activity.actionButton.setVisibility(View.GONE);
        activity.storageText.setVisibility(View.GONE);
        activity.integrityStatus = IntegrityStatus.INSTALL_APK_LOW_STORAGE;
      } else if (status == IntegrityStatus.PLAY_STORE_DOWNLOAD_CRITICAL) {
        activity.slideUp(activity.errorView);
        activity.integrityStatus = IntegrityStatus.PLAY_STORE_DOWNLOAD_CRITICAL;
        activity.titleText.setText(getString(R.string.play_store_download_title));
        activity.messageText.setText(getString(R.string.play_store_download_message));
        activity.actionButton.setText(activity.getString(R.string.play_store_download_btn));
        activity.storageText.setVisibility(View.GONE);
      }
    }
  };

  /**
   * The boolean extra chooses the app updater or the bundle updater. Binding with BIND_AUTO_CREATE
   * starts the service when needed, and serviceConnection then starts the download.
   */
  private BroadcastReceiver serviceStartReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      boolean isAppService = intent.getBooleanExtra("is_app_service", false);
      Intent startIntent;
      if (isAppService) {
        startIntent = new Intent(MPLReactContainerActivity.this, AppUpdater.class);
      } else {
        startIntent = new Intent(MPLReactContainerActivity.this, BundleUpdater.class);
      }
      bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
    }
  };

  /**
   * Keeps the listener before asking the platform, so onRequestPermissionsResult can hand it the
   * result. A new request replaces any earlier listener.
   */
  @TargetApi(Build.VERSION_CODES.M) @Override
  public void requestPermissions(String[] permissions, int requestCode,
      PermissionListener listener) {
    permissionListener = listener;
    requestPermissions(permissions, requestCode);
  }

  /**
   * Only state 3 is handled: its data string goes to JavaScript as game_download_progress.
   * Progress is dropped while no React context exists.
   */
  @Override public final void onReceiveResult(int state, Bundle data) {
    switch (state) {
      case 3:
        String downloadPercentage = data.getString("data");
        if (reactInstanceManager == null || reactInstanceManager.getCurrentReactContext() == null) {
          Logger.debug("download_assets", "mReactInstanceManager is null");
        } else {
          reactInstanceManager.getCurrentReactContext()
              .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit("game_download_progress", downloadPercentage);
        }
        break;
    }
  }

  /**
   * Ids are saved only when the state changes from unsubscribed to subscribed, so later changes
   * while subscribed do not overwrite them.
   */
  public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {
    if (!stateChanges.from.getSubscribed() && stateChanges.to.getSubscribed()) {
      Logger.debug(" OneSingnal ", "onOSSubscriptionChanged() called with side if condition");
      MSharedPreferencesUtils.putOneSignalId(stateChanges.to.userId);
      MSharedPreferencesUtils.putOneSignalPushToken(stateChanges.to.pushToken);
    }
  }

  public void onOSPermissionChanged(OSPermissionStateChanges stateChanges) {
    Logger.debug(" OneSingnal ", "onOSPermissionChanged() called with: stateChanges = [" + stateChanges + "]");
  }

  /**
   * Static, holding the context only through a WeakReference, so queued progress messages do not
   * keep a destroyed activity alive. It reads the static manager and progress bar directly.
   */
  static final class ProgressHandler extends Handler {
    WeakReference<Context> activityRef;

    ProgressHandler(Context activityContext) {
      this.activityRef = new WeakReference<>(activityContext);
    }

    @Override public void handleMessage(Message msg) {
      Context activity = activityRef.get();
      if (activity == null) {
        return;
      }
      switch (msg.what) {
        // APK download progress is sent to JavaScript as JSON with a fixed id of 999. For example,
        // 40 becomes {"id":999,"progress":40}. The splash bar is updated only while it is on
        // screen.
        case 1:
          int progressPercentage = msg.getData().getInt("progress");
          if (reactInstanceManager != null && reactInstanceManager.getCurrentReactContext()
              != null) {
            JSONObject jsonObject = new JSONObject();
            try {
              jsonObject.put("id", 999);
              jsonObject.put("progress", progressPercentage);
              reactInstanceManager.getCurrentReactContext()
                  .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                  .emit("apk_download_progress", jsonObject.toString());
            } catch (JSONException e) {
              Logger.error(TAG, "ClientHandler", e);
            }
          }
          if (progressBar != null && progressBar.isShown()) {
            progressBar.setProgress(progressPercentage);
          }
          break;

        // Bundle download progress is only logged and never reaches the UI.
        case 2:
          int bundleDownloadProgressPercentage = msg.getData().getInt("progress");
          Logger.debug(TAG, "React progress: " + bundleDownloadProgressPercentage);
          break;
      }
      super.handleMessage(msg);
    }
  }
}
