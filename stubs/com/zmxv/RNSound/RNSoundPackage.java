// Stand-in for the React Native library package com.zmxv.RNSound.RNSoundPackage: no native modules here.
package com.zmxv.RNSound;

public class RNSoundPackage implements com.facebook.react.ReactPackage {
}
