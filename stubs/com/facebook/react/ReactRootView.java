// Stand-in for React Native's ReactRootView: a FrameLayout that starts the app and shows its module name.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ReactRootView extends FrameLayout {
  public ReactRootView(Context context) {
    super(context);
  }

  public void startReactApplication(ReactInstanceManager manager, String moduleName, Bundle initialProps) {
    TextView label = new TextView(getContext());
    label.setText("React app: " + moduleName);
    addView(label);
    manager.startApplication(moduleName, initialProps);
  }

  public void unmountReactApplication() {
    removeAllViews();
  }
}
