package com.ellarex;

import android.util.Log;

/** Writes its parts, joined by spaces, to android.util.Log; a Throwable part adds its stack trace. */
public final class Logger {
  private Logger() {
  }

  public static void debug(String tag, Object... parts) {
    Log.d(tag, join(parts), throwable(parts));
  }

  public static void info(String tag, Object... parts) {
    Log.i(tag, join(parts), throwable(parts));
  }

  public static void error(String tag, Object... parts) {
    Log.e(tag, join(parts), throwable(parts));
  }

  private static String join(Object[] parts) {
    StringBuilder text = new StringBuilder();
    for (Object part : parts) {
      if (text.length() > 0) text.append(' ');
      text.append(part);
    }
    return text.toString();
  }

  private static Throwable throwable(Object[] parts) {
    for (Object part : parts) {
      if (part instanceof Throwable) return (Throwable) part;
    }
    return null;
  }
}
