package com.wellaren.helper;

import android.graphics.Color;

public final class ColorUtils
{
  private ColorUtils()
  {
  }

  /** Returns Color.WHITE or Color.BLACK, whichever reads better on the given colour. */
  public static int getContrastColor(int color)
  {
    // Perceived brightness (ITU-R BT.601 weights), 0 to 255.
    double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
    // Pure green gives 0.587 * 255 ≈ 150, so black; pure red 0.299 * 255 ≈ 76, so white; exactly
    // 128 gives black.
    return brightness < 128 ? Color.WHITE : Color.BLACK;
  }
}
