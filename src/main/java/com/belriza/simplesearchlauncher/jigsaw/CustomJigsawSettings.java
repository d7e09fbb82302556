package com.belriza.simplesearchlauncher.jigsaw;

import com.alronia.jigsaw.JigsawSettings;
import com.alronia.jigsaw.R;

/**
 * The app's settings for Jigsaw instances.
 */
public final class CustomJigsawSettings {

  /**
   * Applies the app's settings to a Jigsaw settings builder.
   *
   * @param builder
   *    The settings builder.
   */
  public static void apply(final JigsawSettings.JigsawSettingsBuilder builder) {
    // Ads off, shortcuts on, and the sad emoji drawable is the image cards show on error.
    builder.ads(false)
        .shortcuts(true)
        .errorImage(R.drawable.sad_emoji);
  }

}
