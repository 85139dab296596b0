/*
 * Host stands in for the Android system around MPLReactContainerActivity. launch wires the two
 * updater services for bindService, clears the static React instance manager and the
 * LocalBroadcastManager singleton so that each launch behaves like a fresh process, records every
 * integrity broadcast into statuses, then builds and resumes the activity. runUntil and runFor
 * pump the main looper and run any services the app started, react reads what the React layer
 * logged, serve hands out files over loopback HTTP, and pressBlockingExit runs a dialog button
 * while turning System.exit into a return value.
 */
package com.ellarex.androidapp.react;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ellarex.androidapp.MPLApplication;
import com.ellarex.androidapp.updater.model.IntegrityStatus;
import com.ellarex.androidapp.updater.repo.AppUpdater;
import com.ellarex.androidapp.updater.repo.BundleUpdater;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Plays Android's part for tries and tests: starts the launcher, binds and runs services, serves files. */
public final class Host {
  private Host() {
  }

  /** Every status sent since the last launch, in order. */
  public static final List<IntegrityStatus> statuses = new ArrayList<>();
  /** Told each status before the screen shows it. */
  public static java.util.function.Consumer<IntegrityStatus> statusListener = status -> { };
  /**
   * The controller from the last launch; the next launch destroys it before building a new
   * activity.
   */
  private static ActivityController<MPLReactContainerActivity> running;

  /** Starts the launcher activity from the manifest's MAIN/LAUNCHER intent, as Android does. */
  public static ActivityController<MPLReactContainerActivity> launch(Intent intent) throws Exception {
    Application app = MPLApplication.getInstance();
    // For each updater class a real service is created and its binder registered, so a bindService
    // call with an Intent for that class connects at once; every launch makes new service
    // instances.
    for (Class<? extends Service> updater : List.of(AppUpdater.class, BundleUpdater.class)) {
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, updater), new ComponentName(app, updater),
          Robolectric.buildService(updater).create().get().onBind(new Intent()));
    }
    // The static reactInstanceManager is set to null by reflection, so a new activity cannot reuse
    // the React instance of an earlier launch.
    java.lang.reflect.Field manager = MPLReactContainerActivity.class.getDeclaredField("reactInstanceManager");
    manager.setAccessible(true);
    manager.set(null, null);
    // An activity from another application instance, or one already destroyed, is left alone; only
    // a live one from this application is paused, stopped and destroyed.
    if (running != null && running.get().getApplication() == app && !running.get().isDestroyed()) {
      running.pause().stop().destroy();
    }
    // a new process: a new LocalBroadcastManager
    java.lang.reflect.Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
    broadcasts.setAccessible(true);
    // Dropping the singleton also drops every receiver the previous activity registered, so old
    // receivers cannot answer broadcasts of this launch.
    broadcasts.set(null, null);
    statuses.clear();
    // The receiver is registered before the activity is built, so statuses sent during create and
    // resume are recorded too; each status is added to the list before the listener is told.
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        IntegrityStatus status = (IntegrityStatus) intent.getSerializableExtra("integrity_status");
        statuses.add(status);
        statusListener.accept(status);
      }
    }, new IntentFilter("com.ellarex.androidapp.integrity"));
    // A null intent becomes the package's launch intent, as when the user taps the app icon.
    if (intent == null) {
      intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }
    return running = Robolectric.buildActivity(MPLReactContainerActivity.class, intent).setup();
  }

  /** Lets the main looper and the started services run until the condition holds (10 s at most). */
  public static boolean runUntil(BooleanSupplier condition) throws Exception {
    Application app = MPLApplication.getInstance();
    // Up to 500 rounds with a 20 ms sleep each, which gives the bound of about 10 s plus the time
    // the work itself takes.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      // Robolectric only records startService calls; each recorded intent becomes a newly built
      // service that is created and given one start command with flags 0 and start id 1, and these
      // services are never destroyed here.
      for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
        Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
        Robolectric.buildService(service, started).create().startCommand(0, 1);
      }
      // The condition is checked after every round, so one that already holds after the first idle
      // returns without sleeping.
      if (condition.getAsBoolean()) return true;
      Thread.sleep(20);
    }
    return false;
  }

  /** Lets the main looper and the started services run for the given time. */
  public static void runFor(long millis) throws Exception {
    // runFor rides on runUntil's bound: runFor(20) usually needs two rounds, and a time longer
    // than about 10 s ends early when the 500 rounds run out.
    long end = System.currentTimeMillis() + millis;
    runUntil(() -> System.currentTimeMillis() > end);
  }

  /** Presses a dialog button whose action ends the process (a restart), stopping the exit: true when it tried to. */
  @SuppressWarnings("removal")
  public static boolean pressBlockingExit(android.support.v7.app.AlertDialog dialog, int which) throws Exception {
    // The button's listener lives in the obj of the Message that the dialog's mAlert keeps for
    // that button, so it is read out by reflection and called directly.
    java.lang.reflect.Field alert = dialog.getClass().getDeclaredField("mAlert");
    alert.setAccessible(true);
    java.lang.reflect.Field message = alert.getType().getDeclaredField(which == Dialog.BUTTON_POSITIVE
        ? "mButtonPositiveMessage" : "mButtonNegativeMessage");
    message.setAccessible(true);
    DialogInterface.OnClickListener listener =
        (DialogInterface.OnClickListener) ((Message) message.get(alert.get(dialog))).obj;
    // The temporary manager allows every permission but turns any exit into a SecurityException,
    // so the JVM keeps running; the finally block removes it again.
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkPermission(java.security.Permission permission) {
      }

      @Override public void checkExit(int status) {
        throw new SecurityException("exit " + status);
      }
    });
    try {
      listener.onClick(dialog, which);
      // Returning false means the listener finished without trying to exit.
      return false;
    } catch (SecurityException e) {
      return true;
    } finally {
      System.setSecurityManager(null);
    }
  }

  /** What the React stand-in was given: its log lines starting with the prefix. */
  public static List<String> react(String prefix) {
    // An empty prefix returns every ReactNative line, in logged order.
    List<String> lines = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReactNative")) {
      if (item.msg.startsWith(prefix)) lines.add(item.msg);
    }
    return lines;
  }

  /** Serves a folder on loopback, as python3 -m http.server would. */
  public static HttpServer serve(File folder) throws Exception {
    // Port 0 lets the system pick a free port, which callers read from getAddress().getPort(); a
    // backlog of 0 takes the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // The request path is joined to the folder, so "/update.json" maps to the file of that name
      // in it, and a missing file gets a 404 with an empty body.
      File file = new File(folder, exchange.getRequestURI().getPath());
      byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
      boolean head = "HEAD".equals(exchange.getRequestMethod());
      if (head) exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
      // A length of -1 sends no body at all, as HEAD needs, while a length of 0 makes HttpServer
      // use chunked encoding, which close() then ends.
      exchange.sendResponseHeaders(file.isFile() ? 200 : 404, head ? -1 : body.length);
      if (!head) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    Log.i("Host", "serving " + folder + " at " + server.getAddress());
    return server;
  }
}
