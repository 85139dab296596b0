// Stand-in for the React Native library package com.BV.LinearGradient.LinearGradientPackage: no native modules here.
package com.BV.LinearGradient;

public class LinearGradientPackage implements com.facebook.react.ReactPackage {
}
