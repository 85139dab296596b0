// Stand-in for React Native's ReactPackage: a package of native modules (none here).
package com.facebook.react;

/**
 * Empty, while React Native's declares createNativeModules and createViewManagers.
 */
public interface ReactPackage {
}
