package com.ellarex.androidapp.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ellarex.androidapp.R;
import com.ellarex.androidapp.updater.model.IntegrityStatus;
import com.ellarex.securepreferences.MPreferences;
import com.facebook.react.ReactRootView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  HttpServer server;
  MPLReactContainerActivity activity;

  @Before public void serve() throws Exception {
    server = Host.serve(folder.getRoot());
    MPreferences.putString("update_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/update.json", false);
    MPreferences.putBoolean("is_integrity_check_required", false, false);
  }

  @After public void stop() {
    server.stop(0);
  }

  void answer(String json) throws Exception {
    Files.writeString(new File(folder.getRoot(), "update.json").toPath(), json);
  }


  @Test public void launchChecksForUpdateThenStartsReact() throws Exception {
    answer("{\"app_version\":1,\"min_version\":1,\"bundle_version\":0}");
    activity = Host.launch(null).get();
    assertTrue(Host.runUntil(() -> !Host.react("start").isEmpty()));
    assertEquals("Checking for update…", activity.statusText.getText().toString());
    assertEquals(List.of(IntegrityStatus.CHECKING_UPDATE, IntegrityStatus.PROCEED), Host.statuses);
    assertTrue(Host.react("start").get(0), Host.react("start").get(0).startsWith("start reactapp bundle=assets://bundle/app.bundle"));
    assertTrue(Host.runUntil(() -> activity.findViewById(android.R.id.content) != null
        && ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof ReactRootView));
  }
}
