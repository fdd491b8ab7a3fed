package com.wellaren.helper;

import android.util.Log;

public final class ErrorReporter
{
  private ErrorReporter()
  {
  }

  /** Logs a caught exception, so a failure the screen lives with is still seen. */
  public static void report(Exception ex)
  {
    // The tests count entries under this tag.
    Log.e("ErrorReporter", ex.toString(), ex);
  }
}
