package com.qualevio.android.media;

import kotlin.jvm.functions.Function1;

/** Adapts a Java sample consumer to a Kotlin Function1 callback. */
public final class SpeechSampleCallback implements Function1<float[], Integer> {
  /**
   * Consumer receives each sample array passed to invoke, unchanged.
   */
  public interface Samples {
    int accept(float[] samples);
  }

  private final Samples samples;

  public SpeechSampleCallback(Samples samples) {
    this.samples = samples;
  }

  @Override
  public Integer invoke(float[] input) {
    // The int result is boxed to Integer to match Function1's generic return type.
    return samples.accept(input);
  }
}
