// Stand-in for the React Native library package com.AlexanderZaytsev.RNI18n.RNI18nPackage: no native modules here.
package com.AlexanderZaytsev.RNI18n;

public class RNI18nPackage implements com.facebook.react.ReactPackage {
}
