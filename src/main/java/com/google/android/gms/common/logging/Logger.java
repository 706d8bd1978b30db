/*
 * Debug logger that adds a prefix and formats messages with the US locale. The constructor finds
 * the lowest log level for the tag and stores it, and d() writes only when that level is debug (3)
 * or lower.
 */
package com.google.android.gms.common.logging;

import android.util.Log;

import com.google.android.gms.common.internal.GmsLogger;

import java.util.Locale;

/**
 * General purpose logger for Android debug logging.
 */
public final class Logger {
  private final String b;
  private final String a;
  private final GmsLogger c;
  private final int d;

  public Logger(String tag) {
    // The public constructor always uses an empty prefix.
    this(tag, "");
  }

  private Logger(String tag, String prefix) {
    this.b = prefix;
    this.a = tag;
    this.c = new GmsLogger(tag);
    int level;
    // lowest level that is loggable for this tag
    for (level = 2; 7 >= level && !Log.isLoggable(this.a, level); level++) {}
    // If no level from 2 to 7 is loggable, the loop ends at 8, and d() then never writes.
    this.d = level;
  }

  private boolean a() {
    return this.d <= 3;
  }

  private final String b(String format, Object... args) {
    // Without arguments the format string is used as is, so a literal % in it is not parsed.
    String message = args != null && args.length > 0 ? String.format(Locale.US, format, args) : format;
    return this.b.concat(message);
  }

  public final void d(String format, Object... args) {
    if (a()) {
      Log.d(this.a, b(format, args));
    }
  }
}
