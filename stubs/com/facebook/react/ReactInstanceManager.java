// Stand-in for React Native's ReactInstanceManager: a JS engine that can't run on the JVM.
// It runs no JavaScript; it reads the bundle it was given, writes the start and every event to the log
// (tag "ReactNative"), and tells its listeners when the context is ready, as the real one does.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {
  static final String TAG = "ReactNative";

  public interface ReactInstanceEventListener {
    void onReactContextInitialized(ReactContext context);
  }

  private final ReactInstanceManagerBuilder settings;
  private final List<ReactInstanceEventListener> listeners = new CopyOnWriteArrayList<>();
  private ReactContext currentContext;
  private DefaultHardwareBackBtnHandler backHandler;

  ReactInstanceManager(ReactInstanceManagerBuilder settings) {
    this.settings = settings;
  }

  public static ReactInstanceManagerBuilder builder() {
    return new ReactInstanceManagerBuilder();
  }

  /** Reads the bundle, then makes the context and tells the listeners on the main thread. */
  void startApplication(String moduleName, Bundle props) {
    String bundle = settings.bundleFile != null ? settings.bundleFile : "assets://" + settings.bundleAssetName;
    String firstLine;
    try (InputStream in = settings.bundleFile != null ? new FileInputStream(new File(settings.bundleFile))
        : settings.application.getAssets().open(settings.bundleAssetName)) {
      firstLine = new BufferedReader(new InputStreamReader(in, "UTF-8")).readLine();
    } catch (Exception e) {
      Log.e(TAG, "could not load bundle " + bundle, e);
      return;
    }
    Log.i(TAG, "start " + moduleName + " bundle=" + bundle + " first line=" + firstLine
        + " packages=" + settings.packages.size() + " props=" + props);
    new Handler(Looper.getMainLooper()).post(() -> {
      currentContext = new ReactContext(settings.application);
      for (ReactInstanceEventListener listener : listeners) {
        listener.onReactContextInitialized(currentContext);
      }
    });
  }

  public ReactContext getCurrentReactContext() {
    return currentContext;
  }

  /**
   * Only logs here; React Native forwards the result to the activity event listeners registered on
   * the current context.
   */
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
  }

  /** No JS handles back: hands it back to the host. */
  public void onBackPressed() {
    if (backHandler != null) backHandler.invokeDefaultOnBackPressed();
  }

  /**
   * Only logs here; React Native's onHostPause also moves its lifecycle state to BEFORE_RESUME.
   */
  public void onHostPause(Activity activity) {
    Log.i(TAG, "onHostPause");
  }

  public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler handler) {
    backHandler = handler;
    Log.i(TAG, "onHostResume");
  }

  public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
    listeners.add(listener);
  }

  public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
    listeners.remove(listener);
  }

  public void destroy() {
    currentContext = null;
    Log.i(TAG, "destroy");
  }
}
