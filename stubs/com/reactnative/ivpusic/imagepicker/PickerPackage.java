// Stand-in for the React Native library package com.reactnative.ivpusic.imagepicker.PickerPackage: no native modules here.
package com.reactnative.ivpusic.imagepicker;

public class PickerPackage implements com.facebook.react.ReactPackage {
}
