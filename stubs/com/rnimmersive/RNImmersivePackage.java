// Stand-in for the React Native library package com.rnimmersive.RNImmersivePackage: no native modules here.
package com.rnimmersive;

public class RNImmersivePackage implements com.facebook.react.ReactPackage {
}
