package com.ellarex.androidapp.react;

import com.facebook.react.ReactPackage;

/** The app's own React package. */
public class MPLReactPackage implements ReactPackage {
}
