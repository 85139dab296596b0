// Stand-in for React Native's ReactInstanceManagerBuilder: keeps what the host sets (see ReactInstanceManager).
package com.facebook.react;

import android.app.Application;

import com.facebook.react.common.LifecycleState;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManagerBuilder {
  Application application;
  String bundleAssetName;
  String bundleFile;
  final List<ReactPackage> packages = new ArrayList<>();

  public ReactInstanceManagerBuilder setApplication(Application application) {
    this.application = application;
    return this;
  }

  public ReactInstanceManagerBuilder setBundleAssetName(String bundleAssetName) {
    this.bundleAssetName = bundleAssetName;
    return this;
  }

  public ReactInstanceManagerBuilder setJSBundleFile(String bundleFile) {
    this.bundleFile = bundleFile;
    return this;
  }

  /**
   * This setter and the two after addPackage ignore their argument, while React Native's builder
   * keeps each value for build().
   */
  public ReactInstanceManagerBuilder setJSMainModulePath(String path) {
    return this;
  }

  public ReactInstanceManagerBuilder addPackage(ReactPackage reactPackage) {
    packages.add(reactPackage);
    return this;
  }

  public ReactInstanceManagerBuilder setUseDeveloperSupport(boolean useDeveloperSupport) {
    return this;
  }

  public ReactInstanceManagerBuilder setInitialLifecycleState(LifecycleState state) {
    return this;
  }

  public ReactInstanceManager build() {
    return new ReactInstanceManager(this);
  }
}
