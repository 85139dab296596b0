// Stand-in for the React Native library package com.smixx.fabric.FabricPackage: no native modules here.
package com.smixx.fabric;

public class FabricPackage implements com.facebook.react.ReactPackage {
}
