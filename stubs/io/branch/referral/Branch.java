// Stand-in for Branch link attribution (an ad service whose server can't be reached). The referring
// params are computed from the opening link itself: its query parameters, plus "+clicked_branch_link",
// true when a link opened the app.
package io.branch.referral;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Branch {
  public interface BranchReferralInitListener {
    void onInitFinished(JSONObject referringParams, BranchError error);
  }

  private static Branch instance;
  final Map<String, String> requestMetadata = new HashMap<>();
  private Uri link;

  public static synchronized Branch getInstance() {
    if (instance == null) instance = new Branch();
    return instance;
  }

  /** Request metadata sent with the session. */
  public void setRequestMetadata(String key, String value) {
    requestMetadata.put(key, value);
    Log.i("Branch", "metadata " + key + "=" + value);
  }

  /** The link that opened the app, or null. */
  public void initSession(Uri link, Activity activity) {
    this.link = link;
  }

  /** Starts the session and tells the listener the referring params. */
  public void initSession(BranchReferralInitListener listener, Activity activity) {
    JSONObject params = new JSONObject();
    try {
      if (link != null && link.isHierarchical()) {
        for (String name : link.getQueryParameterNames()) {
          params.put(name, link.getQueryParameter(name));
        }
      }
      params.put("+clicked_branch_link", link != null);
    } catch (JSONException e) {
      listener.onInitFinished(null, new BranchError(e.getMessage()));
      return;
    }
    // Called before initSession returns; Branch's SDK calls back only after its server answers.
    listener.onInitFinished(params, null);
  }
}
